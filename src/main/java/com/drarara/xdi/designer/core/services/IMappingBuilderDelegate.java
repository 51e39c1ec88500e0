package com.drarara.xdi.designer.core.services;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
public interface IMappingBuilderDelegate {
  Collection<String> getAllDependancies(URI mappingURI);
  List<String> getPrebuiltFilesPath(URI mappingURI) throws Exception;
  boolean canBeBuilt(Resource mappingResource);
  void prebuildMapping(Resource mappingResource) throws Exception;
  void buildMapping(Resource mappingResource) throws Exception;
  interface IMappingBuildManager {
    void forceBuild(Resource resource) throws Exception;
    void triggerBuild(Collection<URI> filesToBuild);
  }
}
