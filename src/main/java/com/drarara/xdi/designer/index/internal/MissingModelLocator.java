/*
 * Finds files that may hold elements the cache records as inexistent for a given source. It
 * gathers the sources whose elements use the target's elements and loads each one into a throwaway
 * editing domain. It then lists each source's external cross references and keeps the file URI of
 * every reference whose cached element belongs to the target and is INEXISTENT. Each source is
 * unloaded before the next is loaded, and the domain is disposed at the end.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.CacheCapability;
import com.drarara.xdi.designer.core.models.EMFResourceOptions;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Helper class to identify potential unsynchronized of referenced models
 *
 *
 */
public class MissingModelLocator {

   /**
    * From an unsynchronized sourceID, return a list of URI which can be or
    * contains the referenced model.
    */
   public Collection<URI> lookForPotentialURI(CacheImpl cache, String srcId) {
      // recup de la source cible
      final Source targetSource = cache.getSuper().getSource(srcId);
      // A set, so a source used by several of the target's elements is loaded only once. Sources
      // that are INEXISTENT or have no URI are left out because there is nothing to load.
      final Set<Source> sources = new HashSet<Source>();
      // If getSource returned null for srcId, this loop would throw a NullPointerException before
      // any domain is created.
      for (Elt e : targetSource.getElt()) {
         for (Elt u : e.getUsage()) {
            if (u.getSource() != null
                  && u.getSource().getState() != StateType.INEXISTENT
                  && u.getSource().getURI() != null) {
               sources.add(u.getSource());
            }
         }
      }
      // FROM these sources
      Set<URI> potentialURI = new HashSet<>();

      // A new domain for each call keeps the loaded copies in their own resource set, apart from
      // every other resource set.
      final TransactionalEditingDomain editingDomain = TransactionalEditingDomain.Factory.INSTANCE
      .createEditingDomain();
      editingDomain.setID("com.indy.emf.uri");
      final ResourceSet resourceSet = editingDomain.getResourceSet();
      // to avoid modifications...
      final InternalResourceURIConverter converter = new InternalResourceURIConverter(false);
      ((ResourceSetImpl) resourceSet).setURIResourceMap(new WeakHashMap<URI, Resource>());
      // The converter and the weak URI-to-resource map are installed before any load, so every
      // resource loaded below goes through them.
      resourceSet.setURIConverter(converter);
      resourceSet.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_BATCH_VALIDATION, Boolean.TRUE);
      resourceSet.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_REF_SYNC", Boolean.TRUE);
      resourceSet.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_UPDATE", Boolean.TRUE);
      resourceSet.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, Boolean.TRUE);
      // With these standard XMLResource options, unknown features and dangling hrefs are recorded
      // instead of failing the load, so a model with broken references still loads and its
      // references can be inspected.
      resourceSet.getLoadOptions().put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE);
      resourceSet.getLoadOptions().put("PROCESS_DANGLING_HREF", "RECORD");
      resourceSet.getLoadOptions().put("com.indy.md.ui.validateMdXML", Boolean.TRUE);

      for (final Source s : sources) {
         if (s == null || s.getURI() == null)
            continue;
         Resource resource = null;
         try {
            // A failure here, or anywhere in this body, is caught below, so one bad source does
            // not stop the scan of the others.
            resource = EMFAnalyzer.loadOrReload(resourceSet, s.getURI());
            // Skipping with continue still runs the finally block, so the resource set is cleared
            // even for excluded resources.
            if (EMFAnalyzer.isExcludeResourceForReference(resource))
               continue;
            final EObject root = EMFResourceUtil.getFirstElement(resource);

            // The empty udateState override drops any state update that resolving would request,
            // so the crossreferencer only lists and resolves references here.
            final FastResolverCrossReferencer cr = new FastResolverCrossReferencer(cache,s.getId(), root) {
               @Override
               protected void udateState(String eltID, Source s, StateType state) throws Exception {


               }
               };


            // The map is taken before fastResolve runs. Its keys are the referenced objects, and
            // they are checked for proxy state below because they can be proxies.
            Map<EObject, Collection<EStructuralFeature.Setting>> map = cr.findExternalCrossReferences();

            cr.fastResolve();
            for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
               final InternalEObject idObject = (InternalEObject) iterator.next();
               final Collection<EStructuralFeature.Setting> settings = map.get(idObject);
               for(final Iterator<EStructuralFeature.Setting> it = settings.iterator(); it.hasNext();) {
                  final EStructuralFeature.Setting set = it.next();
                  EObject refObject = set.getEObject();
                  boolean ok = true;
                  boolean hasNoId = false;
                  // A reference is ignored when its source object implements CacheCapability but
                  // is not to be cached. When the element has no id, the object is replaced by its
                  // container before the resource check.
                  if (refObject instanceof CacheCapability) {
                     if (((CacheCapability) refObject).isToCache()) {
                        hasNoId = ((CacheCapability) refObject).elementHasNoId();
                     } else {
                        ok = false;
                     }
                  }
                  if (hasNoId)
                     refObject = refObject.eContainer();
                  if (refObject != null && refObject.eResource() != null && ok) {
                        // not a orphan reference
                        // now checking if the target is in the source with error
                        final Elt idElt = cache.getSuper().findElt(CacheHelper.extractEltID(idObject), CacheHelper.extractFileID(idObject));
                        // Only elements of the target source that the cache marks INEXISTENT
                        // count; they are found by the element and file ids extracted from the
                        // referenced object.
                        if (idElt != null && idElt.getSource() == targetSource && idElt.getState() == StateType.INEXISTENT) {
                           // unsynchronized element
                           URI u = idObject.eIsProxy() ? idObject.eProxyURI() : EcoreUtil.getURI(idObject);
                           // The fragment is stripped so the URI names a file, not an object. For
                           // example, ../x.map#id becomes ../x.map, and resolving it against
                           // platform:/resource/p/a/m.map gives platform:/resource/p/x.map.
                           u= u.trimFragment();
                           if (u.isRelative()) {
                              // resolve URI from source resource
                              u = u.resolve(resource.getURI().trimFragment());

                           }
                           potentialURI.add(u);
                        }
                     }
                  }
               }
         } catch (final Throwable t) {
            // Errors are only printed to standard error; the failing source adds no URIs and the
            // loop moves on.
            t.printStackTrace();
         } finally {
            // Flushing the command stack and unloading every resource after each source keeps only
            // one source's models in memory at a time. It also gives the next iteration an empty
            // resource set.
            editingDomain.getCommandStack().flush();
            for (final Resource r : resourceSet.getResources())
               r.unload();
            resourceSet.getResources().clear();
         }
      }
      // Disposed once, after the loop, because every iteration reuses the same domain and resource
      // set.
      editingDomain.dispose();

      // Empty when no reference matched; repeated URIs collapse because this is a HashSet.
      return potentialURI;
   }




}
