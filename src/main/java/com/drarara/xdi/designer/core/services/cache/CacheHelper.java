package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

import com.drarara.xdi.designer.core.models.IndyXMLResource;

/**
 * Reads element fragments. A fragment is the element id followed by items {@code ?key=value},
 * each closed by {@code ?}: {@code MyElt?fileId=ABC-123?}. Element ids may hold {@code !} and
 * {@code ::} but no {@code ?}. The element id and the file id read here are the ones the index
 * combines into its element ids ({@code ELT<element id>?FILE<file id>}).
 */
public final class CacheHelper {

	private static final String ITEM_FILE_ID = "fileId"; //$NON-NLS-1$

	private static final String ITEM_NAME = "name"; //$NON-NLS-1$

	private static final String ITEM_TYPE = "type"; //$NON-NLS-1$

	private CacheHelper() {
	}

	/**
	 * @param object
	 *            a model object or a proxy
	 * @return the fragment of the proxy URI for a proxy, the fragment of the object in its
	 *         resource otherwise, null when the object has neither
	 */
	public static String getURIFragment(EObject object) {
		if (object == null) {
			return null;
		}
		if (object.eIsProxy()) {
			// For a proxy, the fragment that counts is the one of its target, held in the proxy
			// URI; it is null when that URI has no fragment.
			return ((InternalEObject) object).eProxyURI().fragment();
		}
		Resource resource = object.eResource();
		return resource == null ? null : resource.getURIFragment(object);
	}

	/**
	 * @param fragment
	 *            a fragment, or a whole URI with its fragment after {@code #}
	 * @return the element id (the text before the first {@code ?}), null when it is empty or the
	 *         fragment is null
	 */
	public static String extractEltID(String fragment) {
		String f = dropHead(fragment);
		if (f == null) {
			return null;
		}
		// Only the first ? counts, since element ids hold none: MyElt?fileId=ABC-123? gives MyElt.
		int itemStart = f.indexOf('?');
		String id = itemStart < 0 ? f : f.substring(0, itemStart);
		// A fragment starting with ? yields an empty id, which is returned as null.
		return id.isEmpty() ? null : id;
	}

	/**
	 * @return the element id of the fragment of the object (see {@link #getURIFragment(EObject)})
	 */
	public static String extractEltID(EObject object) {
		return extractEltID(getURIFragment(object));
	}

	/**
	 * @return the value of the {@code fileId} item, null when there is none
	 */
	public static String extractFileID(String fragment) {
		return extractEltInfo(fragment, ITEM_FILE_ID);
	}

	/**
	 * @return the file id of the fragment of the object; for an object loaded in an
	 *         {@link IndyXMLResource} whose fragment has none, the id of that model
	 */
	public static String extractFileID(EObject object) {
		String fileId = extractFileID(getURIFragment(object));
		// The model id is a fallback for loaded objects only; a proxy keeps whatever its fragment
		// says.
		if (fileId == null && object != null && !object.eIsProxy() && object.eResource() instanceof IndyXMLResource) {
			fileId = ((IndyXMLResource) object.eResource()).getId();
		}
		return fileId;
	}

	/**
	 * @return the value of the {@code name} item as written (not decoded), null when there is none
	 */
	public static String extractEltName(String fragment) {
		return extractEltInfo(fragment, ITEM_NAME);
	}

	/**
	 * @return the value of the {@code type} item, null when there is none
	 */
	public static String extractEltType(String fragment) {
		return extractEltInfo(fragment, ITEM_TYPE);
	}

	/**
	 * @param fragment
	 *            a fragment, or a whole URI with its fragment after {@code #}
	 * @param key
	 *            the key of an item
	 * @return the value of the item (up to the next {@code ?}), null when there is none
	 */
	public static String extractEltInfo(String fragment, String key) {
		String f = dropHead(fragment);
		if (f == null) {
			return null;
		}
		// Matching with the leading ? and the trailing = stops fileId from hitting a longer key
		// such as xfileId, or text inside the element id.
		String itemStart = "?" + key + "="; //$NON-NLS-1$ //$NON-NLS-2$
		int start = f.indexOf(itemStart);
		if (start < 0) {
			return null;
		}
		start += itemStart.length();
		int end = f.indexOf('?', start);
		// MyElt?name=A?fileId=ABC-123? with the key fileId gives ABC-123; without a closing ? the
		// value runs to the end of the text.
		return end < 0 ? f.substring(start) : f.substring(start, end);
	}

	/**
	 * @return the part after {@code #} when the text is a whole URI, the text itself otherwise
	 */
	private static String dropHead(String fragment) {
		if (fragment == null) {
			return null;
		}
		int hash = fragment.indexOf('#');
		// Only the first # splits, so the fragment itself may contain #.
		return hash < 0 ? fragment : fragment.substring(hash + 1);
	}
}
