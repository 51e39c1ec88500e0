/*
 * Tracks the problem state of indexed resources and reports changes to listeners registered as
 * OSGi services. Its sets and maps record unbuilt, outdated, unparseable, invalid, duplicate-ID,
 * role-discarded and broken-requirement resources, and analyseProblem recomputes missing-element
 * and cross-reference problems from a CacheImpl snapshot. The error kinds of each resource URI are
 * kept as a bitmask in sourceInError, so a resource yields one error-added event when its first
 * kind appears and one error-removed event when its last kind clears. Mutators only queue events;
 * a delayed Eclipse job drains the queue and dispatches them once handleEventTriggered is called
 * from analysis, unlocking or cache initialisation.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.models.IWithDisposable;
import com.drarara.xdi.designer.core.services.IComponentService;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.index.Activator;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implements the disposable contract so the listener tracker opened in the constructor can be
 * closed through dispose.
 */
public class CacheState implements ICacheState, IWithDisposable.IDisposable {

	/**
	 * Elements which are not found by the indexer.
	 */
	private Set<Elt> elementInexistent = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Elements referencing elements that don't exist.
	 */
	private Set<Elt> elementWithRefToElementInexistent = new HashSet<>();

	/**
	 * Sources owning at least one inexistent element as of the last analysis; each member carries
	 * the ERROR bit in sourceInError.
	 */
	private Set<Source> sourceWithElementInexistent = new HashSet<>();

	/**
	 * Sources whose elements use an inexistent element as of the last analysis; each member
	 * carries the CROSSREF bit.
	 */
	private Set<Source> sourceWithRefToElementInexistent = new HashSet<>();

	/**
	 * Sources whose remarks hold the feature-not-found marker; analyseProblem replaces the whole
	 * set, updateFeatureNotFound adjusts one source at a time.
	 */
	private Set<Source> sourceWithfeatureNotFound = Collections.synchronizedSet(new HashSet<>());

	/**
	 * URIs reported by the broken-source provider at the last analysis; each member carries the
	 * BROKEN_REQUIREMENT bit.
	 */
	private Set<URI> sourceWithBrokenRequirement = Collections.synchronizedSet(new HashSet<>());

	private Set<URI> unbuiltResources = new HashSet<>();

	/**
	 * Outdated resources.
	 */
	private Set<URI> outdatedResources = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Resources discarded for a missing role, mapped to the component concerned; each key carries
	 * the LICENSED bit while present.
	 */
	private Map<URI, IComponentService.IComponent> resourceDiscardedByMissingRole = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * Each key carries the PARSE bit in sourceInError while present.
	 */
	private Map<URI, IUnparsedResourceInfo> unparseableResources = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Unlike unparseable resources, entries here set no error bit and queue no event.
	 */
	private Map<URI, IUnparsedResourceInfo> invalidXMLResources = Collections.synchronizedMap(new HashMap<>());

	private Map<URI, IUnparsedResourceInfo> resourcesWithDuplicatedID = Collections.synchronizedMap(new HashMap<>());

	private ServiceTracker<ICacheListener, ICacheListener> cacheListenerTracker;

	/**
	 * Customizer whose listener list the trigger job reads at dispatch time.
	 */
	private CacheListenerServiceTrackerCustomizer cacheListeners;

	public CacheState() {
		// The tracker is bound to the index plug-in's bundle context, so construction needs the
		// activator to be available.
		final BundleContext context = Activator.getDefault().getBundle().getBundleContext();

		cacheListeners = new CacheListenerServiceTrackerCustomizer(context);
		cacheListenerTracker = new ServiceTracker<>(context, ICacheListener.class.getName(), cacheListeners);
		// Opening also picks up ICacheListener services registered before this point.
		cacheListenerTracker.open();
	}

	@Override
	public void dispose() {
		cacheListenerTracker.close();
	}

	/**
	 * Returns the live map rather than a copy, so callers see later changes.
	 */
	public Map<URI, IUnparsedResourceInfo> getInvalidXMLResources() {
		return invalidXMLResources;
	}

	public void addInvalidResource(URI res, IUnparsedResourceInfo ex) {
		if (res != null) {
			invalidXMLResources.put(res, ex);
		}
	}

	public ICacheState.IUnparsedResourceInfo removeInvalidResource(URI res) {
		if (res != null) {
			return invalidXMLResources.remove(res);
		}
		return null;
	}

