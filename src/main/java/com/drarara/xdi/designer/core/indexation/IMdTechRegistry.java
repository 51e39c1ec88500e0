package com.drarara.xdi.designer.core.indexation;

import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Lists the metadata (".md") and technology (".tech") models known to the index.
 */
public interface IMdTechRegistry {

	/**
	 * @param levelCode
	 *            level code of the root element of the md models wanted
	 * @return the URIs of the md models of this level code, an empty list for an unknown code
	 */
	List<URI> getMdUriFor(String levelCode);

	/**
	 * @return the URIs of the synchronized technology models
	 */
	List<URI> getTechUris();

	/**
	 * @return the URIs of every md model, whatever its level code
	 */
	List<URI> getAllMdURI();
}
