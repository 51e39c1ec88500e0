/*
 * Stands in for the designer's launcher: starts the index in its host on a workspace folder.
 */
package com.indy.cross.launch;

import java.nio.file.Path;
import java.util.HashMap;

/**
 * Boots the framework on the workspace folder given as argument, runs the host application and
 * stops the framework when the application ends.
 */
public final class HostMain {

	private HostMain() {
	}

	/**
	 * @param args the workspace folder
	 * @throws Exception if the framework or the application fails
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			throw new IllegalArgumentException("Usage: HostMain <workspace folder>"); //$NON-NLS-1$
		}
		try (HostFramework host = HostFramework.start(Path.of(args[0]))) {
			host.runApplication(new HashMap<>());
		}
	}
}
