package com.drarara.xdi.designer.core.services.cache;
public interface ICacheListener {
  boolean handleEvent(CacheEventResource event);
  boolean handleEvent(CacheEventURI event);
  void resourceBuildStateChanged(CacheEventResource event);
  void resourceErrorStateChanged(CacheEventResource event);
  void handleCacheSourceChanged(CacheEventURI event);
  void handleEventsTriggered();
}
