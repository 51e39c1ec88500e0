package com.drarara.xdi.designer.core.services.registry;
import com.drarara.xdi.designer.core.services.IRegistryService;
public interface ICrossReference extends IRegistryService.RegistryItem {
}