	public void addUnparsedResource(URI res, IUnparsedResourceInfo ex) {
		if (res != null) {
			unparseableResources.put(res, ex);
			// Sets the PARSE bit; an error-added event is queued only if the resource had no error
			// bits before.
			handleErrorAdded(res, PARSE, null);
		}
	}

	public ICacheState.IUnparsedResourceInfo removeUnparsedResource(URI res) {
		if (res != null) {
			final IUnparsedResourceInfo removed = unparseableResources.remove(res);
			// Clears the PARSE bit even when the resource was not in the map; without a
			// sourceInError entry this does nothing.
			handleErrorRemoved(res, PARSE, null);
			return removed;
		}
		return null;
	}

	public Map<URI, IComponentService.IComponent> getDiscardedByLicense() {
		return resourceDiscardedByMissingRole;
	}

	public Map<URI, IUnparsedResourceInfo> getUnparsedResources() {
		return unparseableResources;
	}

	@Override
	public Collection<URI> getUnbuiltResources() {
		return unbuiltResources;
	}

	public Collection<URI> getOutdatedResources() {
		return outdatedResources;
	}

	/**
	 * Queues no event; returns false when the URI was already present.
	 */
	public boolean addOutdated(URI res) {
		return outdatedResources.add(res);
	}

	public boolean removeOutdated(URI res) {
		return outdatedResources.remove(res);
	}

	public boolean addUnbuilt(URI res) {
		// A null or already-present URI returns false and queues nothing; events use 1 for added
		// and 2 for removed.
		if (res != null && unbuiltResources.add(res)) {
			// Indicate that the resource has been added to the unbuilt resources set.
			notifyListeners(new CacheEventResource(1, CacheEventResource.EventType.UNBUILT, res, null));
			return true;
		}
		return false;
	}

	public boolean removeUnbuilt(URI res) {
		if (res != null && unbuiltResources.remove(res)) {
			// Indicate that the resource has been removed from the unbuilt resources set.
			notifyListeners(new CacheEventResource(2, CacheEventResource.EventType.UNBUILT, res, null));
			return true;
		}
		return false;
	}

	/**
	 * Drains cachedEvent and dispatches each event on a background job; rescheduling it through
	 * handleEventTriggered coalesces bursts of changes.
	 */
	private Job triggerJob = new Job("CacheState Trigger") {

		// Reads the customizer's list on every dispatch, so listeners tracked after construction
		// receive later events.
		private List<ICacheListener> getRegisteredListeners() {
			if (cacheListeners == null)
				return Collections.emptyList();
			return cacheListeners.getListeners();
		}

		// A listener gets an event only if its handleEvent accepts it; resource events are then
		// routed by type, UNBUILT to the build-state callback and ERROR to the error-state
		// callback.
		private void sendEvent(Object o) {
			getRegisteredListeners().forEach(l -> {
				try {
					if (o instanceof CacheEventResource) {
						final CacheEventResource ev = (CacheEventResource) o;
						if (l.handleEvent(ev)) {
							final CacheEventResource.EventType eventType = ev.getEventType();
							if (eventType == CacheEventResource.EventType.UNBUILT) {
								l.resourceBuildStateChanged(ev);
							} else if (eventType == CacheEventResource.EventType.ERROR) {
								l.resourceErrorStateChanged(ev);
							}
						}
					} else if (o instanceof CacheEventURI) {
						final CacheEventURI cEvent = (CacheEventURI) o;
						if (l.handleEvent(cEvent)) {
							l.handleCacheSourceChanged(cEvent);
						}
					}
				} catch (Exception e) {
					// A failing listener is logged and skipped so the remaining listeners still
					// receive the event.
					logger.error(Messages.CacheState_6, e);
				}
			});
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			final List<Object> events = new ArrayList<>();
			boolean eventOccured = false;
			// Copying and clearing under the list's lock means events queued meanwhile by other
			// threads wait for the next run and are not sent twice.
			synchronized (cachedEvent) {
				events.addAll(cachedEvent);
				cachedEvent.clear();
			}

			try {
				for (Object o : events) {
					if (!monitor.isCanceled()) {
						eventOccured = true;
						sendEvent(o);
					} else {
						// On cancellation the current event and all after it are put back in the
						// queue so a later run can dispatch them.
						cachedEvent.addAll(events.subList(events.indexOf(o), events.size()));
						return Status.CANCEL_STATUS;
					}
				}
			} finally {
				// The batch-end callback fires only when at least one event was dispatched, even
				// if a listener call threw.
				if (eventOccured) {
					getRegisteredListeners().forEach(l -> {
						l.handleEventsTriggered();
					});
				}
			}

			return Status.OK_STATUS;
		}
	};

