package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.ServiceRegistration;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.IDependenciesGraphAnalyzer;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.core.services.cache.IDependencyHelper;
import com.drarara.xdi.designer.index.internal.Messages;
import com.indy.cross.launch.HostFramework;

/**
 * J8, J9 and J10: the dependency graph (broken requirements, required models, monitoring), the
 * location of missing models and the dependency queries.
 */
@ExtendWith(IndexFramework.class)
class DependencyTest {

	/**
	 * The model whose element disappears is a technology extension ({@code .tech_ext}): the index
	 * leaves workspace {@code .tech} files out, and treats a top-level {@code ref} of an md model
	 * to a {@code .tech_ext} as a mandatory reference. That extension extends another one, so that
	 * its change also changes edges of the graph (B → T → A → M). M also links to an element that
	 * does not exist: its cross-reference error stays while its broken requirement comes and goes.
	 */
	@Test
	void brokenRequirementRequiredModelsAndMonitoring(HostFramework host) throws Exception {
		// The chain is M → A → T → B. A four-argument writeMd gives the model a top-level ref,
		// here T's and A's mandatory references.
		URI b = IndexFramework.writeMd(host, "j8/B.tech_ext", "J8B", "<node id=\"b\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI t = IndexFramework.writeMd(host, "j8/T.tech_ext", "J8T", "B.tech_ext#b?fileId=J8B?", "<node id=\"t\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		URI a = IndexFramework.writeMd(host, "j8/A.md", "J8A", "T.tech_ext#t?fileId=J8T?", "<node id=\"a\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The second link targets an element A never has. Its cross-reference error stays through
		// both changes of T.
		URI m = IndexFramework.writeMd(host, "j8/M.map", "J8M", "<metaDataLink id=\"l\" target=\"A.md#a?fileId=J8A?\"/>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<metaDataLink id=\"gone\" target=\"A.md#gone?fileId=J8A?\"/>"); //$NON-NLS-1$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);
		List<CacheEventResource> errors = new CopyOnWriteArrayList<>();
		ServiceRegistration<ICacheListener> listener = host.getContext().registerService(ICacheListener.class,
				new IndexFramework.ErrorListener(errors), null);
		IDependenciesGraphAnalyzer graph = host.service(IDependenciesGraphAnalyzer.class);
		ICacheState.IBrokenSourceProvider provider = host.service(ICacheState.IBrokenSourceProvider.class);

		// Resolved transitively through A and T, keyed by file id. The requesting model M is not
		// in the map.
		assertEquals(Map.of("J8A", a, "J8T", t, "J8B", b), graph.getRequiredModelsURI(List.of("J8M"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// From here a change anywhere in M's chain reports M and the changed models as
		// invalidated.
		graph.monitorModelsDependancies(List.of("J8M")); //$NON-NLS-1$
		Set<String> changed = Set.of("J8B", "J8T", "J8A", "J8M"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// T loses its element t, so A's mandatory reference breaks, and with it M, which needs A.
		// The message below names A.
		IndexFramework.writeMd(host, "j8/T.tech_ext", "J8T", "B.tech_ext#b?fileId=J8B?", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IndexFramework.sync(host, s -> s.handleModifiedFile(t));
		// States are updated by jobs after the sync call, so the test polls.
		IndexFramework.await(() -> cache.getSourceState(m).hasBrokenRequirements(), "M broken"); //$NON-NLS-1$
		assertTrue(provider.getSourceWithBrokenRequirement().contains(m));
		assertEquals(NLS.bind(Messages.DependencyGraphHandler_13, a.toPlatformString(true)),
				graph.getSourceWithBrokenRequirementMessage(m));
		// All four ids are expected, since the edges from T onwards change with it.
		invalidated(graph, changed);

		// the second change: the graph still removes the edges it replaces, and monitoring goes on
		IndexFramework.writeMd(host, "j8/T.tech_ext", "J8T", "B.tech_ext#b?fileId=J8B?", "<node id=\"t\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IndexFramework.sync(host, s -> s.handleModifiedFile(t));
		IndexFramework.await(() -> !cache.getSourceState(m).hasBrokenRequirements(), "M no longer broken"); //$NON-NLS-1$
		assertFalse(provider.getSourceWithBrokenRequirement().contains(m));
		assertNull(graph.getSourceWithBrokenRequirementMessage(m));
		invalidated(graph, changed);

		// the change's error events are delivered: T's error is removed, M keeps its missing link
		IndexFramework.await(() -> errors.stream().anyMatch(e -> t.equals(e.getResourceInfo()) && e.getType() == 2)
				&& Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> "CacheState Trigger".equals(j.getName())), //$NON-NLS-1$
				"the error events"); //$NON-NLS-1$
		listener.unregister();
		// M keeps its error for the missing "gone" element, so no event of type 2 is sent for it.
		assertTrue(errors.stream().noneMatch(e -> m.equals(e.getResourceInfo()) && e.getType() == 2));
	}

	/**
	 * Two mappings that use the same model are monitored in two calls; a change of that model
	 * invalidates both.
	 */
	@Test
	void modelsMonitoredApartAreBothInvalidatedByTheirSharedDependency(HostFramework host) throws Exception {
		IndexFramework.writeMd(host, "j8s/E.md", "J8SE", "<node id=\"e\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI d = IndexFramework.writeMd(host, "j8s/D.md", "J8SD", "<node id=\"d\" ref=\"E.md#e?fileId=J8SE?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.writeMd(host, "j8s/X.map", "J8SX", "<metaDataLink id=\"l\" target=\"D.md#d?fileId=J8SD?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.writeMd(host, "j8s/Y.map", "J8SY", "<metaDataLink id=\"l\" target=\"D.md#d?fileId=J8SD?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.restartIndex(host, () -> {
		}).init(false);
		// the changes that init's events bring are taken first
		IDependenciesGraphAnalyzer graph = host.service(IDependenciesGraphAnalyzer.class);
		// Once only Save Cache jobs remain, init's own changes have been taken, and the call below
		// discards the ids they invalidated.
		IndexFramework.await(() -> Arrays.stream(Job.getJobManager().find(null)).allMatch(j -> "Save Cache".equals(j.getName())), //$NON-NLS-1$
				"the events of init"); //$NON-NLS-1$
		graph.getInvalidatedModelsId();
		// Two separate calls: the second must add to the monitored models, not replace the first.
		graph.monitorModelsDependancies(List.of("J8SX")); //$NON-NLS-1$
		graph.monitorModelsDependancies(List.of("J8SY")); //$NON-NLS-1$

		// D changes but keeps its reference to E, so the graph edges stay the same.
		IndexFramework.writeMd(host, "j8s/D.md", "J8SD", "<node id=\"d\" ref=\"E.md#e?fileId=J8SE?\"/><node id=\"z\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.sync(host, s -> s.handleModifiedFile(d));
		invalidated(graph, Set.of("J8SD", "J8SX", "J8SY")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void missingModelIsLocatedInItsUsersReferences(HostFramework host) throws Exception {
		URI a = IndexFramework.writeMd(host, "j9/A.md", "J9A", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IndexFramework.writeMd(host, "j9/B.md", "J9B", "<node id=\"y\" ref=\"A.md#x?fileId=J9A?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);

		Files.delete(host.getWorkspace().resolve("j9/A.md")); //$NON-NLS-1$
		// The index is told of the deletion directly instead of waiting for a workspace event.
		IndexFramework.sync(host, s -> s.handleDeletedFile(a));

		// A missing id used by B maps to the set of URIs B's references give for it. An id no
		// model uses maps to an empty list, and Set and List values are not equal.
		assertEquals(Map.of("J9A", Set.of(a), "J9unknown", List.of()), host.service(IDependenciesGraphAnalyzer.class) //$NON-NLS-1$ //$NON-NLS-2$
				.getPotentialModelURIForMissing(List.of("J9A", "J9unknown"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void dependencyQueries(HostFramework host) throws Exception {
		URI t = IndexFramework.writeMd(host, "j10/T.tech_ext", "J10T", "<node id=\"t\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI a = IndexFramework.writeMd(host, "j10/A.md", "J10A", "T.tech_ext#t?fileId=J10T?", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// B's top-level ref targets A's element named like A's file id, so A is one of B's
		// mandatory main sources.
		URI b = IndexFramework.writeMd(host, "j10/B.md", "J10B", "A.md#J10A?fileId=J10A?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"<node id=\"y\" ref=\"A.md#x?fileId=J10A?\"/>"); //$NON-NLS-1$
		URI m = IndexFramework.writeMd(host, "j10/M.map", "J10M", "<metaDataLink id=\"l\" target=\"B.md#y?fileId=J10B?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// C and D require each other. The query below must end, and must count C itself.
		IndexFramework.writeMd(host, "j10/C.md", "J10C", "D.md#J10D?fileId=J10D?", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IndexFramework.writeMd(host, "j10/D.md", "J10D", "C.md#J10C?fileId=J10C?", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IndexFramework.writeMd(host, "j10/U.md", "J10U", //$NON-NLS-1$ //$NON-NLS-2$
				"<node id=\"u\" ref=\"udf:/registry/UUID_REGISTRY_UDF#j10!f!1?fileId=UUID_REGISTRY_UDF?\"/>"); //$NON-NLS-1$
		ICacheService cache = IndexFramework.restartIndex(host, () -> {
		});
		cache.init(false);

		IDependencyHelper helper = cache.getDependencyHelper();
		List<URI> dependencies = helper.getDependancies(m);
		// The model itself always comes first. The order of the others is not checked.
		assertEquals(m, dependencies.get(0));
		assertEquals(Set.of(m, b, a, t), Set.copyOf(dependencies));
		assertEquals(List.of(b), helper.getUsage(a));
		assertEquals(List.of(b.appendFragment("y?fileId=J10B?")), helper.getUsageElements(a.appendFragment("x?fileId=J10A?"))); //$NON-NLS-1$ //$NON-NLS-2$
		// T is reached through A's own top-level ref, so the query is transitive.
		assertEquals(Set.of("J10A", "J10T"), helper.getMandatoryMainRequiredSourcesId("J10B")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// main references in a loop
		assertEquals(Set.of("J10C", "J10D"), helper.getMandatoryMainRequiredSourcesId("J10C")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// a requested id that the graph does not hold, beside a model that uses a function
		assertEquals(Map.of("UUID_REGISTRY_UDF", URI.createURI("udf:/registry/UUID_REGISTRY_UDF")), //$NON-NLS-1$ //$NON-NLS-2$
				host.service(IDependenciesGraphAnalyzer.class).getRequiredModelsURI(List.of("J10U", "J10unknown"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Fails the test unless the ids reported as invalidated include the expected ones in time.
	 */
	private static void invalidated(IDependenciesGraphAnalyzer graph, Set<String> expected) throws InterruptedException {
		// getInvalidatedModelsId may report the ids over several calls, so they are gathered until
		// all expected ones are seen.
		Set<String> ids = new HashSet<>();
		IndexFramework.await(() -> {
			ids.addAll(graph.getInvalidatedModelsId());
			return ids.containsAll(expected);
		}, "the invalidated models " + expected); //$NON-NLS-1$
	}
}
