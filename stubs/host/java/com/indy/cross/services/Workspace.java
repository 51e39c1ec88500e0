/*
 * Stands in for the designer's workspace: a plain folder (the instance location) whose top-level
 * folders are the projects.
 */
package com.indy.cross.services;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.emf.common.util.URI;

/**
 * Paths of the workspace folder and their {@code platform:/resource/<project>/<path>} URIs.
 * Folders and files whose name starts with a dot (such as {@code .metadata}) are not part of any
 * project.
 */
final class Workspace {

	private Workspace() {
	}

	/**
	 * @return the workspace folder: the instance location
	 */
	static Path folder() throws IOException {
		try {
			return Path.of(URIUtil.toURI(Platform.getInstanceLocation().getURL())).normalize();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @return true when the path lies in the workspace and no folder on its way is hidden
	 */
	static boolean isVisible(Path workspace, Path path) {
		if (!path.startsWith(workspace)) {
			return false;
		}
		for (Path segment : workspace.relativize(path)) {
			if (segment.toString().startsWith(".")) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the platform resource URI of a path of the workspace
	 */
	static URI toURI(Path workspace, Path path) {
		String relative = StreamSupport.stream(workspace.relativize(path).spliterator(), false).map(Path::toString)
				.collect(Collectors.joining("/")); //$NON-NLS-1$
		return URI.createPlatformResourceURI("/" + relative, true); //$NON-NLS-1$
	}
}
