/*
 * Stands in for the designer's resource of technology extension models (.tech_ext), which
 * register the extension of a technology.
 */
package com.indy.cross.emf;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.drarara.xdi.designer.core.models.IndyXMLResource;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.TechExtension;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;

/**
 * A technology extension model: its root element refers ({@code ref}) to the technology it
 * extends, and it contributes one technology extension keyed by its id and that technology's id.
 */
public class TechExtensionResource extends IndyXMLResource implements IRegistryService.IRegistrationContribution {

	/**
	 * @param uri
	 *            the URI of the model
	 */
	public TechExtensionResource(URI uri) {
		super(uri);
	}

	@Override
	public Collection<Class<? extends IRegistryService.RegistryItem>> getContributedRegistries() {
		return List.of(TechExtension.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IRegistryService.RegistryItem> Collection<T> getContributedItems(Class<T> registryItemClass) {
		EObject root = EMFResourceUtil.getFirstElement(this);
		EStructuralFeature ref = root == null ? null : root.eClass().getEStructuralFeature("ref"); //$NON-NLS-1$
		String techId = ref == null ? null : CacheHelper.extractFileID((EObject) root.eGet(ref, false));
		if (registryItemClass != TechExtension.class || techId == null) {
			return List.of();
		}
		return List.of((T) new TechExtension(new TechExtension.TechExtensionKey(getId(), techId)));
	}
}
