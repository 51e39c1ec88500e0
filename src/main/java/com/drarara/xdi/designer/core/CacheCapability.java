package com.drarara.xdi.designer.core;
public interface CacheCapability {
  boolean isToCache();
  boolean elementHasNoId();
}
