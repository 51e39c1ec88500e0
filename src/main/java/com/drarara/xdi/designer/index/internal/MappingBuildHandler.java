/*
 * Collects mapping-build triggers from the cache and schedules build and clean jobs for ".map"
 * sources. Listener callbacks only queue events in synchronized lists. handleEventsTriggered
 * drains those lists into the set of source ids to build and the set of URIs to clean, and it does
 * nothing until handleCacheInitialized has set inited. A build job is created through jobFactory
 * only while autobuild is on. That flag mirrors the workspace "description.autobuilding"
 * preference. handleCacheInitializing resets inited and the build set, then cancels and waits for
 * every job in the "MAPPING_BUILD_JOB_FAMILY" family, so events queue again until the next
 * initialization.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.models.IMetaDataInformationsProviderFactory;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.ICacheServiceListener;
import com.drarara.xdi.designer.core.services.ICacheService.SourceState;
import com.drarara.xdi.designer.core.services.IMappingBuildJobFactory;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate.IMappingBuildManager;
import com.drarara.xdi.designer.core.services.IWorkspaceListener;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource.EventType;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI.Type;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.index.internal.MappingBuildDelegateFactory.Result;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Perform mapping build and listen to the index to build the mappings.
 * 
 *
 */
@Component(service = { ICacheListener.class, ICacheServiceListener.class, IMappingBuildManager.class  })
public class MappingBuildHandler implements ICacheListener, ICacheServiceListener, IMappingBuildManager {
	
	// Preference node and key read in bind and updateAutoBuild to follow the workspace autobuild
	// setting.
	private static final String RESOURCE_PLUGIN_ID = "org.eclipse.core.resources"; //$NON-NLS-1$
	private static final String AUTOBUILD_PREFERENCE_KEY = "description.autobuilding"; //$NON-NLS-1$

	
	
	/**
	 * used to prevent two job to be run simultaneously
	 */
	ISchedulingRule mutexRule = new ISchedulingRule() {
		
		// Conflicts only with this same instance, so jobs given this rule run one at a time, and
		// it never blocks jobs with other rules.
		public boolean isConflicting(ISchedulingRule rule) {
			if(rule ==this){
				return true;
			}else{
				return false;
			}
		}
		
		// Containment follows the identity check, so the rule contains only itself.
		public boolean contains(ISchedulingRule rule) {
			return isConflicting(rule);
		}
	};
	
	/**
	 * mapping already prebuilt in this session
	 */
	Set<String> preBuiltMappingId = Collections.synchronizedSet(new HashSet<>());
	/**
	 * mapping that should be built (they are sent to the {@link #delegateBuilder}.
	 */
	Set<String> mappingIdToBuild = Collections.synchronizedSet(new HashSet<>());
	
	/**
	 * mapping that should be cleaned, sent to the {@link #delegateBuilder}
	 */
	Set<URI> mappingToClean = Collections.synchronizedSet(new HashSet<>());
	/**
	 * The delegate which will do the building of the mapping
	 */
	IMappingBuilderDelegate delegateBuilder;
	
	@Reference(service = IMetaDataInformationsProviderFactory.class)
	IMetaDataInformationsProviderFactory mdipf =null;
	
	@Reference(service = XDIModelURIResolver.class)
	XDIModelURIResolver modelResolver;
	
	@Reference(service = ICacheService.class)
	ICacheService cacheService;
	
	@Reference(service = IMappingBuildJobFactory.class)
	IMappingBuildJobFactory jobFactory;
	
	// Buffers for listener callbacks, drained and cleared by handleEventsTriggered once inited is
	// true.
	private List<CacheEventResource> cachedEventResource = Collections.synchronizedList(new ArrayList<>());
	private List<CacheEventURI> cachedEventURI = Collections.synchronizedList(new ArrayList<>());
	
	// Guards bind so the preference listener is registered only on the first bind, even if the
	// delegate is rebound.
	private boolean listeningToResource =false;
	
