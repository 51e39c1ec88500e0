/*
 * Loads a model whose root holds two nodes with the same id, once with duplicate-id detection
 * turned on and once without. With detection on, the load fails with a duplicate-id error, yet the
 * resource stays in its set, loaded, with its root id read. Without detection, the same file loads
 * with no errors.
 */
package com.drarara.xdi.designer.core.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndyXMLResourceTest {

	@Test
	void anIdUsedTwiceIsReportedWhenAskedAndTheModelStaysLoaded(@TempDir Path dir) throws Exception {
		URI uri = ModelFixture.write(dir, "D.md", "<md:MdNode xmlns:md=\"" + ModelFixture.NS + "\" id=\"D1\">\n"
				+ "<node id=\"x\"/>\n<node id=\"x\"/>\n</md:MdNode>");

		ResourceSet detecting = ModelFixture.resourceSet();
		// Detection is off unless this load option is set, as the plain load at the end shows.
		detecting.getLoadOptions().put("com.indy.emf.uri.resource.load.detectDuplicateId", Boolean.TRUE);
		// A load on demand that fails reaches the caller wrapped in an EMF WrappedException, so
		// the duplicate error is read from its cause.
		WrappedException e = assertThrows(WrappedException.class, () -> detecting.getResource(uri, true));
		ModelWithDuplicateIdException duplicate = assertInstanceOf(ModelWithDuplicateIdException.class,
				e.getCause());
		// The line of the second "x" is reported, not the line of the first.
		assertEquals(5, duplicate.getLine());
		// Passing false returns the resource the failed load left in the set, without loading it
		// again.
		Resource loaded = detecting.getResource(uri, false);
		assertTrue(loaded.isLoaded());
		assertEquals("D1", ((IndyXMLResource) loaded).getId());

		Resource plain = ModelFixture.resourceSet().getResource(uri, true);
		assertTrue(plain.getErrors().isEmpty());
	}
}
