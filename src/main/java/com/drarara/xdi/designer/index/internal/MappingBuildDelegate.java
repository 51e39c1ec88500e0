/*
 * Builds mapping sources from a shared queue of source ids, one per loop pass, inside an Eclipse
 * job. run polls each id, resolves it to a URI through the cache service, and skips ids the
 * buildability predicate rejects. Each remaining source either has its prebuilt files moved into
 * its build folder, or is loaded through a memory-preserving editing domain and handed to the
 * handler's delegate builder when its dates or built flag call for it. Before each item,
 * handleSmartRelease unloads loaded md/tech resources that the next queued sources do not need,
 * using memoised transitive references. Results are gathered into one MultiStatus; ids left after
 * cancellation go back to the handler's mappingIdToBuild, and the editing domain wrapper is
 * disposed when run ends.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.models.IMapWithReference;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IMappingBuildJobFactory;
import com.drarara.xdi.designer.core.utils.MappingBuildablePredicate;
import com.drarara.xdi.designer.core.utils.MemoryPreserverEditingDomainWrapper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.index.model.Source;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.osgi.util.NLS;

/**
 * run disposes editingDomainWrapper in its finally, so an instance is built around one queue and
 * serves a single run.
 */
class MappingBuildDelegate implements IMappingBuildJobFactory.IBuilderDelegate {
	/**
	 * How many queued sources handleSmartRelease looks ahead at; entries skipped for having no
	 * state or being duplicates do not count toward it.
	 */
	public static final int MD_RETENTION_COUNT = 100;
	
	/**
	 * The constructor stores the caller's list itself; run consumes it with poll, and on
	 * cancellation whatever remains is added back to the handler's mappingIdToBuild.
	 */
	protected LinkedList<String> queue;
	
	/**
	 * Memo for getSourceURI; HashMap.computeIfAbsent stores nothing when the lookup returns null,
	 * so unknown ids are looked up again on every call.
	 */
	private Map<String, URI> sourceIdToURI = new HashMap<>();

	private MappingBuildHandler buildHandler;

	private final Logger logger = LogManager.getLogger(getClass());

	private MemoryPreserverEditingDomainWrapper editingDomainWrapper;

	public MappingBuildDelegate(LinkedList<String> mappingIds, MappingBuildHandler buildHandler) {
		this.buildHandler = buildHandler;
		this.queue = mappingIds;
		this.editingDomainWrapper = new MemoryPreserverEditingDomainWrapper(buildHandler.mdipf, 15);
	}

	URI getSourceURI(String sourceId) {
		return sourceIdToURI.computeIfAbsent(sourceId, k -> buildHandler.cacheService.findResourceURIByFileId(k));
	}

	/**
	 * Returns false here; an override returning true makes every buildable source rebuild whatever
	 * its dates or built flag.
	 */
	protected boolean isForce() {
		return false;
	}

	/**
	 * Deletes every built file of a mapping that resolves to a local file; a failed delete is
	 * logged and the remaining files are still tried. It runs after a failed build so partial
	 * outputs are not left behind.
	 */
	private void cleanBuiltFiles(final URI mappingURI, IProgressMonitor monitor) {
		final SubMonitor sub = SubMonitor.convert(monitor);
		sub.subTask(Messages.MappingBuildHandler_138);
		URIUtils.getMappingBuiltFiles(mappingURI, buildHandler.modelResolver, false).forEach(u -> {
			final File f = buildHandler.modelResolver.resolve(u);
			if (f != null) {
				try {
					Files.deleteIfExists(f.toPath());
				} catch (final Exception e) {
					this.logger.warn(Messages.MappingBuildHandler_139 + f, e);
				}
			}
		});
	}

	/**
	 * Memo for extractAllRequirment, cleared in run's outer finally so the next run reads
	 * references from the cache again.
	 */
	HashMap<URI, Collection<URI>> requirementByURI = new HashMap<>();