	/**
	 * Error kinds are single bits combined per URI: PARSE 1, CROSSREF 2, LICENSED 4, ERROR 8,
	 * BROKEN_REQUIREMENT 16.
	 */
	private static final int PARSE = 0x0001;

	private static final int CROSSREF = PARSE << 1;

	private static final int ERROR = 0x8;

	private static final int BROKEN_REQUIREMENT = 0x10;

	private static final int LICENSED = 4;

	private List<Object> cachedEvent = Collections.synchronizedList(new ArrayList<>());

	/**
	 * While set, analyseProblem queues events without scheduling the trigger job.
	 */
	private boolean eventsTriggerLocked = false;

	private Logger logger = LogManager.getLogger(CacheState.class);

	public void lockEventTrigger() {
		this.eventsTriggerLocked = true;
	}

	public void unlockEventTrigger() {
		if (eventsTriggerLocked) {
			eventsTriggerLocked = false;
			// Schedules only when a lock was actually held, so an unmatched unlock sends nothing.
			handleEventTriggered();
		}
	}

	/**
	 * Queues the event until the trigger job dispatches it to the listeners.
	 *
	 * @param eventInfo The event to dispatch.
	 */
	private void notifyListeners(CacheEventResource eventInfo) {
		// Does not schedule the job; queued events wait for the next handleEventTriggered.
		cachedEvent.add(eventInfo);
	}

	public void analyseProblem(CacheImpl cache) {
		try {
			logger.debug("Analyzing Problems..."); //$NON-NLS-1$
			final Set<Elt> localElementInexistent = new HashSet<>();
			final Set<Elt> localElementWithRefToElementInexistent = new HashSet<>();
			final Set<Source> localSourceWithElementInexistent = new HashSet<>();
			final Set<Source> localSourceWithRefToElementInexistent = new HashSet<>();

			final List<Elt> cacheElt = new ArrayList<>();
			final List<URI> cacheUnbuilt = new ArrayList<>();
			final List<URI> cacheUnparsable = new ArrayList<>();
			final List<URI> cacheBroken = new ArrayList<>();

			// Fetch from the cache all the potential problems in the resources
			synchronized (cache) {
				// Elements and resources are copied while holding the cache's monitor so the scan
				// below works on a stable snapshot.
				cacheElt.addAll(cache.getSuper().getElt());

				sourceWithfeatureNotFound = Collections.synchronizedSet(cache.getSuper().getResource().stream() //
						.filter(s -> s.getRemark().get("com.stambia.resource.marker.featureNotFound") != null) //$NON-NLS-1$
						.collect(Collectors.toSet()));
			}
			cacheUnbuilt.addAll(getUnbuiltResources());
			cacheUnparsable.addAll(getUnparsedResources().keySet());
			cacheBroken.addAll(getBrokenSource());

			// For each inexistent element, the element, every element using it, its own source and
			// the sources of its users are recorded.
			for (Elt elt : cacheElt) {
				if (elt.getState().equals(StateType.INEXISTENT)) {
					localElementInexistent.add(elt);
					localElementWithRefToElementInexistent.addAll(elt.getUsage());
					if (elt.getSource() != null && localSourceWithElementInexistent.add(elt.getSource())) {
						logger.debug("resource {} with inexistant elt {}", elt.getSource().getId(), elt.getRealId()); //$NON-NLS-1$
					}
					elt.getUsage().stream() //
							.filter(ref -> ref.getSource() != null && localSourceWithRefToElementInexistent.add(ref.getSource())) //
							.forEach(ref -> logger.debug("resource {} with ref on inexistant elt {}", //$NON-NLS-1$
									ref.getSource().getId(), elt.getRealId())); //$NON-NLS-1$
				}
			}

			// Fields are replaced, not cleared, so sets returned earlier by the getters keep their
			// previous contents.
			elementInexistent = localElementInexistent;
			elementWithRefToElementInexistent = localElementWithRefToElementInexistent;

			// Each update diffs the new set against the stored one and queues added or removed
			// error events per changed source.
			updateSourceWithElementInexistent(localSourceWithElementInexistent);
			updateSourceWithRefToElementInexistent(localSourceWithRefToElementInexistent);

			updateBrokenResource(cacheBroken);

			if (!eventsTriggerLocked) {
				handleEventTriggered();
			}
		} catch (Exception ex) {
			logger.error(Messages.CacheState_2, ex);
		}
		logger.debug("Analyzed Problems");
	}

