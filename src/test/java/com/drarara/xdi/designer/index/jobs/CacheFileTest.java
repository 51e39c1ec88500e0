package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.indy.cross.app.HostApplication;
import com.indy.cross.launch.HostFramework;

/**
 * J3 and J4: saving the index to cache.xml and reading it back.
 */
@ExtendWith(IndexFramework.class)
class CacheFileTest {

	private static Path cacheFile(HostFramework host) {
		// Kept in the workspace metadata, so a restart of the index on the same workspace finds
		// it.
		return host.getWorkspace().resolve(".metadata/.plugins/com.drarara.xdi.designer.index/cache.xml"); //$NON-NLS-1$
	}

	@Test
	void saveCacheHandlerWritesTheCacheFileOnce(HostFramework host) throws Exception {
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		// Waits for the analysis jobs started by init, so the save below sees a finished index.
		Job.getJobManager().join(ICacheService.class, null); // the analysis that follows init

		HostApplication.executeSaveCacheHandler();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(cacheFile(host).toFile()).getDocumentElement();
		assertEquals(CachePackage.eNS_URI, root.getNamespaceURI());
		// The version written by this index. Any other value makes init rebuild instead of reading
		// the file.
		assertEquals("4.5", root.getAttribute("internalVersion")); //$NON-NLS-1$ //$NON-NLS-2$
		// The handler has already saved and nothing has changed since, so there is nothing to
		// write.
		assertFalse(cache.saveCache());
	}

	@Test
	void initReadsTheCacheFileBackUnlessItsVersionDiffers(HostFramework host) throws Exception {
		URI a = IndexFramework.writeMd(host, "reload/A.md", "RA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI b = IndexFramework.writeMd(host, "reload/B.md", "RB", "<node id=\"y\" ref=\"A.md#x?fileId=RA?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Path bFile = host.getWorkspace().resolve("reload/B.md"); //$NON-NLS-1$
		IndexFramework.restartIndex(host, () -> {
		}).init(false);
		// B drops its reference, but keeps a date before the last scan: only a rebuild sees it. The
		// date is in whole seconds, because EMF's XMLCalendar reads milliseconds below 100 as tenths.
		FileTime scanned = FileTime.fromMillis(Files.getLastModifiedTime(bFile).toMillis() / 1000 * 1000);

		ICacheService cache = IndexFramework.restartIndex(host, () -> {
			// B loses its reference, then gets its older date back, so the date check takes it as
			// unchanged since the scan.
			IndexFramework.writeMd(host, "reload/B.md", "RB", "<node id=\"y\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Files.setLastModifiedTime(bFile, scanned);
		});
		cache.init(false);
		// Still the cached reference to A, which shows the cache file was read back.
		assertEquals(List.of(a), cache.getReferencedResources(b));

		// With version 4.4 the cache file is discarded, and the full scan sees B as it now is,
		// without a reference.
		cache = IndexFramework.restartIndex(host, () -> Files.writeString(cacheFile(host),
				Files.readString(cacheFile(host)).replace("internalVersion=\"4.5\"", "internalVersion=\"4.4\""))); //$NON-NLS-1$ //$NON-NLS-2$
		cache.init(false);
		assertEquals(List.of(), cache.getReferencedResources(b));
	}
}
