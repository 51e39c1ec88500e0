/*
 * Writes two models in a folder, B referring to an element of A, restarts the index and runs init.
 * The test then expects both sources to be in sync, B's id to be read, and the reference to be
 * recorded one way only.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.indy.cross.launch.HostFramework;

/**
 * J1: building the index of the workspace's models.
 */
@ExtendWith(IndexFramework.class)
class IndexBuildTest {

	@Test
	void initIndexesEachModelWithTheReferencesBetweenFiles(HostFramework host) throws Exception {
		// The name attribute has no effect on the assertions below.
		URI a = IndexFramework.writeMd(host, "build/A.md", "A1", "<node id=\"x\" name=\"X\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The reference names A by its relative path and its file id "A1".
		URI b = IndexFramework.writeMd(host, "build/B.md", "B1", "<node id=\"y\" ref=\"A.md#x?fileId=A1?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});

		// The assertions follow directly, so indexing must be finished when init returns.
		cache.init(false);

		assertTrue(cache.getSourceState(a).isSync());
		assertTrue(cache.getSourceState(b).isSync());
		assertEquals("B1", cache.getSourceId(b)); //$NON-NLS-1$
		// Only the referring file lists the file it refers to.
		assertEquals(List.of(a), cache.getReferencedResources(b));
		assertEquals(List.of(), cache.getReferencedResources(a));
	}
}
