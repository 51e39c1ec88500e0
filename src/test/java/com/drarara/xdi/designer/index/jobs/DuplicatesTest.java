/*
 * Indexes a file, adds a second file with the same id, and then makes the second one active. The
 * two then swap roles as active source and duplicate.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.indy.cross.launch.HostFramework;

/**
 * J16: two files of one id, and the choice of the active one.
 */
@ExtendWith(IndexFramework.class)
class DuplicatesTest {

	@Test
	void enablingTheDuplicateMakesTheFirstFileItsDuplicate(HostFramework host) throws Exception {
		// The first file is indexed by init, so it is the active source for "DA".
		URI first = IndexFramework.writeMd(host, "j6duplicates/A.md", "DA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		// The second file is written after init and is handed to the index through sync, the way a
		// workspace change would be.
		URI second = IndexFramework.writeMd(host, "j6duplicates/A2.md", "DA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.sync(host, s -> s.handleAddedFile(second));
		// The map of duplicates is keyed by the active file and lists the files that share its id.
		assertEquals(List.of(second), cache.getDuplicatedResources().get(first));

		// This selects which file stands for the id "DA".
		cache.enableResources(Map.of("DA", second)); //$NON-NLS-1$

		assertEquals(second, cache.findResourceURIByFileId("DA")); //$NON-NLS-1$
		assertTrue(cache.isSourceDuplicate(first));
		assertFalse(cache.isSourceDuplicate(second));
		// After the switch the map is keyed by the second file, with the first as its duplicate.
		assertEquals(List.of(first), cache.getDuplicatedResources().get(second));
	}
}
