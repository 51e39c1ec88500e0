package com.drarara.xdi.designer.core.services;

import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Finds the translation files of the models provided by plug-ins.
 */
public interface IModelTranslationProvider {

	/**
	 * @param modelURI
	 *            the virtual URI of a model provided by a plug-in
	 * @return the URLs of the translation files ({@code .properties}) of the model, found next to
	 *         it in its folder, null when it has none
	 */
	List<java.net.URI> getTranslationFileURI(URI modelURI);
}
