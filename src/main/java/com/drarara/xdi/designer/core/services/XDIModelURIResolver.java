package com.drarara.xdi.designer.core.services;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;

/**
 * Service of the host that links model URIs ({@code platform:/resource/<project>/<path>}) to the
 * workspace files.
 */
public interface XDIModelURIResolver {

	/**
	 * @return the URIs of every model file of the workspace
	 */
	Collection<URI> getAllModels();

	/**
	 * @param uri
	 *            the URI of a file
	 * @return the file, null when the URI has none
	 */
	File resolve(URI uri);

	/**
	 * @param uri
	 *            the URI of a file
	 * @return true when the file exists
	 */
	boolean exists(URI uri);

	/**
	 * @param uri
	 *            the URI of a file, null for the whole workspace
	 * @return the scheduling rule protecting the file
	 */
	ISchedulingRule createSchedulingRule(URI uri);

	/**
	 * Makes the workspace take in changes made to the file on disk.
	 * 
	 * @param uri
	 *            the URI of a file
	 * @throws Exception
	 *             when the refresh fails
	 */
	void refreshResurce(URI uri) throws Exception;
}
