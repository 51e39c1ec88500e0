package com.drarara.xdi.designer.core.utils;

/**
 * Watches the free heap of the JVM.
 */
public final class MemoryMonitor {

	private MemoryMonitor() {
	}

	/**
	 * Cheap enough to be asked after every change.
	 * 
	 * @param freeHeapPercentThreshold
	 *            a percentage of the maximum heap
	 * @return true when the heap that can still be used is below that percentage
	 */
	public static boolean isMemoryLow(int freeHeapPercentThreshold) {
		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Floating division keeps the fraction. Example: max 1000 MB and used 880 MB give 12%
		// free, below a threshold of 15, so memory is low.
		return (max - used) * 100.0 / max < freeHeapPercentThreshold;
	}
}
