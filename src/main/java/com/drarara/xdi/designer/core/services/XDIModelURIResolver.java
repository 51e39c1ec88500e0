package com.drarara.xdi.designer.core.services;
import java.io.File;
import java.util.Collection;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
public interface XDIModelURIResolver {
  Collection<URI> getAllModels();
  File resolve(URI uri);
  boolean exists(URI uri);
  ISchedulingRule createSchedulingRule(URI uri);
  void refreshResurce(URI uri) throws Exception;
}
