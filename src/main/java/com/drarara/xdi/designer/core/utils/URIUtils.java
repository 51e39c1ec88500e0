package com.drarara.xdi.designer.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;

import com.drarara.xdi.designer.core.Constants;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;

/**
 * Model URIs: where the files built from a mapping go, and workspace paths.
 * <p>
 * A mapping {@code platform:/resource/<project>/<dirs>/<name>.map} is built into
 * {@code platform:/resource/<project>/indy.build/<dirs>/<name>.md} and {@code .proc}: the build
 * folder comes right after the project and only the extension changes, so removing
 * {@code /indy.build/} and putting back the {@code map} extension gives the mapping again.
 */
public final class URIUtils {

	private static final String EXTENSION_MD = "md"; //$NON-NLS-1$

	private static final String EXTENSION_PROC = "proc"; //$NON-NLS-1$

	private URIUtils() {
	}

	/**
	 * @param mappingURI
	 *            the URI of a mapping
	 * @return the URI of the built md file of the mapping
	 */
	public static URI getMappingBuiltMdFile(URI mappingURI) {
		return getMappingBuiltFile(mappingURI, EXTENSION_MD);
	}

	/**
	 * @param mappingURI
	 *            the URI of a mapping
	 * @return the URI of the built process file of the mapping
	 */
	public static URI getMappingBuiltProcFile(URI mappingURI) {
		return getMappingBuiltFile(mappingURI, EXTENSION_PROC);
	}

	/**
	 * @param mappingURI
	 *            the URI of a mapping
	 * @param resolver
	 *            the workspace files
	 * @param existingOnly
	 *            true to keep only the files that exist
	 * @return the URIs of the built md and process files of the mapping
	 */
	public static Collection<URI> getMappingBuiltFiles(URI mappingURI, XDIModelURIResolver resolver, boolean existingOnly) {
		List<URI> files = new ArrayList<>(2);
		// The md file comes first, then the process file, and the result keeps this order.
		for (URI file : new URI[] { getMappingBuiltMdFile(mappingURI), getMappingBuiltProcFile(mappingURI) }) {
			// The resolver is asked only when existingOnly is true.
			if (!existingOnly || resolver.exists(file)) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * @param workspacePath
	 *            the full path of a workspace file ({@code /<project>/<path>})
	 * @return its encoded platform resource URI, as the index keys its models
	 */
	public static URI convertIPathToEMFURI2(IPath workspacePath) {
		// True encodes the path: "/p/a b.map" becomes "platform:/resource/p/a%20b.map".
		return URI.createPlatformResourceURI(workspacePath.toString(), true);
	}

	private static URI getMappingBuiltFile(URI mappingURI, String extension) {
		// A copy, because the segment list of a URI cannot be changed. A URI with fewer than two
		// segments makes the insertion below throw IndexOutOfBoundsException.
		List<String> segments = new ArrayList<>(mappingURI.segmentsList());
		// segment 0 is "resource", segment 1 the project
		segments.add(2, Constants.indyWorkBuildDirectoryName);
		// Query and fragment are dropped. Example: platform:/resource/p/a/b.map becomes
		// platform:/resource/p/indy.build/a/b.map before the extension is changed.
		URI built = URI.createHierarchicalURI(mappingURI.scheme(), mappingURI.authority(), mappingURI.device(),
				segments.toArray(new String[segments.size()]), null, null);
		// Only the last extension is replaced: "b.x.map" gives "b.x.md".
		return built.trimFileExtension().appendFileExtension(extension);
	}
}
