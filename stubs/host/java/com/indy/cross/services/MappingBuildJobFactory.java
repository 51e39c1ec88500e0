/*
 * Stands in for the designer's factory of mapping build jobs.
 */
package com.indy.cross.services;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.services.IMappingBuildJobFactory;

/**
 * Creates a job that runs the build delegate under the given rule and belongs to the given
 * family.
 */
@Component(service = IMappingBuildJobFactory.class)
public class MappingBuildJobFactory implements IMappingBuildJobFactory {

	@Override
	public Job createJob(String name, IBuilderDelegate delegate, ISchedulingRule rule, Object family) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return delegate.run(monitor);
			}

			@Override
			public boolean belongsTo(Object f) {
				return Objects.equals(family, f);
			}
		};
		job.setRule(rule);
		return job;
	}
}
