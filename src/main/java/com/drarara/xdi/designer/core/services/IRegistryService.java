package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

import com.drarara.xdi.designer.core.services.cache.CacheDuplicateException;

/**
 * Service of the host holding the items (functions, technology extensions, ...) that models
 * contribute, one registry per item class.
 */
public interface IRegistryService {

	/**
	 * @param registryItemClass
	 *            the class of the items
	 * @return the registry of these items, null when there is none
	 */
	<T> IRegistry<T> getRegistry(Class<T> registryItemClass);

	/**
	 * Removes every item of every registry.
	 */
	void clear();

	/**
	 * Saves the registries.
	 */
	void persist();

	/**
	 * Replaces the items contributed by a model with the ones it contributes now.
	 * 
	 * @param contribution
	 *            the loaded model
	 * @throws CacheDuplicateException
	 *             when an item has the key of an item contributed by another model
	 */
	void updateObjectsFrom(IRegistrationContribution contribution) throws CacheDuplicateException;

	/**
	 * Removes every item contributed by the model of this id.
	 */
	void unregisterObjectsFrom(String sourceId);

	/**
	 * The items of one class.
	 * 
	 * @param <T>
	 *            the class of the items
	 */
	interface IRegistry<T> {

		/**
		 * @return every item
		 */
		Collection<T> getAll();

		/**
		 * @param matcher
		 *            a test on the registration keys
		 * @return the items whose key matches
		 */
		List<T> find(IRegistryMatcher matcher);

		/**
		 * Registers a listener told of every item added, removed or updated.
		 */
		void addRegistryItemEventListener(IRegistryItemEventListener listener);

		/**
		 * Removes a listener added by
		 * {@link #addRegistryItemEventListener(IRegistryItemEventListener)}.
		 */
		void removeRegistryItemEventListener(IRegistryItemEventListener listener);

		/**
		 * Registers a listener told at the end of each batch of item events.
		 */
		void addRegistryBatchEventListener(IRegistryBatchEventListener listener);

		/**
		 * Removes a listener added by
		 * {@link #addRegistryBatchEventListener(IRegistryBatchEventListener)}.
		 */
		void removeRegistryBatchEventListener(IRegistryBatchEventListener listener);

		/**
		 * Removes the items contributed by the model of this id.
		 */
		void unregisterFrom(String sourceId);
	}

	/**
	 * Told of each item added, removed or updated.
	 */
	interface IRegistryItemEventListener {

		/**
		 * @param key
		 *            the registration key of the item
		 * @param item
		 *            the item
		 */
		void handleItemAdded(IRegistryKey key, Object item);

		/**
		 * @param key
		 *            the registration key of the item
		 * @param item
		 *            the item
		 */
		void handleItemRemoved(IRegistryKey key, Object item);

		/**
		 * @param key
		 *            the registration key of the item
		 * @param item
		 *            the item
		 */
		void handleItemUpdated(IRegistryKey key, Object item);
	}

	/**
	 * Told at the end of a batch of item events.
	 */
	interface IRegistryBatchEventListener {

		/**
		 * Called after the last item event of a batch.
		 */
		void handleBatchedEvent();
	}

	/**
	 * The key under which an item is registered.
	 */
	interface IRegistryKey {

		/**
		 * @return the id of the model that contributed the item
		 */
		String getProviderFileID();
	}

	/**
	 * An item of a registry.
	 */
	interface RegistryItem {

		/**
		 * @return the key under which the item is registered
		 */
		IRegistryKey getRegistrationKey();
	}

	/**
	 * A test on registration keys.
	 */
	interface IRegistryMatcher {

		/**
		 * @param o
		 *            a registration key
		 * @return true when the key matches
		 */
		boolean match(Object o);
	}

	/**
	 * A loaded model that contributes items.
	 */
	interface IRegistrationContribution {

		/**
		 * @return the classes of the items the model contributes
		 */
		Collection<Class<? extends RegistryItem>> getContributedRegistries();

		/**
		 * Read by the registry service when it updates the items of the model.
		 * 
		 * @param registryItemClass
		 *            one of the classes of {@link #getContributedRegistries()}
		 * @return the items of this class the model contributes
		 */
		<T extends RegistryItem> Collection<T> getContributedItems(Class<T> registryItemClass);
	}
}