	/**
	 * This returns the direct and transitive references of uri, memoised in requirementByURI.
	 * usedUri collects URIs already expanded, so each one is visited once per walk and cycles
	 * terminate. An inner call skips the URIs already in usedUri, so its result can be partial:
	 * only the outermost call, with an empty usedUri, is memoised.
	 */
	private Collection<URI> extractAllRequirment(URI uri, Collection<URI> usedUri) {
		Collection<URI> cached = requirementByURI.get(uri);
		if (cached != null) {
			return cached;
		}
		boolean outermost = usedUri.isEmpty();
		Collection<URI> direct = new HashSet<>();

		for (URI refUri : buildHandler.cacheService.getReferencedResources(uri)) {
			if (!direct.contains(refUri) && !usedUri.contains(refUri)) {
				direct.add(refUri);
			}
		}
		// Direct references are marked as used before recursing, so deeper calls skip them. For
		// example, with A→B, A→C and B→C, C is already used when B is expanded, so B's inner
		// result omits C, but A's set holds C directly.
		usedUri.addAll(direct);
		Collection<URI> requirements = new HashSet<>();
		for (URI u : direct) {
			requirements.addAll(extractAllRequirment(u, usedUri));
		}
		for (URI u : requirements) {
			if (!direct.contains(u)) {
				direct.add(u);
			}
		}
		if (outermost) {
			requirementByURI.put(uri, direct);
		}
		return direct;
	}

