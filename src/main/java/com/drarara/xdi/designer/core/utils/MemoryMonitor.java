package com.drarara.xdi.designer.core.utils;
public final class MemoryMonitor {
  private MemoryMonitor() {}
  public static boolean isMemoryLow(int thresholdPercent) { return false; }
}
