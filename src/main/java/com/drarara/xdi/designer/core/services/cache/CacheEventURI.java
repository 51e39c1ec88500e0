package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.common.util.URI;

/**
 * The state of a model in the index changed. Events are compared by identity.
 */
public class CacheEventURI {

	/**
	 * What happened to the model.
	 */
	public enum Type {
		/**
		 * The model entered the index.
		 */
		ADDED,
		/**
		 * The model left the index.
		 */
		REMOVED,
		/**
		 * The model is known but not indexed yet.
		 */
		EXISTED,
		/**
		 * The file of the model is gone.
		 */
		INEXISTED,
		/**
		 * The model is fully indexed.
		 */
		SYNCHRONIZED,
		/**
		 * The file became a duplicate of another file with the same id.
		 */
		DUPLICATED,
		/**
		 * The model switched between a workspace file and a plug-in model; the URI is the old one.
		 */
		OVERRIDEN,
		/**
		 * The file moved; the URI is the old one.
		 */
		MOVED
	}

	private final String sourceID;

	/**
	 * For OVERRIDEN and MOVED this is the old URI, not the current one; it may also be null.
	 */
	private final URI modelURI;

	/**
	 * Null for a change of no listed kind; a switch on a null enum throws NullPointerException, so
	 * test for null first.
	 */
	private final Type type;

	/**
	 * True when the model was a duplicate before this change.
	 */
	private final boolean fromDuplicate;

	/**
	 * @param sourceID
	 *            the model id
	 * @param modelURI
	 *            the URI of the model, or null
	 * @param type
	 *            what happened, or null for a change of no listed kind
	 * @param fromDuplicate
	 *            true when the model was a duplicate before this change
	 */
	public CacheEventURI(String sourceID, URI modelURI, Type type, boolean fromDuplicate) {
		this.sourceID = sourceID;
		this.modelURI = modelURI;
		this.type = type;
		this.fromDuplicate = fromDuplicate;
	}

	/**
	 * @return the model id
	 */
	public String getSourceID() {
		return sourceID;
	}

	/**
	 * @return the URI of the model, or null
	 */
	public URI getModelURI() {
		return modelURI;
	}

	/**
	 * @return what happened, or null
	 */
	public Type getType() {
		return type;
	}
}
