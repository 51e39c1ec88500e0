package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.ecore.xmi.XMIException;

/**
 * Load error of a model in which one id is given to more than one element. Reported when the load
 * option {@code com.indy.emf.uri.resource.load.detectDuplicateId} is set (see
 * {@link IndyXMLResource}); the model stays loaded.
 */
public class ModelWithDuplicateIdException extends XMIException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            text shown to the user
	 * @param location
	 *            URI of the model
	 * @param line
	 *            line of the second use of the id
	 * @param column
	 *            column of the second use of the id
	 */
	public ModelWithDuplicateIdException(String message, String location, int line, int column) {
		// Line and column are those of the element that repeats the id, not of the first element
		// that has it.
		super(message, location, line, column);
	}
}
