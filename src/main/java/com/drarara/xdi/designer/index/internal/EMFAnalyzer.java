/*
 * Keeps a cache index of model files, stored as Source entries with their Elt elements, in step
 * with the files in the workspace and plugins. Public operations such as create, update, load,
 * move, override, restore, replace, duplicate, remove and deleteDuplicate first check the Source's
 * state in the Super held by the CacheImpl. Most then load the file into the cache ResourceSet
 * through loadOrReload and call resolveAndUpdate. resolveAndUpdate stores feature-not-found
 * remarks, re-resolves known elements and rebuilds references in updateRef; updateRef's finally
 * block refreshes registries, flushes the command stack and unloads the resource. A state conflict
 * throws OperationDeniedByCacheInconsistencyException, while a recoverable parse error still
 * indexes the file and is then thrown as LoadSourceException.
 */
package com.drarara.xdi.designer.index.internal;

import com.indy.administration.AdministrationHelper;
import com.drarara.xdi.designer.core.CacheCapability;
import com.drarara.xdi.designer.core.Constants;
import com.drarara.xdi.designer.core.indexation.IndexationRegisterExtension;
import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.drarara.xdi.designer.core.models.IndyXMLResource;
import com.drarara.xdi.designer.core.models.OutdatedModelDiagnostic;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.cache.CacheDuplicateException;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;
import com.drarara.xdi.designer.index.model.impl.SourceImpl;
import com.drarara.xdi.designer.index.model.impl.SuperImpl;
import com.drarara.xdi.designer.index.parsers.StaxFastResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.log.LogService;

/**
 * Met à jour les références dans le cache entre les {@link Elt}.
 *
 */
public class EMFAnalyzer {

	/**
	 * Thrown when a requested change conflicts with the current cache content, such as an unknown
	 * source, a wrong state or an id that does not match; the package-private constructor limits
	 * creation to this package.
	 */
	public static class OperationDeniedByCacheInconsistencyException extends Exception {

		OperationDeniedByCacheInconsistencyException(String message) {
			super(message);
		}

	}

	/**
	 * Supplies the ResourceSet, the cache resource, the Super and the modelProvider used by every
	 * operation; set once in the constructor.
	 */
	private CacheImpl cache;
	/**
	 * Receives objects contributed by loaded resources and drops them again by source id.
	 */
	private IRegistryService registryService;