	// SYNCHRONIZED events received before the cache service was initialized, replayed in
	// handleCacheInitialized.
	private List<CacheEventURI> unHandledEvents = Collections.synchronizedList(new ArrayList<>());
	/**
	 * last job created to delegate work.
	 */
	Job lastJob;
	
	/**
	 * True once the cache has been initialized
	 */
	private boolean inited = false;
	
	// Set after the first initializeApplication, even when it fails, so workspace listening is
	// attempted once.
	private boolean applicationInited = false;
	
	/**
	 * True if a new mapping has been added to the mapping to build list and a new build job must be scheduled
	 */
	boolean hasNewMappingToBuild = false;

	// Volatile because the preference listener writes it while event handlers on other threads
	// read it.
	private volatile boolean autobuild = false;

	private IEclipsePreferences autoBuildPreferences;
	
	/**
	 * LOGGER
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	private MappingBuildDelegateFactory jobDelegateFactory = new MappingBuildDelegateFactory();
	
	// Build requests made before cache init, held as raw URIs and turned into source ids by
	// handleEventsTriggered.
	private Collection<URI> askedForBuild = new HashSet<>();
	
	// Re-reads the value (default true when unset) and calls handleEventsTriggered, so mappings
	// queued while autobuild was off get scheduled as soon as it is turned on.
	private void updateAutoBuild(PreferenceChangeEvent event) {
		if(event.getKey().equals(AUTOBUILD_PREFERENCE_KEY)) {
			this.autobuild = this.autoBuildPreferences.getBoolean(AUTOBUILD_PREFERENCE_KEY, true);
			handleEventsTriggered();
		}
	}

	// If the instance preference node is null, autobuild keeps its initial false and no listener
	// is added.
	@Reference(name = "builderDelegate", service = IMappingBuilderDelegate.class)
	public void bind(IMappingBuilderDelegate b){
		this.delegateBuilder  = b;
		if(this.listeningToResource ==false){
			this.autoBuildPreferences = InstanceScope.INSTANCE.getNode(RESOURCE_PLUGIN_ID);
			if( this.autoBuildPreferences != null) {
				this.autoBuildPreferences.addPreferenceChangeListener(this::updateAutoBuild);
				this.autobuild = this.autoBuildPreferences.getBoolean(AUTOBUILD_PREFERENCE_KEY, true);
			}
			this.listeningToResource = true;
		}
	}
	// Clears the field only for the bound instance, so unbinding an old delegate after a new one
	// was bound keeps the new one.
	public void unbind(IMappingBuilderDelegate b){
		if(b == this.delegateBuilder){
			this.delegateBuilder = null;
		}
	}
	

	/**
	 * Add the mapping to build
	 */
	private void handleResourceBuildStateChanged(CacheEventResource event) {
		// Type 1 queues the source, and the flag is raised only when the id was not already in the
		// set, so a repeated event schedules no extra job. Any other type removes the source from
		// the set.
		if(event.getType() == 1){
			if (this.mappingIdToBuild.add(this.cacheService.getSourceId(event.getResourceInfo()))) {
				this.hasNewMappingToBuild = true;	
			}
		}else {
			this.mappingIdToBuild.remove(this.cacheService.getSourceId(event.getResourceInfo()));
		}
	}

	/**
	 * Remove the mapping from the build list on type 1,
	 * add the mapping back to the build list on type 2.
	 */
	private void handleResourceErrorStateChanged(CacheEventResource event) {
		// Type 1 drops the source from the build set. Type 2 puts it back and raises the flag even
		// if the id was already present. Other types change nothing.
		if(event.getType() == 1){
			this.mappingIdToBuild.remove(this.cacheService.getSourceId(event.getResourceInfo()));
		}else if(event.getType() == 2){
			this.mappingIdToBuild.add(this.cacheService.getSourceId(event.getResourceInfo()));
			this.hasNewMappingToBuild = true;
		}
	}

