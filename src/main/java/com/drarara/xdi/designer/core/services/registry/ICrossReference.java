package com.drarara.xdi.designer.core.services.registry;

import com.drarara.xdi.designer.core.services.IRegistryService;

/**
 * Registry item of a cross reference declared by a model.
 */
public interface ICrossReference extends IRegistryService.RegistryItem {
}