	private Collection<URI> getBrokenSource() {
		// Asks the registered broken-source provider service, through the E4 injector helper, for
		// its current broken resources.
		return E4InjectorHelper.consumeServiceWithResult(ICacheState.IBrokenSourceProvider.class,
				s -> s.getSourceWithBrokenRequirement());
	}

	private void handleEventTriggered() {
		// Cancelling before rescheduling debounces: three calls within 100 ms lead to a single run
		// 100 ms after the last one.
		triggerJob.cancel();
		triggerJob.schedule(100);
	}

	/**
	 * Removes URIs the provider no longer reports, clearing their bit, then adds newly reported
	 * ones and sets their bit.
	 */
	private void updateBrokenResource(Collection<URI> brokenSource) {
		final Iterator<URI> it = sourceWithBrokenRequirement.iterator();
		while (it.hasNext()) {
			final URI resource = it.next();
			if (!brokenSource.contains(resource)) {
				it.remove();
				if (resource != null) {
					handleErrorRemoved(resource, BROKEN_REQUIREMENT, null);
				}
			}
		}

		for (URI s : brokenSource) {
			if (s != null && !sourceWithBrokenRequirement.contains(s)) {
				sourceWithBrokenRequirement.add(s);
				handleErrorAdded(s, BROKEN_REQUIREMENT, null);
			}
		}
	}

	/**
	 * Maps a resource URI to the OR of its error bits; an entry exists only while the resource has
	 * at least one error.
	 */
	private HashMap<URI, Integer> sourceInError = new HashMap<>();

	/**
	 * Clears the given error flags of a source; once no flag remains, an error
	 * removal event is sent.
	 */
	private void handleErrorRemoved(URI s, int errorType, String sourceID) {
		// Example: flags 3 (PARSE and CROSSREF); removing PARSE gives 3 & ~1 = 2, kept with no
		// event; removing CROSSREF then gives 0, the entry is dropped and a removal event is
		// queued.
		final Integer errorFlags = sourceInError.get(s);
		if (errorFlags != null) {
			int flag = errorFlags.intValue();
			flag = flag & ~errorType;
			if (flag == 0) {
				sourceInError.remove(s);
				notifyListeners(
						new CacheEventResource(2, CacheEventResource.EventType.ERROR, s, sourceID));
			} else {
				sourceInError.put(s, flag);
			}
		}
	}

	/**
	 * Example: no entry, adding CROSSREF stores 2 and queues an added event; adding PARSE then
	 * stores 3 with no event because the entry already existed.
	 */
	private void handleErrorAdded(URI s, int errorType, String sourceID) {
		final Integer errorFlags = sourceInError.get(s);

		int flag = errorFlags == null ? errorType : errorFlags.intValue() | errorType;

		if (flag != 0) {
			sourceInError.put(s, flag);
		}

		if (errorFlags == null) {
			notifyListeners(
					new CacheEventResource(1, CacheEventResource.EventType.ERROR, s, sourceID));
		}
	}

	private void updateSourceWithElementInexistent(Set<Source> sourceWithElementInexistent) {
		final Iterator<Source> it = this.sourceWithElementInexistent.iterator();
		while (it.hasNext()) {
			final Source s = it.next();
			// Sources no longer attached to an EMF resource are dropped even if the new analysis
			// still lists them.
			if (s != null && (s.eResource() == null || !sourceWithElementInexistent.contains(s))) {
				it.remove();
				handleErrorRemoved(s.getURI(), ERROR, s.getId());
			}
		}

		// Mutates the caller's set so only sources not already stored remain to be added below.
		sourceWithElementInexistent.removeAll(this.sourceWithElementInexistent);

		for (Source s : sourceWithElementInexistent) {
			if (s != null && !this.sourceWithElementInexistent.contains(s)) {
				this.sourceWithElementInexistent.add(s);
				handleErrorAdded(s.getURI(), ERROR, s.getId());
			}
		}
	}

