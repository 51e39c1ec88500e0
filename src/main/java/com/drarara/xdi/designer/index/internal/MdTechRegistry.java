/*
 * Looks up URIs by level code and returns the tech URIs from maps and lists given to the
 * constructor.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.indexation.IMdTechRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

/**
 * Implementation of the {@link IMdTechRegistry}
 *
 */
public class MdTechRegistry implements IMdTechRegistry {

	private HashMap<String, List<URI>> mapMdUriByLevelCode;
	private List<URI> techUris;

	public MdTechRegistry(HashMap<String, List<URI>> mapMdUriByLevelCode, List<URI> techUris) {
		this.mapMdUriByLevelCode = mapMdUriByLevelCode;
		// Callers get an unmodifiable view; changes to the original list still show through it.
		this.techUris = Collections.unmodifiableList(techUris);
	}

	@Override
	public List<URI> getMdUriFor(String levelCode) {
		// An unknown level code yields an empty list; otherwise the stored list itself is
		// returned.
		List<URI> l =  mapMdUriByLevelCode.get(levelCode);
		if(l==null) {
			return Collections.emptyList();
		}else {
			return l;
		}
	}

	@Override
	public List<URI> getTechUris() {
		return techUris;
	}

	@Override
	public List<URI> getAllMdURI() {
		// The set drops URIs shared by several levels, so the result has no duplicates and no
		// fixed order.
		Set<URI> res = new HashSet<>();
		for(List<URI> l : mapMdUriByLevelCode.values() ) {
			res.addAll(l);
		}
		return new ArrayList<>(res);
	}

}
