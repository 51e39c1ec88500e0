/*
 * Answers dependency queries over the index held by a CacheImpl: which indexed elements a model
 * object uses or is used by, which files use a given file or UDF, and which sources a file depends
 * on, directly or through other sources. Object-based queries turn the EObject into an element id
 * and a file id with CacheHelper, look the Elt up in the cache's super index, and walk its usage
 * or reference links. The dependency walk in getDependancies and getSourceRequirement follows
 * element references source by source. It adds provider sources for UDF references and for tech
 * extensions of md files, and grows one shared discard collection so that each source is expanded
 * once.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.cache.IDependencyHelper;
import com.drarara.xdi.designer.core.services.registry.TechExtension;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.osgi.service.log.LogService;

public class DependencyHelper implements IDependencyHelper{

	private CacheImpl cache;
	
	DependencyHelper(CacheImpl cache) {
		this.cache=cache;
	}
	
	/**
	 * A null obj, or an object whose element is not indexed, yields an empty list; otherwise each
	 * usage is resolved to its target object in rs, in the index's usage order.
	 */
	public List<EObject> getUsage(ResourceSet rs,EObject obj){
		List retour = new ArrayList();
		if(obj!=null){
			String eltID=CacheHelper.extractEltID(obj);
			String fileID=CacheHelper.extractFileID(obj);
			Elt elt = cache.getSuper().findElt(eltID, fileID);
			if(elt!=null){
				for(Elt usage: elt.getUsage())
					retour.add(usage.getTargetObject(rs));
				return retour;
			} else
				return retour;
		} else
			return retour;
	}
	
	
	/**
	 * Only usages whose source has a URI count. A null or empty pattern accepts the first such
	 * usage; otherwise the whole URI string must match the regular expression, because
	 * String.matches anchors both ends, so ".*\\.proc" accepts any URI ending in .proc.
	 */
	public boolean hasUsage(EObject obj, String sourceURIPattern){
		if(obj!=null){
			String eltID=CacheHelper.extractEltID(obj);
			String fileID=CacheHelper.extractFileID(obj);
			Elt elt = cache.getSuper().findElt(eltID, fileID);
			if(elt!=null){
				for(Elt usage: elt.getUsage()){
					if(usage.getSource()!=null && usage.getSource().getURI()!=null){
						if(sourceURIPattern==null || sourceURIPattern.isEmpty())
							return true;
						else if(usage.getSource().getURI().toString().matches(sourceURIPattern))
							return true;
					}
				}
				return false;
			} else
				return false;
		} else
			return false;
	}
	
	/**
	 * Works on raw ids instead of an EObject and returns the ids of the referenced elements, or an
	 * empty list when the element is not indexed.
	 */
	public List<String> getReferenceEltID(String eltID, String fileID){
		List<String> l = new ArrayList<String>();
		Elt elt = cache.getSuper().findElt(eltID, fileID);
		if(elt!=null){
			for(Elt e: elt.getReference())
				l.add(e.getId());
			return l;
		} else
			return l;
	}

	
	/**
	 * Same lookup as getUsage, but walks the element's references and resolves each one in rs.
	 */
	public List<EObject> getReference(ResourceSet rs, EObject obj){
		List retour = new ArrayList();
		if(obj!=null){
			String eltID=CacheHelper.extractEltID(obj);
			String fileID=CacheHelper.extractFileID(obj);
			Elt elt = cache.getSuper().findElt(eltID, fileID);
			if(elt!=null){
				for(Elt ref: elt.getReference())
					retour.add(ref.getTargetObject(rs));
				return retour;
			} else
				return retour;
		} else
			return retour;
	}

	
	/**
	 * Unlike the pattern overload, any usage counts here, even one that has no source or URI.
	 */
	public boolean hasUsage(EObject obj){
		if(obj!=null){
			String eltID=CacheHelper.extractEltID(obj);
			String fileID=CacheHelper.extractFileID(obj);
			Elt elt = cache.getSuper().findElt(eltID, fileID);
			if(elt!=null && elt.getUsage().size()>0)
				return true;
			else
				return false;
		} else
			return false;
	}
	
	/**
	 * Every element of the UDF registry source whose real id equals udfId contributes the source
	 * URIs of its usages; the contains check keeps first-seen order without duplicates.
	 */
	public List<URI> getUsageFiles4UDF(String udfId){
		Source s =cache.getSuper().getSource("UUID_REGISTRY_UDF");
		List<URI> l = new ArrayList<URI>();
		for(Elt elt:s.getElt()){
			if(udfId.equals(elt.getRealId())){
				for(Elt u:elt.getUsage()){
					if(u.getSource()!=null && u.getSource().getURI()!=null && !l.contains(u.getSource().getURI()))
						l.add(u.getSource().getURI());
				}
			}
		}
		
		return l;
	}
	
	
	/**
	 * Usages in DUPLICATE or INEXISTENT state are skipped, and the HashSet removes repeated files,
	 * so the returned order is not defined. When uri is not indexed as a source but its second
	 * segment names the UDF registry, usages of every UDF element are gathered instead.
	 */
	public List<URI> getUsage(URI uri){
		Source s =cache.getSuper().getSource(uri);
		Set<URI> l = new HashSet<URI>();
		if(s!=null){
			for(Elt elt:s.getElt()){
				for(Elt u:elt.getUsage()){
					if(u.getSource()!=null && u.getState() != StateType.DUPLICATE && u.getState() != StateType.INEXISTENT)
						l.add(u.getSource().getURI());
				}
			}
			
		} else if(uri.segment(1).equals("UUID_REGISTRY_UDF")){
			s =cache.getSuper().getSource("UUID_REGISTRY_UDF");
			for(Elt elt:s.getElt()){
				for(Elt u:elt.getUsage()){
					if(u.getSource()!=null && u.getSource().getURI()!=null && !l.contains(u.getSource().getURI())
							&& u.getState() != StateType.DUPLICATE && u.getState() != StateType.INEXISTENT)
						l.add(u.getSource().getURI());
				}
			}
		}
		return new ArrayList<>(l);
	}
	
	/**
	 * Get the ids of the sources required by the given one through its main reference, recursively.
	 * @param sourceId the source id for which we need mandatory main required sources.
	 * @return the ids of all main references required by this source.
	 */
	public Collection<String> getMandatoryMainRequiredSourcesId(String sourceId) {
		// Each public call starts with an empty set, so results never leak between calls.
		return getMandatoryMainRequiredSourcesId(sourceId, new HashSet<>());
	}

	private Collection<String> getMandatoryMainRequiredSourcesId(String sourceId, Set<String> res) {
		// Only the main reference chain is followed, never ordinary references. If the source or
		// its root element is not indexed, nothing is added.
		Source s = cache.getSuper().getSource(sourceId);
		if (s == null) {
			return res;
		}

		// The root element is looked up with sourceId as both element id and file id, and it is
		// only checked for presence.
		Elt rootElt = cache.getSuper().findElt(sourceId, sourceId);
		if (rootElt == null) {
			return res;
		}

		Elt mainRef = s.getMainReference();

		if (mainRef == null) {
			return res;
		}

		// Recursion happens only when the id is new to the set that the whole chain shares, so a
		// chain that loops back on itself stops there.
		if (res.add(mainRef.getSource().getId())) {
			getMandatoryMainRequiredSourcesId(mainRef.getSource().getId(), res);
		}
		return res;
	}

	/**
	 * The file's own URI always comes first, followed by every required source in set iteration
	 * order. Seeding the discard list with s keeps references back to s from being added as
	 * requirements of s.
	 */
	public synchronized List<URI> getDependancies(URI file){
		List<URI> l = new ArrayList<URI>();
		Source s =cache.getSuper().getSource(file);
		if(s!=null){
			Set<Source> handledSources = new HashSet<Source>();
			handledSources.addAll(getSourceRequirement(s, new ArrayList<Source>(Collections.singletonList(s))));
			
			l.add(s.getURI());
			for(Source ss:handledSources){
				if(ss!=null)
					l.add(ss.getURI());
			}
			
			return l;
		} else
			return l;
	}
	
	/**
	 * Collects the direct requirements of s, adds them to toDiscard, then recurses into each one
	 * with that grown collection, so later branches skip sources already expanded and a cycle
	 * ends. A source in INEXISTENT state adds nothing of its own. For an md file, the provider
	 * sources of every tech extension whose extended tech id equals the md file's source id are
	 * also required.
	 */
	protected Collection<Source> getSourceRequirement(Source s, Collection<Source> toDiscard){
		Set<Source> handledSources = new HashSet<Source>();
		if(s!=null && s.getState()!=StateType.INEXISTENT){
			if (s.getURI() != null && "md".equals(s.getURI().fileExtension())) {
				IRegistryService.IRegistry<TechExtension> techExtensionRegistry = cache.registryService
						.getRegistry(TechExtension.class);

				List<TechExtension> techExtensionList = techExtensionRegistry
						.find(new IRegistryService.IRegistryMatcher() {

							@Override
							public boolean match(Object o) {
								if (o instanceof TechExtension.TechExtensionKey
										&& ((TechExtension.TechExtensionKey) o).getExtendedTechId()
												.equals(cache.getSourceId(s.getURI()))) {
									return true;
								}
								return false;
							}
						});

				handledSources.addAll(techExtensionList.stream()
						.map(techExt -> cache.getSuper().getSource(techExt.getRegistrationKey().getProviderFileID()))
						.filter(Objects::nonNull).collect(Collectors.toList()));

			}

			for(Elt e:s.getElt()){
				for(Elt r:e.getReference()){
					if(r.getSource()!=null && !handledSources.contains(r.getSource()) && !toDiscard.contains(r.getSource())){
						// A reference into a udf: source is replaced by the source that provides
						// the UDF. Its real id is split on "!", so "a!b!2" gives the matcher key
						// "a::b" with count 2, and the first match's provider file is used. Any
						// exception, such as fewer than three parts or a non-numeric count, is
						// logged as a warning and the reference is skipped.
						if (r.getSource().getURI() != null && r.getSource().getURI().scheme().equals("udf")) {
							try {
								IRegistryService.IRegistry<UDF> registry= cache.registryService.getRegistry(UDF.class);
								if(registry!=null){
									String udfRealID = r.getRealId();
									String[] p = udfRealID.split("!");
									List<UDF> res = registry.find(new UDF.UDFMatcher(p[0] + "::" + p[1],Integer.valueOf(p[2])));
									if (res != null && !res.isEmpty()) {
										Source udfProviderSrc = cache.getSuper().getSource(res.get(0).getRegistrationKey().getProviderFileID());
										
										if(udfProviderSrc!=null) {
											handledSources.add(udfProviderSrc);
										}	
									}	
								}
							}catch(Exception ex) {
								E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index").warn(Messages.CacheImpl_91, ex);	
							}
						}else {
								handledSources.add(r.getSource());
							}

					}
				}
			}

		}
		// This must happen before the recursion below, so that nested calls skip every source
		// found at this level.
		toDiscard.addAll(handledSources);

		List<Source> toAdd = new ArrayList<Source>();
		for(Source ss:handledSources){
			for(Source d:getSourceRequirement(ss,toDiscard)){
				if(d!=null)
					toAdd.add(d);
			}	
		}
		handledSources.addAll(toAdd);
		return handledSources;
	}

	/**
	 * The fragment of eltURI carries both the element id and the file id. Only the first element
	 * whose real id matches is used. Each usage becomes its file's URI with the fragment
	 * "realId?fileId=sourceId?".
	 */
	public List<URI> getUsageElements(URI eltURI) {
		Source src = cache.getSuper().getSource(
				CacheHelper.extractFileID(eltURI.fragment()));
		if (src == null) {
			return Collections.emptyList();
		}
		String eltID = CacheHelper.extractEltID(eltURI.fragment());
		List<URI> res = new ArrayList<URI>();
		for (Elt elt : src.getElt()) {
			if (elt.getRealId().equals(eltID)) {
				for (Elt e : elt.getUsage()) {
					if (e.getSource() != null && e.getSource().getURI() != null) {
						String fragment = e.getRealId() + "?fileId=" + e.getSource().getId()
						+ "?";
						res.add(e.getSource().getURI().appendFragment(fragment));	
					}
				}
				return res;
			}
		}
		return res;
	}

}
