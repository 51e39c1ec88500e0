package com.drarara.xdi.designer.core.services;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.util.URI;
public interface IRegistryContributionHelper {
  boolean isModelContributeToRegistry(URI modelCacheURI, Class<? extends IRegistryService.RegistryItem> registryItemClass);
  boolean isContributingToRegistry(String modelId, Class<?> registryClass);
  Collection<String> getSourceIdsContirbutingToRegistry(Class<? extends IRegistryService.RegistryItem> registryItemClass);
  List<URI> getSourceWithCrossReferences();
}
