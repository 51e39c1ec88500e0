package com.drarara.xdi.designer.core.services;

/**
 * Service of the host that watches the workspace files and reports their changes to the index.
 */
public interface IWorkspaceListener {

	/**
	 * Starts watching the workspace.
	 */
	void listenWorkspace();
}
