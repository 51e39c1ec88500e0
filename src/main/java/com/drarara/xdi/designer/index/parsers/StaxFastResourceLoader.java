package com.drarara.xdi.designer.index.parsers;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.osgi.util.NLS;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.index.internal.Messages;

/**
 * Reads the id of a model without loading it: the value of the EMF id attribute of the document
 * element, the same id a full EMF load gives. The attribute is found from the EPackage registered
 * for the namespace of the document element (its element, class and id attribute, through the
 * extended metadata). One instance may read many files.
 */
public class StaxFastResourceLoader {

	/**
	 * Shared by the parsers of this package: creating readers from it is thread safe.
	 */
	static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newDefaultFactory();

	/**
	 * One converter serves every call. The URI overload opens its stream through it, so files are
	 * read the way the rest of the designer reads them.
	 */
	private final URIConverter uriConverter = new InternalResourceURIConverter(false);

	/**
	 * @param uri
	 *            a workspace ({@code platform:/resource/...}) or plug-in model URI, opened as EMF
	 *            opens it
	 * @return the model id, null when the document element has none
	 * @throws Exception
	 *             when the file cannot be read, or no EPackage is registered for its namespace
	 */
	public String fastParse(URI uri) throws Exception {
		// The stream is closed here even when parsing fails. The InputStream overload leaves it to
		// its caller.
		try (InputStream in = uriConverter.createInputStream(uri)) {
			return fastParse(in);
		}
	}

	/**
	 * @param in
	 *            the content of a model, left open
	 * @return the model id, null when the document element has none
	 * @throws Exception
	 *             when the content cannot be read, or no EPackage is registered for its namespace
	 */
	public String fastParse(InputStream in) throws Exception {
		XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(in);
		try {
			// Stops on the first start element, which is the document element. The XML declaration
			// and any comments before it are passed over.
			while (reader.next() != XMLStreamConstants.START_ELEMENT) {
				// skip the prolog
			}
			// Looked up before anything else, so a namespace with no registered EPackage fails
			// with an IOException even when the element itself could be resolved.
			EPackage ePackage = getEPackage(reader.getNamespaceURI());
			// The document root feature named like the element gives its type. With the test
			// fixture, MdNode in its namespace gives the class MdNode.
			EStructuralFeature element = ExtendedMetaData.INSTANCE.getElement(reader.getNamespaceURI(),
					reader.getLocalName());
			// With no such feature, a class of the package with the element's own name is used
			// instead.
			EClassifier type = element != null ? element.getEType() : ePackage.getEClassifier(reader.getLocalName());
			// A data type, or a class with no id attribute, gives no id.
			EAttribute idAttribute = type instanceof EClass ? ((EClass) type).getEIDAttribute() : null;
			return idAttribute == null ? null : readId(reader, idAttribute);
		} finally {
			// Closing a StAX reader leaves the underlying stream open, which the InputStream
			// overload relies on.
			reader.close();
		}
	}

	/**
	 * @param nsURI
	 *            the namespace of an element
	 * @return the EPackage registered for it
	 * @throws IOException
	 *             when none is
	 */
	static EPackage getEPackage(String nsURI) throws IOException {
		EPackage ePackage = nsURI == null ? null : EPackage.Registry.INSTANCE.getEPackage(nsURI);
		if (ePackage == null) {
			throw new IOException(NLS.bind(Messages.StaxFastResourceLoader_3, nsURI));
		}
		return ePackage;
	}

	/**
	 * @param reader
	 *            a reader on a start element
	 * @param idAttribute
	 *            an EMF id attribute of the class of the element
	 * @return its value as EMF gives it after loading, null when the element does not set it
	 */
	static String readId(XMLStreamReader reader, EAttribute idAttribute) throws XMLStreamException {
		// The id is looked up under the attribute's XML name and namespace, not its Ecore name. An
		// unqualified attribute has no namespace.
		String value = reader.getAttributeValue(ExtendedMetaData.INSTANCE.getNamespace(idAttribute),
				ExtendedMetaData.INSTANCE.getName(idAttribute));
		if (value == null) {
			return null;
		}
		// A round trip through the attribute's data type gives the string EMF would hold after
		// loading. For an EString the value comes back unchanged.
		return EcoreUtil.convertToString(idAttribute.getEAttributeType(),
				EcoreUtil.createFromString(idAttribute.getEAttributeType(), value));
	}
}
