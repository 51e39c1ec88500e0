/*
 * Stand-in for the host's role-change listener type, which no registry serves.
 */
package com.indy.administration;

public interface AdministrationListener {

	/**
	 * Called when the roles of the user have changed.
	 */
	void handleRoleChanged();
}