	/**
	 * Lets the wrapper free memory first, and does targeted unloading only when that call returns
	 * false. Any exception in the targeted pass is logged and the build goes on.
	 */
	private void handleSmartRelease() {

		if (editingDomainWrapper.releaseWhenMemoryIsThin()) {
			// if memory releases fine, nothing to do
			return;
		}

		try {
			Set<URI> requestedUris = new HashSet<>();
			int i = 0;
			for (String id : queue) {
				URI uri = getSourceURI(id);
				ICacheService.SourceState state = buildHandler.cacheService.getSourceState(uri);
				if (state == null || state.isDuplicate()) {
					continue;
				}
				// The reference walk and the memo update happen while holding the cache service's
				// monitor.
				synchronized (buildHandler.cacheService) {
					// A fresh empty list makes this the outermost call, so its full result is
					// memoised.
					for (URI u : extractAllRequirment(uri, new ArrayList<>())) {
						requestedUris.add(u);
					}
				}
				if (++i >= MD_RETENTION_COUNT) {
					break;
				}
			}

			ResourceSet rs = editingDomainWrapper.getEditingDomain().getResourceSet();
			// Removing through the iterator is what lets the resource list shrink during the loop;
			// a resource is unloaded before it is removed. Resources with other extensions are
			// never touched here.
			for (Iterator<Resource> it = rs.getResources().iterator(); it.hasNext();) {
				Resource r = it.next();
				if (r != null && r.isLoaded()) {
					String extension = r.getURI().fileExtension();
					if (!("md".equals(extension) || "tech".equals(extension))) {
						continue;
					}
					if (requestedUris.contains(r.getURI())) {
						continue;
					}
					logger.info("Unload: {}", r);
					r.unload();
					it.remove();
				}
			}
		} catch (Exception t) {
			logger.warn(Messages.MappingBuildHandler_5, t);
		}

	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		// One unit of work per id queued when run starts.
		SubMonitor queueMonitor = SubMonitor.convert(monitor, queue.size());
		SubMonitor subMonitor = null;
		try {
			final List<IStatus> errors = new ArrayList<IStatus>();
			final List<IStatus> warning = new ArrayList<IStatus>();
			final List<IStatus> infos = new ArrayList<IStatus>();

			final Predicate<URI> buildPredicate = MappingBuildablePredicate.of(buildHandler.cacheService, logger);

			try {
				while (!queue.isEmpty()) {
					this.logger.trace("Remain mappings to build: {}", queue.size());
					if (subMonitor != null) {
						subMonitor.done();
					}
					subMonitor = queueMonitor.newChild(1);

					// poll drops the id from the queue, so handleCancellation must add currentId
					// back on its own.
					String currentId = queue.poll();
					final URI srcURI = getSourceURI(currentId);

					if (!buildPredicate.test(srcURI)) {
						continue;
					}

					final Collection<URI> builtFile = URIUtils.getMappingBuiltFiles(srcURI, buildHandler.modelResolver,
							true);
					subMonitor.setTaskName(srcURI.toString());
					subMonitor.subTask(Messages.MappingBuildHandler_16);

					// Memory is checked before every item, ahead of any loading.
					handleSmartRelease();
					if (subMonitor.isCanceled()) {
						handleCancellation(currentId);
						return Status.CANCEL_STATUS;
					}
					this.logger.info("Building {} ...", srcURI);

					// True means the prebuilt files were moved and no build is needed. False means
					// the id was not prebuilt or the move failed; either way the normal build path
					// follows.
					if (handlePrebuilt(srcURI, currentId, subMonitor, warning, infos)) {
						continue;
					}

					if (subMonitor.isCanceled()) {
						handleCancellation(currentId);
						return Status.CANCEL_STATUS;
					}

					subMonitor.subTask(Messages.MappingBuildHandler_42);
					final ICacheService.SourceState srcState = buildHandler.cacheService.getSourceState(srcURI);
					XMLGregorianCalendar lastBuildAttempt = srcState.getLastBuildAttempt();
					// The model counts as changed if no build was ever attempted or if the file
					// date is later than the last attempt. Failing that, any built file older than
					// the source's last-modified time also marks it changed; a built file that the
					// resolver maps to no local file has no time to compare.
					boolean modelChanged = lastBuildAttempt == null
							|| lastBuildAttempt.compare(srcState.getDateFile()) < 0;

					if (!modelChanged) {
						for (URI builtURI : builtFile) {
							File resolved = buildHandler.modelResolver.resolve(builtURI);
							if (resolved != null && resolved.lastModified() < srcState.getLastModified()) {
								modelChanged = true;
								break;
							}
						}
					}

					// A source whose built flag is false is rebuilt even when no date shows a
					// change.
					if (modelChanged || !srcState.isBuilt() || isForce()) {
						if (subMonitor.isCanceled()) {
							handleCancellation(currentId);
							return Status.CANCEL_STATUS;
						}

						Resource mapResource = null;
						try {
							// Record the build attempt
							final Source source = ((CacheImpl) buildHandler.cacheService).getSuper()
									.getSource(currentId);
							// The attempt is stamped before loading, so a failed build still
							// advances lastBuildAttempt. On the next run that source counts as
							// changed only through a later file date, an older built file, the
							// built flag or isForce.
							source.updateLastBuildAttempt();
							if (subMonitor.isCanceled()) {
								handleCancellation(currentId);
								return Status.CANCEL_STATUS;
							}
							try {
								this.logger.trace("Loading {} ...", srcURI);
								subMonitor.subTask(Messages.MappingBuildHandler_52);
								// The loaded resource is cast to IMapWithReference below; a failed
								// cast is caught by the inner handler and only logged.
								mapResource = editingDomainWrapper.loadResource(srcURI);
								try {
									final URI mapRefURI = ((IMapWithReference) mapResource)
											.getMapReferenceResourceURI();
									File refFile = buildHandler.modelResolver.resolve(mapRefURI);
									// Whole days between the reference file and the source's
									// last-modified time; TimeUnit.convert truncates, so a gap of
									// 1.9 days gives 1.
									long diff = refFile == null ? 0L : TimeUnit.DAYS.convert(
											Math.abs(refFile.lastModified() - srcState.getLastModified()),
											TimeUnit.MILLISECONDS);

									// An empty reference is saved when the reference has no local
									// file or does not exist, or when the gap exceeds 3000 days
									// (3001 triggers it, 3000 does not). A failed save is only
									// logged.
									if (refFile == null || !buildHandler.modelResolver.exists(mapRefURI)
											|| diff > 3000) {
										((IMapWithReference) mapResource).saveReferenceResource(new HashMap<>());
									}
								} catch (Exception ex) {
									this.logger.warn("Failed to save refModel {}", srcURI, ex);
								}

							} catch (Exception ex) {
								this.logger.error("Failed to load {}", srcURI, ex);
								// Rethrown so the outer handlers clean built files and record the
								// error.
								throw ex;
							}

							if (subMonitor.isCanceled()) {
								handleCancellation(currentId);
								return Status.CANCEL_STATUS;
							}
							if (buildHandler.delegateBuilder.canBeBuilt(mapResource)) {
								if (subMonitor.isCanceled()) {
									handleCancellation(currentId);
									return Status.CANCEL_STATUS;
								}
								try {
									this.logger.trace("Generating built files for {} ...", srcURI);
									subMonitor.subTask(Messages.MappingBuildHandler_61);
									buildHandler.delegateBuilder.buildMapping(mapResource);
									this.logger.info("Generated built files for {}", srcURI);
									infos.add(new Status(IStatus.INFO, "com.drarara.xdi.designer.index",
											Messages.MappingBuildHandler_68 + srcURI));
								} catch (Exception t) {
									// After a builder failure, partial outputs are deleted and an
									// error status is added, and the loop moves on to the next id.
									cleanBuiltFiles(srcURI, subMonitor);
									this.logger.info("Failed to generate built files for {}", srcURI, t);
									errors.add(new Status(IStatus.ERROR, "com.drarara.xdi.designer.index",
											Messages.MappingBuildHandler_70 + srcURI, t));
								}
								if (subMonitor.isCanceled()) {
									handleCancellation(currentId);
									return Status.CANCEL_STATUS;
								}
							} else {
								this.logger.info("Skipped building {}  because model has problems", srcURI);
								infos.add(new Status(IStatus.INFO, "com.drarara.xdi.designer.index",
										NLS.bind(Messages.MappingBuildHandler_3, srcURI)));
								this.buildHandler.mappingIdToBuild.remove(currentId);
							}
						} catch (OutOfMemoryError e) {
							// Memory is released first so that cleanup and later items have room
							// to run.
							editingDomainWrapper.releaseMemory();
							cleanBuiltFiles(srcURI, subMonitor);
							this.logger.info("Failed bo build {}", srcURI, e);
							errors.add(new Status(IStatus.ERROR, "com.drarara.xdi.designer.index",
									"Failed bo build " + srcURI, e));
						} catch (Exception e) {
							cleanBuiltFiles(srcURI, subMonitor);
							this.logger.info("Failed bo build {}", srcURI, e);
							errors.add(new Status(IStatus.ERROR, "com.drarara.xdi.designer.index",
									"Failed bo build " + srcURI, e));
						} finally {
							// Runs on every path, including the cancellation returns, so each
							// loaded map resource is unloaded, removed from the resource set and
							// its commands flushed.
							subMonitor.subTask(Messages.MappingBuildHandler_75);
							editingDomainWrapper.getEditingDomain().getCommandStack().flush();
							if (mapResource != null) {
								mapResource.unload();
								editingDomainWrapper.getEditingDomain().getResourceSet().getResources()
										.remove(mapResource);
							}

						}

					} else {
						this.logger.info("Skipped building {} because already built", srcURI);
						infos.add(new Status(IStatus.INFO, "com.drarara.xdi.designer.index",
								NLS.bind(Messages.MappingBuildHandler_48, srcURI)));
					}
				}
				// MultiStatus.add raises the overall severity to the highest child severity, so
				// any error status makes the whole result ERROR.
				MultiStatus ms = new MultiStatus("com.drarara.xdi.designer.index", IStatus.INFO,
						Messages.MappingBuildHandler_76, null);
				for (IStatus s : errors) {
					ms.add(s);
				}
				for (IStatus s : warning) {
					ms.add(s);
				}
				for (IStatus s : infos) {
					ms.add(s);
				}
				return ms;
			} finally {
				// Memory is released even when the loop returns on cancellation or throws.
				editingDomainWrapper.releaseMemory();
			}
		} finally {
			requirementByURI.clear();
			// The follow-up job is scheduled after a 10 ms delay when an item was polled and its
			// monitor was not cancelled. Otherwise, for example when nothing was polled or the run
			// was cancelled, the remaining queue is handed back to the handler.
			if (subMonitor != null && !subMonitor.isCanceled()) {
				Job j = new Job("Mapping Build Trigger") {
					protected IStatus run(IProgressMonitor monitor) {
						buildHandler.handleEventsTriggered();
						return Status.OK_STATUS;
					};
				};
				j.schedule(10);
			} else {
				this.buildHandler.mappingIdToBuild.addAll(this.queue);
			}

			this.editingDomainWrapper.dispose();
			queueMonitor.done();
		}
	}

