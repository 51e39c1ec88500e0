package com.drarara.xdi.designer.core.services;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
public interface IMappingBuildJobFactory {
  Job createJob(String name, IBuilderDelegate delegate, ISchedulingRule rule, Object family);
  interface IBuilderDelegate {
    IStatus run(IProgressMonitor monitor);
  }
}
