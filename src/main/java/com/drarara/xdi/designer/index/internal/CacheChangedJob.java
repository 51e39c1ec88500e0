/*
 * Runs a system job that brings a CacheImpl up to date after a change. It calls clean on the
 * cache, then analyseProblem on the cache's getSuper() result, then each registered extra subtask
 * in the order it was first added, reporting one unit of progress after each step. addSubtask and
 * removeSubtask join the job before editing the subtask map.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job run when the cache changed: cleans it, analyses problems and runs the
 * additional subtasks.
 *
 */
class CacheChangedJob extends Job {
    private CacheImpl cache;
    /**
     * Insertion order of a LinkedHashMap sets the run order of the subtasks. Putting an existing
     * name again replaces its task but keeps its place.
     */
    private Map<String, Runnable> additionalSubtasks = new LinkedHashMap<>();

    public CacheChangedJob(CacheImpl cache) {
        super(Messages.CacheChangedJob_jobName);
        this.cache = cache;
        // As a system job it is hidden from the usual progress views.
        setSystem(true);
    }

    @Override
    public boolean belongsTo(Object family) {
        // Using ICacheService.class as the job family lets callers wait for or cancel this job
        // through the job manager's family operations.
        if (family == ICacheService.class) {
            return true;
        }
        return false;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        monitor.beginTask(Messages.CacheChangedJob_taskName, 3 + additionalSubtasks.size());

        monitor.subTask(Messages.CacheChangedJob_cleanSubtask);
        cache.clean();
        monitor.worked(1);

        monitor.subTask(Messages.CacheChangedJob_analyzeProblemsSubtask);
        // Cancellation is only checked after clean, so a started run always finishes cleaning.
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        cache.getSuper().analyseProblem(cache);
        monitor.worked(1);

        for (String taskName : additionalSubtasks.keySet()) {
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            monitor.subTask(taskName);
            Runnable task = additionalSubtasks.get(taskName);
            task.run();
            monitor.worked(1);
        }

        monitor.done();
        return Status.OK_STATUS;
    }

    public void addSubtask(String subtaskName, Runnable subtask) {
        try {
            // join blocks until this job is neither waiting nor running, so run's iteration over
            // the map is not changed under it. An interrupt is only printed, and the put still
            // happens.
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.additionalSubtasks.put(subtaskName, subtask);

    }

    public void removeSubtask(String subtaskName) {
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.additionalSubtasks.remove(subtaskName);
    }

}