	/**
	 * Acts only when the id is in preBuiltMappingId, and removes it, so each id takes the prebuilt
	 * path once. On failure it deletes the listed prebuilt files; if getPrebuiltFilesPath itself
	 * threw, the list is still empty and nothing is deleted.
	 */
	private boolean handlePrebuilt(final URI srcURI, String mappingId, SubMonitor subMonitor, List<IStatus> warning,
			List<IStatus> infos) {

		if (buildHandler.preBuiltMappingId.remove(mappingId)) {
			subMonitor.subTask(Messages.MappingBuildHandler_31);
			List<String> prebuiltFiles = Collections.emptyList();
			try {
				prebuiltFiles = buildHandler.delegateBuilder.getPrebuiltFilesPath(srcURI);
				this.logger.trace("Handling prebuilt {} ...", srcURI);
				movePrebuiltFile(srcURI, mappingId, prebuiltFiles, subMonitor.newChild(1));
				this.logger.info("Handled prebuilt {}", srcURI);
				infos.add(new Status(IStatus.INFO, "com.drarara.xdi.designer.index",
						Messages.MappingBuildHandler_35 + srcURI));
				return true;
			} catch (Exception ex) {
				subMonitor.subTask(Messages.MappingBuildHandler_36);
				this.logger.warn("Handled prebuilt {}  failed because ", srcURI, ex);
				warning.add(new Status(IStatus.WARNING, "com.drarara.xdi.designer.index",
						NLS.bind(Messages.MappingBuildHandler_39, srcURI)));
				for (String s : prebuiltFiles) {
					File f = new File(s);
					f.delete();
				}
				this.logger.info("Destroyed prebuilt {}", srcURI);
				return false;
			}
		}
		return false;
	}

