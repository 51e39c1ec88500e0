package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.common.util.URI;

/**
 * A problem state of a model was raised or cleared. Events are compared by identity.
 */
public class CacheEventResource {

	/**
	 * The kind of problem.
	 */
	public enum EventType {
		/**
		 * The built files of a mapping are missing or out of date.
		 */
		UNBUILT,
		/**
		 * The model has an error.
		 */
		ERROR
	}

	/**
	 * Plain int, 1 when the problem is raised and 2 when it is cleared; no other value is rejected
	 * here.
	 */
	private final int type;

	private final EventType eventType;

	private final URI resourceInfo;

	/**
	 * May be null, so a listener that needs the model should go by resourceInfo.
	 */
	private final String sourceID;

	/**
	 * @param type
	 *            1 when the problem is raised, 2 when it is cleared
	 * @param eventType
	 *            the kind of problem
	 * @param resourceInfo
	 *            the URI of the model
	 * @param sourceID
	 *            the model id, or null
	 */
	public CacheEventResource(int type, EventType eventType, URI resourceInfo, String sourceID) {
		this.type = type;
		this.eventType = eventType;
		this.resourceInfo = resourceInfo;
		this.sourceID = sourceID;
	}

	/**
	 * @return 1 when the problem is raised, 2 when it is cleared
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the kind of problem
	 */
	public EventType getEventType() {
		return eventType;
	}

	/**
	 * @return the URI of the model
	 */
	public URI getResourceInfo() {
		return resourceInfo;
	}

	/**
	 * @return the model id, or null
	 */
	public String getSourceID() {
		return sourceID;
	}
}
