/*
 * Keeps a graph of cached sources in which an edge runs from a referenced source to each source
 * that references it, so a node's outgoing edges lead to its dependants and its incoming edges to
 * its requirements. Cache events rebuild a source's incoming edges, and a full rebuild runs
 * between handleCacheInitializing and handleCacheInitialized, with events and monitoring ignored
 * while the initializing flag is set. Graph edits set graphChanged, and the map from each source
 * to the broken sources it depends on is recomputed by Visitor only on the next read after that.
 * Monitor records which ids would be impacted by a change to the requested models and collects the
 * changed ids, which getInvalidatedModelsId hands out and clears.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = { ICacheListener.class, ICacheService.ICacheServiceListener.class, ICacheState.IBrokenSourceProvider.class,
		ICacheService.IDependenciesGraphAnalyzer.class })
public class DependencyGraphHandler implements ICacheListener, ICacheService.ICacheServiceListener, ICacheState.IBrokenSourceProvider,
        ICacheService.IDependenciesGraphAnalyzer {

	// Replaced by a new instance in handleCacheInitializing, so code reading it should not hold an
	// older reference across a cache initialization.
	private Graph dependanciesGraph = new Graph();

	class Visitor {

		/**
		 * Sources found broken in the first pass; the DFS does not descend below them in that
		 * pass.
		 */
		Set<Source> brokenSrc = new HashSet<>();

		/**
		 * Broken source to every source reachable through its outgoing edges, that is, every
		 * direct or indirect dependant.
		 */
		HashMap<Source, Set<Source>> dependanciesPerBrokenSrc = new HashMap<>();

		Graph g;

		/**
		 * runs DFS an graph. first round identify broken elements
		 * 
		 * second round propagate brokenness information. Once broken node is found, goes trough
		 * all outgoing edges and collects the reached nodes as its dependants.
		 */
		void acceptDFS(Graph g) {
			// Example: A references B, and B has a mandatory element whose state is INEXISTENT, so
			// the edge is B -> A. Pass one adds B to brokenSrc, and pass two gives B -> {A}.
			this.g = g;

			Set<Source> visited = new HashSet<>();
			synchronized (g.nodes) {
				for (Source s : g.nodes) {
					visitDFS(s, visited, Mode.DETECT_BROKEN);
				}
			}

			for (Source s : brokenSrc) {
				Set<Source> brokenDependants = null;
				dependanciesPerBrokenSrc.put(s, brokenDependants = new HashSet<>());
				// Each broken source gets its own visited set, so a dependant shared by two broken
				// sources is collected under both.
				visitDFS(s, brokenDependants, Mode.TRAVERSE_ALL);
			}
		}

		/**
		 * A source counts as broken as soon as one mandatory element is INEXISTENT; with no
		 * mandatory elements it is not broken.
		 */
		boolean isBroken(Source s) {
			boolean broken = false;
			for (Elt e : s.getMandatoryElt()) {
				if (e.getState() == StateType.INEXISTENT) {
					broken = true;
					break;
				}
			}
			return broken;
		}

		void visitDFS(Source s, Collection<Source> visited, Mode mode) {
			if (mode == Mode.DETECT_BROKEN && isBroken(s)) {
				brokenSrc.add(s);
			} else {
				// In TRAVERSE_ALL mode the broken check is skipped, so the walk goes on through
				// dependants that are themselves broken.
				for (Source to : g.outgoingEdges.get(s)) {
					if (visited.add(to)) {
						visitDFS(to, visited, mode);
					}
				}
			}
		}
	}

	class Monitor {

		/**
		 * Ids asked for through monitorObject; each is walked only the first time it is added.
		 */
		Set<String> monitoredId = Collections.synchronizedSet(new HashSet<String>());
		/**
		 * Every source that a monitored id requires, directly or transitively, as found by
		 * DependencyVisitor.
		 */
		Set<String> monitoredDependencies = Collections.synchronizedSet(new HashSet<String>());

		/**
		 * sourceID -> impacted sourceIDs
		 */
		Map<String, Collection<String>> monitoredImpact = Collections.synchronizedMap(new HashMap<String, Collection<String>>());

		/**
		 * Ids changed since the last consumeInvalidated, plus every id they impact according to
		 * monitoredImpact.
		 */
		Set<String> toInvalidate = Collections.synchronizedSet(new HashSet<String>());

		public Monitor() {
		}

		public void monitorObject(Collection<String> ids) {
			// Returns at once while the cache is initializing; handleCacheInitialized clears the
			// flag before it monitors, so its ids are not lost.
			if (initializing) {
				return;
			}

			Set<String> toMonitor = new HashSet<String>();
			for (String s : ids) {
				if (monitoredId.add(s)) {
					toMonitor.add(s);
				}
			}

			DependencyVisitor v = new DependencyVisitor();
			v.acceptDFS(toMonitor);

			// Impacts add to those of earlier calls, in a new set, so that no set being read changes.
			v.impactedByChange.forEach((dependency, impacted) -> monitoredImpact.merge(dependency, impacted,
					(known, added) -> Stream.concat(known.stream(), added.stream()).collect(Collectors.toSet())));
			monitoredDependencies.addAll(v.uris.keySet());
		}

		private void handleObjectChange(String id) {
			if (initializing) {
				return;
			}

			// Only changes to a monitored id or to one of its requirements are recorded. If the id
			// is already pending, its descendants were gathered when it was added.
			if (monitoredId.contains(id) || monitoredDependencies.contains(id)) {
				if (toInvalidate.add(id)) {
					gatherDescendant(id, toInvalidate);
				}
			}

		}

		/**
		 * Example: A is monitored, A references B and B references C, so the map holds B -> {A}
		 * and C -> {B}. A change to C adds C, then B, then A.
		 */
		private void gatherDescendant(String id, Collection<String> handled) {
			Collection<String> imp = monitoredImpact.get(id);
			if (imp != null) {
				for (String s : imp) {
					if (handled.add(s)) {
						gatherDescendant(s, handled);
					}
				}
			}
		}

		private void doUpdate() {
			// Set by handleCacheSourceChanged, since a graph edit can change which sources each
			// monitored id requires.
			if (updated) {
				monitoredDependencies.clear();
				monitoredImpact.clear();
				Set<String> toMonitor = new HashSet<>();
				synchronized (monitoredId) {
					for (String id : monitoredId) {

						// Monitored ids whose source has left the graph are dropped here and stop
						// being monitored.
						Source src = dependanciesGraph.srcById.get(id);
						if (src != null) {
							toMonitor.add(id);
						}
					}

					// The set is emptied so that monitorObject, which walks only ids new to it,
					// re-adds and re-walks every survivor. The lock on monitoredId is held
					// throughout.
					monitoredId.clear();
					monitorObject(toMonitor);
					updated = false;
				}
			}
		}

		public Collection<String> consumeInvalidated() {
			// The dependency data is refreshed before the pending ids are read, so changes after a
			// graph edit are matched against the current requirements.
			doUpdate();
			Set<String> res;
			// The copy and the clear happen under one lock, so an id added by handleObjectChange
			// in between cannot be cleared without being returned.
			synchronized (toInvalidate) {
				res = new HashSet<String>(toInvalidate);
				toInvalidate.clear();
			}
			return res;
		}
	}

	enum Mode {
		DETECT_BROKEN, TRAVERSE_ALL;
	}

	class Graph {
		/**
		 * set of sources
		 */
		Set<Source> nodes = Collections.synchronizedSet(new HashSet<Source>());
		Map<String, Source> srcById = Collections.synchronizedMap(new HashMap<String, Source>());
		/**
		 * source -> incoming
		 */
		Map<Source, Set<Source>> incomingEdges = Collections.synchronizedMap(new HashMap<Source, Set<Source>>());
		/**
		 * source -> outgoing
		 */
		Map<Source, Set<Source>> outgoingEdges = Collections.synchronizedMap(new HashMap<Source, Set<Source>>());

		/**
		 * Removes the node and every edge touching it. The monitor is told of the id even when no
		 * node had that id.
		 */
		boolean deleteNode(String id) {
			boolean res = false;

			Source s = srcById.remove(id);

			if (s != null) {
				res = nodes.remove(s);

				boolean hadEdges = false;
				// Both maps are always checked, so the edge sets of the source are dropped from
				// each.
				hadEdges |= incomingEdges.remove(s) != null;
				hadEdges |= outgoingEdges.remove(s) != null;
				if (hadEdges) {
					for (Set<Source> l : incomingEdges.values()) {
						l.remove(s);
					}
					for (Set<Source> l : outgoingEdges.values()) {
						l.remove(s);
					}
					res = true;
				}
			}
			monitor.handleObjectChange(id);
			return res;
		}

		/**
		 * Returns false for null or a source that is already a node, and then leaves its edges
		 * untouched.
		 */
		boolean createNode(Source s) {
			if (s != null && nodes.add(s)) {
				incomingEdges.put(s, new HashSet<Source>());
				outgoingEdges.put(s, new HashSet<Source>());
				srcById.put(s.getId(), s);
				monitor.monitorObject(Collections.singletonList(s.getId()));
				return true;
			}
			return false;
		}

		/**
		 * Prints one line per edge in a Graphviz-like form, with each node labelled by id, a
		 * literal backslash-n and the decoded last URI segment without fragment, or the id when
		 * there is no URI.
		 */
		public void dump() {
			StringBuffer buf = new StringBuffer();

			synchronized (nodes) {

				for (Source s : nodes) {

					String name = s.getURI() == null ? s.getId() : s.getURI().trimFragment().lastSegment();
					name = URI.decode(name);
					name = "\\n" + name;
					for (Source o : outgoingEdges.get(s)) {
						String name2 = o.getURI() == null ? o.getId() : o.getURI().trimFragment().lastSegment();
						name2 = URI.decode(name2);
						name2 = "\\n" + name2;
						buf.append("\"" + s.getId() + name + "\" -> \"" + o.getId() + name2 + "\";\n");
					}
				}
			}
			System.out.println(buf.toString());

		}

		/**
		 * Both sources must already be nodes, since the edge sets are read without a null check.
		 * The change is reported for from, the required source.
		 */
		boolean removeEdge(Source from, Source to) {
			boolean res = false;
			res |= outgoingEdges.get(from).remove(to);
			res |= incomingEdges.get(to).remove(from);
			if (res) {
				monitor.handleObjectChange(from.getId());
			}
			return res;
		}

		/**
		 * Missing endpoints become nodes first. The change is reported for to, the dependant, and
		 * the result is true whether or not the edge existed.
		 */
		boolean createEdge(Source from, Source to) {
			if (!nodes.contains(from)) {
				createNode(from);
			}
			if (!nodes.contains(to)) {
				createNode(to);
			}
			incomingEdges.get(to).add(from);
			outgoingEdges.get(from).add(to);
			monitor.handleObjectChange(to.getId());
			return true;
		}
	}

	class DependencyVisitor {

		Map<String, URI> uris = new HashMap<String, URI>();
		/**
		 * Id of a required source to the ids that change when it changes.
		 */
		Map<String, Collection<String>> impactedByChange = new HashMap<String, Collection<String>>();

		/**
		 * retrieves "all" references.
		 */
		void visitDFS(Source s, Collection<Source> visited) {
			// Walks incoming edges, that is, from a source toward what it requires. Each edge is
			// recorded in impactedByChange even when the required source was already visited.
			for (Source from : dependanciesGraph.incomingEdges.get(s)) {
				Collection<String> impacts = impactedByChange.get(from.getId());
				if (impacts == null) {
					impactedByChange.put(from.getId(), impacts = new HashSet<String>());
				}
				impacts.add(s.getId());
				if (visited.add(from)) {
					// The URI may be null; callers filter for that where they need to.
					uris.put(from.getId(), from.getURI());
					visitDFS(from, visited);
				}
			}
		}

		/**
		 * One visited set is shared by all start ids, so a requirement common to several ids is
		 * walked once. Start ids are not added to uris unless another start reaches them.
		 */
		void acceptDFS(Collection<String> ids) {
			Set<Source> visited = new HashSet<>();
			for (String id : ids) {
				Source n = dependanciesGraph.srcById.get(id);
				if (n != null) {
					visitDFS(n, visited);
				}
			}
		}
	}

	@Reference(service = ICacheService.class)
	private ICacheService cacheService;

	@Reference
	private XDIModelURIResolver modelResolver;

	/**
	 * source -> broken sources it depends on
	 */
	private HashMap<Source, Collection<Source>> brokenSrc = new HashMap<>();

	private boolean graphChanged = false;
	private boolean updated = false;

	private boolean initializing = false;
	private Monitor monitor = new Monitor();

	@Override
	public void resourceBuildStateChanged(CacheEventResource event) {

	}

	@Override
	public void resourceErrorStateChanged(CacheEventResource event) {

	}

	@Override
	public boolean handleEvent(CacheEventResource event) {
		return false;
	}

	// Null URIs are not tracked. With platform:/resource/p/indy.build/a.md the segments are
	// resource, p, indy.build, so the third segment matches and the URI is skipped.
	private boolean track(URI uri) {
		if (uri != null) {
			if (uri.segmentCount() > 2 && "indy.build".equals(uri.segment(2))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean handleEvent(CacheEventURI event) {
		// Events are declined during initialization, since handleCacheInitialized rebuilds the
		// whole graph from the cache.
		if (initializing) {
			return false;
		}
		switch (event.getType()) {
		case REMOVED:
		case SYNCHRONIZED:
		case INEXISTED:
			if (event.getModelURI() != null) {
				return track(event.getModelURI());
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void handleEventsTriggered() {
		doUpdateBrokenSources();
	}

	@Override
	public void handleCacheSourceChanged(CacheEventURI event) {

		Source src = null;
		boolean changed = false;
		switch (event.getType()) {
		// The node and its edges go. The updated flag makes the monitor rebuild its dependency
		// data on the next read.
		case REMOVED:
			changed |= dependanciesGraph.deleteNode(event.getSourceID());
			updated = true;
			break;
		case SYNCHRONIZED: {
			src = ((CacheImpl) cacheService).getSuper().getSource(event.getSourceID());
			// createNode returns false when the node already exists, and then only its edges are
			// rebuilt below.
			if (src != null) { // only if initialized we actually can do something
				updated = true;
				changed |= dependanciesGraph.createNode(src);

				Set<Source> referencedSource = new HashSet<>();
				for (Elt elt : src.getElt()) {
					for (Elt r : elt.getReference()) {
						Source s = r.getSource();
						if (s != null) {
							referencedSource.add(s);
						}
					}
				}

				// Clearing the iterator first empties the incoming set before removeEdge runs.
				// removeEdge then removes src from the partner's outgoing set and reports the
				// change for the partner. The loop variable holds a source that src depends on.
				for (Iterator<Source> it = dependanciesGraph.incomingEdges.get(src).iterator(); it.hasNext(); ) {
					Source from = it.next();
					it.remove();
					dependanciesGraph.removeEdge(from, src);
					changed |= true;
				}

				// Each source referenced by any element of src gets an edge to src; createEdge
				// makes nodes for sources not yet in the graph.
				for (Source s : referencedSource) {
					changed |= dependanciesGraph.createEdge(s, src);
				}
			}
			break;
		}
		case INEXISTED:
			// The source is kept as a node but stops requiring anything. Its dependants keep their
			// edges to it, so it can be found as broken.
			src = ((CacheImpl) cacheService).getSuper().getSource(event.getSourceID());
			if (dependanciesGraph.incomingEdges.get(src) != null) {
				for (Iterator<Source> it = dependanciesGraph.incomingEdges.get(src).iterator(); it.hasNext(); ) {
					Source from = it.next();
					it.remove();
					dependanciesGraph.removeEdge(from, src);
					changed |= true;
				}
			}
			updated = true;
			break;
		// No graph change; only the monitor rebuild is requested.
		case DUPLICATED:
			updated = true;
			break;
		default:
			break;
		}

		// Only the first change since the last recomputation schedules the job, since graphChanged
		// stays set until doUpdateBrokenSources clears it.
		if (changed && !graphChanged) {
			this.graphChanged = changed;
			// The problem analysis may have read the broken sources before these events reached
			// the graph: it runs again.
			((CacheImpl) cacheService).updateStateJob.schedule(100);
		}
	}

	@Override
	public void handleCacheInitialized() {

		if (logger.isDebugEnabled()) {
			logger.debug("INITIALIZED");
		}

		boolean changed = false;

		Collection<String> toMonitor = new HashSet<String>();
		// Monitor state is cleared because the rebuilt graph holds new Source nodes.
		monitor.monitoredDependencies.clear();
		monitor.monitoredId.clear();
		monitor.monitoredImpact.clear();
		monitor.toInvalidate.clear();

		try {
			for (Iterator<Source> it = ((CacheImpl) cacheService).getSuper().getResource().iterator(); it.hasNext(); ) {
				Source s = it.next();
				// Sources without URI, duplicates and untracked URIs get no node; only md and tech
				// sources are monitored afterwards.
				if (s.getURI() != null && s.getState() != StateType.DUPLICATE && track(s.getURI())) {
					if ("md".equals(s.getURI().fileExtension()) || "tech".equals(s.getURI().fileExtension())) {
						toMonitor.add(s.getId());
					}
					changed |= dependanciesGraph.createNode(s);
					for (Elt e : s.getElt()) {
						for (Elt r : e.getReference()) {
							Source f = r.getSource();
							if (f != null) {
								changed |= dependanciesGraph.createNode(f);
								try {
									changed |= dependanciesGraph.createEdge(f, s);
								} catch (RuntimeException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
			if (changed) {
				this.graphChanged = true;
			}
		} finally {
			// The flag must be cleared before monitorObject, which returns at once while it is
			// set.
			initializing = false;
			monitor.monitorObject(toMonitor);
		}
	}

	@Override
	public void handleCacheInitializing() {
		// The broken-source map is emptied along with the graph; it is filled again once the
		// rebuild sets graphChanged and a read follows.
		dependanciesGraph = new Graph();
		brokenSrc.clear();
		this.initializing = true;
	}

	@Override
	public Collection<URI> getSourceWithBrokenRequirement() {
		doUpdateBrokenSources();

		// URIs of sources that depend on at least one broken source, not of the broken sources
		// themselves unless they lie on a cycle.
		return Collections.unmodifiableCollection((brokenSrc.keySet().stream().map(s -> s.getURI()).collect(Collectors.toSet())));
	}

	private void doUpdateBrokenSources() {

		// Recomputes only after a graph change, and graphChanged is cleared in finally so that a
		// failing run is not retried on every read.
		if (graphChanged) {
			Visitor v = new Visitor();
			try {
				v.acceptDFS(dependanciesGraph);
				brokenSrc = new HashMap<>();

				// Inverts the visitor's map: with B -> {A}, the result is A -> {B}, listing for
				// each dependant the broken sources it requires.
				for (Source k : v.dependanciesPerBrokenSrc.keySet()) {
					for (Source s : v.dependanciesPerBrokenSrc.get(k)) {
						Collection<Source> brokenRequirements = brokenSrc.get(s);
						if (brokenRequirements == null) {
							brokenSrc.put(s, brokenRequirements = new HashSet<Source>());
						}
						brokenRequirements.add(k);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				graphChanged = false;
			}
		}
	}

	// Builds one message per broken requirement of the source at uri, chosen by the requirement's
	// state and URI kind, and returns null when there is none.
	public String getSourceWithBrokenRequirementMessage(URI uri) {

		Source src = ((CacheImpl) cacheService).getSuper().getSource(uri);
		// get broken source here

		Collection<Source> c = brokenSrc.get(src);
		if (c != null && !c.isEmpty()) {

			StringBuffer b = new StringBuffer();

			for (Source s : c) {
				if (s.getState() != StateType.INEXISTENT) {
					if (s.getURI() != null) {
						if (s.getURI().isPlatformResource()) {
							b.append(Messages.bind(Messages.DependencyGraphHandler_13, s.getURI().toPlatformString(true)));
						} else {
							b.append(Messages.bind(Messages.DependencyGraphHandler_9, s.getURI().toPlatformString(true)));
						}

					} else {
						b.append(Messages.bind(Messages.DependencyGraphHandler_11, s.getId())); // should never happen
					}
				} else {
					if (s.getURI() != null) {
						if (s.getURI().isPlatformResource()) {
							b.append(Messages.bind(Messages.DependencyGraphHandler_13, s.getURI().toPlatformString(true)));
						} else {
							b.append(Messages.bind(Messages.DependencyGraphHandler_13, s.getURI().toPlatformString(true)));
						}
					} else {
						b.append(Messages.bind(Messages.DependencyGraphHandler_11, s.getId())); // should never happen
					}
				}

			}

			return b.toString(); // diagnostic message showed to user
		} else {
			return null;
		}
	}

	public Map<String, URI> getRequiredModelsURI(Collection<String> modelIds) {


		DependencyVisitor v = new DependencyVisitor();
		v.acceptDFS(modelIds);

		// Only when the registry id is among the requirements are the dependencies of
		// map-extension models added as well.
		if (v.uris.containsKey("UUID_REGISTRY_UDF")) {
			Set<URI> mappingURIs = new HashSet<URI>();
			// Requested ids without a node in the graph, and sources without a URI, add nothing.
			mappingURIs.addAll(modelIds.stream().map(s -> dependanciesGraph.srcById.get(s)).filter(s -> s != null && s.getURI() != null).map(s -> s.getURI()).filter(u -> "map".equals(u.fileExtension())).collect(Collectors.toSet()));
			mappingURIs.addAll(v.uris.values().stream().filter(u -> u != null && "map".equals(u.fileExtension())).collect(Collectors.toSet()));

			for (URI u : mappingURIs) {
				List<URI> requiredModels = cacheService.getDependencyHelper().getDependancies(u);

				// Models whose URI is already a value are skipped; others are added under the id
				// cacheService gives for their URI.
				requiredModels.stream().filter(m -> !v.uris.containsValue(m)).forEach(m -> {
					v.uris.put(cacheService.getSourceId(m), m);
				});
			}
		}
		return v.uris;
	}

	/**
	 * @param modelId
	 * @return map containing missing modelSourceId -> potential model uris
	 */
	public Map<String, Collection<URI>> getPotentialModelURIForMissing(Collection<String> modelId) {
		// Ids unknown to the graph map to an empty list, INEXISTENT ones to candidate URIs, and
		// ids of existing sources are left out.
		Map<String, Collection<URI>> res = new HashMap<>();
		for (String id : modelId) {
			Source src = dependanciesGraph.srcById.get(id);
			if (src == null) {
				res.put(id, Collections.EMPTY_LIST);
			} else if (src.getState() == StateType.INEXISTENT) {
				MissingModelLocator locator = new MissingModelLocator();
				res.put(id, locator.lookForPotentialURI((CacheImpl) cacheService, id));
			}

		}
		return res;
	}

	public Collection<String> getInvalidatedModelsId() {
		// Each call returns the ids gathered since the previous call and then forgets them.
		return monitor.consumeInvalidated();
	}

	public void monitorModelsDependancies(Collection<String> modelIds) {
		// Ids already monitored are not walked again.
		monitor.monitorObject(modelIds);
	}

	private final Logger logger = LogManager.getLogger(getClass());
}
