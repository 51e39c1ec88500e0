/*
 * Keeps an EMF index of model files: a Super root holds one Source per file and Elt entries for
 * the elements inside it, and it is saved as cache.xml in the bundle's state location. init and
 * doInit reload that file, or build an empty one when its internal version is not "4.5". They then
 * reconcile it with the UDF registry, the internal plugin resources and every eligible workspace
 * model, and finish with problem analysis. After that, file changes arrive as CacheSourceEvent
 * objects in the synchronized handleEvent, which hands parsing to an EMFAnalyzer and records the
 * outcome in the CacheState problem lists and the overridenUri map. enableTrigger(true) then runs
 * the queued build checks and, when events were handled, schedules a save and a content-changed
 * job, while the lock flag keeps timestamps and re-initialisation out during a rebuild.
 */
package com.drarara.xdi.designer.index.internal;

import com.indy.administration.AdministrationHelper;
import com.drarara.xdi.designer.core.indexation.IMdTechRegistry;
import com.drarara.xdi.designer.core.indexation.IndexationRegisterExtension;
import com.drarara.xdi.designer.core.models.EMFResourceOptions;
import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.models.ModelWithDuplicateIdException;
import com.drarara.xdi.designer.core.models.XSDValidityException;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IComponentService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.cache.CacheSourceEvent;
import com.drarara.xdi.designer.core.services.cache.ICacheServiceInitializationFeedbackProvider;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.core.services.registry.ICrossReference;
import com.drarara.xdi.designer.core.services.registry.RegistrationDescriptor;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.services.registry.UDFImplementation;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;
import com.drarara.xdi.designer.core.utils.MemoryMonitor;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.index.model.CacheFactory;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.DocumentRoot;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;
import com.drarara.xdi.designer.index.model.impl.CacheFactoryImpl;
import com.drarara.xdi.designer.index.model.impl.EltImpl;
import com.drarara.xdi.designer.index.model.impl.SourceImpl;
import com.drarara.xdi.designer.index.model.impl.SuperImpl;
import com.drarara.xdi.designer.index.model.util.CacheResourceFactoryImpl;
import com.drarara.xdi.designer.index.model.util.CacheResourceImpl;
import com.drarara.xdi.designer.index.parsers.StaxFastResourceLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gmf.runtime.emf.core.util.CrossReferenceAdapter;
import org.eclipse.osgi.util.NLS;

/**
 * Main class managing datas inside EMF Model
 */
