/*
 * Stands in for the designer's resource of technology models (.tech), which registers the
 * technology in the registry of registration descriptors.
 */
package com.indy.cross.emf;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;

import com.drarara.xdi.designer.core.models.IndyXMLResource;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.RegistrationDescriptor;
import com.drarara.xdi.designer.core.services.registry.TechExtension;

/**
 * A technology model: it contributes one registration descriptor, keyed by the model id, telling
 * that the models extending the technology feed the registry of technology extensions.
 */
public class TechResource extends IndyXMLResource implements IRegistryService.IRegistrationContribution {

	/**
	 * @param uri
	 *            the URI of the model
	 */
	public TechResource(URI uri) {
		super(uri);
	}

	@Override
	public Collection<Class<? extends IRegistryService.RegistryItem>> getContributedRegistries() {
		return List.of(RegistrationDescriptor.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IRegistryService.RegistryItem> Collection<T> getContributedItems(Class<T> registryItemClass) {
		String id = getId();
		if (registryItemClass != RegistrationDescriptor.class || id == null) {
			return List.of();
		}
		IRegistryService.IRegistryKey key = () -> id;
		return List.of((T) new RegistrationDescriptor(key, List.of(TechExtension.class)));
	}
}
