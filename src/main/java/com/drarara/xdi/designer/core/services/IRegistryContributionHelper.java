package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Tells which indexed models contribute items to the registries of {@link IRegistryService}.
 */
public interface IRegistryContributionHelper {

	/**
	 * @return true when the synchronized model at this URI contributes to the registry of this
	 *         item class
	 */
	boolean isModelContributeToRegistry(URI modelCacheURI, Class<? extends IRegistryService.RegistryItem> registryItemClass);

	/**
	 * @return true when the model of this id contributes to the registry of this item class
	 */
	boolean isContributingToRegistry(String modelId, Class<?> registryClass);

	/**
	 * @return the ids of the synchronized models that contribute to the registry of this item
	 *         class
	 */
	Collection<String> getSourceIdsContirbutingToRegistry(Class<? extends IRegistryService.RegistryItem> registryItemClass);

	/**
	 * @return the URIs of the synchronized workspace models that contribute cross references
	 */
	List<URI> getSourceWithCrossReferences();
}
