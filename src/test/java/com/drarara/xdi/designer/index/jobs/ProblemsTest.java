/*
 * Exercises the analysis that follows a file change. Removing an element that another model refers
 * to must flag that model as missing a cross reference and report the broken attribute. Statistics
 * must match the Super model, and an error event must reach registered ICacheListener services.
 * The first test hooks in through an update task and a service registration, both removed in
 * finally so they do not outlive it. The second test writes an unclosed root element and checks
 * the file stays in the unparsed map until a well-formed version is reported as modified.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.ServiceRegistration;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.drarara.xdi.designer.index.internal.CacheState;
import com.drarara.xdi.designer.index.model.Super;
import com.indy.cross.launch.HostFramework;

/**
 * J5: the problem analysis that follows a change, and its delivery to the listeners.
 */
@ExtendWith(IndexFramework.class)
class ProblemsTest {

	@Test
	void aReferenceToARemovedElementIsReportedAfterTheChange(HostFramework host) throws Exception {
		URI a = IndexFramework.writeMd(host, "j6problems/A.md", "PA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// B's node y refers to A's node x through the fragment x?fileId=PA?, so the reference
		// resolves at init and breaks once x is removed.
		URI b = IndexFramework.writeMd(host, "j6problems/B.md", "PB", "<node id=\"y\" ref=\"A.md#x?fileId=PA?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		// Events may be added from another thread while await reads the list, so a copy-on-write
		// list is used.
		List<CacheEventResource> errors = new CopyOnWriteArrayList<>();
		ServiceRegistration<ICacheListener> listener = host.getContext().registerService(ICacheListener.class,
				new IndexFramework.ErrorListener(errors), null);
		CompletableFuture<Boolean> task = new CompletableFuture<>();
		// The update task may run after several index updates; it completes the future only once B
		// is flagged, and later completions of an already completed future change nothing.
		cache.addUpdateTask("j6", () -> { //$NON-NLS-1$
			if (cache.getSourceState(b).isMissingCrossReference()) {
				task.complete(Boolean.TRUE);
			}
		});
		try {
			// Rewriting A with an empty body removes x, which is the element B points at.
			IndexFramework.writeMd(host, "j6problems/A.md", "PA", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IndexFramework.sync(host, s -> s.handleModifiedFile(a));

			// get throws TimeoutException if no update within 10 seconds shows B flagged, so a
			// missed analysis fails here rather than hanging.
			assertTrue(task.get(10, TimeUnit.SECONDS)); // the task sees the analysis of the change
			// The reported attribute id joins the removed target x and the referring node y as
			// x=>y.
			assertEquals("x=>y", cache.computeMissingCrossReferenceInfo().get(b).getAttributeId()); //$NON-NLS-1$
			ICacheService.Statistics statistics = cache.getStatistics();
			Super sup = (Super) cache.getSuper();
			// The counts come from the statistics object and the sizes from the Super model's
			// resource and element lists, so both must reflect the state after the change.
			assertEquals(sup.getResource().size(), statistics.getResourcesNumber());
			assertEquals(sup.getElt().size(), statistics.getElementNumber());
			IndexFramework.await(() -> errors.stream().anyMatch(e -> b.equals(e.getResourceInfo()) && e.getType() == 1),
					"an error event for B"); //$NON-NLS-1$
		} finally {
			// Unregistering in finally keeps the task and listener from reacting to files written
			// by later tests.
			cache.removeUpdateTask("j6"); //$NON-NLS-1$
			listener.unregister();
		}
	}

	@Test
	void aFileThatIsNotXmlIsUnparsedUntilACorrectEdit(HostFramework host) throws Exception {
		ICacheService cache = host.service(ICacheService.class);
		cache.init(false);
		URI c = URI.createPlatformResourceURI("/j6problems/C.md", true); //$NON-NLS-1$
		Files.createDirectories(host.getWorkspace().resolve("j6problems")); //$NON-NLS-1$
		// The root start tag is never closed, so the file is not well-formed XML and cannot be
		// parsed.
		Files.writeString(host.getWorkspace().resolve("j6problems/C.md"), "<md:MdRootNode id=\"PC\">"); //$NON-NLS-1$ //$NON-NLS-2$
		IndexFramework.sync(host, s -> s.handleAddedFile(c));
		// getUnparsedResources belongs to CacheState, hence the cast of the interface's cache
		// state.
		assertTrue(((CacheState) cache.getCacheState()).getUnparsedResources().containsKey(c));

		// A complete model with the same id PC replaces the broken content before the modification
		// is reported.
		IndexFramework.writeMd(host, "j6problems/C.md", "PC", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.sync(host, s -> s.handleModifiedFile(c));
		assertFalse(((CacheState) cache.getCacheState()).getUnparsedResources().containsKey(c));
		assertTrue(cache.getSourceState(c).isSync());
	}
}
