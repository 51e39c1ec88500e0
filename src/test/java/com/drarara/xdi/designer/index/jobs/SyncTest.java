/*
 * Drives the index through the synchronizer handlers a workspace listener would call, each time
 * after changing the files on disk. The changes covered are a modification that drops a reference,
 * an added file reusing another file's id, a move, a deletion, and a move reported as a deletion
 * plus an addition in one batch. Disk changes come first so the handlers find the new content, or
 * the absence of the file, when they run.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.index.model.Super;
import com.indy.cross.launch.HostFramework;

/**
 * J2: keeping the index in step with the files, as the host's workspace listener does.
 */
@ExtendWith(IndexFramework.class)
class SyncTest {

	@Test
	void fileChangesReachTheIndexThroughTheWorkspaceSynchronizer(HostFramework host) throws Exception {
		URI a = IndexFramework.writeMd(host, "j6sync/A.md", "SA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI b = IndexFramework.writeMd(host, "j6sync/B.md", "SB", "<node id=\"y\" ref=\"A.md#x?fileId=SA?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		// B's only reference goes to node x of A, so A is B's one referenced resource.
		assertEquals(List.of(a), cache.getReferencedResources(b));

		IndexFramework.writeMd(host, "j6sync/B.md", "SB", "<node id=\"y\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A2 reuses the file id SA of A.md, so it is reported as a duplicate source below.
		URI a2 = IndexFramework.writeMd(host, "j6sync/A2.md", "SA", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.sync(host, s -> {
			s.handleModifiedFile(b);
			s.handleAddedFile(a2);
		});
		assertEquals(List.of(), cache.getReferencedResources(b));
		assertTrue(cache.isSourceDuplicate(a2));

		URI moved = URI.createPlatformResourceURI("/j6sync/C.md", true); //$NON-NLS-1$
		Files.move(host.getWorkspace().resolve("j6sync/B.md"), host.getWorkspace().resolve("j6sync/C.md")); //$NON-NLS-1$ //$NON-NLS-2$
		// handleMoveFile takes the new URI and the old path; the source id SB follows the file to
		// C.md, and B's URI then has no source id.
		IndexFramework.sync(host, s -> s.handleMoveFile(moved, new Path("/j6sync/B.md"))); //$NON-NLS-1$
		assertEquals("SB", cache.getSourceId(moved)); //$NON-NLS-1$
		assertNull(cache.getSourceId(b));

		Files.delete(host.getWorkspace().resolve("j6sync/C.md")); //$NON-NLS-1$
		IndexFramework.sync(host, s -> s.handleDeletedFile(moved));
		assertNull(cache.getSourceId(moved));
		// After the deletion, the Super model no longer holds a source for SB either, not just the
		// URI mapping.
		assertNull(((Super) cache.getSuper()).getSource("SB")); //$NON-NLS-1$
	}

	@Test
	void aFileDeletedAndAddedInOneBatchKeepsItsReferences(HostFramework host) throws Exception {
		URI e = IndexFramework.writeMd(host, "j6sync/E.md", "SE", "<node id=\"w\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI d = IndexFramework.writeMd(host, "j6sync/D.md", "SD", "<node id=\"z\" ref=\"E.md#w?fileId=SE?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// No restart here, so E and D are reported as added after init to be sure the index holds
		// them.
		ICacheService cache = host.service(ICacheService.class);
		cache.init(false);
		IndexFramework.sync(host, s -> {
			s.handleAddedFile(e);
			s.handleAddedFile(d);
		});

		// a workspace listener that cannot see moves reports one as a deletion and an addition
		URI moved = URI.createPlatformResourceURI("/j6sync/D2.md", true); //$NON-NLS-1$
		Files.move(host.getWorkspace().resolve("j6sync/D.md"), host.getWorkspace().resolve("j6sync/D2.md")); //$NON-NLS-1$ //$NON-NLS-2$
		// Both the deletion and the addition go into one batch; D2 must still refer to E
		// afterwards, just as D did.
		IndexFramework.sync(host, s -> {
			s.handleDeletedFile(d);
			s.handleAddedFile(moved);
		});
		assertEquals(List.of(e), cache.getReferencedResources(moved));
	}
}
