package com.drarara.xdi.designer.core.services;

import org.eclipse.emf.common.util.URI;

/**
 * Knows which workspace files override models provided by plug-ins.
 */
public interface IOverrideService {

	/**
	 * @param workspaceUri
	 *            the URI of a workspace file
	 * @return true when the file overrides a model provided by a plug-in
	 */
	boolean isOverrider(URI workspaceUri);

	/**
	 * @param workspaceUri
	 *            the URI of a workspace file
	 * @return the URI of the plug-in model the file overrides, null when it overrides none
	 */
	URI getOverridenURI(URI workspaceUri);
}
