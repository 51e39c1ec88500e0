package com.drarara.xdi.designer.index.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.osgi.util.NLS;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.index.internal.Messages;

/**
 * Tells which element ids exist in a model file without loading it: an id exists when an element
 * gives it to an EMF id attribute of the EPackage of its namespace (elements without namespace
 * belong to the package of the document element).
 */
public class StaxFastProxyResolver {

	private final URIConverter uriConverter = new InternalResourceURIConverter(false);

	/**
	 * @param eltIds
	 *            the element ids looked for
	 * @param sourceURI
	 *            the URI of a model file, opened as EMF opens it
	 * @return the ids of eltIds that some element of the file has
	 * @throws IOException
	 *             when the file cannot be read as a model (a function registry URI, a missing or
	 *             malformed file, an unknown namespace)
	 */
	public Collection<String> fastResolve(Collection<String> eltIds, URI sourceURI) throws IOException {
		// Duplicates in eltIds collapse, so the scan can stop once every distinct id is found.
		Set<String> wanted = new HashSet<>(eltIds);
		// Keeps the ids in the order they were found.
		Set<String> found = new LinkedHashSet<>();
		Map<String, List<EAttribute>> idAttributesPerNamespace = new HashMap<>();
		String rootNamespace = null;
		try (InputStream in = uriConverter.createInputStream(sourceURI)) {
			XMLStreamReader reader = StaxFastResourceLoader.XML_INPUT_FACTORY.createXMLStreamReader(in);
			try {
				// The file is read only until every id is found. With no ids nothing is scanned
				// and the result is empty, though the file is still opened.
				while (reader.hasNext() && found.size() < wanted.size()) {
					if (reader.next() != XMLStreamConstants.START_ELEMENT) {
						continue;
					}
					String namespace = reader.getNamespaceURI();
					if (rootNamespace == null) {
						rootNamespace = namespace;
						// Only the namespace of the document element is looked up here. The
						// returned package is not used.
						StaxFastResourceLoader.getEPackage(rootNamespace);
					}
					// StAX reports an element without a namespace as null or empty. Such an
					// element takes the package of the document element.
					if (namespace == null || namespace.isEmpty()) {
						namespace = rootNamespace;
					}
					// The id attributes are computed once per namespace. An unregistered nested
					// namespace gives none, so its elements are skipped and do not fail the scan.
					for (EAttribute idAttribute : idAttributesPerNamespace.computeIfAbsent(namespace,
							StaxFastProxyResolver::getIdAttributes)) {
						// Every id attribute of the package is tried on every element, whatever
						// the element's class.
						String id = StaxFastResourceLoader.readId(reader, idAttribute);
						if (id != null && wanted.contains(id)) {
							found.add(id);
						}
					}
				}
			} finally {
				// Closing the reader does not close the stream. The try-with-resources does that.
				reader.close();
			}
		} catch (Exception e) {
			// Any failure, runtime ones included, becomes an IOException naming the URI, with the
			// cause kept.
			throw new IOException(NLS.bind(Messages.StaxFastProxyResolver_0, sourceURI), e);
		}
		return found;
	}

	/**
	 * @return the distinct id attributes of the classes of the package registered for the
	 *         namespace, none when no package is
	 */
	private static List<EAttribute> getIdAttributes(String namespace) {
		List<EAttribute> idAttributes = new ArrayList<>();
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespace);
		if (ePackage != null) {
			for (EClassifier classifier : ePackage.getEClassifiers()) {
				// getEIDAttribute includes inherited id attributes, so subclasses repeat their
				// superclass's. The contains check keeps each one once.
				EAttribute idAttribute = classifier instanceof EClass ? ((EClass) classifier).getEIDAttribute() : null;
				if (idAttribute != null && !idAttributes.contains(idAttribute)) {
					idAttributes.add(idAttribute);
				}
			}
		}
		return idAttributes;
	}
}