	// Only queues the event; processing happens in handleEventsTriggered.
	@Override
	public void resourceBuildStateChanged(CacheEventResource event) {
		cachedEventResource.add(event);
	}

	@Override
	public void resourceErrorStateChanged(CacheEventResource event) {
		cachedEventResource.add(event);
	}

	// Accepts only ".map" resources, and only when autobuild is on, the event is an ERROR of type
	// 1, or it is UNBUILT. For example, with autobuild off, UNBUILT on "a.map" gives true and
	// ERROR type 2 gives false. An exception while reading the extension yields false.
	@Override
	public boolean handleEvent(CacheEventResource event) {
		if( (autobuild || (event.getEventType() == EventType.ERROR && event.getType() == 1) || event.getEventType() == EventType.UNBUILT )){
			try{
				if(event.getResourceInfo()!=null && "map".equals(event.getResourceInfo().fileExtension())) { //$NON-NLS-1$
					return true;
				}
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	

	@Override
	public boolean handleEvent(CacheEventURI event) {
		// With autobuild off, a synchronized ".map" source is queued for cleaning. Any ".map" URI
		// event is accepted whatever the autobuild state.
		if(!autobuild && (event.getType() == Type.SYNCHRONIZED && event.getModelURI() != null  && "map".equals(event.getModelURI().fileExtension()))) { //$NON-NLS-1$
			this.mappingToClean.add(event.getModelURI());
		}
		if (event != null && event.getModelURI() != null && "map".equals(event.getModelURI().fileExtension())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	// ERROR and UNBUILT events go to their handlers; other event types are dropped.
	private void handleCachedResourceEvent(CacheEventResource ev) {
		if(ev.getEventType() == EventType.ERROR) {
			handleResourceErrorStateChanged(ev);
		}else if(ev.getEventType() == EventType.UNBUILT) {
			handleResourceBuildStateChanged(ev);
		}
	}
	
	// Synchronized so only one drain runs at a time. Before init it returns at once and the queued
	// events wait.
	@Override
	public synchronized void handleEventsTriggered() {
		if(!inited ) {
			return;
		}
		// URI events are processed before resource events. Each runs under SafeRunner, so one
		// failing event does not stop the rest, and both lists are cleared afterwards.
		synchronized (cachedEventURI) {
			cachedEventURI.stream().forEach(e  -> SafeRunner.run(() -> 
				handleCachedEvent(e)
			));
			cachedEventURI.clear();
		}
		synchronized (cachedEventResource) {
			cachedEventResource.stream().forEach(e  -> SafeRunner.run(() -> 
				handleCachedResourceEvent(e)
			));
			cachedEventResource.clear();
		}
		if(delegateBuilder == null) {
			logger.trace("Pending mapping because waiting for a delegate builder");
		}
		//Clean deprecated mapping
		askForClean(Collections.emptyList());
		
		// Deferred requests become source ids only when the cache reports the source as
		// synchronized; the rest are dropped with the clear.
		if(!askedForBuild.isEmpty()) {
			for(URI u : askedForBuild) {
				SourceState s = this.cacheService.getSourceState(u);
				if(s!=null  && s.isSync()) {
					this.mappingIdToBuild.add(s.getSourceId());
					this.hasNewMappingToBuild  = true;
				}
				
			}
			askedForBuild.clear();
		}
		
		// Needs autobuild, a non-empty set and the flag. The flag is reset before scheduling, so a
		// later call schedules another job only after a new id is added.
		if(autobuild && !mappingIdToBuild.isEmpty() && this.hasNewMappingToBuild) {
			this.hasNewMappingToBuild = false;
			Result res = jobDelegateFactory.createBuildDelegate(this);
			this.lastJob = this.jobFactory.createJob(Messages.MappingBuildHandler_0, res.delegate, res.rule,"MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
			logger.trace("Scheduling Build Job ..."); //$NON-NLS-1$
			this.lastJob.schedule();
			
		}else if(!autobuild){
			logger.trace("build Job not created because autobuild is off"); //$NON-NLS-1$
		}else{
			logger.trace("build Job not created because no new mapping to build"); //$NON-NLS-1$
		}
	}
	@Override
	public void handleCacheSourceChanged(CacheEventURI event) {
		cachedEventURI.add(event);
	}
	
	// A null source state counts as unchanged.
	private boolean hasModelChangedSinceLastBuildAttempt(URI modelURI) {
		SourceState srcState = this.cacheService.getSourceState(modelURI);
		if(srcState==null) {
			return false;
		}
		XMLGregorianCalendar d =srcState.getLastBuildAttempt();
		// A missing last build attempt counts as changed. For example, an attempt at 10:00 with
		// the file dated 10:05 compares as lesser and gives true. An indeterminate comparison does
		// not count as a change.
		boolean modelChanged =  d == null ||d.compare(srcState.getDateFile()) <0;
		
		// With the model itself unchanged, it is rebuilt only when every dependency is
		// synchronized and a platform resource, and at least one was scanned after the last
		// attempt; the first dependency failing these checks stops the loop with false.
		if(!modelChanged) {
			// Requires delegateBuilder to be bound whenever the model itself is unchanged.
			Collection<String> dependanciesId = this.delegateBuilder.getAllDependancies(modelURI);
			for(String s : dependanciesId) {
				URI dependencyURI =this.cacheService.findResourceURIByFileId(s);
				SourceState dependancy =this.cacheService.getSourceState(dependencyURI);
				if(dependancy != null && dependancy.isSync() && dependencyURI.isPlatformResource()) {
					// One newer dependency is enough to keep the result true. With no
					// dependencies the result stays false.
					modelChanged |=  d.compare(dependancy.getLastScan()) <0 ;
				}else {
					modelChanged = false;
					break;
				}
			}
		}
		return modelChanged;
	}
	/**
	 * mark the mapping as to be build later
	 */
	private void handleCachedEvent(CacheEventURI event) {
		// Before cache init only SYNCHRONIZED events are kept for replay; the other types are
		// discarded.
		if(!this.cacheService.isInit()) {
			if(event.getType()==Type.SYNCHRONIZED) {
				unHandledEvents.add(event);
			}
			return;
		}
		switch (event.getType()) {
			case SYNCHRONIZED:
			{
				if(this.hasModelChangedSinceLastBuildAttempt(event.getModelURI())) {
					if(this.mappingIdToBuild.add(event.getSourceID())) {
						this.hasNewMappingToBuild = true;
					}
				}
				break;
			}
			// A removed or missing source leaves the build and prebuilt sets and is queued so its
			// generated files are cleaned.
			case REMOVED:
			case INEXISTED:
				this.mappingIdToBuild.remove(event.getSourceID());
				this.preBuiltMappingId.remove(event.getSourceID());
				this.mappingToClean.add(event.getModelURI());
				break;
			// A duplicate is cleaned only when it is a ".map" model.
			case DUPLICATED:
				if ("map".equals(event.getModelURI().fileExtension())) { //$NON-NLS-1$
					this.mappingToClean.add(event.getModelURI());	
				}
				break;
			default:
				break;
		}
	}
	
	// Starts workspace listening only when an IApplicationContext service is registered. A failure
	// is logged, not thrown.
	private void initializeApplication() {
		org.osgi.framework.Bundle b = Platform.getBundle("com.drarara.xdi.designer.index"); //$NON-NLS-1$
		BundleContext ctx  = b.getBundleContext();
        //Only when an application context is registered
        ServiceReference[] sr;
		try {
			sr = ctx.getServiceReferences(IApplicationContext.class.getName(), null);
			if (sr != null && sr.length > 0) {
				E4InjectorHelper.consumeService(IWorkspaceListener.class, s -> {
					s.listenWorkspace();
				});
			}
		} catch (Exception e) {
			logger.error("Unable to register IWorkspaceListener", e); //$NON-NLS-1$
		} 
		applicationInited = true;
	}
	@Override
	public void handleCacheInitialized() {
		if(!this.applicationInited) {
			initializeApplication();
		}
		
		
		// inited must be true before askForClean below, or it would only queue the URIs.
		if(!this.inited) {
			this.inited = true;
		}
		// Cleans what accumulated before init, then replays deferred events and unbuilt sources,
		// then calls handleEventsTriggered to schedule the build.
		askForClean(this.mappingToClean);

		synchronized (unHandledEvents) {
			for(CacheEventURI e : this.unHandledEvents) {
				SourceState state =this.cacheService.getSourceState(e.getModelURI());
				// A queued URI that the cache no longer knows is not built.
				if(state != null && !state.isBuilt() && state.mayBeBuilt()) {
					this.mappingIdToBuild.add(e.getSourceID());
					this.hasNewMappingToBuild = true;
				}
			}
			unHandledEvents.clear();
		}
		Collection<URI> c = this.cacheService.getCacheState().getUnbuiltResources();
		// Iterates under the collection's own lock. A source is queued only if synchronized, with
		// no missing cross reference and no broken requirement; an exception for one URI skips
		// just that URI.
		synchronized(c) {
			for(URI uri: c){
				try{
					SourceState s = this.cacheService.getSourceState(uri);
					if(s!=null && s.isSync() && !s.isMissingCrossReference() && !s.hasBrokenRequirements() ) {
						this.mappingIdToBuild.add(s.getSourceId());
						this.hasNewMappingToBuild= true;
					}
				}catch (Exception ex) {
				}
	
			}
		}
		if(!this.mappingToClean.isEmpty()) {
			synchronized (mappingToClean) {
				Result res = jobDelegateFactory.createCleanDeprecatedDelegate(this);
				Job cleanJob = this.jobFactory.createJob(Messages.MappingBuildHandler_155,res.getDelegate(),res.getSchedulingRule() ,"MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
				mappingToClean.clear();
				cleanJob.schedule();
			}
			
		}
		
		handleEventsTriggered();
	}
	@Override
	public void handleCacheInitializing() {
		// Clearing inited first makes incoming events queue instead of being processed while jobs
		// are cancelled.
		this.inited = false;
		this.mappingIdToBuild.clear();
		Job.getJobManager().cancel("MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
		try {
			// Waits for cancelled jobs to finish. An interrupt is re-asserted on the thread, and a
			// cancelled wait is only logged.
			Job.getJobManager().join("MAPPING_BUILD_JOB_FAMILY", new NullProgressMonitor()); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}catch(OperationCanceledException ex) {
			logger.warn("ICacheService.MAPPING_BUILD_JOB_FAMILY cancelled",ex); //$NON-NLS-1$
		}
		if(lastJob !=null) {
			// If cancel returns false the job is running, so the method blocks until it ends.
			if(!lastJob.cancel()) {
				try {
					lastJob.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	/**
	 * Prebuild the resource by deleting the file and then recalling prebuild.
	 * Delete files if the {@link #delegateBuilder} failed to build the mapping.
	 * 
	 * @param resource
	 */
	public void prebuildMapping(Resource resource){
		// Old prebuilt files are deleted and the id dropped first, whatever happens. The id is
		// re-added only after a successful prebuild. Any Throwable during prebuild deletes the
		// partial files again and leaves the id out.
		String id = cacheService.getSourceId(resource.getURI());
		try {
			for( String s : this.delegateBuilder.getPrebuiltFilesPath(resource.getURI())){
				Files.deleteIfExists(Paths.get(s));
			}
		}catch(Exception e) {
			logger.error(() ->  "Failed to deleted previously prebuilt files for " +resource.getURI() ,e); //$NON-NLS-1$
		}finally {
			this.preBuiltMappingId.remove(id);
		}
		if(this.delegateBuilder.canBeBuilt(resource)){
			try {
				this.delegateBuilder.prebuildMapping(resource);
				this.preBuiltMappingId.add(id);
			}catch(Throwable ex){
				logger.warn(() ->  Messages.MappingBuildHandler_152 +resource.getURI(),ex);
				try {
					for( String s : this.delegateBuilder.getPrebuiltFilesPath(resource.getURI())){
						Files.deleteIfExists(Paths.get(s));
					}
				}catch(Exception e) {
					logger.warn("unexpected", e); //$NON-NLS-1$
				}finally {
					this.preBuiltMappingId.remove(id);
				}
			}
		}
	}

	/**
	 * Ask for the build of the mapping files of the collection of URI
	 * 
	 * @param mappingFile
	 */
	public void askForBuild(Collection<URI> mappingFile) {
		// A null collection is ignored.
		if(mappingFile==null) {
			return;
		}
		// Before cache init the URIs are kept unfiltered, except for null, for
		// handleEventsTriggered to resolve later.
		if(!this.cacheService.isInit()) {
			this.askedForBuild.addAll(mappingFile);
			this.askedForBuild.remove(null);
		}else {
			AtomicBoolean added = new AtomicBoolean(false);
			// After init only ".map" URIs with a synchronized state are queued. For example,
			// ["a.map" synchronized, "b.xml"] queues only a's id, and handleEventsTriggered runs
			// only when something was queued.
			mappingFile.stream()
				.filter( uri -> (uri !=null && "map".equals(uri.fileExtension()))) //$NON-NLS-1$
				.map( uri -> this.cacheService.getSourceState(uri))
				.filter( srcSt -> (srcSt!=null && srcSt.isSync()))
				.forEach(srcSt -> {
					this.mappingIdToBuild.add(srcSt.getSourceId());
					this.hasNewMappingToBuild = true;
					added.set(true);
				});
			if(added.get()) {
				handleEventsTriggered();
			}
		}
	}
	// URIs always accumulate, but a clean job is created only after init. Holding the set's lock
	// while the delegate is created and the set cleared keeps other threads from adding URIs
	// between those two steps.
	public void askForClean(Collection<URI> mappings){
		synchronized(mappingToClean) {
			this.mappingToClean.addAll(mappings);
		}
		if(!inited ) {
			return;
		}
		if(!this.mappingToClean.isEmpty()) {
			synchronized (mappingToClean) {
				Result res = jobDelegateFactory.createCleanDeprecatedDelegate(this);
				Job cleanJob = this.jobFactory.createJob(Messages.MappingBuildHandler_155,res.getDelegate(),res.getSchedulingRule() ,"MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
				mappingToClean.clear();
				cleanJob.schedule();
			}
			
		}
	} 

	@Override
	public void forceBuild(Resource resource) throws Exception {
		logger.trace("Force build on {}",resource.getURI()); //$NON-NLS-1$
		// Puts waiting jobs of the family to sleep so they do not start before the forced build.
		Job.getJobManager().sleep("MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$

		Result res = jobDelegateFactory.createForceBuildDelegate(this, resource);
		Job job = this.jobFactory.createJob(Messages.MappingBuildHandler_0, res.delegate, res.rule, "MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
		
		job.setUser(true);
		job.schedule();
		// Blocks the caller until the forced build job finishes.
		job.join();
		logger.trace("Force build performed"); //$NON-NLS-1$
	}

	@Override
	public void triggerBuild(Collection<URI> filesToBuild) {
		logger.trace("Build triggerred "); //$NON-NLS-1$
		// Same sequence as forceBuild, but the caller does not wait for the job.
		Job.getJobManager().sleep("MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$

		Result res = jobDelegateFactory.createTriggeredBuildDelegate(this, filesToBuild);
		Job job = this.jobFactory.createJob(Messages.MappingBuildHandler_0, res.delegate, res.rule, "MAPPING_BUILD_JOB_FAMILY"); //$NON-NLS-1$
		
		job.setUser(true);
		job.schedule();
		logger.trace("Triggered Build scheduled"); //$NON-NLS-1$
	}
}
