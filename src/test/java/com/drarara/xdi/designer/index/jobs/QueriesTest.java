/*
 * Runs the index's query methods against models written and indexed once for the class. The
 * queries look up models and elements by fragment, file id, path pattern and element name. They
 * then list models by kind: metadata models per technology level code, processes not used by a
 * template, and the variables a user-defined function refers to. The first test reads only the
 * static URIs from the BeforeAll step. The second adds its own files and syncs them into the same
 * index before querying.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.services.registry.UDFImplementation;
import com.indy.cross.launch.HostFramework;

/**
 * J11: the index queries, answered for models made here.
 */
@ExtendWith(IndexFramework.class)
class QueriesTest {

	/**
	 * Set in indexModels and read by the tests; static because JUnit runs a BeforeAll method as a
	 * static method.
	 */
	private static URI a;
	private static URI b;

	@BeforeAll
	static void indexModels(HostFramework host) throws Exception {
		// the name of the element a metadata model refers to is its level code
		IndexFramework.writeMd(host, "j6queries/T.md", "QT", //$NON-NLS-1$ //$NON-NLS-2$
				"<node id=\"tbl\" name=\"j6.table\"/><node id=\"vs\" name=\"com.stambia.variable.set\"/>"); //$NON-NLS-1$
		// A declares node x with no name attribute, so any name the index gives x must come from
		// elsewhere.
		a = IndexFramework.writeMd(host, "j6queries/A.md", "QA", "<node id=\"x\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The fragment of B's reference carries name=TheX, which is where getEltName later finds
		// the name of x.
		b = IndexFramework.writeMd(host, "j6queries/B.md", "QB", "<node id=\"y\" ref=\"A.md#x?fileId=QA?name=TheX?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The files are already on disk, so the restart callback does nothing and init(false)
		// indexes all three.
		IndexFramework.restartIndex(host, () -> {
		}).init(false);
	}

	@Test
	void modelsAndElementsAreFoundByIdAndUri(HostFramework host) throws Exception {
		ICacheService cache = host.service(ICacheService.class);

		// resolve turns a bare fragment into a full URI: x?fileId=QA? becomes A.md's URI with that
		// fragment, found through the file id alone.
		assertEquals(a.appendFragment("x?fileId=QA?"), cache.resolve("x?fileId=QA?")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("QA", cache.getSourceId(a)); //$NON-NLS-1$
		// The argument is a regular expression matched against resource URIs; the escaped dot
		// matches only a literal dot before md.
		assertEquals(List.of(a), cache.findResourceURI(".*/j6queries/A\\.md")); //$NON-NLS-1$
		assertEquals(a, cache.findResourceURIByFileId("QA")); //$NON-NLS-1$
		assertEquals(a, cache.getResourceURIByFileId("QA")); //$NON-NLS-1$
		assertTrue(cache.getAllResources().containsAll(List.of(a, b)));
		assertTrue(cache.isSynchronized(a.appendFragment("x?fileId=QA?"))); //$NON-NLS-1$
		// The same file id with an element id that A does not declare is not synchronized.
		assertFalse(cache.isSynchronized(a.appendFragment("gone?fileId=QA?"))); //$NON-NLS-1$
		assertEquals("TheX", cache.getEltName("x", "QA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(0, cache.compareVersion());
		// Paths in this map are relative to the workspace and have no leading slash.
		assertEquals("j6queries/A.md", cache.generateResourcePathPerId(false).get("QA")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void modelsAreListedByKind(HostFramework host) throws Exception {
		// The extra argument points each model at an element of T.md; M points at tbl, named
		// j6.table, so getMdUriFor("j6.table") lists M alone.
		URI tableMd = IndexFramework.writeMd(host, "j6queries/M.md", "QM", "T.md#tbl?fileId=QT?", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		URI variableSet = IndexFramework.writeMd(host, "j6queries/V.md", "QV", "T.md#vs?fileId=QT?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"<node id=\"v1\" name=\"myVar\"/>"); //$NON-NLS-1$
		// U.md points at v1 in V.md, the variable myVar, which the function's implementation below
		// uses.
		URI udfMd = IndexFramework.writeMd(host, "j6queries/U.md", "QU", "V.md#v1?fileId=QV?", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		URI process = IndexFramework.writeMd(host, "j6queries/P1.proc", "QP1", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		URI templateProcess = IndexFramework.writeMd(host, "j6queries/P2.proc", "QP2", "<node id=\"p\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The template refers to node p of P2.proc, which puts P2 among template processes; P1 is
		// used by no template and stays listed.
		URI template = IndexFramework.writeMd(host, "j6queries/T.tpc", "QTPL", "<node id=\"t\" ref=\"P2.proc#p?fileId=QP2?\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ICacheService cache = host.service(ICacheService.class);
		// All six files are reported in one batch, as a workspace listener would after several
		// writes.
		IndexFramework.sync(host, s -> List.of(tableMd, variableSet, udfMd, process, templateProcess, template)
				.forEach(s::handleAddedFile));
		// Joining the job family waits for the background analysis of the batch before any query
		// runs.
		Job.getJobManager().join(ICacheService.class, null);

		assertEquals(List.of(tableMd), cache.getMdTechRegistry().getMdUriFor("j6.table")); //$NON-NLS-1$
		Collection<URI> processes = cache.listNonTemplatesProcesses();
		assertTrue(processes.contains(process));
		assertFalse(processes.contains(templateProcess));
		// The implementation text upper(%{myVar}%) names the variable myVar; getUsedVariableURI
		// maps that name to v1 in V.md, the element U.md points at.
		UDF udf = new UDF(new UDF.UDFKey("QU", "j6", "f", 1), udfMd.appendFragment("QU?fileId=QU?"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				List.of((UDFImplementation) () -> "upper(%{myVar}%)")); //$NON-NLS-1$
		assertEquals(Map.of("myVar", Set.of(variableSet.appendFragment("v1?fileId=QV?"))), //$NON-NLS-1$ //$NON-NLS-2$
				cache.getUsedVariableURI(udf));
	}
}
