/*
 * Stands in for the designer's provider of metadata level codes.
 */
package com.indy.cross.services;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ILevelCodeProviderService;

/**
 * The level code of a metadata model is the name of the element its root refers to (its
 * technology), read in a resource set of its own so that the caller's stays as it is.
 */
@Component(service = ILevelCodeProviderService.class)
public class LevelCodeProvider implements ILevelCodeProviderService {

	@Override
	public String getLevelCode(EObject mdObject) {
		EStructuralFeature ref = mdObject.eClass().getEStructuralFeature("ref"); //$NON-NLS-1$
		EObject target = ref == null ? null : (EObject) mdObject.eGet(ref, false);
		if (target == null) {
			return null;
		}
		ResourceSet rs = new ResourceSetImpl();
		rs.setURIConverter(new InternalResourceURIConverter(false));
		try {
			target = EcoreUtil.resolve(target, rs);
			EStructuralFeature name = target.eClass().getEStructuralFeature("name"); //$NON-NLS-1$
			return target.eIsProxy() || name == null ? null : (String) target.eGet(name);
		} finally {
			rs.getResources().forEach(Resource::unload);
		}
	}
}
