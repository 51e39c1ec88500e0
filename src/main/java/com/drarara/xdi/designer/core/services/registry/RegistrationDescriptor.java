package com.drarara.xdi.designer.core.services.registry;
import java.util.Collection;
import com.drarara.xdi.designer.core.services.IRegistryService;
public abstract class RegistrationDescriptor implements IRegistryService.RegistryItem {
  public abstract Collection<Class<? extends IRegistryService.RegistryItem>> getRegistryItemsClass();
}
