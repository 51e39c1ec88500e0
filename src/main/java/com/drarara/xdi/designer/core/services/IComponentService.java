package com.drarara.xdi.designer.core.services;
import java.util.Optional;
public interface IComponentService {
  Optional<IComponent> getComponentByBundleProvider(String bundleSymbolicName);
  interface IComponent { }
}
