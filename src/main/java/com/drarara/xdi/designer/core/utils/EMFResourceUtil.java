package com.drarara.xdi.designer.core.utils;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * Reads the root element of the models, XML-schema style documents whose single content object
 * is a document root holding the real root element.
 */
public final class EMFResourceUtil {

	private EMFResourceUtil() {
	}

	/**
	 * @param resource
	 *            a loaded resource, or null
	 * @return the first element under the document root (the first content object when it is not
	 *         a document root), null when there is none
	 */
	public static EObject getFirstElement(Resource resource) {
		// A null resource and an empty one both give null, so callers need not check first.
		if (resource == null || resource.getContents().isEmpty()) {
			return null;
		}
		EObject first = resource.getContents().get(0);
		// The document root is recognised from the extended metadata of its class. Any other first
		// object is returned as it is.
		if (ExtendedMetaData.INSTANCE.isDocumentRoot(first.eClass())) {
			return first.eContents().isEmpty() ? null : first.eContents().get(0);
		}
		return first;
	}

	/**
	 * @param resource
	 *            a loaded resource, or null
	 * @return the model id: the id of the first element, null when there is none
	 */
	public static String getFirstId(Resource resource) {
		EObject first = getFirstElement(resource);
		// Null also when the class of the element has no id attribute.
		return first == null ? null : EcoreUtil.getID(first);
	}
}
