package com.drarara.xdi.designer.core.services;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Service of the host that creates the jobs building or cleaning mappings.
 */
public interface IMappingBuildJobFactory {

	/**
	 * @param name
	 *            the name of the job
	 * @param delegate
	 *            the work the job runs
	 * @param rule
	 *            the scheduling rule of the job
	 * @param family
	 *            the family the job belongs to
	 * @return a job, not scheduled yet
	 */
	Job createJob(String name, IBuilderDelegate delegate, ISchedulingRule rule, Object family);

	/**
	 * The work of a build or clean job.
	 */
	interface IBuilderDelegate {

		/**
		 * @param monitor
		 *            the progress monitor of the job
		 * @return the result of the work
		 */
		IStatus run(IProgressMonitor monitor);
	}
}
