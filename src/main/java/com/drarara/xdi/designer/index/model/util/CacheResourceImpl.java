package com.drarara.xdi.designer.index.model.util;

import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * The <b>Resource</b> of cache.xml. Elements and sources are written with their ids, so
 * references inside the document are id references.
 * @see com.drarara.xdi.designer.index.model.util.CacheResourceFactoryImpl
 */
public class CacheResourceImpl extends XMLResourceImpl {

	/**
	 * Creates an instance of the resource. The intrinsic id map makes id lookups linear while
	 * the document loads; the cache turns it off once loaded.
	 */
	public CacheResourceImpl(URI uri) {
		super(uri);
		setIntrinsicIDToEObjectMap(new HashMap<>());
	}

	@Override
	protected boolean useIDs() {
		// With ids, a reference's fragment is the element id rather than its path, so it survives
		// reordering.
		return true;
	}

}
