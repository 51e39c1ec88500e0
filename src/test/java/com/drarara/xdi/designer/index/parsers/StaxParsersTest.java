/*
 * Compares the StAX-based readers with full EMF loading. fastParse must give the root id a full
 * load gives, from a URI or a stream; it gives null when the root has no id and throws IOException
 * for a root in an unknown namespace. fastResolve must return the requested ids present in the
 * file, in any order. It throws IOException for the function registry URI and for a missing file.
 * Files go to a JUnit temporary directory through ModelFixture, so no host framework is needed.
 */
package com.drarara.xdi.designer.index.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drarara.xdi.designer.core.models.IndyXMLResource;
import com.drarara.xdi.designer.core.models.ModelFixture;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;

class StaxParsersTest {

	/**
	 * OPEN leaves the root start tag open, so each file appends its own attributes, or none,
	 * before closing it with >.
	 */
	private static final String OPEN = "<md:MdNode xmlns:md=\"" + ModelFixture.NS + "\" ";

	@Test
	void fastParseGivesTheIdOfAFullLoad(@TempDir Path dir) throws Exception {
		URI a = ModelFixture.write(dir, "A.md", OPEN + "id=\"A1\"><node id=\"x\"/></md:MdNode>");
		// N's root has no id attribute, giving the null case for both readers.
		URI noId = ModelFixture.write(dir, "N.md", OPEN + "><node id=\"y\"/></md:MdNode>");
		StaxFastResourceLoader loader = new StaxFastResourceLoader();

		// A full load through ModelFixture's resource set is the reference the fast parse is
		// compared with.
		IndyXMLResource loaded = (IndyXMLResource) ModelFixture.resourceSet().getResource(a, true);
		assertEquals("A1", EMFResourceUtil.getFirstId(loaded));
		assertEquals(EMFResourceUtil.getFirstId(loaded), loader.fastParse(a));
		assertEquals(loaded.getId(), loader.fastParse(a));
		try (InputStream in = Files.newInputStream(dir.resolve("A.md"))) {
			assertEquals("A1", loader.fastParse(in));
		}

		assertNull(EMFResourceUtil.getFirstId(ModelFixture.resourceSet().getResource(noId, true)));
		assertNull(loader.fastParse(noId));

		// The root is in a namespace the parser does not know; fastParse throws rather than
		// returning U1.
		URI unknown = ModelFixture.write(dir, "U.md", "<other xmlns=\"urn:unknown\" id=\"U1\"/>");
		assertThrows(IOException.class, () -> loader.fastParse(unknown));
	}

	@Test
	void fastResolveFindsTheIdsPresentInTheFile(@TempDir Path dir) throws Exception {
		URI b = ModelFixture.write(dir, "B.md",
				OPEN + "id=\"B1\"><node id=\"z\"><node id=\"lib!trim!3\"/></node></md:MdNode>");
		StaxFastProxyResolver resolver = new StaxFastProxyResolver();

		assertEquals(Set.of("B1", "z", "lib!trim!3"),
				Set.copyOf(resolver.fastResolve(List.of("B1", "z", "lib!trim!3", "gone"), b)));
		assertEquals(Set.of(), Set.copyOf(resolver.fastResolve(List.of("gone"), b)));
		// The function registry URI is not a file fastResolve can read, so it throws IOException.
		assertThrows(IOException.class, () -> resolver.fastResolve(List.of("z"), UDF.UDF_REGISTRY_SOURCE_URI));
		// trimSegments(1) keeps the folder of B.md, so missing.md names a file that does not exist
		// there.
		assertThrows(IOException.class, () -> resolver.fastResolve(List.of("z"), b.trimSegments(1).appendSegment("missing.md")));
	}
}
