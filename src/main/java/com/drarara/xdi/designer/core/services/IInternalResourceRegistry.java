package com.drarara.xdi.designer.core.services;
import java.util.Collection;
import org.eclipse.emf.common.util.URI;
public interface IInternalResourceRegistry {
  Collection<URI> getInternalResourceURI();
  void generateInternalResourceFiles();
  IComponentService.IComponent getProvidingComponent(String modelID);
  InternalResourceProvider getProvider(URI uri);
  interface InternalResourceProvider {
    String getBundleName();
    URI getPathRelativeToBundle(URI resourceURI);
  }
}
