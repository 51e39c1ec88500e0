/*
 * Builds mapping build and cleanup delegates, each paired with the Eclipse scheduling rule it must
 * hold while it runs. Each factory method first fills a queue of source ids, or lists of built
 * files to delete. It then wraps that work in a delegate and starts from the handler's mutex rule.
 * Per-resource rules are combined onto it, so jobs touching the same mappings, dependencies or
 * built files run one at a time. The forced and triggered delegates wake the
 * "MAPPING_BUILD_JOB_FAMILY" job family when they finish.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.SourceState;
import com.drarara.xdi.designer.core.services.IMappingBuildJobFactory.IBuilderDelegate;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.index.model.Source;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class MappingBuildDelegateFactory {
	
	private final Logger logger = LogManager.getLogger(getClass());
	
	/**
	 * Pairs a delegate with the rule computed from that same delegate's queue or delete lists.
	 */
	public class Result {
		IBuilderDelegate delegate;
		ISchedulingRule rule;
		
		Result(IBuilderDelegate delegate, ISchedulingRule rule) {
			this.delegate = delegate;
			this.rule = rule;
		}
		
		public IBuilderDelegate getDelegate() {
			return delegate;
		}
		
		public ISchedulingRule getSchedulingRule() {
			return rule;
		}
	}
	
	/** Create a {@link IBuilderDelegate} that build the mapping resource, ignoring changes **/
	public Result createForceBuildDelegate(MappingBuildHandler buildHandler, Resource mappingResource) {
		// This id is the queue's only entry; run reads it back with queue.peek to find the Source.
		String id =  buildHandler.cacheService.getSourceId(mappingResource.getURI());
		LinkedList<String> queue = new LinkedList<String>();
		queue.add(id);
		
		MappingBuildDelegate delegate = new MappingBuildDelegate(queue, buildHandler) {
			@Override
			protected boolean isForce() {
				return true;
			}
			
			// Skips built files that resolve to null. A failed delete is only logged, so the
			// remaining files are still tried.
			private void deleteBuiltFiles(URI mappingURI, IProgressMonitor monitor) {
				SubMonitor sub = SubMonitor.convert(monitor);
				sub.subTask(Messages.MappingBuildHandler_138);
				
				for(URI u : URIUtils.getMappingBuiltFiles(mappingURI, buildHandler.modelResolver, false)) {
					File f = buildHandler.modelResolver.resolve(u);
					if (f != null) {
						try {
							Files.deleteIfExists(f.toPath());
						} catch (Exception e) {
							logger.warn(Messages.MappingBuildHandler_139+f, e);
						}
					}
				}
			}
			
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					// Fetched before building so the finally block can record the attempt whatever
					// the outcome.
					Source source = ((CacheImpl) buildHandler.cacheService).getSuper().getSource(this.queue.peek());
					
					logger.info("Forcing Build {} ...", mappingResource.getURI()); //$NON-NLS-1$
					// When the mapping cannot be built, nothing is attempted or recorded and the
					// result is still OK.
					if (buildHandler.delegateBuilder.canBeBuilt(mappingResource)) {
						try {
							buildHandler.delegateBuilder.buildMapping(mappingResource);
							logger.info("Generated built(force) files for {}", mappingResource.getURI()); //$NON-NLS-1$
						} catch (Exception ex) {
							// Removes whatever the failed build may have written, so the error
							// status is not left beside partial outputs.
							deleteBuiltFiles(mappingResource.getURI(), monitor);
							logger.info("Failed to generate built files for {}", mappingResource.getURI(), ex); //$NON-NLS-1$
							
							return new Status(IStatus.ERROR, "com.drarara.xdi.designer.index", 
									Messages.MappingBuildHandler_164+mappingResource.getURI(), ex);
							
						} finally {
							// Runs on success and on failure alike, but not when canBeBuilt
							// returned false.
							source.updateLastBuildAttempt();
						}
					} else {
						logger.info("Skipper Forced Build {} cannot be built", mappingResource.getURI()); //$NON-NLS-1$
					}
					
					return Status.OK_STATUS;
				} finally {
					// Sits in the outer finally, so the family is woken even if fetching the
					// source or logging throws.
					Job.getJobManager().wakeUp("MAPPING_BUILD_JOB_FAMILY");
				}
			}
		};
		
		ISchedulingRule rule = createSchedulingRule(buildHandler, delegate);
		return new Result(delegate, rule);
	}
	
	public Result createBuildDelegate(MappingBuildHandler buildHandler) {
		// Snapshots the pending ids and removes them from the handler. Ids added after this
		// snapshot stay pending for a later delegate.
		LinkedList<String> queue = new LinkedList<String>(buildHandler.mappingIdToBuild);
		buildHandler.mappingIdToBuild.removeAll(queue);
		// LinkedList.remove(Object) drops only the first null occurrence, if there is one.
		queue.remove(null);
		
		MappingBuildDelegate delegate = new MappingBuildDelegate(queue, buildHandler);
		ISchedulingRule rule = createSchedulingRule(buildHandler, delegate);
		return new Result(delegate, rule);
	}
	
	public Result createTriggeredBuildDelegate(MappingBuildHandler buildHandler, Collection<URI> filesToBuild) {
		LinkedList<String> queue = new LinkedList<String>();
		
		for(URI f : filesToBuild) {
			String srcId = buildHandler.cacheService.getSourceId(f);
			SourceState s = buildHandler.cacheService.getSourceState(f);
			
			// Files with no state, or that are out of sync or not buildable, are skipped silently.
			// An empty input still yields a delegate with an empty queue.
			if (s != null && s.isSync() && s.mayBeBuilt()) {
				queue.add(srcId);
			}
		}
		
		
		MappingBuildDelegate delegate = new MappingBuildDelegate(queue, buildHandler) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					// Reuses the base build and only adds the wake-up, which runs even if the base
					// run throws.
					return super.run(monitor);
				} finally {
					Job.getJobManager().wakeUp("MAPPING_BUILD_JOB_FAMILY");
				}
			}
			
			@Override
			protected boolean isForce() {
				return true;
			}
		};
		
		ISchedulingRule rule = createSchedulingRule(buildHandler, delegate);
		return new Result(delegate, rule);
	}
	
	/**
	 * Create a build delegate that will clean deprecated files
	 * We do one of :
	 * Case 1 - Delete built files of mappings which are known and not duplicated
	 * Case 2 - Delete built files of duplicated mappings
	 * Case 3 - Delete built files of unknown mapping identifier
	 * 
	 */
	public Result createCleanDeprecatedDelegate(MappingBuildHandler buildHandler) {
		
		// Grows from the mutex rule by one rule per built file queued for deletion.
		ISchedulingRule combinedRule = buildHandler.mutexRule;
		Map<URI, List<File>> toDelete = new HashMap<URI, List<File>>();
		List<File> artefactToDelete = new ArrayList<File>();
		
		// All cache states are read in one pass under the cache service's monitor, which excludes
		// other code that synchronizes on the same object.
		synchronized (buildHandler.cacheService) {
			for (URI u : buildHandler.mappingToClean) {
				ICacheService.SourceState srcSt = buildHandler.cacheService.getSourceState(u);
				
				boolean handled = false;
				
				// Case 1
				if (srcSt != null && !srcSt.isDuplicate()) {
					// If the same URI were seen again, its files would be appended to the existing
					// list rather than replacing it.
					if (toDelete.get(u) == null) {
						toDelete.put(u, new ArrayList<>());
					}
					
					for (URI b : URIUtils.getMappingBuiltFiles(u, buildHandler.modelResolver, true)) {
						toDelete.get(u).add(buildHandler.modelResolver.resolve(b));
						combinedRule = MultiRule.combine(combinedRule, buildHandler.modelResolver.createSchedulingRule(b));
					}
					
					handled = true;
				} 
				
				// Reached when the state is null (unknown id) or duplicated; these files go into
				// one flat list not keyed by mapping.
				if (!handled) { //Case 2 & 3
					for (URI b : URIUtils.getMappingBuiltFiles(u, buildHandler.modelResolver, true)) {
						artefactToDelete.add(buildHandler.modelResolver.resolve(b));
						combinedRule = MultiRule.combine(combinedRule, buildHandler.modelResolver.createSchedulingRule(b));
					}
				}
			}
			
		}
	
		MappingDeprecatedCleanDelegate delegate = new MappingDeprecatedCleanDelegate(buildHandler, toDelete, artefactToDelete);
		return new Result(delegate, combinedRule);
	}
	
	
	
	/**
	 * Works in two passes. Queued ids whose state is in sync contribute their own rule and their
	 * dependency ids. Every deduplicated dependency with any known state then adds its rule.
	 * Example: queue [A, B], A in sync and depending on C, B out of sync: the result is mutex + A
	 * + C.
	 */
	private ISchedulingRule createSchedulingRule(MappingBuildHandler buildHandler, MappingBuildDelegate delegate) {
		ISchedulingRule combinedRule = buildHandler.mutexRule;
		
		Set<String> dependanciesId = new HashSet<String>();
		for (String s : delegate.queue) {
			URI uri = delegate.getSourceURI(s);
			SourceState state = buildHandler.cacheService.getSourceState(uri);
			if(state != null && state.isSync()) {
				dependanciesId.addAll(buildHandler.delegateBuilder.getAllDependancies(uri));
				combinedRule = MultiRule.combine(buildHandler.modelResolver.createSchedulingRule(uri) , combinedRule);
			}
		}
		
		for (String id : dependanciesId) {
			URI uri = delegate.getSourceURI(id);
			SourceState state = buildHandler.cacheService.getSourceState(uri);
			// Dependencies need only a known state, not an in-sync one, unlike queued sources.
			if(state != null) {
				combinedRule = MultiRule.combine(buildHandler.modelResolver.createSchedulingRule(uri) , combinedRule);
			}
		}
		
		return combinedRule;
	}
}
