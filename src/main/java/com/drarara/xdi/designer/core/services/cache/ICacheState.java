package com.drarara.xdi.designer.core.services.cache;
import java.util.Collection;
import java.util.Map;
import org.eclipse.emf.common.util.URI;
public interface ICacheState {
  Collection<URI> getUnbuiltResources();
  Map<URI, IUnparsedResourceInfo> getXMLResourcesWithDuplicatedId();
  void addResourceWithDuplicateIds(URI res, IUnparsedResourceInfo duplicatedIdsInfo);
  IUnparsedResourceInfo removeResourceWithDuplicateIds(URI res);
  interface IUnparsedResourceInfo {
    String getMessage();
    String getLocation();
    int getLine();
    boolean isWarning();
    String getMarkerType();
  }
  interface IBrokenSourceProvider {
    Collection<URI> getSourceWithBrokenRequirement();
  }
}
