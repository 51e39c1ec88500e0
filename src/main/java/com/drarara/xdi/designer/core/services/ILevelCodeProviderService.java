package com.drarara.xdi.designer.core.services;

import org.eclipse.emf.ecore.EObject;

/**
 * Service of the host that tells the level code (kind) of a metadata model.
 */
public interface ILevelCodeProviderService {

	/**
	 * @param mdObject
	 *            the root element of a metadata (".md") model
	 * @return its level code
	 * @throws Exception
	 *             when the code cannot be found
	 */
	String getLevelCode(EObject mdObject) throws Exception;
}
