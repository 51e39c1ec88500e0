package com.drarara.xdi.designer.index.model.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * The <b>Resource Factory</b> associated with the package.
 * @see com.drarara.xdi.designer.index.model.util.CacheResourceImpl
 */
public class CacheResourceFactoryImpl extends ResourceFactoryImpl {

	public CacheResourceFactoryImpl() {
		super();
	}

	/**
	 * Creates an instance of the resource, reading and writing with the package's extended
	 * metadata, so that the XML names are the ones of the cache schema.
	 */
	@Override
	public Resource createResource(URI uri) {
		XMLResource result = new CacheResourceImpl(uri);
		// Extended metadata is on for both load and save, so names read and written match the
		// schema.
		result.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);

		// The schema location is written on save only.
		result.getDefaultSaveOptions().put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);

		// Load and save use the same reference style, so a saved cache reads back.
		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);

		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_LEXICAL_HANDLER, Boolean.TRUE);
		return result;
	}

}
