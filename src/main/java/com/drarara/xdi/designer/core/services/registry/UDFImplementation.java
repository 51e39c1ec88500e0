package com.drarara.xdi.designer.core.services.registry;

/**
 * One implementation of a user defined function.
 */
public interface UDFImplementation {

	/**
	 * @return the expression of the implementation, where {@code %{name}%} uses a variable
	 */
	String getExpression();
}