public abstract class CacheImpl implements IOverrideService, ICacheService, IRegistryContributionHelper,
        ICacheService.ICacheSourceEventListener, ICacheServiceInitializationFeedbackProvider.InitializableWithFeedBack {

    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Created on first use by getRs; resetRs unloads and empties it during rebuilds and memory
     * release, so models loaded for analysis do not stay in memory.
     */
    private ResourceSet rs;
    /**
     * Notifications iterate a copy of this list, so a listener that adds or removes listeners
     * during its callback does not break the loop.
     */
    private List<ICacheService.ICacheServiceListener> cacheListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a workspace source URI to the plugin URI it overrides. doInit clears it, loadCache
     * rebuilds it from each Source's stored overridenPluginUri, and handleEvent moves or drops
     * entries on MOVE, OVERRIDE, RESTORE, REPLACE and delete events; isOverrider, isOverriden and
     * getOverridenURI read it.
     */
    private HashMap<URI, URI> overridenUri = new HashMap<>();
    /**
     * Returned by getWorkspaceSynchronizer; doInit calls initialize on it and routes added,
     * modified, deleted and replaced files through it rather than calling handleEvent directly.
     */
    protected CacheContent content;
    /**
     * Map, md and build-folder proc URIs queued by appendToBuildCheck while events are handled;
     * enableTrigger(true) drains the set through checkBuiltState, so build checks run once per
     * batch instead of once per event.
     */
    private Set<URI> toCheckBuildState = new HashSet<>();
    protected IRegistryService registryService;
    /**
     * Used to list all models, test whether a URI exists and resolve it to a file whose
     * lastModified time is compared with scan dates.
     */
    protected XDIModelURIResolver modelProvider;
    /**
     * notifyContentChanged cancels and reschedules this job with a 100 ms delay, so a burst of
     * changes leads to a single run; addUpdateTask and removeUpdateTask edit its subtasks.
     */
    protected CacheChangedJob updateStateJob = new CacheChangedJob(this);

    /**
     * The flag goes false at the start of a forced init and true only at the end of doInit, after
     * problem analysis; only the true case notifies CacheState that the cache is ready.
     */
    private void setInited(boolean inited) {
        init = inited;
        if (inited) {
            getCacheState().handleCacheInited();
        }
    }

    /**
     * Keeps the Elt states of UDF entries in step with the UDF registry while the cache is live.
     * loadCache registers it and a forced init removes it, so it follows the current Super and is
     * not registered twice.
     */
    private IRegistryService.IRegistryItemEventListener udfRegistryListener = new IRegistryService.IRegistryItemEventListener() {
        // Stamps the UDF registry source with the current time after each change, so its dateFile
        // reflects the latest registry event; nothing happens when that source does not exist yet.
        private void updateRegistrySourceDate() {
            Source source = CacheImpl.this.getSuper().getSource("UUID_REGISTRY_UDF");
            if (source != null) {
                source.setDateFile(new XMLCalendar(new Date(), XMLCalendar.DATETIME));
            }
        }

        @Override
        public void handleItemUpdated(IRegistryService.IRegistryKey registrationKey, Object item) {
        }

        @Override
        public void handleItemRemoved(IRegistryService.IRegistryKey key, Object item) {
            // Both ids come from the same fragment of the UDF's URI, and the Elt is found by that
            // pair.
            String eltID = CacheHelper.extractEltID(((UDF) item).getURI().fragment());
            String fileID = CacheHelper.extractFileID(((UDF) item).getURI().fragment());
            Elt elt = CacheImpl.this.getSuper().findElt(eltID, fileID);
            if (elt != null) {
                // The Elt is kept but marked INEXISTENT rather than deleted, so
                // computeMissingCrossReferenceInfo can still report the files that use it.
                elt.setState(StateType.INEXISTENT);
            }
            updateRegistrySourceDate();
        }

        @Override
        public void handleItemAdded(IRegistryService.IRegistryKey key, Object item) {
            String eltID = CacheHelper.extractEltID(((UDF) item).getURI().fragment());
            String fileID = CacheHelper.extractFileID(((UDF) item).getURI().fragment());
            Elt elt = CacheImpl.this.getSuper().findElt(eltID, fileID);
            try {
                // Unlike createAndSynchronizeSourceFromRegistries, an added UDF with no Elt gets
                // one created; createElt is only on the implementation class, hence the cast.
                if (elt == null) {
                    elt = ((SuperImpl) CacheImpl.this.getSuper()).createElt(eltID, fileID);
                }
                if (elt != null) {
                    elt.setState(StateType.EXISTS);
                }
                updateRegistrySourceDate();
            } catch (Exception e) {
                // A failure is logged rather than thrown, so the registry's own notification loop
                // carries on.
                logger.warn("unexpected", e); //$NON-NLS-1$
            }
        }
    };
    /**
     * Created on first use by getSourceAnalyzer; a forced init sets it back to null so a new
     * analyzer is built after the reload.
     */
    private EMFAnalyzer sourceAnalyzer;
    /**
     * True while doInit runs: init() does nothing and setTimeStamp returns early, so no save is
     * scheduled from inside a rebuild.
     */
    private volatile boolean lock = false;
    private volatile boolean init = false;
    private IPath cacheLocation;
    /**
     * Stays -1 until the first setTimeStamp call; getTimeStamp returns it so callers can tell
     * whether the cache changed since they last looked.
     */
    long lastUpdate = -1;

    /**
     * saveCache is synchronized on this object, so a save started by this job waits while doInit
     * or handleEvent holds the monitor; setTimeStamp schedules it 3000 ms ahead.
     */
    protected Job saveJob = new Job("Save Cache") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            saveCache();
            return Status.OK_STATUS;
        }
    };
    private volatile boolean triggerEnabled = true;
    /**
     * Set by every handleEvent call; enableTrigger(true) consumes it to decide whether to update
     * the timestamp, release resources and notify, so a trigger re-enable with no events in
     * between does nothing more.
     */
    private volatile boolean handledEvents = false;
    /**
     * Root of the loaded cache; a forced init sets it to null and loadCache assigns it again,
     * either from the file or as a new Super.
     */
    private Super sup;

    /**
     * Builds the resource set on first call from a new transactional editing domain, with a
     * weak-keyed URI-to-resource map and an internal URI converter. Its load options turn off
     * batch validation and map sync or update, record unknown features and dangling hrefs, ask for
     * md XML validation and turn on duplicate-id detection. getUsedVariableURI builds a similar
     * set for its own use, without the duplicate-id option.
     */
    protected ResourceSet getRs() {
        if (rs == null) {
            TransactionalEditingDomain editingDomain = TransactionalEditingDomain.Factory.INSTANCE
                    .createEditingDomain();
            editingDomain.setID("com.indy.emf.uri"); //$NON-NLS-1$
            rs = editingDomain.getResourceSet();
            ((ResourceSetImpl) rs).setURIResourceMap(new WeakHashMap<URI, Resource>());
            rs.setURIConverter(new InternalResourceURIConverter(false));
            rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_BATCH_VALIDATION, Boolean.TRUE);
            rs.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_REF_SYNC", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_UPDATE", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, Boolean.TRUE);
            rs.getLoadOptions().put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put("PROCESS_DANGLING_HREF", "RECORD"); //$NON-NLS-1$ //$NON-NLS-2$
            rs.getLoadOptions().put("com.indy.md.ui.validateMdXML", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put("com.indy.emf.uri.resource.load.detectDuplicateId", Boolean.TRUE); //$NON-NLS-1$
        }
        return rs;
    }

    private Resource cacheResource;

    protected Resource getCacheResource() {
        return cacheResource;
    }

    /**
     * Clears the URI map first, then unloads every resource while holding the set's lock and
     * empties it. A failing unload is ignored so the remaining resources are still released. When
     * no set exists yet, this does nothing.
     */
    private void resetRs() {
        if (rs != null) {
            ((ResourceSetImpl) rs).getURIResourceMap().clear();
            synchronized (rs) {
                for (Resource r : rs.getResources()) {
                    try {
                        r.unload();
                    } catch (Exception ex) {
                    }
                }
                rs.getResources().clear();
            }
        }
    }

    private EMFAnalyzer getSourceAnalyzer() {
        if (sourceAnalyzer == null) {
            sourceAnalyzer = new EMFAnalyzer(this, this.registryService);
        }
        return sourceAnalyzer;
    }

    /**
     * With force, the cache file is deleted and the current Super, cache resource and analyzer are
     * dropped, after noting which source files had duplicates and still exist. The UDF listener is
     * removed because loadCache adds it again. A rebuild then runs only when the cache is not
     * initialised and no rebuild holds the lock, through the feedback provider when one is
     * registered, otherwise directly with a null monitor.
     */
    @Override
    public void init(boolean force) {
        // Filled before the Super is dropped and handed to doInit, which replays a replace for
        // each URI so that a file that headed a duplicate group before the rebuild heads it again
        // if the rebuild picked another file.
        Set<URI> withDuplicate = new HashSet<>();
        if (force) {
            setInited(false);
            URI uri = URI.createFileURI(getLocation().toString());
            java.io.File cacheFile = new File(uri.toFileString());
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            if (sup != null) {
                for (Source s : sup.getResource()) {
                    if (!s.getDuplicates().isEmpty()) {
                        URI f = s.getURI();
                        if (f != null && modelProvider.exists(f)) {
                            withDuplicate.add(f);
                        }
                    }
                }
            }

            IRegistryService.IRegistry<UDF> udfRegistry = registryService.getRegistry(UDF.class);
            udfRegistry.removeRegistryItemEventListener(udfRegistryListener);
            cacheResource = null;
            sup = null;
            sourceAnalyzer = null;
        }

        if (!isInit() && !lock) {
            ICacheServiceInitializationFeedbackProvider feedBackProvider = E4InjectorHelper
                    .getService(ICacheServiceInitializationFeedbackProvider.class);
            if (feedBackProvider != null) {
                feedBackProvider.invokeWithFeadback(this, force, withDuplicate);
            } else {
                doInit(new NullProgressMonitor(), force, withDuplicate);
            }
            // doInit clears lock in its finally block, so this call does schedule the delayed
            // save.
            setTimeStamp();
        }
    }

    /**
     * Rebuilds the cache in eight progress steps. The order is: stop the pending save, then, while
     * holding this object's monitor, notify listeners, reload the cache file, sync UDF and internal
     * sources, start workspace sync, reconcile every workspace model, then analyse problems. lock
     * stays true throughout, so setTimeStamp is a no-op and init() will not re-enter. The finally
     * block always clears lock, even on failure.
     */
    @Override
    public void doInit(IProgressMonitor monitor, boolean force, Set<URI> withDuplicate) {
        try {
            this.lock = true;
            SubMonitor sub = SubMonitor.convert(monitor, 8);
            // A save running at the same time would write the cache file while it is being
            // reloaded, so the save is cancelled and waited for first, before this object's
            // monitor is taken: the save itself waits for that monitor.
            saveJob.cancel();
            try {
                saveJob.join();
            } catch (InterruptedException e1) {
                logger.debug("interrupted", e1);
                Thread.currentThread().interrupt();
            }
            // handleEvent and saveCache synchronize on this same object, so events from other
            // threads wait until the rebuild ends; the events raised below run on this thread and
            // re-enter the monitor.
            synchronized (this) {
                // Emptied here and rebuilt by loadCache from the stored sources, so no mapping
                // from the previous Super survives.
                overridenUri.clear();

                long start = new Date().getTime();
                synchronized (this.cacheListeners) {
                    for (ICacheService.ICacheServiceListener l : new ArrayList<>(this.cacheListeners)) {
                        try {
                            l.handleCacheInitializing();
                        } catch (Exception t) {
                            logger.info(Messages.CacheImpl_7, t);
                        }
                    }
                }
                SubMonitor cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_8);
                // Models loaded against the old Super are released before the cache file is read
                // again.
                resetRs();
                cur.done();

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_9);
                loadCache();
                // On a forced rebuild the registry is emptied too, so it does not keep
                // contributions recorded against the discarded cache.
                if (force) {
                    this.registryService.clear();
                }
                // Releases the models that loadCache loaded while creating internal-resource
                // sources.
                resetRs();
                cur.done();
                // The three problem lists are emptied here and refilled below, by the events and
                // by the remarks saved with each synchronized source.
                getCacheState().getUnparsedResources().clear();
                getCacheState().getUnbuiltResources().clear();
                getCacheState().getInvalidXMLResources().clear();

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_1);
                createAndSynchronizeSourceFromRegistries();

                // update only internalResource
                Collection<URI> internalResourceURI = getInternalResourceRegistry().getInternalResourceURI();
                // Copied first because handleEvent can add or remove sources while the loop runs.
                // Only plugin-URI sources are handled in this loop; workspace sources are
                // reconciled further down.
                Collection<Source> srcs = new HashSet<>(getSuper().getResource());
                for (Source s : srcs) {
                    if (s.getURI() != null && s.getURI().isPlatformPlugin()) {
                        if (internalResourceURI.contains(s.getURI())) {
                            // A known internal resource is recreated when it is INEXISTENT or
                            // UNDEFINED and updated in any other state; a plugin source no longer
                            // listed by the internal registry is deleted.
                            if (s.getState() == StateType.INEXISTENT || s.getState() == StateType.UNDEFINED) {
                                cur.subTask(Messages.CacheImpl_create + s.getURI());
                                handleEvent(new CacheSourceEvent(s.getId(), s.getURI(), null, CacheSourceEvent.Event.CREATE));
                            } else {
                                cur.subTask(Messages.CacheImpl_update + s.getURI());
                                handleEvent(new CacheSourceEvent(s.getId(), s.getURI(), null, CacheSourceEvent.Event.UPDATE));
                            }
                        } else {
                            cur.subTask(Messages.CacheImpl_delete + s.getURI());
                            handleEvent(new CacheSourceEvent(s.getId(), s.getURI(), null, CacheSourceEvent.Event.DELETE));
                        }
                    }
                }
                // Reads each internal resource's id with a fast parse and checks it against the
                // cache: an unknown id, or one whose source is neither SYNCHRO nor EXISTS, leads
                // to a CREATE, otherwise an UPDATE. A parse failure leaves the id null, so the
                // resource is only logged and skipped.
                for (URI u : internalResourceURI) {
                    String srcId = null;
                    StaxFastResourceLoader loader = new StaxFastResourceLoader();
                    try {
                        srcId = loader.fastParse(u);
                    } catch (Exception e) {
                        logger.warn("unexpected", e); //$NON-NLS-1$
                    }
                    if (srcId != null) {
                        Source s = getSuper().getSource(srcId);
                        if (s == null || (s.getState() != StateType.SYNCHRO && s.getState() != StateType.EXISTS)) {
                            cur.subTask(Messages.CacheImpl_create + u);
                            handleEvent(new CacheSourceEvent(srcId, u, null, CacheSourceEvent.Event.CREATE));
                        } else {
                            cur.subTask(Messages.CacheImpl_update + u);
                            handleEvent(new CacheSourceEvent(srcId, u, null, CacheSourceEvent.Event.UPDATE));
                        }
                    }
                }
                cur.done();

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_11);
                try {
                    // A failure here is logged so the rebuild still goes on to reconcile the
                    // models.
                    getWorkspaceSynchronizer().initialize(this);
                } catch (Exception ex) {
                    logger.warn("unexpected", ex); //$NON-NLS-1$
                }
                cur.done();

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_12);
                // Eligible means the file extension is registered for indexing, with tech files
                // allowed only when administration permits them from the workspace.
                List<URI> allResource = this.modelProvider.getAllModels().stream().filter(u -> isElligibleResource(u))
                        .collect(Collectors.toList());

                // Forced release before the per-model loop, which can load many models.
                freeMemory(true);

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_14);
                for (URI r : allResource) {
                    Source c = getSuper().getSource(r);
                    // A file with no source, or with a source in UNDEFINED, EXISTS or INEXISTENT
                    // state, is treated as new; any other state, such as SYNCHRO, goes through the
                    // date check below.
                    if (c == null || c.getState() == StateType.UNDEFINED || c.getState() == StateType.EXISTS
                            || c.getState() == StateType.INEXISTENT) {
                        cur.subTask(Messages.CacheImpl_create + r.path());
                        getWorkspaceSynchronizer().handleAddedFile(r);

                    } else {
                        // A missing last-scan date always forces an update. Otherwise the file's
                        // modification time is converted to an XMLCalendar and compared: a scan at
                        // 10:00 and a file changed at 10:05 give compare < 0, so the file is
                        // reparsed.
                        boolean needUpdate = c.getLastScan() == null;
                        if (!needUpdate) {
                            long t = modelProvider.resolve(r).lastModified();
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTimeInMillis(t);
                            XMLCalendar xc = new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME);
                            if (c.getLastScan().compare(xc) < 0) {
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            cur.subTask(Messages.CacheImpl_update + r.path());
                            getWorkspaceSynchronizer().handleModifiedFile(c.getURI());
                        } else {
                            // Unchanged and synchronized files are not reparsed, so their build
                            // state is queued and their problem entries are restored from the
                            // remarks saved in the cache file. Invalid XML takes precedence over
                            // duplicate ids when both remarks are present.
                            c = getSuper().getSource(r);
                            if (c != null && c.getState() == StateType.SYNCHRO) {
                                // Check mapping built State
                                appendToBuildCheck(c.getURI());
                                if (c.getRemark().get("com.stambia.resource.marker.invalidXML") != null) { //$NON-NLS-1$ //$NON-NLS-2$
                                    getCacheState().addInvalidResource(c.getURI(),
                                            new UnparsedResourceInfo(c.getRemark()
                                                    .get("com.stambia.resource.marker.invalidXML"), true, //$NON-NLS-1$
                                                    "com.stambia.resource.marker.invalidXML")); //$NON-NLS-1$
                                } else if (c.getRemark().get("com.stambia.resource.marker.duplicateid") != null) { //$NON-NLS-1$ //$NON-NLS-2$
                                    getCacheState().addResourceWithDuplicateIds(c.getURI(),
                                            new UnparsedResourceInfo(c.getRemark()
                                                    .get("com.stambia.resource.marker.duplicateid"), true, //$NON-NLS-1$
                                                    "com.stambia.resource.marker.duplicateid")); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                    // The source is fetched again because the synchronizer may have created it,
                    // and every synchronized source gets its outdated flag refreshed whichever
                    // branch it took.
                    if (c == null) {
                        c = getSuper().getSource(r);
                    }
                    if (c != null && c.getState() == StateType.SYNCHRO) {
                        updateOutdated(c);
                    }
                }

                // Workspace sources whose URI is no longer among the eligible models are deleted;
                // plugin sources were already handled above.
                srcs = new HashSet<>(getSuper().getResource());
                for (Source s : srcs) {
                    if (s.getURI() != null && s.getURI().isPlatformResource()) {
                        if (!allResource.contains(s.getURI())) {
                            cur.subTask(Messages.CacheImpl_delete + s.getURI());
                            getWorkspaceSynchronizer().handleDeletedFile(s.getURI());
                        }
                    }
                }
                // For each recorded URI, the current head of its id's duplicate group is found; if
                // that URI now sits among the duplicates, a replace makes it the head again.
                // Failures for one URI are ignored so the others are still replayed.
                if (!withDuplicate.isEmpty()) {
                    for (URI uri : withDuplicate) {
                        try {
                            String id = getSourceId(uri);
                            if (id != null) {
                                Source current = getSuper().getSource(id);
                                if (current != null) {
                                    for (Source s : current.getDuplicates()) {
                                        if (s.getURI() != null && s.getURI().equals(uri)) {// replace
                                                                                           // a
                                                                                           // duplicate
                                            getWorkspaceSynchronizer().handleReplace(current.getURI(), s.getURI());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                cur.done();

                cur = sub.newChild(1);
                cur.setTaskName(Messages.CacheImpl_13);
                // Problem analysis runs before the cache is marked initialised, so the ready
                // notification sees complete problem lists.
                getCacheState().analyseProblem(this);
                setInited(true);
                cur.done();
                long end = new Date().getTime();
                if (this.logger.isDebugEnabled()) {
                    // start minus end is negative, hence the absolute value; the result is in
                    // milliseconds.
                    this.logger.debug("CACHE BUILT IN {}", Math.abs(start - end)); //$NON-NLS-1$
                }
                // lock is cleared before setTimeStamp so a save is scheduled, and
                // enableTrigger(true) drains the build checks queued during the rebuild.
                this.lock = false;
                setTimeStamp();
                enableTrigger(true);

                registryService.persist();
                cur.done();

            }

            // The initialized notifications run after the object monitor is released, so listeners
            // can call synchronized cache methods from another thread without waiting on the
            // rebuild.
            synchronized (this.cacheListeners) {
                for (ICacheService.ICacheServiceListener l : new ArrayList<>(this.cacheListeners)) {
                    try {
                        l.handleCacheInitialized();
                    } catch (Exception t) {
                        this.logger.error(Messages.CacheImpl_17, t);
                    }
                }
            }
            notifyContentChanged();
        } catch (EMFAnalyzer.OperationDeniedByCacheInconsistencyException ex) {
            IOException deleteException = null;
            try {
                saveCache();
            } catch (Exception ex2) {
                this.logger.error(Messages.CacheImpl_21, ex2);
            }

            java.io.File cacheFile = null;
            java.io.File cacheBackupFile = null;
            try {
                cacheFile = getLocation().toFile();
                cacheBackupFile = new java.io.File(cacheFile.getParentFile(), cacheFile.getName() + "_backup");
                Files.copy(cacheFile.toPath(), cacheBackupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex2) {
                // A failed copy sets the backup to null, so the message below leaves out the
                // backup part and formats a null backup path.
                cacheBackupFile = null;
                this.logger.error(Messages.CacheImpl_26, ex2);
            }
            try {
                Files.deleteIfExists(cacheFile.toPath());
            } catch (IOException e1) {
                deleteException = e1;
            }
            // The message template depends on whether the delete failed, with the backup sentence
            // added only when the copy succeeded; it is formatted with the cache path and the
            // backup path.
            String message = "";
            if (deleteException != null) {
                message += Messages.CacheImpl_29;
            } else {
                message += Messages.CacheImpl_30;
            }
            if (cacheBackupFile != null) {
                message += Messages.CacheImpl_31;
            }

            Status status = new Status(IStatus.ERROR, "com.drarara.xdi.designer.index", Messages.CacheImpl_32,
                    new Exception(String.format(message, cacheFile.getAbsolutePath(),
                            cacheBackupFile == null ? null : cacheBackupFile.getAbsolutePath()),
                    deleteException));
            E4InjectorHelper.getService(ICacheService.ICacheInconsistencyErrorHandler.class).handleError(status);
            return;
        } catch (Exception t) {
            this.logger.error(Messages.CacheImpl_indexationError, t);
            return;
        } finally {
            this.lock = false;
        }
    }

    @Override
    public boolean isInit() {
        return init;
    }

    /**
     * Verify if the there is enough memory available.
     */
    @Deprecated
    private void freeMemory() {
        freeMemory(false);
    }

    /**
     * When forced, or when MemoryMonitor reports low memory, the editing domain's command stack is
     * flushed so undo history no longer refers to loaded models, the resource set is reset and a
     * garbage collection is requested. getRs creates the set if it does not exist yet.
     */
    private void freeMemory(boolean force) {
        if (force || MemoryMonitor.isMemoryLow(15)) {
            logger.info("Available Heap Size is getting thin, trying to release EMF resources ..."); //$NON-NLS-1$
            TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(getRs());
            if (editingDomain != null) {
                editingDomain.getCommandStack().flush();
            }
            resetRs();
            System.gc();
        }
    }

    public IInternalResourceRegistry getInternalResourceRegistry() {
        return InternalResourceFolderRegistry.INSTANCE;
    }

    /**
     * Makes sure the UDF registry source exists in SYNCHRO state, then marks the Elt of every UDF
     * in the registry EXISTS and the source's other Elts INEXISTENT. For example, with Elts A and
     * B and only A in the registry, A becomes EXISTS and B INEXISTENT. UDFs with no Elt are not
     * created here.
     */
    private void createAndSynchronizeSourceFromRegistries() {
        IRegistryService.IRegistry<UDF> udfRegistry = this.registryService.getRegistry(UDF.class);

        Source source = getSuper().getSource("UUID_REGISTRY_UDF");
        if (source == null) {
            try {
                // If creating the source fails, it stays null and the Elt marking and date update
                // below are skipped.
                source = getSuper().addSource("UUID_REGISTRY_UDF", UDF.UDF_REGISTRY_SOURCE_URI, null);
                source.setState(StateType.SYNCHRO);
            } catch (Exception e) {
                logger.warn("unexpected", e); //$NON-NLS-1$
            }
        }
        if (source != null && source.getState() != StateType.SYNCHRO) {
            source.setState(StateType.SYNCHRO);
        }
        Set<Elt> handled = new HashSet<>();
        for (UDF u : udfRegistry.getAll()) {
            String eltID = CacheHelper.extractEltID(u.getURI().fragment());
            String fileID = CacheHelper.extractFileID(u.getURI().fragment());
            Elt elt = getSuper().findElt(eltID, fileID);
            if (elt != null) {
                elt.setState(StateType.EXISTS);
                handled.add(elt);
            }
        }
        if (source != null) {
            for (Elt elt : source.getElt()) {
                if (!handled.contains(elt)) {
                    elt.setState(StateType.INEXISTENT);
                }
            }
            source.setDateFile(new XMLCalendar(new Date(), XMLCalendar.DATETIME));
            return;
        }
    }

    /**
     * For a map file, the built md and proc URIs are derived from it. For an md or proc file whose
     * third segment is the build folder, and only when checkBuiltFiles is set, the map URI is
     * derived by swapping the extension to map and dropping that folder. For example,
     * platform:/resource/P/<build>/x.proc gives platform:/resource/P/x.map.
     */
    protected void checkBuiltState(URI r, boolean checkBuiltFiles) {
        String ext = r.fileExtension();
        URI mdFile = null;
        URI procFile = null;
        URI mapFile = null;
        if ("map".equals(ext)) {
            mdFile = URIUtils.getMappingBuiltMdFile(r);
            procFile = URIUtils.getMappingBuiltProcFile(r);
            mapFile = r;
        } else if (checkBuiltFiles && r.segment(2).equals("indy.build") && ("proc".equals(ext) || "md".equals(ext))) { //$NON-NLS-1$ //$NON-NLS-2$
            String s = r.trimFileExtension().appendFileExtension("map").toString();
            s = s.replace("/indy.build/", "/");
            mapFile = URI.createURI(s, true);
            mdFile = URIUtils.getMappingBuiltMdFile(mapFile);
            procFile = URIUtils.getMappingBuiltProcFile(mapFile);
        }
        // Checks only run when all three URIs were derived and the map file is known to the cache.
        if (mdFile != null && procFile != null && mapFile != null && getSourceId(mapFile) != null) {
            // Check mapping built State
            boolean isBuilt = true;
            if (this.modelProvider.exists(r)) {
                if (this.modelProvider.exists(mapFile)) {
                    if (this.modelProvider.exists(mdFile) && this.modelProvider.exists(procFile)) {
                        long mapModification = this.modelProvider.resolve(mapFile).lastModified();
                        long mdModification = this.modelProvider.resolve(mdFile).lastModified();
                        long procModification = this.modelProvider.resolve(procFile).lastModified();
                        // Built means the map is not newer than either output. With map 100, md
                        // 120 and proc 90, the proc is older than the map, so the mapping is
                        // unbuilt.
                        if (mapModification <= mdModification && mapModification <= procModification) {
                            isBuilt = true;
                        } else {
                            isBuilt = false;
                        }
                    } else {
                        isBuilt = false; // md or proc file is missing, not built
                    }
                } else {
                    isBuilt = false; // map doesn't exists, not built
                }
            } else {
                // When the checked file is gone but the map still exists, the mapping is unbuilt;
                // when neither exists, nothing needs building.
                if (this.modelProvider.exists(mapFile)) {
                    isBuilt = false;// mapping has been deleted so not built
                } else {
                    isBuilt = true; // neither exists
                }
            }
            if (isBuilt) {
                this.logger.debug("{} detected as built ", mapFile.path());
                getCacheState().removeUnbuilt(mapFile);
            } else {
                // addUnbuilt reports whether the entry is new, so the debug line is written only
                // once per mapping.
                if (getCacheState().addUnbuilt(mapFile)) {
                    this.logger.debug("{} detected as unbuilt ", mapFile.path());
                }
            }
        }
    }

    /**
     * A resource already in the set is unloaded and its intrinsic id map reset to an empty TreeMap
     * before it is loaded again, so lookups by id do not return objects from the previous load.
     * The load time in milliseconds is logged at debug level.
     */
    private Resource loadOrReload(ResourceSet rs, URI uri) throws WrappedException, IOException {
        Long before = System.currentTimeMillis();
        Resource re = null;
        re = rs.getResource(uri, false);
        if (re == null) {
            re = rs.getResource(uri, true);
        } else {
            if (re.isLoaded()) {
                re.unload();
            }
            if (re instanceof IndyResourceUtil.IndyResource
                    && ((IndyResourceUtil.IndyResource) re).getIntrinsicIDToEObjectMap() != null) {
                ((IndyResourceUtil.IndyResource) re).setIntrinsicIDToEObjectMap(new TreeMap<>());
            }
            re = rs.getResource(uri, true);
        }
        if (logger.isDebugEnabled()) {
            Long after = System.currentTimeMillis();
            Long time = after - before;
            this.logger.debug("Load {} {}", uri, time); //$NON-NLS-1$
        }
        return re;
    }

    /**
     * A null URI or an unregistered extension is rejected; tech files also depend on the
     * administration setting.
     */
    private boolean isElligibleResource(URI resource) {
        if (resource != null && IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile()
                .containsKey(resource.fileExtension())) {
            if ("tech".equals(resource.fileExtension()) && !AdministrationHelper.supportTechModelFromWorkspace()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void checkLicense() {
        ICacheService.ILicenseValidator validator = (ICacheService.ILicenseValidator) E4InjectorHelper
                .getService(ICacheService.ILicenseValidator.class);
        if (validator != null) {
            validator.validateLicense();
        }
    }

    /**
     * Disposes the old CacheState and clears the static Source and Elt registries, then loads
     * cache.xml through a plain resource set that uses the cache resource factory for every
     * extension. Any load failure or version mismatch unloads everything, clears the registries
     * again and builds a new document root holding an empty Super at version "4.5". The same
     * method then registers Elts by id, attaches the UDF listener, syncs internal resources,
     * rebuilds overridenUri, relinks duplicates and resolves all proxies.
     */
    private void loadCache() {
        if (this.sup != null) {
            CacheState state = this.sup.getCacheState();
            if (state != null) {
                state.dispose();
            }
        }

        checkLicense();
        Long time = System.currentTimeMillis();
        SourceImpl.REGISTRY.reset();
        EltImpl.getEltRegistry().resetMap();
        ResourceSet cacheResourceSet = new ResourceSetImpl();
        cacheResourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
                new CacheResourceFactoryImpl());
        cacheResourceSet.getPackageRegistry().put("http://www.stambia.com/cache", CachePackage.eINSTANCE);
        URI uri = URI.createFileURI(getLocation().toString());
        cacheResource = null;
        CrossReferenceAdapter referenceAdapter = new CrossReferenceAdapter();
        try {
            cacheResource = cacheResourceSet.getResource(uri, true);
            cacheResourceSet.eAdapters().add(referenceAdapter);
            // The Super is the first child of the document root; this local shadows the field only
            // for the version check.
            Super sup = (Super) cacheResource.getContents().get(0).eContents().get(0);
            // If the versions doesn't match, we need to Rebuild the cache
            if (sup.getInternalVersion() == null || !"4.5".equals(sup.getInternalVersion())) {
                logger.info("The Cache internalVersion does not match, we need to fully rebuild it");
                cacheResource = null;
                // Throwing sends the mismatch through the same cleanup as a failed load.
                throw new Exception(Messages.CacheImpl_65);
            } else {
                logger.info("The Cache internalVersion matches.");
            }
        } catch (Exception ex) {
            cacheResourceSet.eAdapters().remove(referenceAdapter);
            for (Resource r : cacheResourceSet.getResources()) {
                r.unload();
            }
            cacheResourceSet.getResources().clear();
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("loading issue", ex); //$NON-NLS-1$
            }
            EltImpl.getEltRegistry().resetMap();
            SourceImpl.REGISTRY.reset();
        }
        if (cacheResource != null) {
            this.sup = (Super) EMFResourceUtil.getFirstElement(cacheResource);
            // Both branches mark the resource modified, so the next saveCache writes it even if
            // nothing else changes.
            cacheResource.setModified(true);
        } else {
            // The registry is cleared with the fresh cache so it holds no contributions from
            // sources this cache does not know.
            this.registryService.clear();
            cacheResource = cacheResourceSet.createResource(uri);
            cacheResourceSet.eAdapters().add(referenceAdapter);
            logger.info("create cacheResource at {}", uri.toFileString());
            EClass eClass = ExtendedMetaData.INSTANCE.getDocumentRoot(CachePackage.eINSTANCE);
            EObject rootObject = CacheFactoryImpl.eINSTANCE.create(eClass);
            cacheResource.getContents().add(rootObject);
            cacheResource.setModified(true);
            this.sup = CacheFactory.eINSTANCE.createSuper();
            this.sup.setInternalVersion("4.5");
            if (rootObject instanceof DocumentRoot) {
                ((DocumentRoot) rootObject).setRoot(this.sup);
            }
        }
        // Elts read from the file are put into both id maps, so id lookups through EltImpl's
        // registry find them without a scan.
        for (Elt e : this.sup.getElt()) {
            EltImpl.getEltRegistry().getIdMap().put(e.getId(), e);
            EltImpl.getEltRegistry().getIdMapCache().put(e.getId(), e);
        }
        IRegistryService.IRegistry<UDF> udfRegistry = this.registryService.getRegistry(UDF.class);
        udfRegistry.addRegistryItemEventListener(udfRegistryListener);
        ((CacheResourceImpl) cacheResource).setIntrinsicIDToEObjectMap(null);
        Collection<URI> internalResourceURI = getInternalResourceRegistry().getInternalResourceURI();
        Map<String, URI> uriById = new HashMap<>();
        Map<String, URI> uriByString = new HashMap<>();
        // An internal resource with an unknown id is created in the cache. A known id whose source
        // has a workspace URI records the plugin URI as overridden by that workspace file. A known
        // id whose source lost its URI is created again.
        for (URI u : internalResourceURI) {
            String srcId = null;
            StaxFastResourceLoader loader = new StaxFastResourceLoader();
            try {
                srcId = loader.fastParse(u);
            } catch (Exception e) {
                logger.warn("unexpected", e); //$NON-NLS-1$
            }
            if (srcId != null) {
                uriById.put(srcId, u);
                uriByString.put(u.toString(), u);
                Source s = this.sup.getSource(srcId);
                if (s == null) {
                    try {
                        getSourceAnalyzer().create(u);
                    } catch (Exception e) {
                        logger.warn("unexpected", e); //$NON-NLS-1$
                    }
                } else {
                    if (s.getURI() != null && s.getURI().isPlatformResource()) {
                        s.setOverridenPluginUri(u.toString());
                    } else if (s.getURI() == null) {
                        // Fix existing broken data (lost resourceURI)

                        try {
                            getSourceAnalyzer().create(u);
                        } catch (Exception e) {
                            logger.warn("An exception occured while creating missing resources", e);
                        }

                    }
                }
            }
        }
        freeMemory(true);

        // Second pass: a workspace source sharing an id with an internal resource gets that
        // resource's URI as its overridden plugin URI. A stored plugin URI with no matching
        // internal resource is cleared. Every remaining pair is put in overridenUri, for example
        // the workspace URI of a.md mapped to the plugin URI of the same id.
        for (Source s : this.sup.getResource()) {
            URI u = uriById.get(s.getId());
            if (u != null) {
                if (s.getURI() != null && s.getURI().isPlatformResource()) {
                    s.setOverridenPluginUri(u.toString());
                }
            }
            if (s.getOverridenPluginUri() != null) {
                if (u == null) {
                    s.setOverridenPluginUri(null);
                } else {
                    overridenUri.put(s.getURI(), URI.createURI(s.getOverridenPluginUri()));
                }
            }
        }
        // Duplicate sources are stored flat in the file, so each is attached again to the
        // duplicates list of the source its id resolves to, unless that source is itself a
        // duplicate.
        for (Source s : this.sup.getResource()) {
            if (s.getState() == StateType.DUPLICATE) {
                Source src = this.sup.getSource(s.getId());
                if (src != null && src.getState() != StateType.DUPLICATE) {// never
                                                                           // duplicate
                                                                           // a
                                                                           // duplicate
                                                                           // =
                                                                           // bad
                                                                           // old
                                                                           // cache
                    src.getDuplicates().add(s);
                }
            }
        }
        this.logger.info("Load cache file {}", System.currentTimeMillis() - time); //$NON-NLS-1$
        // Resolves the proxies left in the loaded Super so later lookups work on real objects.
        EcoreUtil.resolveAll(sup);
    }

    /**
     * Returns false without writing when nothing changed, and also when the write or any earlier
     * step fails, after logging. Unresolved proxies found in the resource only produce a warning;
     * the file is written with UTF-8 encoding anyway. With no cache resource loaded yet, the
     * resulting exception is caught and false returned.
     */
    @Override
    public synchronized boolean saveCache() {
        Map<String, String> saveOptions = new HashMap<>();
        saveOptions.put("ENCODING", StandardCharsets.UTF_8.name()); //$NON-NLS-1$
        try {
            if (!cacheResource.isModified()) {
                return false;
            }

            Map map = EcoreUtil.ProxyCrossReferencer.find(cacheResource);
            if (map.size() > 0) {
                this.logger.warn("STOP Pb de cross reference"); //$NON-NLS-1$
            }

            cacheResource.save(saveOptions);
            return true;
        } catch (Exception e) {
            this.logger.error(Messages.CacheImpl_72, e);
            return false;
        }
    }

    /**
     * The file id is taken from the fragment and its source's URI gets the fragment appended. A
     * fragment without a file id throws; a null fragment, an unknown source or a source without
     * URI gives null.
     */
    @Override
    public URI resolve(String fragment) {
        if (fragment != null) {
            String fileId = CacheHelper.extractFileID(fragment);
            URI uri = null;
            if (fileId == null) {
                throw new RuntimeException("fragment " + fragment + " has no fileID");
            }
            Source s = this.sup.getSource(fileId);
            if (s != null) {
                uri = s.getURI();
            }
            if (uri != null) {
                return uri.appendFragment(fragment);
            }
        }
        return null;
    }

    public boolean isLock() {
        return this.lock;
    }

    /**
     * Clean all reference to unexisting resources.
     */
    public synchronized void clean() {
        Long before = System.currentTimeMillis();
        List<Source> sources = new ArrayList<>(this.sup.getResource());

        Date s = new Date();

        Date e = new Date();
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("RESOLVING ALL {}", e.getTime() - s.getTime()); //$NON-NLS-1$
        }
        // Clean reference from Sources
        s = new Date();
        for (Source source : sources) {
            this.sup.cleanSource(source);
        }
        e = new Date();
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("SOURCE CLEANING {}", e.getTime() - s.getTime()); //$NON-NLS-1$
        }
        // Clean Reference From Elt
        List<Elt> list = new ArrayList<>(this.sup.getElt());
        for (Elt elt : list) {
            this.sup.cleanElt(elt);
        }
        Long after = System.currentTimeMillis();
        Long time = after - before;
        this.logger.info("Clean All  {}", time); //$NON-NLS-1$
    }

    /**
     * Computed once from the index bundle's state location plus cache.xml; init and loadCache
     * derive file URIs from it.
     */
    @Override
    public IPath getLocation() {
        if (this.cacheLocation == null) {
            this.cacheLocation = Platform.getStateLocation(Platform.getBundle("com.drarara.xdi.designer.index"))
                    .append("cache.xml"); //$NON-NLS-1$
        }
        return this.cacheLocation;
    }

    @Override
    public Super getSuper() {
        return this.sup;
    }

    @Override
    public String getEltName(String eltID, String fileID) {
        Elt elt = this.sup.findElt(eltID, fileID);
        if (elt != null) {
            return elt.getName();
        }
        return null;
    }

    /**
     * Collected into a set, so a URI shared by several sources appears once; sources without a URI
     * are skipped.
     */
    @Override
    public synchronized Collection<URI> getAllResources() {
        return getSuper().getResource().stream().map(Source::getURI).filter(u -> u != null)
                .collect(Collectors.toSet());
    }

    /**
     * pattern is a regular expression matched against the whole URI string, so ".*\\.proc" matches
     * platform:/resource/P/a.proc but "proc" does not. Only synchronized sources count; plugin
     * URIs are kept without an existence check, other URIs only if the file exists. No match gives
     * an immutable empty list.
     */
    @Override
    public synchronized List<URI> findResourceURI(String pattern) {
        List<URI> result = new ArrayList<>();
        for (Source source : new ArrayList<>(getSuper().getResource())) {
            if (source.getState() == StateType.SYNCHRO && source.getUriStr() != null
                    && source.getUriStr().matches(pattern)
                    && (source.getURI().isPlatformPlugin() || this.modelProvider.exists(source.getURI()))) {
                result.add(source.getURI());
            }
        }
        if (!result.isEmpty()) {
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public long getTimeStamp() {
        return lastUpdate;
    }

    /**
     * Ignored while a rebuild holds the lock; otherwise it records the time and schedules the save
     * job 3000 ms later.
     */
    @Override
    public void setTimeStamp() {
        if (lock) {
            return;
        }
        this.lastUpdate = System.currentTimeMillis();
        this.saveJob.schedule(3000);
    }

    /**
     * Release loaded resources
     */
    protected synchronized void releaseLoadedResources() {
        resetRs();
    }

    /**
     * SYNCHRO and EXISTS sources give their URI, an INEXISTENT source throws, and any other state
     * or an unknown id gives null.
     */
    @Override
    public URI getResourceURIByFileId(String sourceId) throws Exception {
        Source s = getSuper().getSource(sourceId);
        if (s != null) {
            if (s.getState() == StateType.SYNCHRO) {
                return s.getURI();
            } else if (s.getState() == StateType.INEXISTENT) {
                throw new Exception(Messages.bind(Messages.CacheImpl_79, sourceId));
            } else if (s.getState() == StateType.EXISTS) {
                return s.getURI();
            }
        }
        return null;
    }

    /**
     * A lookup by URI is tried first. When that fails and the URI has a fragment, its fileId entry
     * is resolved to the real file URI and looked up again. An exception there, for example from
     * an INEXISTENT source, is logged and null returned.
     */
    @Override
    public String getSourceId(URI uri) {
        Source source = getSuper().getSource(uri);
        if (source == null && uri.fragment() != null) {
            String id = CacheHelper.extractEltInfo(uri.fragment(), "fileId");
            if (id != null) {
                try {
                    URI realURI = getResourceURIByFileId(id);
                    source = getSuper().getSource(realURI);
                } catch (Exception ex) {
                    this.logger.error("unexpected", ex); //$NON-NLS-1$
                }
            }
        }
        return source == null ? null : source.getId();
    }

    /**
     * Check if workspaceUri overrides (is an override of) a plugin resource.
     *
     * @param workspaceUri
     *            workspace uri to check.
     * @return true if workspace uri override plugin resource.
     */
    public boolean isOverrider(URI workspaceUri) {
        for (URI key : this.overridenUri.keySet()) {
            if (key.equals(workspaceUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a workspace uri is overriden by a plugin resource.
     *
     * @param workspaceUri
     *            workspace uri to check.
     * @return true if workspace uri is overriden by a plugin.
     */
    public boolean isOverriden(URI workspaceUri) {
        return this.overridenUri.keySet().contains(workspaceUri);
    }

    /**
     * Returns null when the workspace URI does not override a plugin resource.
     */
    public URI getOverridenURI(URI workspaceUri) {
        return this.overridenUri.get(workspaceUri);
    }

    /**
     * Retrieves the {@link MdTechRegistry} available in the cache.
     *
     * @return the created {@link MdTechRegistry}.
     */
    public IMdTechRegistry getMdTechRegistry() {
        // Synchronized md sources are grouped by the level code of their first root Elt; an md
        // file without a root Elt is left out. Synchronized tech files are listed as they come.
        // For example, two md files whose root level code is L give L mapped to both URIs.
        List<URI> techFiles = new ArrayList<>();
        HashMap<String, List<URI>> mdLevelCodeMap = new HashMap<>();
        for (Source s : getSuper().getResource()) {
            if (s.getState() == StateType.SYNCHRO) {
                if ("md".equals(s.getURI().fileExtension())) {
                    String key = null;
                    for (Elt elt : s.getElt()) {
                        if (elt.isRootElt()) {
                            key = elt.getLevelCode();
                            break;
                        }
                    }
                    if (key != null) {
                        List<URI> uris = mdLevelCodeMap.get(key);
                        if (uris == null) {
                            uris = new ArrayList<>();
                            mdLevelCodeMap.put(key, uris);
                        }
                        uris.add(s.getURI());
                    }
                }
                if ("tech".equals(s.getURI().fileExtension())) {
                    techFiles.add(s.getURI());
                }
            }
        }
        return new MdTechRegistry(mdLevelCodeMap, techFiles);
    }

    /**
     * Get all resources referenced by an other resource, except those who
     * reference itself.
     */
    @Override
    public synchronized List<URI> getReferencedResources(URI fileURI) {
        // URIs are collected in first-seen order without repeats, skipping Elts without a source
        // and the file itself. An unknown file is logged and gives an empty list; a failing
        // reference is logged and skipped.
        List<URI> l = new ArrayList<>();
        Source s = getSuper().getSource(fileURI);
        if (s == null) {
            logger.info(() -> NLS.bind(Messages.CacheImpl_85, fileURI));
            return l;
        }
        for (Elt elt : s.getElt()) {
            for (Elt r : elt.getReference()) {
                try {
                    if (r.getSource() != null) {
                        URI uri = r.getSource().getURI();
                        if (uri != null && !uri.equals(fileURI) && !l.contains(uri)) {
                            l.add(uri);
                        }
                    }
                } catch (Exception ex) {
                    this.logger.error("unexpected", ex); //$NON-NLS-1$
                }
            }
        }
        return l;
    }

    @Override
    public boolean isSynchronized(URI eltUri) {
        String sourceId = getSourceId(eltUri.trimFragment());
        Source src = getSuper().getSource(sourceId);
        if (src != null && src.getState() == StateType.SYNCHRO) {
            String fragment = eltUri.fragment();
            String eltID = CacheHelper.extractEltID(fragment);
            String fileID = CacheHelper.extractFileID(fragment);
            Elt elt = getSuper().findElt(eltID, fileID);
            if (elt != null) {
                if (elt.getState() == StateType.EXISTS) {
                    return true;
                }
                return false;
            } else {
                if (sourceId.equals(eltID)) {
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public synchronized void enableTrigger(boolean triggerState) {
        this.triggerEnabled = triggerState;
        if (triggerState) {
            Collection<URI> buildStateToCheck = new HashSet<>(toCheckBuildState);
            toCheckBuildState.clear();
            for (URI f : buildStateToCheck) {
                if (f != null) {
                    checkBuiltState(f, true);
                }
            }
        }
        if (getSuper() != null) {
            ((SuperImpl) getSuper()).enableCacheTrigger(triggerState);
        }
        if (this.triggerEnabled && this.handledEvents) {
            this.handledEvents = false;
            setTimeStamp();
            releaseLoadedResources();
            notifyContentChanged();
        }
    }

    @Override
    public SourceState getSourceState(URI uri) {
        String sourceID = null;
        if (uri.fragment() != null) {
            sourceID = CacheHelper.extractFileID(uri.fragment());
        }
        Source s = sourceID == null ? getSuper().getSource(uri)
                : getSuper().getSource(sourceID);
        if (s == null) {
            return new SourceStateImpl();
        } else {
            CacheState st = getCacheState();
            return new SourceStateImpl(s, st, modelProvider.resolve(uri).lastModified());
        }
    }

    @Override
    public void addCacheServiceListener(ICacheService.ICacheServiceListener listener) {
        // Adding a listener that is already present does nothing, so each listener is notified
        // once per event.
        if (!this.cacheListeners.contains(listener)) {
            this.cacheListeners.add(listener);
        }
    }

    @Override
    public void removeCacheServiceListener(ICacheService.ICacheServiceListener listener) {
        this.cacheListeners.remove(listener);
    }

    @Override
    public URI findResourceURIByFileId(String fileId) {
        Source src = getSuper().getSource(fileId);
        if (src != null) {
            return src.getURI();
        }
        return null;
    }

    @Override
    public boolean isSourceDuplicate(URI uri) {
        Source s = getSuper().getSource(uri);
        if (s != null && s.getState() == StateType.DUPLICATE) {
            return true;
        }
        return false;
    }

    @Override
    public HashMap<URI, List<URI>> getDuplicatedResources() {
        HashMap<URI, List<URI>> l = new HashMap<>();
        for (Source s : getSuper().getResource()) {
            if (!s.getDuplicates().isEmpty()) {
                List<URI> list = new ArrayList<>();
                l.put(s.getURI(), list);
                for (Source d : s.getDuplicates()) {
                    if (d.getURI().isPlatformResource()) {
                        list.add(d.getURI());
                    }
                }
            }
        }
        return l;
    }

    CacheContent getWorkspaceSynchronizer() {
        return content;
    }

    /**
     * The whole switch runs under this object's monitor, so events are applied one at a time and
     * never during a rebuild. On success, each case clears the relevant problem markers. Failures
     * are recorded as unparsed, and a LoadSourceException is turned into a problem entry by
     * handleException while the partly built source still gets its follow-up updates.
     */
    @Override
    public synchronized void handleEvent(CacheSourceEvent event)
            throws EMFAnalyzer.OperationDeniedByCacheInconsistencyException {
        this.logger.debug("handling {} for {}", event.getType(), event.getCurrentURI()); //$NON-NLS-1$
        this.handledEvents = true;
        try {
            // Problem lists are keyed by workspace files only; for a plugin resource file is null,
            // so its entries go under a null key.
            URI file = !event.getCurrentURI().isPlatformResource() ? null : event.getCurrentURI();
            Source s = null;
            switch (event.getType()) {
            case CREATE:
                try {
                    IComponentService.IComponent component = getInternalResourceRegistry()
                            .getProvidingComponent(event.getSourceId());
                    // A resource provided by a component the licence does not authorise is
                    // recorded as discarded and is not parsed.
                    if (component != null && !AdministrationHelper.componentAuthorized(component)) {

                        if (component != null) {
                            getCacheState().addDiscardedByLicense(file, component);
                        }
                    } else {
                        try {
                            s = getSourceAnalyzer().create(event.getCurrentURI());
                            s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                            s.getRemark().removeKey("com.stambia.resource.marker.duplicateid");
                            getCacheState().removeUnparsedResource(file);
                            getCacheState().removeInvalidResource(file);
                            getCacheState().removeResourceWithDuplicateIds(file);
                            getCacheState().removeDiscardedByLicense(file, component);
                        } catch (LoadSourceException ex) {
                            s = handleException(file, ex);
                        }
                        // A source created from this file is no longer treated as an override.
                        overridenUri.remove(s.getURI());
                        appendToBuildCheck(event.getCurrentURI());
                        updateOutdated(s);
                    }
                } catch (Exception t) {
                    this.logger.warn("unexpected", t); //$NON-NLS-1$
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(t));
                }
                break;
            case DELETE:
                // DELETE has no catch of its own, so an analyzer failure leaves through the
                // finally block to the caller. It also removes the feature-not-found remark and
                // the outdated entry, and queues the file for a build check because deleting a map
                // or its outputs changes the build state.
                s = getSourceAnalyzer().remove(event.getSourceId());
                s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                s.getRemark().removeKey("com.stambia.resource.marker.featureNotFound"); //$NON-NLS-1$
                getCacheState().removeInvalidResource(file);
                getCacheState().removeResourceWithDuplicateIds(file);
                getCacheState().removeUnparsedResource(file);
                overridenUri.remove(s.getURI());
                getCacheState().removeOutdated(file);
                appendToBuildCheck(event.getCurrentURI());
                break;
            case UPDATE:
                try {
                    try {
                        // On success UPDATE clears only the unparsed and invalid-XML entries; the
                        // build check and outdated flag are refreshed even when loading failed.
                        s = getSourceAnalyzer().update(event.getCurrentURI());
                        s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                        s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                        getCacheState().removeUnparsedResource(file);
                        getCacheState().removeInvalidResource(file);
                    } catch (LoadSourceException ex) {
                        s = handleException(file, ex);
                    }
                    appendToBuildCheck(event.getCurrentURI());
                    updateOutdated(s);
                } catch (Exception t) {
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(t));
                }
                break;

            case MOVE:
                s = getSourceAnalyzer().move(event.getPreviousURI(), event.getCurrentURI());
                // If the old URI was an override, the mapping is moved to the source's new URI.
                if (overridenUri.remove(event.getPreviousURI()) != null) {
                    overridenUri.put(s.getURI(), URI.createURI(s.getOverridenPluginUri()));
                }
                try {
                    if (event.getPreviousURI() != null) {
                        // Each problem entry recorded under the old URI is moved to the new one:
                        // an invalid-XML entry at a.md becomes an entry at b.md after a move from
                        // a.md to b.md; the same goes for duplicate-id, outdated, unbuilt and
                        // unparsed entries. A failure here is only logged.
                        ICacheState.IUnparsedResourceInfo i = getCacheState()
                                .removeInvalidResource(event.getPreviousURI());
                        if (i != null) {
                            getCacheState().addInvalidResource(event.getCurrentURI(), i);
                        }
                        i = getCacheState().removeResourceWithDuplicateIds(event.getPreviousURI());
                        if (i != null) {
                            getCacheState().addResourceWithDuplicateIds(event.getCurrentURI(), i);
                        }
                        if (getCacheState().removeOutdated(event.getPreviousURI())) {
                            getCacheState().addOutdated(event.getCurrentURI());
                        }
                        if (getCacheState().removeUnbuilt(event.getPreviousURI())) {
                            getCacheState().addUnbuilt(event.getCurrentURI());
                        }
                        i = getCacheState().removeUnparsedResource(event.getPreviousURI());
                        if (i != null) {
                            getCacheState().addUnparsedResource(event.getCurrentURI(), i);
                        }

                    }
                } catch (Exception ex) {
                    this.logger.warn("unexpected", ex); //$NON-NLS-1$
                }
                break;
            case OVERRIDE:
                // Same licence check as CREATE; once the override is analysed, the workspace URI
                // is mapped to the plugin URI stored on the returned source.
                try {
                    IComponentService.IComponent component = getInternalResourceRegistry()
                            .getProvidingComponent(event.getSourceId());

                    if (component != null && !AdministrationHelper.componentAuthorized(component)) {
                        getCacheState().addDiscardedByLicense(file, component);
                    } else {

                        try {
                            s = getSourceAnalyzer().override(event.getSourceId(), event.getCurrentURI(),
                                    event.getPreviousURI());
                            s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                            s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$

                            getCacheState().removeUnparsedResource(file);
                            getCacheState().removeInvalidResource(file);

                        } catch (LoadSourceException ex) {
                            s = handleException(file, ex);
                        }

                        overridenUri.put(event.getCurrentURI(), URI.createURI(s.getOverridenPluginUri()));
                        updateOutdated(s);
                    }
                } catch (Exception e) {
                    this.logger.warn("unexpected", e); //$NON-NLS-1$
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(e));
                }
                break;
            case RESTORE:
                try {
                    // The URI is read before the restore because the restore changes the source's
                    // URI, and the mapping under the old URI is then dropped. An unknown id fails
                    // here and is recorded as unparsed.
                    URI oldURI = getSuper().getSource(event.getSourceId()).getURI();
                    try {
                        s = getSourceAnalyzer().restore(event.getSourceId(), event.getCurrentURI());
                        s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                        s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                        getCacheState().removeUnparsedResource(file);
                        getCacheState().removeInvalidResource(file);
                    } catch (LoadSourceException ex) {
                        s = handleException(file, ex);
                    }

                    overridenUri.remove(oldURI);

                    appendToBuildCheck(event.getCurrentURI());
                    updateOutdated(s);
                } catch (Exception e) {
                    this.logger.warn("unexpected", e); //$NON-NLS-1$
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(e));
                }
                break;
            case REPLACE:
                try {
                    // The replaced source is read first; if its URI was an override, the mapping
                    // moves to the replacing source's URI.
                    Source replaced = getSuper().getSource(event.getSourceId());
                    try {
                        s = getSourceAnalyzer().replace(event.getSourceId(), event.getCurrentURI());
                        s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                        s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                        getCacheState().removeUnparsedResource(file);
                        getCacheState().removeInvalidResource(file);
                    } catch (LoadSourceException ex) {
                        s = handleException(file, ex);
                    }

                    if (overridenUri.remove(replaced.getURI()) != null) {
                        overridenUri.put(s.getURI(), URI.createURI(s.getOverridenPluginUri()));
                    }
                    appendToBuildCheck(event.getCurrentURI());
                    updateOutdated(s);
                } catch (Exception e) {
                    this.logger.warn("unexpected", e); //$NON-NLS-1$
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(e));
                }

                break;
            case DUPLICATE:
                try {

                    // The duplicate is recorded with the file's modification time as its date.
                    long t = modelProvider.resolve(file).lastModified();
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTimeInMillis(t);
                    XMLCalendar xc = new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME);

                    s = getSourceAnalyzer().duplicate(event.getSourceId(), event.getCurrentURI(), file, xc);
                    s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                    s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                    s.getRemark().removeKey("com.stambia.resource.marker.featureNotFound");
                    getCacheState().removeInvalidResource(file);
                    getCacheState().removeResourceWithDuplicateIds(file);
                    overridenUri.remove(s.getURI());
                    getCacheState().removeUnparsedResource(file);
                    getCacheState().removeOutdated(file);
                } catch (Exception e) {
                    this.logger.warn("unexpected", e); //$NON-NLS-1$
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(e));
                }

                break;
            case DELETE_DUPLICATE:
                try {
                    // The analyzer may return null, in which case only the problem lists are
                    // cleared.
                    s = getSourceAnalyzer().deleteDuplicate(event.getSourceId(), event.getCurrentURI());
                    if (s != null) {
                        s.getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
                        s.getRemark().removeKey("com.stambia.resource.marker.duplicateid"); //$NON-NLS-1$
                        overridenUri.remove(s.getURI());
                    }
                    getCacheState().removeInvalidResource(file);
                    getCacheState().removeResourceWithDuplicateIds(file);
                    getCacheState().removeUnparsedResource(file);
                    getCacheState().removeOutdated(file);
                } catch (Exception t) {
                    getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(t));
                }
                break;
            default:
                break;
            }
        } finally {
            this.logger.debug("handled {} for {}({})", event.getType(), event.getCurrentURI(), event.getSourceId()); //$NON-NLS-1$
            // Runs after every event, successful or not, and releases memory only when it is
            // running low.
            freeMemory();
        }
    }

    /**
     * Since && binds tighter than ||, any workspace map or md file qualifies, but a proc file only
     * under the build folder; an md file outside that folder is queued yet checkBuiltState finds
     * no map for it.
     */
    private void appendToBuildCheck(URI uri) {
        if (uri != null && uri.isPlatformResource() && ("map".equals(uri.fileExtension()) || "md".equals(uri.fileExtension())
                || "proc".equals(uri.fileExtension()) && "indy.build".equals(uri.segment(2)))) {
            toCheckBuildState.add(uri);
        }
    }

    /**
     * Puts the source's URI on the outdated list or removes it, following the source's own flag; a
     * source without URI is skipped.
     */
    private void updateOutdated(Source s) {
        if (s.getURI() != null) {
            if (s.isOutdated()) {
                getCacheState().addOutdated(s.getURI());
            } else {
                getCacheState().removeOutdated(s.getURI());
            }
        }
    }

    /**
     * Registers an {@link ICacheSourceEventListener} to the Cache So that it
     * can listen to events when modified in cache
     *
     * @param listener
     *            the listener to add
     */
    public void addEventListener(ICacheSourceEventListener listener) {
        getWorkspaceSynchronizer().addEventListener(listener);
    }

    /**
     * Dispose an {@link ICacheSourceEventListener} to the Cache So that it
     * cannot listen to events when modified in cache
     *
     * @param listener
     *            the listener to remove
     */
    public void removeEventListener(ICacheSourceEventListener listener) {
        getWorkspaceSynchronizer().removeEventListener(listener);
    }

    @Override
    public boolean isModelContributeToRegistry(URI modelCacheURI,
            Class<? extends IRegistryService.RegistryItem> registryItemClass) {
        // Only a synchronized source counts; contributions are stored as class names, so the item
        // class's name is looked up.
        Source source = getSuper().getSource(modelCacheURI);
        if (source != null && source.getState() == StateType.SYNCHRO) {
            return source.getContributedRegistry().contains(registryItemClass.getName());
        }
        return false;

    }

    @Override
    public Collection<URI> listNonTemplatesProcesses() {
        // A synchronized proc file counts as a template when any of its Elts is used by an Elt
        // whose source is a tpc file; every other synchronized proc file is returned.
        List<URI> proc = new ArrayList<>();
        for (Source s : getSuper().getResource()) {
            if (s.getState() == StateType.SYNCHRO && s.getURI() != null && "proc".equals(s.getURI().fileExtension()) //$NON-NLS-1$
            ) {
                boolean isTpl = false;
                for (Elt e : s.getElt()) {
                    for (Elt f : e.getUsage()) {
                        if (f.getSource() != null && f.getSource().getURI() != null && "tpc" //$NON-NLS-1$
                                .equals(f.getSource().getURI().fileExtension())) {
                            isTpl = true;
                            break;
                        }
                    }
                }
                if (!isTpl) {
                    proc.add(s.getURI());
                }
            }
        }
        return proc;
    }

    /**
     * An XSD validity cause stores its message as the invalid-XML remark and adds an
     * invalid-resource entry. A duplicate-id cause does the same with the duplicate-id remark and
     * list. Any other cause, including none, removes the invalid-XML remark and records the
     * wrapped exception as unparsed. The partly loaded source is returned in every case.
     */
    private Source handleException(URI file, LoadSourceException ex) {
        WrappedException w = ex.getWrappedException();
        if (w.getCause() instanceof XSDValidityException) {
            ex.getSource().getRemark().put("com.stambia.resource.marker.invalidXML", //$NON-NLS-1$
                    ex.getWrappedException().getCause().getMessage());
            getCacheState().addInvalidResource(file,
                    new UnparsedResourceInfo(ex.getWrappedException().getCause()));
        } else if (w.getCause() instanceof ModelWithDuplicateIdException) {
            ex.getSource().getRemark().put("com.stambia.resource.marker.duplicateid", //$NON-NLS-1$
                    ex.getWrappedException().getCause().getMessage());
            getCacheState().addResourceWithDuplicateIds(file,
                    new UnparsedResourceInfo(ex.getWrappedException().getCause()));
        } else {
            ex.getSource().getRemark().removeKey("com.stambia.resource.marker.invalidXML"); //$NON-NLS-1$
            getCacheState().addUnparsedResource(file, new UnparsedResourceInfo(ex.getWrappedException()));
        }
        return ex.getSource();
    }

    @Override
    public HashMap<String, Set<URI>> getUsedVariableURI(UDF udf) {
        HashMap<String, Set<URI>> varMgrURI = new HashMap<>();
        URI mdNodeURI = udf.getMdNodeSourceURI();
        Elt elt = getSuper().findElt(CacheHelper.extractFileID(mdNodeURI.fragment()),
                CacheHelper.extractFileID(mdNodeURI.fragment()));
        HashMap<Source, Set<Elt>> refByVariableMdModelId = new HashMap<>();
        if (elt != null && elt.getSource() != null) {
            for (Elt ref : elt.getSource().getMandatoryElt()) {
                if (ref.getSource() != null) {
                    String srcID = ref.getSource().getId();
                    if (srcID != null) {
                        Elt variableSetElt = getSuper().findElt(srcID, srcID);
                        if (variableSetElt != null && variableSetElt.getState() == StateType.EXISTS
                                && "com.stambia.variable.set".equals(variableSetElt.getLevelCode())) {
                            Set<Elt> refs = refByVariableMdModelId.get(ref.getSource());
                            if (refs == null) {
                                refByVariableMdModelId.put(ref.getSource(), refs = new HashSet<>());
                            }
                            refs.add(ref);
                        }
                    }
                }
            }

            // The md package's MdNode name feature is looked up once and used for every referenced
            // object.
            EPackage p = EPackage.Registry.INSTANCE.getEPackage("http://www.stambia.com/md");
            EStructuralFeature feature = ((EClass) p.getEClassifier("MdNode"))
                    .getEStructuralFeature("name");
            TransactionalEditingDomain editingDomain = TransactionalEditingDomain.Factory.INSTANCE
                    .createEditingDomain();
            ResourceSet rs = editingDomain.getResourceSet();
            ((ResourceSetImpl) rs).setURIResourceMap(new WeakHashMap<URI, Resource>());
            rs.setURIConverter(new InternalResourceURIConverter(false));
            rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_BATCH_VALIDATION, Boolean.TRUE);
            rs.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_REF_SYNC", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put("com.indy.gmf.map.LOAD_OPTION_NO_MAP_UPDATE", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, Boolean.TRUE);
            rs.getLoadOptions().put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE); //$NON-NLS-1$
            rs.getLoadOptions().put("PROCESS_DANGLING_HREF", "RECORD"); //$NON-NLS-1$ //$NON-NLS-2$
            rs.getLoadOptions().put("com.indy.md.ui.validateMdXML", Boolean.TRUE); //$NON-NLS-1$
            try {
                for (Source src : refByVariableMdModelId.keySet()) {
                    Resource r = null;
                    try {
                        r = loadOrReload(rs, src.getURI());

                        // After the first matching implementation, the loop moves on to the next
                        // reference, so each reference is added at most once; failures on a single
                        // object are ignored.
                        refLoop: for (Elt ref : refByVariableMdModelId.get(src)) {
                            EObject o = r.getEObject(ref.getRealId());
                            try {
                                String variableName = (String) o.eGet(feature);
                                if (variableName != null) {
                                    for (UDFImplementation i : udf.getImplementations()) {
                                        if (i.getExpression().contains("%{" + variableName + "}%")) {
                                            URI localURI = ref.getSource().getURI()
                                                    .appendFragment(ref.getRealId() + "?fileId=" + src.getId() + "?");
                                            if (varMgrURI.get(variableName) == null) {
                                                varMgrURI.put(variableName, new HashSet<>());
                                            }
                                            varMgrURI.get(variableName).add(localURI);
                                            continue refLoop;

                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception e) {
                        this.logger.warn("unexpected", e); //$NON-NLS-1$
                    } finally {
                        // Each model is unloaded and removed right after use, and the outer
                        // finally unloads anything left and disposes the temporary domain.
                        if (r != null) {
                            try {
                                r.unload();
                                rs.getResources().remove(r);
                            } catch (Exception ex) {
                                this.logger.warn("unexpected", ex); //$NON-NLS-1$
                            }
                        }
                    }
                }
            } finally {
                for (Resource r : rs.getResources()) {
                    try {
                        r.unload();
                    } catch (Exception ex) {
                        this.logger.warn("unexpected", ex); //$NON-NLS-1$
                    }
                }
                editingDomain.dispose();
            }
        } else {
            return varMgrURI;
        }
        return varMgrURI;
    }

    @Override
    public String getEltLevelCode(String fileID, String eltID) {
        // Note the argument order: findElt takes the element id first, while this method receives
        // the file id first.
        Elt e = getSuper().findElt(eltID, fileID);
        if (e != null) {
            return e.getLevelCode();
        } else {
            return null;
        }
    }

    @Override
    public void enableResources(Map<String, URI> modelURI) {
        // Triggers are off for the whole batch. For each id, if the requested URI is among the
        // duplicates of that id's source, it replaces the current head and both URIs are queued
        // for a build check. The finally block turns triggers back on even when an id is unknown,
        // which drains the checks.
        try {
            enableTrigger(false);
            for (Map.Entry<String, URI> e : modelURI.entrySet()) {
                Source current = getSuper().getSource(e.getKey());
                for (Source s : current.getDuplicates()) {
                    if (s.getURI() != null && s.getURI().equals(e.getValue())) {// replace
                        getWorkspaceSynchronizer().handleReplace(current.getURI(), s.getURI());
                        appendToBuildCheck(current.getURI());
                        appendToBuildCheck(s.getURI());
                        break;
                    }
                }
            }
            setTimeStamp();
        } finally {
            enableTrigger(true);
        }
    }

    @Override
    public CacheState getCacheState() {
        return getSuper().getCacheState();
    }

    @Override
    public boolean isContributingToRegistry(String modelId, Class registryClass) {
        // Unlike isModelContributeToRegistry, this ignores the source's state; a null class or an
        // unknown id gives false.
        Source s = getSuper().getSource(modelId);
        if (registryClass != null && s != null) {
            if (s.getContributedRegistry().contains(registryClass.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares dot-separated numeric parts from the left. "4.5" against "4.4" gives 1. "4.5.1"
     * against "4.5" gives 1 because B runs out of parts first. "4.5" against "4.5.1" gives -1
     * because the loop ends with the initial -1. "4.5" against "4.05" also gives -1, since both
     * parse to equal numbers but the strings differ. A non-numeric part throws
     * NumberFormatException.
     */
    private int checkVersion(String versionA, String versionB) {
        if (versionA.equalsIgnoreCase(versionB)) {
            return 0;
        } else {
            String[] versionAarr = versionA.split("\\.");
            String[] versionBarr = versionB.split("\\.");
            int depth = 0;
            int biggest = -1;
            for (String versionAtom : versionAarr) {
                if (versionBarr.length < depth + 1) {
                    biggest = 1;
                    break;
                } else {
                    int a = Integer.parseInt(versionAtom);// NOSONAR
                    int b = Integer.parseInt(versionBarr[depth]);// NOSONAR
                    if (a > b) {
                        biggest = 1;
                        break;
                    } else if (a < b) {
                        biggest = -1;
                        break;
                    } else {
                        depth++;
                    }
                }
            }
            return biggest;
        }
    }

    @Override
    public int compareVersion() {
        // A positive result means the cache file was written by an older internal version than
        // "4.5".
        String cacheVersion = getSuper().getInternalVersion();
        String targetVersion = "4.5";
        return checkVersion(targetVersion, cacheVersion);
    }

    @Override
    public synchronized Collection<String> getSourceIdsContirbutingToRegistry(
            Class<? extends IRegistryService.RegistryItem> registryItemClass) {
        // Only synchronized sources are considered, matching the stored class name of the registry
        // item.
        List<String> sourcesIds = new ArrayList<>();
        for (Source s : getSuper().getResource()) {
            if (s.getState() == StateType.SYNCHRO) {
                if (s.getContributedRegistry().contains(registryItemClass.getName())) {
                    sourcesIds.add(s.getId());
                }
            }
        }
        return sourcesIds;
    }

    @Override
    public List<URI> getSourceWithCrossReferences() {
        // Lists workspace sources that are synchronized, have an id and recorded a cross-reference
        // contribution.
        return getSuper().getResource().stream()
                .filter(s -> s.getURI() != null && s.getURI().isPlatformResource() && s.getId() != null
                        && s.getState() == StateType.SYNCHRO
                        && s.getContributedRegistry().contains(ICrossReference.class.getName()))
                .map(Source::getURI).collect(Collectors.toList());
    }

    @Override
    public Statistics getStatistics() {
        return new CacheStatistics(getSuper().getResource().size(), getSuper().getElt().size());
    }

    private void notifyContentChanged() {
        // Cancelling before scheduling merges closely spaced notifications into one run 100 ms
        // after the last.
        updateStateJob.cancel();
        updateStateJob.schedule(100);
    }

    @Override
    public void addUpdateTask(String taskName, Runnable task) {
        // The job is stopped and awaited before its subtasks change, so a run never sees the list
        // half-edited; an interruption restores the thread's flag and the task is still added. The
        // job is not rescheduled here.
        updateStateJob.cancel();
        try {
            updateStateJob.join();
        } catch (InterruptedException e) {
            this.logger.debug("interrupted", e);
            Thread.currentThread().interrupt();
        }
        updateStateJob.addSubtask(taskName, task);
    }

    @Override
    public void removeUpdateTask(String taskName) {
        updateStateJob.removeSubtask(taskName);

    }

    @Override
    public Map<URI, MissingCrossReferenceInfo> computeMissingCrossReferenceInfo() {
        // For each INEXISTENT Elt, its users in other existing files are examined, and only the
        // first missing reference found per file is kept. The id is "<missing real id>=><user real
        // id>". The message adds name, file and type parts when present, plus the id only if
        // another part was added, and %-escapes are then decoded. The user Elt's name becomes the
        // suggested location.
        HashMap<URI, MissingCrossReferenceInfo> res = new HashMap<>();
        for (Elt elt : getSuper().getElementInexistent()) {
            for (Elt ref : elt.getUsage()) {
                if (ref.getSource() != elt.getSource() && ref.getSource() != null) {
                    URI file = ref.getSource().getURI();
                    if (file != null && this.modelProvider.exists(file) && res.get(file) == null) {
                        String id = elt.getRealId() + "=>" + ref.getRealId();
                        String message = "";
                        if (elt.getName() != null && !elt.getName().isEmpty()) {
                            message += String.format(Messages.CacheImpl_refIdMissing, elt.getName());
                        }
                        if (elt.getSource() != null && elt.getSource().getUriStr() != null
                                && !elt.getSource().getUriStr().isEmpty()) {
                            message += " (file: " + elt.getSource().getUriStr() + ")";
                        }
                        if (elt.getType() != null && !elt.getType().isEmpty()) {
                            message += " (type: " + elt.getType() + ")";
                        }
                        if (!message.isEmpty()) {
                            message += " (id: " + elt.getRealId() + ")";
                        }

                        message = URI.decode(message);
                        String newLocation = ref.getName();
                        res.put(file, new MissingCrossRefInfo(message, newLocation, id));
                    }
                }
            }
        }
        return res;
    }

    @Override
    public Map<String, String> generateResourcePathPerId(boolean absoluthPath) {
        return SourceImpl.REGISTRY.generateIdSourceMap(absoluthPath, this.modelProvider);
    }

    /**
     * Listens to registry items: removals detach the item's registries from dependent sources at
     * once, while additions only collect dependent sources, which are reparsed together when the
     * batch ends.
     */
    protected class RegistryItemListener implements IRegistryService.IRegistryItemEventListener,
            IRegistryService.IRegistryBatchEventListener {
        /**
         * Filled by handleItemAdded and drained by handleBatchedEvent; being a set, each source is
         * reparsed once per batch however many items it depends on.
         */
        private Collection<Source> toUpdate = new HashSet<>();

        @Override
        public void handleItemUpdated(IRegistryService.IRegistryKey registrationKey, Object item) {
        }

        @Override
        public void handleItemRemoved(IRegistryService.IRegistryKey key, Object item) {
            RegistrationDescriptor obj = (RegistrationDescriptor) item;
            String ID = obj.getRegistrationKey().getProviderFileID();
            try {
                URI techResourceURI = findResourceURIByFileId(ID);
                @SuppressWarnings("rawtypes")
                Map<Class, IRegistryService.IRegistry> regMap = new HashMap<>(); // fetching
                                                                                 // registry
                                                                                 // are
                                                                                 // extensive
                                                                                 // operation,
                                                                                 // so fetch
                                                                                 // only
                                                                                 // once
                for (Class<? extends IRegistryService.RegistryItem> c : obj.getRegistryItemsClass()) {
                    @SuppressWarnings("rawtypes")
                    IRegistryService.IRegistry reg = CacheImpl.this.registryService.getRegistry(c);
                    if (reg != null) {
                        regMap.put(c, reg);
                    }
                }

                Source s = getSuper().getSource(techResourceURI);
                if (s != null) {
                    Set<Source> dependancies = new HashSet<>();
                    for (Elt elt : s.getElt()) {
                        for (Elt u : elt.getUsage()) { // first
                                                       // compute
                                                       // Set<Source>
                                                       // to treat,
                                                       // to avoid
                                                       // treating
                                                       // several
                                                       // times the
                                                       // same file
                            if (u.getSource() != null && u.getSource().getState() == StateType.SYNCHRO) {
                                if (dependancies.add(u.getSource())) {
                                    // this file has never being
                                    // treated so we are handling it now

                                    List<String> registryToRemove = new ArrayList<>();
                                    for (Class<? extends IRegistryService.RegistryItem> regId : obj
                                            .getRegistryItemsClass()) {
                                        @SuppressWarnings("rawtypes")
                                        IRegistryService.IRegistry reg = regMap.get(regId);
                                        if (reg != null) {
                                            reg.unregisterFrom(u.getSource().getId());
                                            registryToRemove.add(regId.getName());
                                        }
                                    }

                                    u.getSource().getContributedRegistry().removeAll(registryToRemove);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                if (sup != null) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }
        }

        @Override
        public void handleItemAdded(IRegistryService.IRegistryKey key, Object item) {
            RegistrationDescriptor obj = (RegistrationDescriptor) item;
            String objID = obj.getRegistrationKey().getProviderFileID();
            URI techResourceURI = findResourceURIByFileId(objID);
            @SuppressWarnings("rawtypes")
            Map<String, IRegistryService.IRegistry> regMap = new HashMap<>(); // fetching
                                                                              // registry
                                                                              // are
                                                                              // extensive
                                                                              // operation,
                                                                              // so fetch
                                                                              // only once
            for (Class<? extends IRegistryService.RegistryItem> c : obj.getRegistryItemsClass()) {
                @SuppressWarnings("rawtypes")
                IRegistryService.IRegistry reg = CacheImpl.this.registryService.getRegistry(c);
                if (reg != null) {
                    regMap.put(c.getName(), reg);
                }
            }

            Source s = getSuper().getSource(techResourceURI);
            if (s != null) {
                for (Elt elt : s.getElt()) {
                    for (Elt u : elt.getUsage()) { // collect the sources
                                                   // using this resource
                        if (u.getSource() != null && u.getSource().getState() == StateType.SYNCHRO) {
                            toUpdate.add(u.getSource());
                        }
                    }
                }
            }
        }

        @Override
        public void handleBatchedEvent() {
            freeMemory(true);
            for (Source s : toUpdate) {
                SafeRunner.run(() -> {
                    handleEvent(new CacheSourceEvent(s.getId(), s.getURI(), null, CacheSourceEvent.Event.UPDATE));
                });
            }
            toUpdate.clear();
        }
    }

}
