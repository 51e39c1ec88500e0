package com.drarara.xdi.designer.core.models;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * A mapping resource that keeps a companion "reference" resource next to it.
 */
public interface IMapWithReference {

	/**
	 * @return the URI of the companion reference resource
	 */
	URI getMapReferenceResourceURI();

	/**
	 * Writes the companion reference resource again.
	 * 
	 * @param options
	 *            the save options
	 * @throws Exception
	 *             when the resource cannot be written
	 */
	void saveReferenceResource(Map<?, ?> options) throws Exception;
}
