package com.drarara.xdi.designer.core.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLLoad;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXXMLHandler;
import org.eclipse.emf.ecore.xmi.impl.XMLLoadImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.drarara.xdi.designer.core.utils.EMFResourceUtil;

/**
 * XML resource of the designer's models: XML-schema style documents (extended metadata, the
 * model's root element under a document root) whose elements carry intrinsic ids.
 * <p>
 * The fragment of an element that has an id is {@code <id>?fileId=<model id>?}, so a reference
 * from another file tells both the element and the model holding it; {@link #getEObject(String)}
 * accepts such fragments as well as the bare id.
 * <p>
 * With the load option {@code com.indy.emf.uri.resource.load.detectDuplicateId} set to
 * {@link Boolean#TRUE}, an id given to a second element of the file is reported as a
 * {@link ModelWithDuplicateIdException}: the load then ends with a
 * {@link org.eclipse.emf.common.util.WrappedException} whose cause is that exception, and the
 * model stays loaded.
 */
public class IndyXMLResource extends XMLResourceImpl implements IndyResourceUtil.IndyResource {

	private static final String OPTION_DETECT_DUPLICATE_ID = "com.indy.emf.uri.resource.load.detectDuplicateId"; //$NON-NLS-1$

	private static final String FILE_ID_ITEM = "?fileId="; //$NON-NLS-1$

	private static final String ITEM_END = "?"; //$NON-NLS-1$

	/**
	 * @param uri
	 *            the URI of the model
	 */
	public IndyXMLResource(URI uri) {
		super(uri);
		// Defaults, so every load and save reads and writes the XML-schema names without each
		// caller passing the option.
		getDefaultLoadOptions().put(OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		getDefaultSaveOptions().put(OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		// Set before any load, so each id is put in this map as it is read, and lookups by id use
		// the map.
		setIntrinsicIDToEObjectMap(new HashMap<>());
	}

	@Override
	protected boolean useIDs() {
		return true;
	}

	/**
	 * @return the model id: the id of the root element, null when there is none
	 */
	public String getId() {
		return EMFResourceUtil.getFirstId(this);
	}

	@Override
	public String getURIFragment(EObject eObject) {
		String fragment = super.getURIFragment(eObject);
		// Only an element of this resource whose fragment is its intrinsic id gets the suffix. For
		// example, id x in model A1 gives x?fileId=A1?. Path fragments pass unchanged.
		if (eObject.eResource() == this && fragment != null && fragment.equals(EcoreUtil.getID(eObject))) {
			String fileId = getId();
			// A model without a root id leaves the bare id.
			if (fileId != null) {
				return fragment + FILE_ID_ITEM + fileId + ITEM_END;
			}
		}
		return fragment;
	}

	/**
	 * The items that follow the element id ({@code x?fileId=A1?}) are ignored.
	 */
	@Override
	public EObject getEObject(String uriFragment) {
		// The part before the first '?' is looked up: x?fileId=A1? finds x. A fragment starting
		// with '?' or not ending with '?' is looked up whole.
		int itemStart = uriFragment.indexOf('?');
		if (itemStart > 0 && uriFragment.endsWith(ITEM_END)) {
			return super.getEObject(uriFragment.substring(0, itemStart));
		}
		return super.getEObject(uriFragment);
	}

	@Override
	protected XMLLoad createXMLLoad() {
		return new XMLLoadImpl(createXMLHelper()) {

			@Override
			protected DefaultHandler makeDefaultHandler() {
				// Replaces the SAX handler, so every feature value set while parsing goes through
				// the duplicate id check.
				return new IdCheckingHandler(resource, helper, options);
			}
		};
	}

	/**
	 * Reports the ids met twice when the load options ask for it.
	 */
	private static class IdCheckingHandler extends SAXXMLHandler {

		private final boolean detectDuplicateId;

		private final Set<String> ids = new HashSet<>();

		IdCheckingHandler(XMLResource resource, XMLHelper helper, Map<?, ?> options) {
			super(resource, helper, options);
			detectDuplicateId = options != null && Boolean.TRUE.equals(options.get(OPTION_DETECT_DUPLICATE_ID));
		}

		@Override
		protected void setFeatureValue(EObject object, EStructuralFeature feature, Object value, int position) {
			// The value is set first, so the model stays complete even when the id is reported.
			super.setFeatureValue(object, feature, value, position);
			if (detectDuplicateId && value != null && feature instanceof EAttribute && ((EAttribute) feature).isID()
					&& !ids.add(value.toString())) {
				// Recorded as a load error at the position of the repeated id; parsing carries on.
				error(new ModelWithDuplicateIdException(
						"The id \"" + value + "\" is given to more than one element", //$NON-NLS-1$ //$NON-NLS-2$
						getLocation(), getLineNumber(), getColumnNumber()));
			}
		}
	}
}
