package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.ecore.xmi.XMIException;

/**
 * Load error of a model that does not conform to its XML schema; the model stays loaded.
 */
public class XSDValidityException extends XMIException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            text shown to the user
	 * @param location
	 *            URI of the model
	 * @param line
	 *            line of the problem
	 * @param column
	 *            column of the problem
	 */
	public XSDValidityException(String message, String location, int line, int column) {
		// Message, location, line and column are passed unchanged to XMIException, which reports
		// them.
		super(message, location, line, column);
	}
}
