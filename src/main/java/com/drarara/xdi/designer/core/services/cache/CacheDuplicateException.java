package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.common.util.URI;

/**
 * A model contributes a registry item whose key is already held by an item of another model.
 */
public class CacheDuplicateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final URI existingSourceURI;

	/**
	 * @param message
	 *            the description of the conflict
	 * @param existingSourceURI
	 *            the URI of the model that already holds the key
	 */
	public CacheDuplicateException(String message, URI existingSourceURI) {
		super(message);
		// This is the model that already held the key, not the one being registered; the message
		// carries the rest of the conflict.
		this.existingSourceURI = existingSourceURI;
	}

	/**
	 * @return the URI of the model that already holds the key
	 */
	public URI getExistingSourceURI() {
		return existingSourceURI;
	}
}
