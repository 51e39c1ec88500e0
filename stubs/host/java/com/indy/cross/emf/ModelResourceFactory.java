/*
 * Stands in for the designer's resource factories of its model files (md, tech, tech_ext, map,
 * proc, tpc), registered from the stand-in's plugin.xml.
 */
package com.indy.cross.emf;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

import com.drarara.xdi.designer.core.models.IndyXMLResource;

/**
 * Creates the XML resource of a model file: technology and technology extension models get
 * resources that contribute to the registries.
 */
public class ModelResourceFactory extends ResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		if ("tech".equals(uri.fileExtension())) { //$NON-NLS-1$
			return new TechResource(uri);
		}
		if ("tech_ext".equals(uri.fileExtension())) { //$NON-NLS-1$
			return new TechExtensionResource(uri);
		}
		return new IndyXMLResource(uri);
	}
}