	/**
	 * Puts the current id and every id still queued back into the handler's set and raises
	 * hasNewMappingToBuild.
	 */
	private void handleCancellation(String sourceId) {
		this.buildHandler.mappingIdToBuild.add(sourceId);
		this.buildHandler.hasNewMappingToBuild = true;
		this.buildHandler.mappingIdToBuild.addAll(this.queue);
		this.logger.info("Cancelled");
	}

	/**
	 * Each target name is the prebuilt path's last segment, split on either slash, with the
	 * mapping id replaced by the mapping's base name. For example, tmp\42_out.md with id 42 and a
	 * mapping named Orders.map becomes Orders_out.md in the build folder.
	 */
	private void movePrebuiltFile(URI mappingURI, String mappingID, List<String> prebuiltFiles, IProgressMonitor monitor)
			throws Exception {
		ISchedulingRule combinedRule = null;
		// Taking the built md file's URI and dropping its extension and last segment leaves the
		// folder that holds that file.
		URI buildFolderURI = URIUtils.getMappingBuiltMdFile(mappingURI).trimFileExtension().trimSegments(1);
		Map<String, URI> prebuiltMap = new HashMap<>();

		for (String s : prebuiltFiles) {
			String fName = s.substring(s.replace("\\", "/").lastIndexOf("/") + 1);
			fName = fName.replace(mappingID, mappingURI.trimFileExtension().lastSegment());
			URI uri = buildFolderURI.appendSegment(fName);
			prebuiltMap.put(s, uri);
			// MultiRule.combine returns the other rule when one argument is null, so the rule
			// covers exactly the target URIs.
			combinedRule = MultiRule.combine(combinedRule, buildHandler.modelResolver.createSchedulingRule(uri));
		}
		try {
			Job.getJobManager().beginRule(combinedRule, monitor);
			monitor.beginTask(Messages.MappingBuildHandler_81, 2);
			for (String s : prebuiltFiles) {
				File trgFile = buildHandler.modelResolver.resolve(prebuiltMap.get(s));
				// Existing targets are overwritten. A target with no local file makes toPath
				// throw, which handlePrebuilt treats as a failed move.
				Files.move(new File(s).toPath(), trgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			buildHandler.modelResolver.refreshResurce(mappingURI);
			// A failed refresh is logged and does not undo the moves.
			prebuiltMap.entrySet().stream().forEach(e -> {
				try {
					buildHandler.modelResolver.refreshResurce(e.getValue());
				} catch (Exception e2) {
					this.logger.error("Failed to refresh {}", e.getValue().toPlatformString(true));
				}
			});
		} finally {
			// endRule matches beginRule on every path, releasing the combined rule for other jobs.
			Job.getJobManager().endRule(combinedRule);
		}
	}

}
