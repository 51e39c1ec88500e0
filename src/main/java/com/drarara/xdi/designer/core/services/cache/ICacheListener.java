package com.drarara.xdi.designer.core.services.cache;

/**
 * Service told of the changes of the index. Each event is first offered to a
 * {@code handleEvent} method; an accepted event is then delivered to the matching method, and
 * {@link #handleEventsTriggered()} ends each delivered batch.
 */
public interface ICacheListener {

	/**
	 * @return true to receive this problem event
	 */
	boolean handleEvent(CacheEventResource event);

	/**
	 * @return true to receive this model event
	 */
	boolean handleEvent(CacheEventURI event);

	/**
	 * An accepted event on the built state of a mapping.
	 */
	void resourceBuildStateChanged(CacheEventResource event);

	/**
	 * An accepted event on the error state of a model.
	 */
	void resourceErrorStateChanged(CacheEventResource event);

	/**
	 * An accepted model event.
	 */
	void handleCacheSourceChanged(CacheEventURI event);

	/**
	 * Called after each batch of events.
	 */
	void handleEventsTriggered();
}
