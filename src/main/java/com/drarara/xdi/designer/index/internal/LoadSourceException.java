/*
 * Checked exception that ties a Source to the EMF WrappedException raised while loading it; the
 * wrapped exception is also its cause.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.index.model.Source;

import org.eclipse.emf.common.util.WrappedException;

public class LoadSourceException extends Exception {
	private WrappedException wrappedException;
	private Source source;

	/**
	 * Both values are kept as given, without null checks.
	 */
	public LoadSourceException(Source source, WrappedException wrappedException) {
		super(wrappedException);
		this.source = source;
		this.wrappedException = wrappedException;
	}

	public WrappedException getWrappedException() {
		return wrappedException;
	}

	public Source getSource() {
		return source;
	}
}
