package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate.IMappingBuildManager;
import com.indy.cross.launch.HostFramework;

/**
 * J6 and J7: building the mappings and cleaning their deprecated built files.
 */
@ExtendWith(IndexFramework.class)
class MappingBuildTest {

	/**
	 * Only the mapping build and clean jobs belong to this family. settle waits for the other jobs
	 * separately.
	 */
	private static final String FAMILY = "MAPPING_BUILD_JOB_FAMILY"; //$NON-NLS-1$

	/**
	 * This is the workspace auto-build key in the preferences of org.eclipse.core.resources.
	 */
	private static final String AUTOBUILD = "description.autobuilding"; //$NON-NLS-1$

	@Test
	void unbuiltMappingIsBuiltAfterInitThenAgainOnChangesAndRequests(HostFramework host) throws Exception {
		IndexFramework.writeMd(host, "mapping/build/A.md", "MBA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI m = IndexFramework.writeMd(host, "mapping/build/M.map", "MBM", link("l1", "MBA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Built files go under the project's indy.build folder and keep the path below the
		// project: mapping/build/M.map gives mapping/indy.build/build/M.md.
		URI md = URI.createPlatformResourceURI("/mapping/indy.build/build/M.md", true); //$NON-NLS-1$
		URI proc = URI.createPlatformResourceURI("/mapping/indy.build/build/M.proc", true); //$NON-NLS-1$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});

		cache.init(false);
		// The mapping was never built, so init alone must build it.
		FileTime built = rebuilt(host, md, null);
		assertNotNull(cache.getSourceState(m).getLastBuildAttempt());
		// The built files are reported as the workspace listener would report them. Only then does
		// the mapping leave the unbuilt resources.
		IndexFramework.sync(host, s -> {
			s.handleAddedFile(md);
			s.handleAddedFile(proc);
		});
		assertFalse(cache.getCacheState().getUnbuiltResources().contains(m));

		// Deleting one built file is enough to make the mapping build again.
		Files.delete(file(host, proc));
		IndexFramework.sync(host, s -> s.handleDeletedFile(proc));
		built = rebuilt(host, md, built);
		IndexFramework.sync(host, s -> s.handleAddedFile(proc));
		assertFalse(cache.getCacheState().getUnbuiltResources().contains(m));

		// A second link is added. The rebuilt file must then contain l2.
		IndexFramework.writeMd(host, "mapping/build/M.map", "MBM", link("l1", "MBA") + link("l2", "MBA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		IndexFramework.sync(host, s -> s.handleModifiedFile(m));
		built = rebuilt(host, md, built);
		assertTrue(Files.readString(file(host, md)).contains("\"l2\"")); //$NON-NLS-1$

		IMappingBuildManager manager = host.service(IMappingBuildManager.class);
		// Both an explicit trigger by URI and a forced build of a loaded resource rebuild without
		// any change to the mapping.
		manager.triggerBuild(List.of(m));
		built = rebuilt(host, md, built);
		manager.forceBuild(new ResourceSetImpl().getResource(m, true));
		rebuilt(host, md, built);
	}

	@Test
	void mappingWithAMissingReferenceIsBuiltOnceTheModelItUsesProvidesIt(HostFramework host) throws Exception {
		URI a = IndexFramework.writeMd(host, "mapping/missing/A.md", "MMA", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI m = IndexFramework.writeMd(host, "mapping/missing/M.map", "MMM", link("l1", "MMA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		// A has no element x yet, so the link cannot resolve and no build is attempted, even on
		// request.
		host.service(IMappingBuildManager.class).triggerBuild(List.of(m));
		settle();
		assertNull(cache.getSourceState(m).getLastBuildAttempt());

		// Once A provides x, the change alone builds the mapping, with no request.
		IndexFramework.writeMd(host, "mapping/missing/A.md", "MMA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.sync(host, s -> s.handleModifiedFile(a));
		rebuilt(host, URI.createPlatformResourceURI("/mapping/indy.build/missing/M.md", true), null); //$NON-NLS-1$
	}

	@Test
	void builtFilesOfAMappingChangedWithAutobuildOffOrDeletedAreDeleted(HostFramework host) throws Exception {
		IndexFramework.writeMd(host, "mapping/clean/A.md", "MCA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI m = IndexFramework.writeMd(host, "mapping/clean/M.map", "MCM", link("l1", "MCA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		URI md = URI.createPlatformResourceURI("/mapping/indy.build/clean/M.md", true); //$NON-NLS-1$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		rebuilt(host, md, null);
		IndexFramework.sync(host, s -> {
			s.handleAddedFile(md);
			s.handleAddedFile(URI.createPlatformResourceURI("/mapping/indy.build/clean/M.proc", true)); //$NON-NLS-1$
		});

		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.eclipse.core.resources"); //$NON-NLS-1$
		// With auto-build off, a change to the mapping deletes its built file instead of building
		// it.
		preferences.putBoolean(AUTOBUILD, false);
		try {
			IndexFramework.writeMd(host, "mapping/clean/M.map", "MCM", link("l2", "MCA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			IndexFramework.sync(host, s -> s.handleModifiedFile(m));
			settle();
			assertFalse(Files.exists(file(host, md)));
			assertNull(cache.getSourceState(m).getLastBuildAttempt());
		} finally {
			// The preference is removed in finally so later tests see the default again.
			preferences.remove(AUTOBUILD);
		}
		// Restoring the default brings back the build of the changed mapping.
		rebuilt(host, md, null);

		Files.delete(host.getWorkspace().resolve("mapping/clean/M.map")); //$NON-NLS-1$
		// Deleting the mapping deletes its built files too.
		IndexFramework.sync(host, s -> s.handleDeletedFile(m));
		settle();
		assertFalse(Files.exists(file(host, md)));
	}

	private static String link(String id, String modelId) {
		// The target names A.md in the mapping's own folder, followed by the element id and the
		// model id; for example "A.md#x?fileId=MBA?".
		return "<metaDataLink id=\"" + id + "\" target=\"A.md#x?fileId=" + modelId + "?\"/>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static Path file(HostFramework host, URI uri) {
		// The leading slash of the platform string is stripped so the path resolves inside the
		// workspace.
		return host.getWorkspace().resolve(uri.toPlatformString(true).substring(1));
	}

	/**
	 * Waits for the end of the index's jobs, then checks that the built file was written again.
	 *
	 * @param previous the time of the file before, or null
	 * @return the new time of the file
	 */
	private static FileTime rebuilt(HostFramework host, URI builtFile, FileTime previous) throws Exception {
		settle();
		Path path = file(host, builtFile);
		// The new time must be strictly later than the previous one. With null, only existence is
		// checked.
		assertTrue(Files.exists(path) && (previous == null || Files.getLastModifiedTime(path).compareTo(previous) > 0));
		return Files.getLastModifiedTime(path);
	}

	/**
	 * Waits until no job is scheduled or running but the delayed save of the index: the analysis
	 * after a change, the delivery of its events and the mapping build and clean jobs.
	 */
	private static void settle() throws Exception {
		// The build family is joined first. The analysis and event jobs are outside it, so all
		// jobs are then polled for at most 10 seconds.
		Job.getJobManager().join(FAMILY, null);
		IndexFramework.await(() -> Arrays.stream(Job.getJobManager().find(null)).allMatch(j -> "Save Cache".equals(j.getName())), //$NON-NLS-1$
				"the end of the jobs"); //$NON-NLS-1$
	}
}
