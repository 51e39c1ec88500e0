package com.drarara.xdi.designer.core.services.registry;

import java.util.Collection;
import java.util.List;

import com.drarara.xdi.designer.core.services.IRegistryService;

/**
 * Registry item telling which registries a provider model (a technology) feeds.
 */
public class RegistrationDescriptor implements IRegistryService.RegistryItem {

	private final IRegistryService.IRegistryKey registrationKey;

	private final List<Class<? extends IRegistryService.RegistryItem>> registryItemsClass;

	/**
	 * @param registrationKey
	 *            the key of the descriptor; its provider is the provider model
	 * @param registryItemsClass
	 *            the classes of the items the provider model feeds
	 */
	public RegistrationDescriptor(IRegistryService.IRegistryKey registrationKey,
			Collection<Class<? extends IRegistryService.RegistryItem>> registryItemsClass) {
		this.registrationKey = registrationKey;
		// List.copyOf takes a snapshot: later changes to the caller's collection are not seen, the
		// kept list is unmodifiable, and null elements throw NullPointerException.
		this.registryItemsClass = List.copyOf(registryItemsClass);
	}

	@Override
	public IRegistryService.IRegistryKey getRegistrationKey() {
		return registrationKey;
	}

	/**
	 * @return the classes of the items the provider model feeds
	 */
	public Collection<Class<? extends IRegistryService.RegistryItem>> getRegistryItemsClass() {
		// Callers get the unmodifiable copy, so adding to it throws UnsupportedOperationException.
		return registryItemsClass;
	}
}
