/*
 * Stands in for the designer's registry service, which holds the items (functions, technology
 * extensions, registration descriptors...) that models and plug-ins register.
 */
package com.indy.cross.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.resource.Resource;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;

/**
 * In-memory registries, one per item class, each telling its item listeners about every item
 * added or removed and its batch listeners about the end of each change.
 */
@Component(service = { IRegistryService.class, HostRegistryService.class })
public class HostRegistryService implements IRegistryService {

	private final Map<Class<?>, Registry<?>> registries = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public <T> Registry<T> getRegistry(Class<T> registryItemClass) {
		return (Registry<T>) registries.computeIfAbsent(registryItemClass, c -> new Registry<>());
	}

	/**
	 * Registers an item.
	 */
	public <T> void register(Class<T> registryItemClass, T item) {
		getRegistry(registryItemClass).add(item);
	}

	/**
	 * Unregisters an item.
	 */
	public <T> void unregister(Class<T> registryItemClass, T item) {
		getRegistry(registryItemClass).remove(item);
	}

	/**
	 * Drops every item; the listeners stay.
	 */
	@Override
	public void clear() {
		registries.values().forEach(r -> r.items.clear());
	}

	/**
	 * Nothing to write: the registries live in memory only.
	 */
	@Override
	public void persist() {
		// in memory only
	}

	/**
	 * Reads the items that the contributing model contributes now, drops what it registered
	 * before, then registers those items in the registries it names. The items are read first:
	 * the listeners of the removals may unload the model.
	 */
	@Override
	public void updateObjectsFrom(IRegistrationContribution contribution) {
		List<Runnable> registrations = new ArrayList<>();
		for (Class<? extends RegistryItem> registryItemClass : contribution.getContributedRegistries()) {
			registrations.add(registration(registryItemClass, contribution));
		}
		if (contribution instanceof Resource) {
			String sourceId = EMFResourceUtil.getFirstId((Resource) contribution);
			if (sourceId != null) {
				unregisterObjectsFrom(sourceId);
			}
		}
		registrations.forEach(Runnable::run);
	}

	private <T extends RegistryItem> Runnable registration(Class<T> registryItemClass, IRegistrationContribution contribution) {
		Collection<T> items = contribution.getContributedItems(registryItemClass);
		return () -> items.forEach(item -> register(registryItemClass, item));
	}

	@Override
	public void unregisterObjectsFrom(String sourceId) {
		registries.values().forEach(r -> r.unregisterFrom(sourceId));
	}

	/**
	 * The items of one class.
	 */
	public static class Registry<T> implements IRegistry<T> {

		private final List<T> items = new CopyOnWriteArrayList<>();
		private final List<IRegistryItemEventListener> itemListeners = new CopyOnWriteArrayList<>();
		private final List<IRegistryBatchEventListener> batchListeners = new CopyOnWriteArrayList<>();

		@Override
		public Collection<T> getAll() {
			return new ArrayList<>(items);
		}

		/**
		 * @return the items whose registration key matches
		 */
		@Override
		public List<T> find(IRegistryMatcher matcher) {
			return items.stream().filter(i -> matcher.match(keyOf(i))).collect(Collectors.toList());
		}

		@Override
		public void addRegistryItemEventListener(IRegistryItemEventListener listener) {
			itemListeners.add(listener);
		}

		@Override
		public void removeRegistryItemEventListener(IRegistryItemEventListener listener) {
			itemListeners.remove(listener);
		}

		@Override
		public void addRegistryBatchEventListener(IRegistryBatchEventListener listener) {
			batchListeners.add(listener);
		}

		@Override
		public void removeRegistryBatchEventListener(IRegistryBatchEventListener listener) {
			batchListeners.remove(listener);
		}

		/**
		 * Removes the items registered by the model with this id.
		 */
		@Override
		public void unregisterFrom(String sourceId) {
			List<T> removed = items.stream().filter(i -> keyOf(i) != null && sourceId.equals(keyOf(i).getProviderFileID()))
					.collect(Collectors.toList());
			items.removeAll(removed);
			removed.forEach(i -> itemListeners.forEach(l -> l.handleItemRemoved(keyOf(i), i)));
			if (!removed.isEmpty()) {
				batchListeners.forEach(IRegistryBatchEventListener::handleBatchedEvent);
			}
		}

		void add(T item) {
			items.add(item);
			itemListeners.forEach(l -> l.handleItemAdded(keyOf(item), item));
			batchListeners.forEach(IRegistryBatchEventListener::handleBatchedEvent);
		}

		void remove(T item) {
			if (items.remove(item)) {
				itemListeners.forEach(l -> l.handleItemRemoved(keyOf(item), item));
				batchListeners.forEach(IRegistryBatchEventListener::handleBatchedEvent);
			}
		}

		private static IRegistryKey keyOf(Object item) {
			return item instanceof RegistryItem ? ((RegistryItem) item).getRegistrationKey() : null;
		}
	}
}
