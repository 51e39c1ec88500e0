package com.drarara.xdi.designer.core.services.cache;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Dependency queries on the index.
 */
public interface IDependencyHelper {

	/**
	 * @param file
	 *            the URI of a model
	 * @return the URI of the model followed by the URIs of every model it needs, directly or not
	 */
	List<URI> getDependancies(URI file);

	/**
	 * @param uri
	 *            the URI of a model
	 * @return the URIs of the files that use an element of the model
	 */
	List<URI> getUsage(URI uri);

	/**
	 * @param eltURI
	 *            the URI of an element, its fragment {@code <eltId>?fileId=<id>?}
	 * @return for each use of the element, the URI of the using element in its file
	 */
	List<URI> getUsageElements(URI eltURI);

	/**
	 * @param sourceId
	 *            the id of a model
	 * @return the ids of the models the model needs through its main reference, directly or not
	 */
	Collection<String> getMandatoryMainRequiredSourcesId(String sourceId);
}
