package com.drarara.xdi.designer.core.services;

import java.util.Collection;

import org.eclipse.emf.common.util.URI;

/**
 * The models provided by plug-ins ("internal resources"), published under virtual URIs
 * {@code platform:/plugin/com.indy.environment/<path>/...}.
 */
public interface IInternalResourceRegistry {

	/**
	 * @return the virtual URIs of the models to index
	 */
	Collection<URI> getInternalResourceURI();

	/**
	 * Copies the files of the internal resources into the state location of the index, so that
	 * each of them has a path on disk.
	 */
	void generateInternalResourceFiles();

	/**
	 * @param modelID
	 *            a model id
	 * @return the component that provides this model, null when none does
	 */
	IComponentService.IComponent getProvidingComponent(String modelID);

	/**
	 * @param uri
	 *            the virtual URI of an internal resource
	 * @return the provider that publishes it, null when none does
	 */
	InternalResourceProvider getProvider(URI uri);

	/**
	 * A bundle folder whose files are published as internal resources.
	 */
	interface InternalResourceProvider {

		/**
		 * @return the symbolic name of the bundle holding the files
		 */
		String getBundleName();

		/**
		 * @param resourceURI
		 *            the virtual URI of an internal resource
		 * @return the path of its file inside the bundle, null when this provider does not
		 *         publish it
		 */
		URI getPathRelativeToBundle(URI resourceURI);
	}
}
