/*
 * Collects an object's cross references and records, grouped by target file id, which proxied
 * elements of other files still have to be checked. fastResolve then checks them in bulk with
 * StaxFastProxyResolver and writes EXISTS or INEXISTENT into the cache's index. Keys reach
 * addToResolve through put and putAll, and a proxy into the document's own source is dropped. add
 * also marks mandatory references, chosen by file extension and class name, and keeps the first md
 * "ref" one as the main one. fastResolve only sees what the crawl has already recorded, so it must
 * run afterwards.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.indexation.IndexationRegisterExtension;
import com.drarara.xdi.designer.core.models.LightWeightCrossReferencer;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.parsers.StaxFastProxyResolver;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

public class FastResolverCrossReferencer extends LightWeightCrossReferencer {
	
	/**
	 * File id mapped to the element ids still to be checked in that file.
	 */
	private Map<String,Collection<String>> toResolve = new HashMap<>();
	/**
	 * Element id mapped to its proxy URI; udateState uses it to build an Elt that is missing from
	 * the index.
	 */
	private Map<String,URI> eltURI = new HashMap<>();
	
	/**
	 * True only for md, tech, proc and tech_ext resources, the only kinds that
	 * isMandatoryReference can accept.
	 */
	private boolean canHaveMandatoryRef = false;
	
	private Set<EObject> mandatoryRefProxy = new HashSet<>();
	private EObject mainMandatoryRefProxy = null;
	
	private URI resourceURI;
	private String sourceID;
	
	private CacheImpl cache;
	
	
	public FastResolverCrossReferencer(CacheImpl cache, String sourceID,EObject o) {
		super(Collections.singleton(o));
		this.cache=cache;
		this.sourceID = sourceID;
		
		String extension = o.eResource().getURI().fileExtension();
		if ("md".equals(extension) || "tech".equals(extension)
				|| "proc".equals(extension) || "tech_ext".equals(extension)) {
			canHaveMandatoryRef = true;
		}
		
		resourceURI = o.eResource().getURI();
	}

	
	@Override
	public Collection<EStructuralFeature.Setting> put(EObject key, Collection<EStructuralFeature.Setting> value) {
		// A proxy pointing into the document's own source is neither recorded nor stored, and an
		// empty collection is returned instead.
		if(key.eIsProxy()){
			String fileID=CacheHelper.extractFileID(key);
			if(!sourceID.equals(fileID)){
				addToResolve(key);
				return super.put(key, value);
			} else
				return Collections.emptyList();
		}
		addToResolve(key);
		return super.put(key, value);
	}
	
	
	
	@Override
	protected void add(InternalEObject eObject, EReference eReference, EObject crossReferencedEObject) {
		
		// Relations that the extension manager rejects are dropped before both the mandatory
		// tracking and the normal recording.
		if(!IndexationRegisterExtension.EXTENSION_MANAGER.isAvailableRelation2(eReference, eObject)){
			return;
		}
		
		if (!mandatoryRefProxy.contains(crossReferencedEObject) && isMandatoryReference(eObject, eReference)) {
			// The main reference is set only when the first mandatory proxy is seen, the file is
			// md and the reference is named "ref"; later mandatory references never replace it.
			if (mandatoryRefProxy.isEmpty() && resourceURI.fileExtension().equals("md")
					&& eReference.getName().equals("ref")) {//$NON-NLS-1$
				mainMandatoryRefProxy = crossReferencedEObject;
			}
			mandatoryRefProxy.add(crossReferencedEObject);
		}
		super.add(eObject, eReference, crossReferencedEObject);
	}
	
	public EObject getMainMandatoryRefProxy() {
		return mainMandatoryRefProxy;
	}

	/**
	 * Containment references never count. For tech, md and tech_ext files, "ref" counts on Tech,
	 * MdNode or MdRootNode objects held directly by DocumentRoot, and an md file also counts
	 * MdLink "target". For proc files, ActionProcessRef "targetName" and MetaDataLink "target"
	 * count.
	 */
	private boolean isMandatoryReference(InternalEObject eObject, EReference eReference) {
		if (!canHaveMandatoryRef || (eReference.isContainment())) {
			return false;
		}
		String extension = resourceURI.fileExtension();
		if ("tech".equals(extension) || "md".equals(extension)
				|| "tech_ext".equals(extension)) {
			if (eReference.getName().equals("ref")) {//$NON-NLS-1$
				if ((eObject.eClass().getName().equals("Tech") || eObject.eClass().getName().equals("MdNode")
						|| eObject.eClass().getName().equals("MdRootNode")) && eObject.eContainer() != null
						&& eObject.eContainer().eClass().getName().equals("DocumentRoot")) {
					return true;
				}
			} else if ("md".equals(extension) && eReference.getName().equals("target") //$NON-NLS-1$
					&& eObject.eClass().getName().equals("MdLink")) {
				return true;
			}

		} else if ("proc".equals(extension)) {
			if (eReference.getName().equals("targetName") && eObject.eClass().getName().equals("ActionProcessRef")) { //$NON-NLS-1$
				return true;
			}
			if (eReference.getName().equals("target") && eObject.eClass().getName().equals("MetaDataLink")) { //$NON-NLS-1$
				return true;
			}

		}

		return false;
	}
	
	/**
	 * Objects without a proxy URI are ignored. The URI is stored before the index check, so
	 * elements already marked EXISTS still have it but are not queued. When no file id can be
	 * extracted, it is taken from the proxy URI without its fragment through cache.getSourceId.
	 */
	private void addToResolve(EObject key){
		URI uri = ((InternalEObject)key).eProxyURI();
		if(uri==null)
			return;
		String eltID=CacheHelper.extractEltID(key);
		String srcID=CacheHelper.extractFileID(key);
		eltURI.put(eltID, uri);
		Elt elt = cache.getSuper().findElt(eltID, srcID);
		if(elt!=null && elt.getState()==StateType.EXISTS)
			return;
		if(eltID!=null && srcID!=null){
			Collection<String> c = toResolve.get(srcID);
			if(c==null){
				toResolve.put(srcID, c=new HashSet<String>());
			}
			c.add(eltID);
		} else {
			if(srcID!=null){
				throw new RuntimeException("");
			}
			srcID=cache.getSourceId(uri.trimFragment());
			if(eltID!=null && srcID!=null){
				Collection<String> c = toResolve.get(srcID);
				if(c==null){
					toResolve.put(srcID, c=new HashSet<String>());
				}
				c.add(eltID);
			}
		}
	
		
	}
	
	@Override
	public void putAll(Map<? extends EObject, ? extends Collection<EStructuralFeature.Setting>> m) {
		for(EObject key:m.keySet()){
			addToResolve(key);
		}
		super.putAll(m);
	}
	
	
	public Collection<EObject> getMandatoryRefProxy() {
		return mandatoryRefProxy;
	}
	
	/**
	 * File ids with no indexed source, or with nothing queued, are skipped. Ids the resolver
	 * returns become EXISTS and every other queued id becomes INEXISTENT, which covers all of them
	 * when the resolver throws. When the source has no URI, the fragmentless URI stored in eltURI
	 * under that id is tried.
	 */
	public void fastResolve(){		
		StaxFastProxyResolver resolver = new StaxFastProxyResolver();
		for(String ID:toResolve.keySet()){
			Source s = cache.getSuper().getSource(ID);
			if(s==null)
				continue;
			Collection<String> proxies = toResolve.get(ID);
			if (proxies.isEmpty()){
				continue;
			}
			try {
				URI sourceURI = s.getURI();
				if(sourceURI==null){
					sourceURI = eltURI.get(ID);
					if(sourceURI!=null)
						sourceURI=sourceURI.trimFragment();
				}
				
				if (sourceURI != null) {
					Set<String> resolved = new HashSet<>();
					try {
						for (String eltID : resolver.fastResolve(proxies,sourceURI)) {
							try {
								udateState(eltID,s,StateType.EXISTS);
							} catch (Exception e) {
							}
							resolved.add(eltID);
						}
					} catch (Exception e) {
					}
					for (String eltID : proxies) {
						if (!resolved.contains(eltID)) {
							try {
								udateState(eltID,s,StateType.INEXISTENT);
							} catch (Exception e) {
							}
	
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * An element missing from the index is created from an AnyType proxy that carries the recorded
	 * URI, and is attached to s before its state is set.
	 */
	protected void udateState(String eltID, Source s, StateType state) throws Exception {
		Elt elt = cache.getSuper().findElt(eltID, s.getId());

		if (elt == null) {
			AnyType type = XMLTypeFactory.eINSTANCE.createAnyType();
			((InternalEObject) type).eSetProxyURI(eltURI.get(eltID));
			
			elt = cache.getSuper().getOrCreateElt(type);
			elt.setSource(s);
		}
		elt.setState(state);
	}

}
