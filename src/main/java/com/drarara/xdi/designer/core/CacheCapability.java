package com.drarara.xdi.designer.core;

/**
 * Implemented by model objects that decide themselves how the index records the cross references
 * they hold.
 */
public interface CacheCapability {

	/**
	 * @return false when the references held by this object must not be indexed
	 */
	boolean isToCache();

	/**
	 * Only asked when {@link #isToCache()} answers true.
	 * 
	 * @return true when the object has no id of its own, so its references are recorded on its
	 *         container
	 */
	boolean elementHasNoId();
}