	/**
	 * @param uri
	 * @param parent 
	 * @return true if one of the URI segments equals parent
	 */
	private static boolean hasParentSegment(URI uri, String parent) {
		// Checks every segment, not just the last one: for segments [p, a, b, m.ext] and parent
		// "a" the result is true.
		for (String segment : uri.segments()) {
			if (parent.equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param resource
	 * @return true for build files and diagram files
	 */
	public static boolean isExcludeResourceForReference(Resource resource) {
		// segment(2) is the third segment, which for a platform resource URI (resource, project,
		// folder…) is the top folder inside the project, so the URI needs at least three segments;
		// the diagram folder matches at any depth.
		if (resource.getURI().segment(2).equals(Constants.indyWorkBuildDirectoryName)
				|| EMFAnalyzer.hasParentSegment(resource.getURI(), Constants.indyWorkDiagramDirectoryName)) {
			return true;
		}
		return false;
	}


	/**
	 * Loads the resource, unloading it first if it is already in the ResourceSet.
	 */
	public static Resource loadOrReload(ResourceSet cacheResourceSet, URI uri) throws WrappedException, IOException {
		Resource resource = null;
		// Tech files from the workspace are refused unless administration allows them; the cause
		// is a plain Exception, not an XMIException, so callers that recover from parse errors
		// rethrow this one.
		if (uri.isPlatformResource() && "tech".equals(uri.fileExtension()) 
		        && !AdministrationHelper.supportTechModelFromWorkspace()) {
            throw new WrappedException(new Exception(Messages.EMFAnalyzer_1));
        }
		// Lookup only, with no load; a resource that is not yet known is then created and loaded
		// with demand load set.
		resource =  cacheResourceSet.getResource(uri, false);
		if (resource == null) {
			resource = cacheResourceSet.getResource(uri, true);
		} else {
			// A loaded resource would be returned as it is by getResource, so it is unloaded first
			// to force a fresh read of the file.
			if (resource.isLoaded()) {
				resource.unload();
			}
			// An intrinsic ID map that is in use is replaced by an empty one, so ids from the
			// previous content cannot resolve to stale objects after the reload.
			if (resource instanceof IndyResourceUtil.IndyResource) {
				if (((IndyResourceUtil.IndyResource) resource).getIntrinsicIDToEObjectMap() != null) {
					((IndyResourceUtil.IndyResource) resource).setIntrinsicIDToEObjectMap(new TreeMap<>());
				}
			}
			resource = cacheResourceSet.getResource(uri, true);
		}
		return resource;
	}

	private Logger logger = LogManager.getLogger(EMFAnalyzer.class);

	/**
	 * @param cache
	 * @param registryService
	 */
	protected EMFAnalyzer(CacheImpl cache, IRegistryService registryService) {
		this.cache = cache;
		this.registryService = registryService;
	}

	private Resource getCacheResource() {
		return cache.getCacheResource();
	}


	private ResourceSet getCacheResourceSet() {
		return cache.getRs();
	}

	private Super getSuper() {
		return cache.getSuper();
	}


	/**
	 * Replaces the source's list of contributed registry class names, then hands the resource to
	 * the registry service. For a source that has disabled UDF files (a comma-separated id list in
	 * its remark), it compares the UDF prefix before and after the update. When that prefix
	 * changes, it reloads each disabled source in SYNCHRO state and calls itself on it. A
	 * CacheDuplicateException unregisters this source and flags it as disabled by the source that
	 * already owns the registration. Any other exception is only logged.
	 */
	private void refreshRegistries(Source source, IRegistryService.IRegistrationContribution resource) {
		source.getContributedRegistry().clear();
		for (Class<?> registryClass : resource.getContributedRegistries()) {
			source.getContributedRegistry().add(registryClass.getName());
		}

		try {
			// oldPrefix is read only when disabled ids exist and this source contributes to the
			// UDF registry; otherwise it stays null and the prefix comparison below is skipped.
			String disabledFileIds = source.getRemark().get("com.indy.emf.uri.remark.udfDisabledId");
			String oldPrefix = null;
			if (disabledFileIds != null) {
				if (source.getContributedRegistry().contains(UDF.class.getName())) {
					IRegistryService.IRegistry<UDF> reg = registryService.getRegistry(UDF.class);
					if (reg != null) {
						List<UDF> matches = reg.find(new UDF.UDFProviderMatcher(source.getId()));
						if (matches != null && !matches.isEmpty()) {
							oldPrefix = ((UDF.UDFKey) matches.get(0).getRegistrationKey()).getPrefix();
						}
					}
				}
			}
			// Can throw CacheDuplicateException when another source already registered the same
			// objects; the catch below handles it.
			registryService.updateObjectsFrom(resource);
			// Refresh disabledness status and active status.
			unflagSourceAsDisabled(source);
			if (disabledFileIds != null && !disabledFileIds.trim().isEmpty() && oldPrefix != null) {
				String newPrefix = null;
				IRegistryService.IRegistry<UDF> reg = registryService.getRegistry(UDF.class);
				if (reg != null) {
					List<UDF> matches = reg.find(new UDF.UDFProviderMatcher(source.getId()));
					if (matches != null && !matches.isEmpty()) {
						newPrefix = ((UDF.UDFKey) matches.get(0).getRegistrationKey()).getPrefix();
					}
				}
				// A missing new prefix also counts as a change: for an old prefix "a" and a new
				// prefix "b" or null, every listed disabled source is reloaded and re-registered.
				if (!oldPrefix.equals(newPrefix)) {
					for (String disabledId : disabledFileIds.split(",")) {
						Source disabledSource = getSuper().getSource(disabledId);
						if (disabledSource != null && disabledSource.getState() == StateType.SYNCHRO) {
							// A failure on one disabled source is swallowed so that the remaining
							// ids in the list are still processed.
							try {
								Resource disabledResource = loadOrReload(getCacheResourceSet(),
										disabledSource.getURI());
								if (disabledResource instanceof IRegistryService.IRegistrationContribution) {
									refreshRegistries(disabledSource,
											(IRegistryService.IRegistrationContribution) disabledResource);
								}
							} catch (Throwable t) {
								// ignored
							}
						}
					}
				}
			}

		} catch (CacheDuplicateException e) {

			// The objects of this source are dropped, and the source is flagged as disabled by the
			// source that already holds the registration, unless that source is this one.
			registryService.unregisterObjectsFrom(source.getId());
			Source original = getSuper().getSource(e.getExistingSourceURI());
			if (original != null) {
				if (original != source) {
					source.flagAsDisabledBy(original);
				}
			} else {
				E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.designer.index").error(NLS.bind(Messages.EMFAnalyzer_34,
						e.getExistingSourceURI().toPlatformString(true)), e);
			}

		} catch (Exception e) {
			logger.error("unexpected", e);
		}
	}

	/**
	 * @param source
	 * @param resource
	 */
	private void resolveSource(Source source, Resource resource) {
		// resolveElt can call removeElt, so the loop runs over a snapshot of the element list
		// rather than the live one.
		if (source.getElt().isEmpty()) {
			return;
		}
		if (source.getURI() != null) {
			List<Elt> list = new ArrayList<>(source.getElt());
			for (Elt elt : list) {
				resolveElt(elt, resource);
			}
		}
	}

	/**
	 * @param resource
	 */
	private void resolveAll(Resource resource) {
		// The visited objects are discarded; only the walk matters, so that every contained object
		// is reached before the cross referencer runs.
		TreeIterator<EObject> it = resource.getAllContents();
		while (it.hasNext()) {
			it.next();
		}
	}

	/**
	 * @param source
	 * @param resource
	 * @throws Exception
	 */
	private void updateRef(Source source, Resource resource) throws Exception {
		try {
			// Build and diagram resources skip all reference work and go to the else branch, which
			// only marks them SYNCHRO.
			if (!isExcludeResourceForReference(resource)) {
				// Old references are cleared only for a source with no state, or a source that is
				// not SYNCHRO and has a URI; a SYNCHRO source keeps its references, and the
				// contains check further down stops them from being added twice.
				if (source.getState() == null
						|| (!source.getState().equals(StateType.SYNCHRO) && source.getURI() != null)) {
					for (Elt elt : source.getElt()) {
						elt.getReference().clear();
					}
				}

				// Mandatory elements are always rebuilt from the proxies found below.
				source.getMandatoryElt().clear();

				if (resource != null && source.getURI() != null) {
					resolveAll(resource);
					EObject root = EMFResourceUtil.getFirstElement(resource);
					// Works on the source's id and root object; the map has one key per referenced
					// object, with the settings that point to it, and fastResolve runs after the
					// map has been built.
					FastResolverCrossReferencer crossRef = new FastResolverCrossReferencer(cache, source.getId(), root);
					Map<EObject, Collection<EStructuralFeature.Setting>> map = crossRef.findExternalCrossReferences();
					Set<EObject> handled = new HashSet<>();
					crossRef.fastResolve();
					// For each setting, the holder of the reference becomes the referencing
					// element. A CacheCapability marked not to cache is skipped, and one without
					// its own id is replaced by its container. The reference is recorded only when
					// the object is still in a resource and the extension manager accepts the
					// feature.
					for (Object idEntryObject : map.keySet()) {
						// the resolvedID is a referenced object
						// we want to register that one of its subelements
						// has a reference.
						InternalEObject idObject = (InternalEObject) idEntryObject;
						Collection<EStructuralFeature.Setting> settings = map.get(idObject);
						for (Iterator<EStructuralFeature.Setting> it = settings.iterator(); it.hasNext();) {
							EStructuralFeature.Setting set = it.next();
							EObject refObject = set.getEObject();
							boolean ok = true;
							boolean hasNoId = false;
							if (refObject instanceof CacheCapability) {
								if (((CacheCapability) refObject).isToCache()) {
									hasNoId = ((CacheCapability) refObject).elementHasNoId();
								} else {
									ok = false;
								}
							}
							if (hasNoId) {
								refObject = refObject.eContainer();
							}
							if (refObject != null && refObject.eResource() != null) {
								if (ok) {
									if (IndexationRegisterExtension.EXTENSION_MANAGER.isAvailableRelation2(set.getEStructuralFeature(), refObject)) {
										try {
											Elt idElt = getSuper().getOrCreateElt(idObject);
											Elt refElt = getSuper().getOrCreateElt(refObject);
											refElt.setState(StateType.EXISTS);
											if (!refElt.getReference().contains(idElt)) {
												refElt.getReference().add(idElt);
											}
											handled.add(refObject);
										} catch (NoResourceException ex) {
											String refId = null;
											try {
												refId = EcoreUtil.getURI(refObject).fragment();
											} catch (Exception fragmentException) {
												refId = refObject.toString();
											}
											throw new NoResourceException(

													String.format(Messages.EMFAnalyzer_0, refId,
														set.getEStructuralFeature().eClass().getName(),
														set.getEStructuralFeature().getName()));
										}
									}
								}
							}

						}
					}
					// The resource is assumed to be an IndyXMLResource. Each known element is
					// looked up by its real id when the resource's id equals the source id. An
					// element that is missing from the file becomes INEXISTENT.
					for (Elt elt : source.getElt()) {
						if (((IndyXMLResource) resource).getId().equals(source.getId())) {
							EObject object = resource.getEObject(elt.getRealId());
							if (object == null) {
								elt.setState(StateType.INEXISTENT);
							} else {
								elt.setState(StateType.EXISTS);
								SuperImpl.updateEltLevelCode(object, elt);
								handled.add(object);
							}
						}
					}
					
					// Null proxies are skipped; each remaining proxy gets an Elt in the mandatory
					// list, created when needed.
					for (EObject mandatoryRefproxy : crossRef.getMandatoryRefProxy()) {
						if (mandatoryRefproxy != null) {
							source.getMandatoryElt().add(getSuper().getOrCreateElt(mandatoryRefproxy));
						}
					}
					
					// enregistrer tous les éléments non enregistrés également
					TreeIterator<EObject> it = resource.getAllContents();
					while (it.hasNext()) {
						EObject object = it.next();
					    if (IndexationRegisterExtension.EXTENSION_MANAGER.isIndexable(object)) {
					            if (!handled.contains(object)) {
					                getSuper().getOrCreateElt(object);
					            }
					    }
					}
					
					// A resource without a main mandatory proxy clears any main reference from an
					// earlier scan.
					EObject mainMandatoryRefProxy = crossRef.getMainMandatoryRefProxy();
					if (mainMandatoryRefProxy == null) {
						source.setMainReference(null);
					} else {
						Elt elt = getSuper().getOrCreateElt(mainMandatoryRefProxy);
						source.setMainReference(elt);
					}

					// Reached only when no exception was thrown; the cache resource is flagged as
					// modified so that the new state is saved.
					source.setState(StateType.SYNCHRO);
					source.setLastScan(new XMLCalendar(new Date(), XMLCalendar.DATETIME));
					getCacheResource().setModified(true);
				}
			} else {
				// build Files
				source.setState(StateType.SYNCHRO);
				source.setLastScan(new XMLCalendar(new Date(), XMLCalendar.DATETIME));
				getCacheResource().setModified(true);
			}

		} finally {
			// Runs even when a NoResourceException escapes. Registries are refreshed while the
			// resource is still loaded, because refreshRegistries reads it as a contribution. The
			// command stack is flushed before the unload.
			if (resource instanceof IRegistryService.IRegistrationContribution) {
				refreshRegistries(source, (IRegistryService.IRegistrationContribution) resource);
			}
			// Flush the command stack of the resource set's editing domain, then unload the resource.
			if (resource != null) {
				ResourceSet rs = resource.getResourceSet();
				if (rs != null) {
					TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(rs);
					if (editingDomain != null) {
						editingDomain.getCommandStack().flush();
					}
				}

				try {
					// Unload failures are swallowed so that they do not replace an exception
					// already thrown from the try block.
					resource.unload();
				} catch (Exception t) {
					// nothing to do
				}
			}
		}

	}

	/**
	 * @param elt
	 * @param resource
	 */
	private void resolveElt(Elt elt, Resource resource) {
		// If the element has no source, s is null, and the load below throws on s.getURI().
		Source s = elt.getSource();
		// An element that has no usage, no reference and no dependant source is removed from the
		// Super instead of being resolved.
		if ((elt.getUsage() == null || elt.getUsage().isEmpty())
				&& (elt.getReference() == null || elt.getReference().isEmpty()) && elt.getDependantSource().isEmpty()) {
			getSuper().removeElt(elt);
			return;
		}

		// The parameter is replaced by the resource at the source's URI; when loading throws
		// WrappedException the error is logged and the caller's resource stays in use.
		try {
			resource = getCacheResourceSet().getResource(s.getURI(), true);
		} catch (WrappedException ex) {
			logger.error("Failed to load {}", elt.getSource().getURI(), ex);
		}
		EObject eo = null;
		// A found object sets the element to EXISTS, updates its level code and clears its info; a
		// missing source, resource or object makes it INEXISTENT.
		if (s != null && resource != null && (eo = resource.getEObject(elt.getRealId())) != null) {
			elt.setState(StateType.EXISTS);
			SuperImpl.updateEltLevelCode(eo, elt);
			elt.setInfo(null);
		} else {
			elt.setState(StateType.INEXISTENT);
		}
	}

	private Date getMappingBuiltDate(URI mappingURI) {
		// Only .map files have built files, so every other extension returns null.
		if (!"map".equals(mappingURI.fileExtension())) {
			return null;
		}
		// Date of the latest built file, if both a proc and the matching md file exist and are up to date
		Collection<URI> builtFiles = URIUtils.getMappingBuiltFiles(mappingURI.trimFragment(), cache.modelProvider, false).stream().filter(u -> cache.modelProvider.exists(u)).collect(Collectors.toList());
		long modifTime = -1;
		// Example: m.map modified at 1000, m.proc at 1200 and m.md at 1100 gives Date(1200); if
		// m.map was modified at 1300 the result is null. The maximum is taken over every existing
		// built file, not only the proc and md files.
		if(builtFiles.size() >= 2) {
			boolean hasProc = false;
			boolean hasMd = false;
			for (URI builtFile : builtFiles) {
				if("proc".equals(builtFile.fileExtension())) {
					hasProc = true;
				}
				// The md file must have the same base name as the mapping; any proc file is
				// enough.
				if("md".equals(builtFile.fileExtension()) && mappingURI.trimFileExtension().lastSegment().equals(builtFile.trimFileExtension().lastSegment())) {
					hasMd = true;
				}
				modifTime = Math.max(cache.modelProvider.resolve(builtFile).lastModified(), modifTime);
			}
			if(hasMd && hasProc) {
				if (modifTime >= cache.modelProvider.resolve(mappingURI).lastModified()) {
					return new Date(modifTime);
				}	
			}

		} 
		return null;
	}

	/**
	 * @param resourceURI
	 * @return
	 * @throws Exception
	 */
	public Source create(URI resourceURI)
			throws LoadSourceException, WrappedException, IOException, Exception {
		Source source = null;
		Resource resource = null;

		WrappedException parseException = null;
		// The load follows the same steps as in update, override, restore and replace. A
		// WrappedException whose cause is a subclass of XMIException (but not XMIException itself)
		// keeps the partly loaded resource and saves the error for the end. Other
		// WrappedExceptions and IOExceptions propagate, and any other Throwable is wrapped in an
		// IOException with the URI.
		try {
			resource = loadOrReload(getCacheResourceSet(), resourceURI);
		} catch (WrappedException ex) {
			if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {
				resource = getCacheResourceSet().getResource(resourceURI, false);
				parseException = ex;
			} else {
				throw ex;
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(Messages.EMFAnalyzer_46 + resourceURI, t);
		}

		// The id comes from the file's first element; a file with no readable id cannot be
		// indexed.
		String ID = EMFResourceUtil.getFirstId(resource);
		if (ID == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_47, resourceURI.toPlatformString(true)));
		}

		// A source found by id is reused only when it is INEXISTENT. If none is found by id, a
		// source found by URI is reused when it is INEXISTENT or DUPLICATE. Otherwise a new source
		// is added with the mapping built date.
		source = getSuper().getSource(ID);
		if (source != null && source.getState() != StateType.INEXISTENT) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_49, ID));
		}
		if (source == null) {
			source = getSuper().getSource(resource.getURI());
			if (source != null && source.getState() != StateType.INEXISTENT
					&& source.getState() != StateType.DUPLICATE) {
				throw new OperationDeniedByCacheInconsistencyException(
						Messages.bind(Messages.EMFAnalyzer_51, ID));
			}
		}
		if (source == null) {
			source = getSuper().addSource(ID, resource.getURI(), getMappingBuiltDate(resource.getURI()));
		} else { 

			// A reused source takes the new URI and id, and loses its duplicates and plugin
			// override.
			source.setURI(resourceURI);
			source.setState(StateType.EXISTS);
			source.setId(ID);
			source.getDuplicates().clear();
			source.setOverridenPluginUri(null);

		}
		// The state is set to EXISTS here; resolveAndUpdate then sets SYNCHRO through updateRef
		// when it completes.
		source.setDateFile(getCalendar(resource));
		source.setState(StateType.EXISTS);
		updateInternalVersion(resource, source);
		resolveAndUpdate(source, resource);

		getSuper().cleanSource(source);
		getCacheResource().setModified(true);
		// The saved parse error is thrown only after the cache has been updated, so the caller
		// gets the indexed source inside the exception.
		if (parseException != null) {
			throw new LoadSourceException(source, parseException);
		}

		return source;
	}

	/**
	 * Plugin resources get the shared fixed calendar. Other resources get their file's
	 * last-modified time, as an XML date-time.
	 */
	private XMLCalendar getCalendar(Resource resource) {
		// A plugin resource gets the shared ICacheService calendar instead of a file time; a null
		// resource gives null.
		if(resource != null) {
			if (resource.getURI().isPlatformPlugin()) {
				return ICacheService.calendar;
			}
			long lastModified = cache.modelProvider.resolve(resource.getURI()).lastModified();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(lastModified);
			return new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME);
		}
		return null;
	
	}

	/**
	 * @param duplicatedSourceID
	 * @param duplicateURI
	 * @param resource
	 * @param resourceModificationDate
	 * @return
	 * @throws Exception
	 */
	public Source duplicate(String duplicatedSourceID, URI duplicateURI, URI resource,
			XMLCalendar resourceModificationDate) throws Exception {
		// The original source must exist and be SYNCHRO before a duplicate can be recorded.
		Source source = getSuper().getSource(duplicatedSourceID);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					NLS.bind(Messages.EMFAnalyzer_53, duplicatedSourceID));
		}
		if (source.getState() != StateType.SYNCHRO) {
			throw new OperationDeniedByCacheInconsistencyException(
					NLS.bind(Messages.EMFAnalyzer_55, duplicatedSourceID));
		}
		// The duplicate is found by its URI, or added with the original's id and no date. An
		// existing entry with another id is accepted only when it is INEXISTENT, and it then takes
		// the original's id.
		Source duplicate = getSuper().getSource(duplicateURI);
		if (duplicate == null) {
			duplicate = getSuper().addSource(duplicatedSourceID, duplicateURI, null);
		} else if (!duplicate.getId().equals(duplicatedSourceID)) {
			if (duplicate.getState() != StateType.INEXISTENT) {
				throw new OperationDeniedByCacheInconsistencyException(Messages.EMFAnalyzer_57);
			} else {
				duplicate.setId(duplicatedSourceID);
			}
		}
		// A duplicate must not own elements, since those belong to the original.
		if (!duplicate.getElt().isEmpty()) {
			throw new OperationDeniedByCacheInconsistencyException(Messages.EMFAnalyzer_58);
		}
		duplicate.setDateFile(resourceModificationDate);
		duplicate.setOverridenPluginUri(source.getOverridenPluginUri());
		duplicate.setState(StateType.DUPLICATE);
		// A duplicate may not have duplicates of its own; only after this check is it added to the
		// original's list.
		if (!duplicate.getDuplicates().isEmpty()) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_59, duplicateURI.toPlatformString(true)));
		}
		source.getDuplicates().add(duplicate);

		return duplicate;
	}

	/**
	 * @param sourceID
	 * @return
	 * @throws OperationDeniedByCacheInconsistencyException
	 */
	public Source remove(String sourceID) throws OperationDeniedByCacheInconsistencyException {
		// Refused for an unknown source, a source that still has duplicates, or one that is not
		// SYNCHRO.
		Source source = getSuper().getSource(sourceID);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(NLS.bind(Messages.EMFAnalyzer_61, sourceID));
		}
		if (!source.getDuplicates().isEmpty()) {
			throw new OperationDeniedByCacheInconsistencyException(NLS.bind(Messages.EMFAnalyzer_63, sourceID));
		}
		if (source.getState() != StateType.SYNCHRO) {
			throw new OperationDeniedByCacheInconsistencyException(NLS.bind(Messages.EMFAnalyzer_65, sourceID));
		}
		// The sources using this source's elements are collected before anything changes, so that
		// they can be re-indexed at the end.
		List<Source> usage = new ArrayList<>();
		for (Elt elt : source.getElt()) {
			for (Elt u : elt.getUsage()) {
				if (!usage.contains(u.getSource())) {
					usage.add(u.getSource());
				}
			}
		}
		source.getMandatoryElt().clear();
		source.setOverridenPluginUri(null);
		
		source.setState(StateType.INEXISTENT);
		source.setLastBuildAttempt(null);
		source.setLastScan(null);

		unflagSourceAsDisabled(source);

		// the source is removed only once it has no more elements
		Super sup = cache.getSuper();
		// A source that still owns elements (kept because other sources refer to them) stays in
		// the Super as INEXISTENT; only an empty one is removed.
		if (source.getElt().isEmpty()) {
			sup.removeSource(source);
		}
		registryService.unregisterObjectsFrom(sourceID);
		// Each using source is re-indexed through update; failures are ignored so that the others
		// still run.
		for (Source u : usage) {
			try {
				update(u.getURI());
			} catch (Exception e) {
			}
		}

		return source;
	}

	public Source update(URI resourceURI) throws LoadSourceException, WrappedException, IOException, Exception {
		Source source = null;
		Resource resource = null;

		WrappedException parseException = null;
		try {
			resource = loadOrReload(getCacheResourceSet(), resourceURI);
		} catch (WrappedException ex) {
			if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {

				resource = getCacheResourceSet().getResource(resourceURI, false);
				parseException = ex;
			} else {
				throw ex;
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(Messages.EMFAnalyzer_67 + resourceURI, t);
		}

		// The source must already be known by this URI, and the file's first id must equal the
		// stored id; a null id never matches and is refused.
		source = getSuper().getSource(resourceURI);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_68, resourceURI.toPlatformString(true)));
		}

		String ID = EMFResourceUtil.getFirstId(resource);
		if (!source.getId().equals(ID)) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_70, resourceURI.toPlatformString(true)));
		}
		source.setDateFile(getCalendar(resource));
		source.setState(StateType.EXISTS);
		if (source != null) {
			updateInternalVersion(resource, source);
		}

		resolveAndUpdate(source, resource);

		getSuper().cleanSource(source);
		getCacheResource().setModified(true);
		if (parseException != null) {
			throw new LoadSourceException(source, parseException);
		}
		return source;
	}

	public Source load(URI uri) throws Exception {
		Source source = cache.getSuper().getSource(uri);
		// Only a source that is unknown or not SYNCHRO is read; a SYNCHRO source is returned
		// without opening the file.
		if (source == null || !source.getState().equals(StateType.SYNCHRO)) {
			// not already in cache or cache not up to date
			Resource resource = null;
			String ID = null;
			// try fast parse metadata
			try {
				// A fast StAX parse reads only the id; if it throws, the full EMF load is used
				// instead, with the same recovery for XMIException subclasses.
				StaxFastResourceLoader loader = new StaxFastResourceLoader();
				ID = loader.fastParse(uri);
			} catch (Exception e) {
				try {
					resource = loadOrReload(cache.getRs(), uri);
					ID = EMFResourceUtil.getFirstId(resource);
				} catch (WrappedException ex) {
					if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {
						resource = cache.getRs().getResource(uri, false);
					} else {
						logger.error("unexpected error on {}", uri, ex);
					}
					ID = EMFResourceUtil.getFirstId(resource);
				}
			}

			if (ID != null) {
				// reuse the source that has the same id
				// to avoid duplication of the file
				if (source != null && !source.getId().equals(ID)) {
					source = null;
				} else {
					source = cache.getSuper().getSource(ID);
				}
				if (source != null) {
					// The source is only registered with its id, URI and the shared calendar; its
					// state is not changed here, and references are not resolved.
					cache.getSuper().cleanSource(source);
					source.setURI(uri);
					source.setDateFile(ICacheService.calendar);
				} else {
					source = cache.getSuper().addSource(ID, uri, getMappingBuiltDate(uri));
					source.setDateFile(ICacheService.calendar);
				}
				cache.getCacheResource().setModified(true);
			} else {
				// With no id, only a warning is logged, and the source found by URI (possibly
				// null) is returned.
				logger.warn("unreadable model id from {}", uri);
			}

		}
		return source;
	}

	public Source move(URI oldURI, URI newURI) throws OperationDeniedByCacheInconsistencyException {
		Source source = cache.getSuper().getSource(oldURI);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					NLS.bind(Messages.EMFAnalyzer_90, oldURI.toPlatformString(true)));
		}
		// Only the URI changes; elements, state and references are left as they are.
		source.setURI(newURI);
		getCacheResource().setModified(true);
		return source;
	}

	/**
	 * @param sourceId
	 *            id of the overriden source
	 * @param newURI
	 *            new overriding URI
	 * @param overridenURI
	 *            currently overriden URI
	 * @return
	 * @throws Exception
	 */
	public Source override(String sourceId, URI newURI, URI overridenURI) throws LoadSourceException, IOException, Exception {
		Source source = getSuper().getSource(sourceId);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_92, sourceId));
		}
		if (source.getState() != StateType.SYNCHRO) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_94, sourceId));
		}
		// The overridden URI must be a plugin URI whose second segment, the plugin id, is
		// com.indy.environment.
		if (!overridenURI.isPlatformPlugin() || !"com.indy.environment".equals(overridenURI.segment(1))) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_97, sourceId));
		}
		Resource resource = null;
		WrappedException parseException = null;
		// No separate IOException clause exists here, so an IOException is also wrapped in a new
		// IOException carrying the URI.
		try {
			resource = loadOrReload(getCacheResourceSet(), newURI);
		} catch (WrappedException ex) {
			if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {
				resource = getCacheResourceSet().getResource(newURI, false);
				parseException = ex;
			} else {
				throw ex;
			}
		} catch (Throwable t) {
			throw new IOException(Messages.EMFAnalyzer_99 + newURI, t);
		}
		String ID = EMFResourceUtil.getFirstId(resource);
		if (!source.getId().equals(ID)) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_100, newURI.toPlatformString(true)));
		}
		source.setState(StateType.EXISTS);
		// The overridden plugin URI is kept as a string, so that restore and replace can clear it
		// or carry it over.
		source.setOverridenPluginUri(overridenURI.toString());
		source.setURI(newURI);
		// Versionnement
		source.setDateFile(getCalendar(resource));
		updateInternalVersion(resource, source);
		resolveAndUpdate(source, resource);
		getSuper().cleanSource(source);
		getCacheResource().setModified(true);
		if (parseException != null) {
			throw new LoadSourceException(source, parseException);
		}

		return source;
	}

	/**
	 * @param sourceId
	 *            id of the overriding source
	 * @param internalResourceURI
	 *            URI of the resource to restore
	 * @return
	 * @throws Exception
	 */
	public Source restore(String sourceId, URI internalResourceURI) throws LoadSourceException, IOException, Exception {
		// Reverses an override: the source must be SYNCHRO and currently point to a workspace
		// file; it then points back to the internal resource, with its override cleared and the
		// shared calendar date.
		Source source = getSuper().getSource(sourceId);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_102, sourceId));
		}
		if (source.getState() != StateType.SYNCHRO) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_104, sourceId));
		}
		URI resourceURI = source.getURI();
		if (!resourceURI.isPlatformResource()) {
			throw new OperationDeniedByCacheInconsistencyException(
					Messages.bind(Messages.EMFAnalyzer_106, sourceId));
		}
		Resource resource = null;
		WrappedException parseException = null;
		try {
			resource = loadOrReload(getCacheResourceSet(), internalResourceURI);
		} catch (WrappedException ex) {
			if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {
				resource = getCacheResourceSet().getResource(internalResourceURI, false);
				parseException = ex;
			} else {
				throw ex;
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(Messages.EMFAnalyzer_108 + internalResourceURI, t);
		}
		String ID = EMFResourceUtil.getFirstId(resource);
		// The id read from the internal resource must match the source id; the error message names
		// the current workspace URI.
		if (!source.getId().equals(ID)) {
			throw new OperationDeniedByCacheInconsistencyException(
					NLS.bind(Messages.EMFAnalyzer_109, resourceURI.toPlatformString(true)));
		}
		source.setState(StateType.EXISTS);
		source.setOverridenPluginUri(null);
		source.setURI(internalResourceURI);
		source.setDateFile(ICacheService.calendar);
		// Versionnement
		updateInternalVersion(resource, source);
		resolveAndUpdate(source, resource);
		getSuper().cleanSource(source);

		getCacheResource().setModified(true);
		if (parseException != null) {
			throw new LoadSourceException(source, parseException);
		}
		return source;
	}

	/**
	 * @param sourceID
	 *            ID of the source file to replace
	 * @param replacementURI
	 *            URI of the replacement file
	 * @return the replacement source
	 * @throws Exception
	 */
	public Source replace(String sourceID, URI replacementURI) throws LoadSourceException, IOException, Exception {
		Source source = getSuper().getSource(sourceID);
		if (source == null) {
			throw new OperationDeniedByCacheInconsistencyException(Messages.bind(Messages.EMFAnalyzer_111, sourceID));
		}
		if (source.getState() != StateType.SYNCHRO) {
			throw new OperationDeniedByCacheInconsistencyException(Messages.bind(Messages.EMFAnalyzer_113, sourceID));
		}
		URI resourceURI = source.getURI();
		if (!resourceURI.isPlatformResource()) {
			throw new OperationDeniedByCacheInconsistencyException(Messages.bind(Messages.EMFAnalyzer_115, sourceID));
		}
		// The replacement must already be known by its URI. If its id differs from sourceID, both
		// sources must contribute the UDF registry and the replacement must be a DUPLICATE.
		Source replacement = getSuper().getSource(replacementURI);
		// A replacement with a different id is accepted only when it is a DUPLICATE and both
		// sources contribute the UDF registry; one unknown to the cache is refused.
		if (replacement == null) {
			throw new OperationDeniedByCacheInconsistencyException(Messages.bind(Messages.EMFAnalyzer_111, replacementURI));
		}
		if (!replacement.getId().equals(sourceID)) {
			if (replacement.getState() != StateType.DUPLICATE
					|| !replacement.getContributedRegistry().contains(UDF.class.getName())
					|| !source.getContributedRegistry().contains(UDF.class.getName())) {
				throw new OperationDeniedByCacheInconsistencyException(
						NLS.bind(Messages.EMFAnalyzer_119, sourceID));
			}
		}

		List<Source> usage = new ArrayList<>();
		for (Elt elt : source.getElt()) {
			for (Elt u : elt.getUsage()) {
				if (!usage.contains(u.getSource())) {
					usage.add(u.getSource());
				}
			}
		}
		Resource resource = null;
		WrappedException parseException = null;
		try {
			resource = loadOrReload(getCacheResourceSet(), replacementURI);
		} catch (WrappedException ex) {
			if ((ex.getCause() instanceof XMIException) && ex.getCause().getClass() != XMIException.class) {
				resource = getCacheResourceSet().getResource(replacementURI, false);
				parseException = ex;
			} else {
				throw ex;
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(Messages.EMFAnalyzer_121 + replacementURI, t);
		}

		// The same id rule is checked again against the id actually read from the replacement
		// file.
		String ID = EMFResourceUtil.getFirstId(resource);
		if (!source.getId().equals(ID)) {
			if (replacement.getState() != StateType.DUPLICATE
					|| !replacement.getContributedRegistry().contains(UDF.class.getName())
					|| !source.getContributedRegistry().contains(UDF.class.getName())) {
				throw new OperationDeniedByCacheInconsistencyException(
						Messages.bind(Messages.EMFAnalyzer_124, sourceID));
			}
		}

		// The old source becomes a DUPLICATE and loses its UDF active and disabled remarks.
		source.setState(StateType.DUPLICATE);
		source.getRemark().removeKey("com.indy.emf.uri.remark.udfActiveId");
		source.getRemark().removeKey("com.indy.emf.uri.remark.udfDisabledId");

		replacement.setState(StateType.EXISTS);
		replacement.setURI(replacementURI);
		replacement.setOverridenPluginUri(source.getOverridenPluginUri());
		replacement.setDateFile(getCalendar(resource));
		updateInternalVersion(resource, replacement);
		// Elements move to the replacement: each one is re-parented first, then the old list is
		// cleared and the snapshot is appended to the replacement.
		List<Elt> elts = new ArrayList<>(source.getElt());
		for (Elt e : elts) {
			e.setSource(replacement);
		}
		source.getElt().clear();
		replacement.getElt().addAll(elts);
		// The old source's objects are dropped before resolveAndUpdate, so that the replacement's
		// registration in updateRef's finally does not find them still registered.
		registryService.unregisterObjectsFrom(source.getId());

		resolveAndUpdate(replacement, resource);
		getSuper().cleanSource(replacement);
		// The replacement takes over the duplicate list: it lists the old source and the old
		// source's other duplicates, and the old source's list is emptied.
		source.getDuplicates().remove(replacement);
		replacement.getDuplicates().add(source);
		replacement.getDuplicates().addAll(source.getDuplicates());
		source.getDuplicates().clear();
		for (Source u : usage) {
			try {
				update(u.getURI());
			} catch (Exception e) {
			}
		}
		getCacheResource().setModified(true);
		if (parseException != null) {
			throw new LoadSourceException(replacement, parseException);
		}
		return replacement;
	}

	/**
	 * Reads the internal version of the model and its outdated status.
	 */
	private void updateInternalVersion(Resource resource, Source source) {
		boolean outdated = false;
		// The root is the first child of the first content object, so the resource needs at least
		// one content object with one child.
		EObject root = resource.getContents().get(0).eContents().get(0);
		EStructuralFeature feature = root.eClass().getEStructuralFeature("internalVersion");
		String internalVersion = null;
		// internalVersion is read by feature name; a non-string value is stored through toString,
		// and a missing feature or value stores null.
		if (feature != null) {
			Object value = root.eGet(feature);
			if (value != null) {
				if (value instanceof String) {
					internalVersion = (String) value;
				} else {
					internalVersion = value.toString();
				}
			}
		}
		source.setInternalVersion(internalVersion);
		// The source is outdated when any load warning is an OutdatedModelDiagnostic; otherwise a
		// previous outdated flag is cleared.
		for (Resource.Diagnostic diagnostic : resource.getWarnings()) {
			if (diagnostic instanceof OutdatedModelDiagnostic) {
				source.setOutdated(true);
				outdated = true;
				break;
			}
		}
		if (outdated == false && source.isOutdated() == true) {
			source.setOutdated(false);
		}
	}

	public Source deleteDuplicate(String sourceID, URI currentURI) throws OperationDeniedByCacheInconsistencyException {
		Source source = getSuper().getSource(sourceID);
		// Finds the duplicate whose URI equals currentURI; if none matches, nothing changes and
		// null is returned.
		for (Source duplicate : source.getDuplicates()) {
			if (duplicate.getURI().equals(currentURI)) {
				duplicate.setState(StateType.INEXISTENT);
				// The loop is left right after this removal, so the iterator never moves over the
				// changed list.
				source.getDuplicates().remove(duplicate);
				unflagSourceAsDisabled(duplicate);
				source.getRemark().keySet().remove("com.indy.emf.uri.remark.udfDisabledId");
				SourceImpl.REGISTRY.removeUriMap(currentURI);
				duplicate.setOverridenPluginUri(null);
				getSuper().cleanSource(duplicate);
				getCacheResource().setModified(true);
				// The duplicate has already been reset and removed by the time this check throws
				// for a duplicate that still owns elements.
				if (!duplicate.getElt().isEmpty()) {
					throw new OperationDeniedByCacheInconsistencyException(Messages.EMFAnalyzer_126);
				}
				return duplicate;
			}
		}
		return null;
	}

	/**
	 * @param source
	 * @param resource
	 * @throws Exception
	 */
	private void resolveAndUpdate(Source source, Resource resource) throws Exception {
		if (resource instanceof XMLResourceImpl) {
			// Objects with entries in the extension map hold content that the model could not
			// place. Their element ids are sorted and joined, so ids "b" and "a" give "a, b" after
			// the message prefix. With no such objects the remark is removed. The cache state is
			// updated in either case.
			if (!((XMLResourceImpl) resource).getEObjectToExtensionMap().isEmpty()) {
				List<String> ids = new ArrayList<>();
				for (EObject key : ((XMLResourceImpl) resource).getEObjectToExtensionMap().keySet()) {
					String id = ((IndyXMLResource) resource).getURIFragment(key);
					if (id != null) {
						
						id = CacheHelper.extractEltID(id);
						
						if (id != null) {
							ids.add(id);
						}
					}
				}
				Collections.sort(ids);
				StringBuffer buf = new StringBuffer();
				for (String eltId : ids) {
					if (buf.length() > 0) {
						buf.append(", ");//$NON-NLS-1$
					}
					buf.append(eltId);
				}
				source.getRemark().put("com.stambia.resource.marker.featureNotFound",
						Messages.EMFAnalyzer_4 + buf.toString());
			} else {
				source.getRemark().remove("com.stambia.resource.marker.featureNotFound");
			}
			
			getSuper().getCacheState().updateFeatureNotFound(source);
			
		}

		// Build and diagram resources skip re-resolving known elements, as updateRef also excludes
		// them.
		if( !EMFAnalyzer.isExcludeResourceForReference(resource)) {
		     resolveSource(source, resource);
		}
		// A resource that is not loaded at this point is loaded from the source's URI before
		// references are rebuilt.
		if (resource.isLoaded() == false) {
			resource = getCacheResourceSet().getResource(source.getURI(), true);
		}
		updateRef(source, resource);

	}

	/**
	 * Unflag an unpromoted source file as disabled.
	 * 
	 * @param source source file
	 */
	private void unflagSourceAsDisabled(Source source) {
		// removeKey both reads and removes the active id, so the remark is consumed and that
		// source is passed to unflagAsDisabled.
		String activeId = source.getRemark().removeKey("com.indy.emf.uri.remark.udfActiveId");

		source.unflagAsDisabled(cache.getSuper().getSource(activeId));
	}

}
