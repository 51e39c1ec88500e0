package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.common.util.URI;

/**
 * A change of a model file that the index must apply.
 */
public class CacheSourceEvent {

	/**
	 * The kind of change.
	 */
	public enum Event {
		/**
		 * A file with a new id appeared.
		 */
		CREATE,
		/**
		 * The active file of an id changed.
		 */
		UPDATE,
		/**
		 * The last file of an id is gone.
		 */
		DELETE,
		/**
		 * The active file of an id moved; the previous URI is the old one.
		 */
		MOVE,
		/**
		 * A workspace file now overrides the plug-in model of its id; the previous URI is the
		 * plug-in one.
		 */
		OVERRIDE,
		/**
		 * The overriding workspace file is gone and the plug-in model is active again; the
		 * previous URI is the workspace one.
		 */
		RESTORE,
		/**
		 * A duplicate becomes the active file of its id; the previous URI is the old active one.
		 */
		REPLACE,
		/**
		 * A workspace file with an id already known appeared.
		 */
		DUPLICATE,
		/**
		 * A file that was not the active one of its id is gone or changed id.
		 */
		DELETE_DUPLICATE
	}

	private final String sourceId;

	/**
	 * For MOVE, OVERRIDE, RESTORE and REPLACE this is the new URI, and previousURI holds the old
	 * one.
	 */
	private final URI currentURI;

	/**
	 * Null for every kind other than MOVE, OVERRIDE, RESTORE and REPLACE.
	 */
	private final URI previousURI;

	private final Event type;

	/**
	 * @param sourceId
	 *            the model id
	 * @param currentURI
	 *            the URI the change applies to
	 * @param previousURI
	 *            the former URI (MOVE, OVERRIDE, RESTORE, REPLACE), or null
	 * @param type
	 *            the kind of change
	 */
	public CacheSourceEvent(String sourceId, URI currentURI, URI previousURI, Event type) {
		this.sourceId = sourceId;
		this.currentURI = currentURI;
		this.previousURI = previousURI;
		this.type = type;
	}

	/**
	 * @return the model id
	 */
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * @return the URI the change applies to
	 */
	public URI getCurrentURI() {
		return currentURI;
	}

	/**
	 * @return the former URI, or null
	 */
	public URI getPreviousURI() {
		return previousURI;
	}

	/**
	 * @return the kind of change
	 */
	public Event getType() {
		return type;
	}

	@Override
	public String toString() {
		// Gives debug text such as MOVE ABC-123 platform:/resource/p/new.md (from
		// platform:/resource/p/old.md); the from part appears only when previousURI is set.
		return type + " " + sourceId + " " + currentURI + (previousURI != null ? " (from " + previousURI + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
