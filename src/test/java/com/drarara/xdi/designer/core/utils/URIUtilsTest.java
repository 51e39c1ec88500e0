/*
 * Checks where URIUtils puts the built ".md" and ".proc" files of a mapping. They go in the
 * project's "indy.build" folder, keep the mapping's subfolders and take the new extension.
 * Removing that folder and restoring ".map" maps them back to the mapping. A stub resolver shows
 * how getMappingBuiltFiles filters by existence.
 */
package com.drarara.xdi.designer.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;

class URIUtilsTest {

	/**
	 * The spaces in the path are encoded as "%20" in the platform URI.
	 */
	private static final URI MAP = URI.createPlatformResourceURI("/P/flows/sub dir/Load Customers.map", true);

	@Test
	void builtFilesGoUnderTheBuildFolderAndMapBackToTheMapping() {
		URI md = URIUtils.getMappingBuiltMdFile(MAP);
		URI proc = URIUtils.getMappingBuiltProcFile(MAP);
		assertEquals("platform:/resource/P/indy.build/flows/sub%20dir/Load%20Customers.md", md.toString());
		assertEquals("platform:/resource/P/indy.build/flows/sub%20dir/Load%20Customers.proc", proc.toString());
		// Both built files must invert to the same mapping.
		for (URI built : List.of(md, proc)) {
			// the inverse used by the index to find the mapping of a built file
			String s = built.trimFileExtension().appendFileExtension("map").toString().replace("/indy.build/", "/");
			assertEquals(MAP, URI.createURI(s, true));
		}
		// A mapping at the project root goes straight under "indy.build".
		URI atRoot = URI.createPlatformResourceURI("/P/M.map", true);
		assertEquals("platform:/resource/P/indy.build/M.md", URIUtils.getMappingBuiltMdFile(atRoot).toString());

		// The OS path with raw spaces converts to the same encoded URI.
		assertEquals(MAP, URIUtils.convertIPathToEMFURI2(IPath.fromOSString("/P/flows/sub dir/Load Customers.map")));
	}

	@Test
	void existingOnlyKeepsTheBuiltFilesThatExist() {
		// Only files with the "md" extension exist for this resolver.
		XDIModelURIResolver onlyMd = new XDIModelURIResolver() {
			@Override
			public boolean exists(URI uri) {
				return "md".equals(uri.fileExtension());
			}

			@Override
			public Collection<URI> getAllModels() {
				return List.of();
			}

			@Override
			public File resolve(URI uri) {
				return null;
			}

			@Override
			public ISchedulingRule createSchedulingRule(URI uri) {
				return null;
			}

			@Override
			public void refreshResurce(URI uri) {
			}
		};
		URI md = URIUtils.getMappingBuiltMdFile(MAP);
		// With false, both built files are listed whether they exist or not, md first.
		assertEquals(List.of(md, URIUtils.getMappingBuiltProcFile(MAP)), URIUtils.getMappingBuiltFiles(MAP, onlyMd, false));
		// With true, the missing ".proc" file is dropped.
		assertEquals(List.of(md), URIUtils.getMappingBuiltFiles(MAP, onlyMd, true));
	}
}
