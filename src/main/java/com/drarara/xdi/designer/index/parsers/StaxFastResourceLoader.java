package com.drarara.xdi.designer.index.parsers;

import java.io.InputStream;

import org.eclipse.emf.common.util.URI;

public class StaxFastResourceLoader {

	public String fastParse(URI uri) throws Exception {
		throw new UnsupportedOperationException();
	}

	public String fastParse(InputStream in) throws Exception {
		throw new UnsupportedOperationException();
	}
}
