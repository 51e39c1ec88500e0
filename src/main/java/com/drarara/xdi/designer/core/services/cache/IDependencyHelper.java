package com.drarara.xdi.designer.core.services.cache;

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
}
