package com.drarara.xdi.designer.core.services.registry;
import com.drarara.xdi.designer.core.services.IRegistryService;
public abstract class TechExtension implements IRegistryService.RegistryItem {
  public interface TechExtensionKey extends IRegistryService.IRegistryKey {
    String getExtendedTechId();
  }
}
