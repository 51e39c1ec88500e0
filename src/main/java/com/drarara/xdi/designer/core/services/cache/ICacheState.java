package com.drarara.xdi.designer.core.services.cache;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * The problems and build states of the indexed models.
 */
public interface ICacheState {

	/**
	 * @return the URIs of the mappings whose built files are missing or out of date
	 */
	Collection<URI> getUnbuiltResources();

	/**
	 * @return the models in which an id is given to more than one element, with the problem
	 */
	Map<URI, IUnparsedResourceInfo> getXMLResourcesWithDuplicatedId();

	/**
	 * Records a model in which an id is given to more than one element.
	 */
	void addResourceWithDuplicateIds(URI res, IUnparsedResourceInfo duplicatedIdsInfo);

	/**
	 * Forgets that problem of a model.
	 * 
	 * @return the problem removed, or null
	 */
	IUnparsedResourceInfo removeResourceWithDuplicateIds(URI res);

	/**
	 * A problem met while reading a model.
	 */
	interface IUnparsedResourceInfo {

		/**
		 * @return the text shown to the user
		 */
		String getMessage();

		/**
		 * @return the location of the problem, or null
		 */
		String getLocation();

		/**
		 * @return the line of the problem, 1 when unknown
		 */
		int getLine();

		/**
		 * @return true for a warning, false for an error
		 */
		boolean isWarning();

		/**
		 * @return the type of the marker to show, or null
		 */
		String getMarkerType();
	}

	/**
	 * Service that knows the models whose requirements are broken.
	 */
	interface IBrokenSourceProvider {

		/**
		 * @return the URIs of the models that need, directly or not, a broken model
		 */
		Collection<URI> getSourceWithBrokenRequirement();
	}
}
