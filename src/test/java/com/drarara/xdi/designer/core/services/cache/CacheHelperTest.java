/*
 * Checks how CacheHelper reads fragments of the form "id?key=value?...". The strings come from the
 * index, from object URIs and from registry function URIs. It then checks the ids read from a
 * loaded object and from an unresolved proxy. Reading them leaves the referenced file unloaded.
 */
package com.drarara.xdi.designer.core.services.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drarara.xdi.designer.core.models.LightWeightCrossReferencer;
import com.drarara.xdi.designer.core.models.ModelFixture;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.index.model.impl.EltImpl;

class CacheHelperTest {

	@Test
	void fragmentsBuiltByTheIndexAreReadBack() {
		// The element id is the text before the first '?', and each later "key=value" ends with
		// '?'.
		String fragment = "x" + "?fileId=" + "A1" + "?";
		assertEquals("x", CacheHelper.extractEltID(fragment));
		assertEquals("A1", CacheHelper.extractFileID(fragment));
		assertEquals("A1", CacheHelper.extractEltInfo(fragment, "fileId"));

		// On a whole URI the id is taken after '#', and values such as the name stay
		// percent-encoded.
		String items = "platform:/resource/P/A.md#x?name=My%20Elt?type=T?fileId=A1?";
		assertEquals("x", CacheHelper.extractEltID(items));
		assertEquals("My%20Elt", CacheHelper.extractEltName(items));
		assertEquals("T", CacheHelper.extractEltType(items));
		assertEquals("A1", CacheHelper.extractFileID(items));

		// A function's URI uses the "udf" scheme. Its fragment splits into an id and a file id,
		// which createEltID joins into the index key, with the library, name and arity separated
		// by '!'.
		URI udf = new UDF(new UDF.UDFKey("F1", "lib", "trim", 3), null, Collections.emptyList()).getURI();
		assertEquals("udf", udf.scheme());
		assertEquals("ELTlib!trim!3?FILEUUID_REGISTRY_UDF", EltImpl.createEltID(
				CacheHelper.extractEltID(udf.fragment()), CacheHelper.extractFileID(udf.fragment())));

		// Null input gives null, an empty text before the first '?' gives no id, and a fragment
		// without "fileId" gives no file id.
		assertNull(CacheHelper.extractEltID((String) null));
		assertNull(CacheHelper.extractEltID("?fileId=A1?"));
		assertNull(CacheHelper.extractFileID("x"));
	}

	@Test
	void objectsAndProxiesGiveTheirIdsWithoutLoadingOtherFiles(@TempDir Path dir) throws Exception {
		// Node x refers to B.md, which is never written, so the reference can only stay a proxy.
		URI a = ModelFixture.write(dir, "A.md", "<md:MdNode xmlns:md=\"" + ModelFixture.NS + "\" id=\"A1\">"
				+ "<node id=\"x\" ref=\"B.md#z?fileId=B1?\"/></md:MdNode>");
		ResourceSet rs = ModelFixture.resourceSet();
		Resource resource = rs.getResource(a, true);
		EObject x = resource.getEObject("x");

		// The object's own id gets its root's file id appended.
		assertEquals("x?fileId=A1?", CacheHelper.getURIFragment(x));
		// The resource resolves the fragment back to the same object, suffix included.
		assertSame(x, resource.getEObject(CacheHelper.getURIFragment(x)));
		assertEquals("x", CacheHelper.extractEltID(x));
		assertEquals("A1", CacheHelper.extractFileID(x));

		EObject root = x.eContainer();
		Map<EObject, Collection<EStructuralFeature.Setting>> refs = new LightWeightCrossReferencer(
				Collections.singleton(root)) {
			private static final long serialVersionUID = 1L;
		}.findExternalCrossReferences();
		// The only external reference is the proxy to B, and its setting belongs to x.
		EObject proxy = refs.keySet().iterator().next();
		assertTrue(proxy.eIsProxy());
		assertSame(x, refs.get(proxy).iterator().next().getEObject());
		// Both ids come from the proxy's URI fragment.
		assertEquals("z", CacheHelper.extractEltID(proxy));
		assertEquals("B1", CacheHelper.extractFileID(proxy));
		// A is still the only resource in the set, so B was never loaded.
		assertEquals(1, rs.getResources().size());
	}
}