	private void updateSourceWithRefToElementInexistent(Set<Source> sourceWithRefToElementInexistent) {
		final Iterator<Source> it = this.sourceWithRefToElementInexistent.iterator();
		while (it.hasNext()) {
			final Source s = it.next();
			// Same diff as for inexistent elements, using the CROSSREF bit.
			if (s.eResource() == null || !sourceWithRefToElementInexistent.contains(s)) {
				it.remove();
				logger.debug("CrossRef error removed on {}", s.getURI()); //$NON-NLS-1$
				handleErrorRemoved(s.getURI(), CROSSREF, s.getId());
			}
		}

		sourceWithRefToElementInexistent.removeAll(this.sourceWithRefToElementInexistent);

		for (Source s : sourceWithRefToElementInexistent) {
			if (s != null && !this.sourceWithRefToElementInexistent.contains(s)) {
				this.sourceWithRefToElementInexistent.add(s);
				logger.debug("CrossRef error added on {}", s.getURI()); //$NON-NLS-1$
				handleErrorAdded(s.getURI(), CROSSREF, s.getId());
			}
		}
	}

	/**
	 * Returns the set built by the last analysis; a later analysis swaps in a new set instead of
	 * modifying this one.
	 */
	public Set<Elt> getElementInexistent() {
		return elementInexistent;
	}

	public Set<Source> getSourceWithRefToElementInexistent() {
		return sourceWithRefToElementInexistent;
	}

	public Set<Elt> getElementWithRefToElementInexistent() {
		return elementWithRefToElementInexistent;
	}

	/**
	 * Schedules the trigger job so events queued while the cache was being built are dispatched.
	 */
	public void handleCacheInited() {
		handleEventTriggered();
	}

	/**
	 * Not taken in account without the eclipse job
	 *
	 * @param event
	 */
	public void triggerCacheEvent(CacheEventURI event) {
		// Only queues the event; it is sent on the next run of the trigger job.
		cachedEvent.add(event);
	}

	public Set<URI> getSourceWithBrokenRequirement() {
		return sourceWithBrokenRequirement;
	}

	public Map<URI, String> getFeatureNotFoundResource() {
		final Map<URI, String> result = new HashMap<>();
		// Iterating a synchronized set requires holding its lock, otherwise concurrent add or
		// remove calls could break the loop.
		synchronized (sourceWithfeatureNotFound) {
			for (Source s : sourceWithfeatureNotFound) {
				final URI f = s.getURI();
				// Sources without a URI are left out of the result; each kept URI maps to the
				// marker's remark text.
				if (f != null) {
					result.put(f, s.getRemark().get("com.stambia.resource.marker.featureNotFound")); //$NON-NLS-1$
				}
			}
			return result;
		}
	}

	/**
	 * Membership follows whether the source's remarks currently hold the feature-not-found marker.
	 */
	public void updateFeatureNotFound(Source source) {
		if (source.getRemark().get("com.stambia.resource.marker.featureNotFound") != null) { //$NON-NLS-1$
			sourceWithfeatureNotFound.add(source);
		} else {
			sourceWithfeatureNotFound.remove(source);
		}
	}

	public void removeDiscardedByLicense(URI file, IComponentService.IComponent component) {
		resourceDiscardedByMissingRole.remove(file);
		// Clears the LICENSED bit; the other error bits of the file are kept.
		handleErrorRemoved(file, LICENSED, null);
	}

	public void addDiscardedByLicense(URI file, IComponentService.IComponent component) {
		if (file != null) {
			resourceDiscardedByMissingRole.put(file, component);
			// Sets the LICENSED bit; an added event is queued only if the file had no error bits
			// before.
			handleErrorAdded(file, LICENSED, null);
		}
	}

	@Override
	public Map<URI, IUnparsedResourceInfo> getXMLResourcesWithDuplicatedId() {
		return resourcesWithDuplicatedID;
	}

	@Override
	public void addResourceWithDuplicateIds(URI res, IUnparsedResourceInfo duplicatedIdsInfo) {
		if (res != null) {
			// Records duplicate-ID details without touching sourceInError, so no event is queued.
			resourcesWithDuplicatedID.put(res, duplicatedIdsInfo);
		}
	}

	@Override
	public IUnparsedResourceInfo removeResourceWithDuplicateIds(URI res) {
		if (res != null) {
			return resourcesWithDuplicatedID.remove(res);
		}
		return null;
	}

}
