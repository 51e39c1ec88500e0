package com.drarara.xdi.designer.index.parsers;

import java.util.Collection;

import org.eclipse.emf.common.util.URI;

public class StaxFastProxyResolver {

	public Collection<String> fastResolve(Collection<String> eltIds, URI sourceURI) throws Exception {
		throw new UnsupportedOperationException();
	}
}
