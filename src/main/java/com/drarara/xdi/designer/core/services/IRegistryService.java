package com.drarara.xdi.designer.core.services;
import java.util.Collection;
import java.util.List;
import com.drarara.xdi.designer.core.services.cache.CacheDuplicateException;
public interface IRegistryService {
  <T> IRegistry<T> getRegistry(Class<T> registryItemClass);
  void clear();
  void persist();
  void updateObjectsFrom(IRegistrationContribution contribution) throws CacheDuplicateException;
  void unregisterObjectsFrom(String sourceId);

  interface IRegistry<T> {
    Collection<T> getAll();
    List<T> find(IRegistryMatcher matcher);
    void addRegistryItemEventListener(IRegistryItemEventListener listener);
    void removeRegistryItemEventListener(IRegistryItemEventListener listener);
    void addRegistryBatchEventListener(IRegistryBatchEventListener listener);
    void removeRegistryBatchEventListener(IRegistryBatchEventListener listener);
    void unregisterFrom(String sourceId);
  }
  interface IRegistryItemEventListener {
    void handleItemAdded(IRegistryKey key, Object item);
    void handleItemRemoved(IRegistryKey key, Object item);
    void handleItemUpdated(IRegistryKey key, Object item);
  }
  interface IRegistryBatchEventListener {
    void handleBatchedEvent();
  }
  interface IRegistryKey {
    String getProviderFileID();
  }
  interface RegistryItem {
    IRegistryKey getRegistrationKey();
  }
  interface IRegistryMatcher {
    boolean match(Object o);
  }
  interface IRegistrationContribution {
    Collection<Class<? extends RegistryItem>> getContributedRegistries();
  }
}
