package com.drarara.xdi.designer.core.models;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Warning added to a loaded model written for an older version of its technology.
 */
public class OutdatedModelDiagnostic implements Resource.Diagnostic {

	private final String message;

	private final String location;

	/**
	 * @param message
	 *            text shown to the user
	 * @param location
	 *            URI of the model
	 */
	public OutdatedModelDiagnostic(String message, String location) {
		// Both values are stored without any check and returned exactly as given. A null message
		// or location reaches the user as null.
		this.message = message;
		this.location = location;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocation() {
		return location;
	}

	/**
	 * The warning concerns the whole model, so it has no line.
	 */
	@Override
	public int getLine() {
		return 0;
	}

	/**
	 * The warning concerns the whole model, so it has no column.
	 */
	@Override
	public int getColumn() {
		return 0;
	}
}
