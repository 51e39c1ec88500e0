package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

import com.drarara.xdi.designer.core.indexation.IMdTechRegistry;
import com.drarara.xdi.designer.core.services.cache.CacheSourceEvent;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.core.services.cache.IDependencyHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;

@SuppressWarnings("restriction")
public interface ICacheService {

  XMLCalendar calendar = new XMLCalendar(new java.util.Date(0L), (short) 0); // PLACEHOLDER: any fixed date

  void init(boolean force);
  boolean isInit();
  boolean saveCache();
  URI resolve(String fragment);
  IPath getLocation();
  EObject getSuper();
  String getEltName(String eltID, String fileID);
  Collection<URI> getAllResources();
  List<URI> findResourceURI(String pattern);
  long getTimeStamp();
  void setTimeStamp();
  URI getResourceURIByFileId(String sourceId) throws Exception;
  String getSourceId(URI uri);
  List<URI> getReferencedResources(URI fileURI);
  boolean isSynchronized(URI eltUri);
  void enableTrigger(boolean triggerState);
  SourceState getSourceState(URI uri);
  void addCacheServiceListener(ICacheServiceListener listener);
  void removeCacheServiceListener(ICacheServiceListener listener);
  URI findResourceURIByFileId(String fileId);
  boolean isSourceDuplicate(URI uri);
  Map<URI, List<URI>> getDuplicatedResources();
  Collection<URI> listNonTemplatesProcesses();
  Map<String, Set<URI>> getUsedVariableURI(UDF udf);
  String getEltLevelCode(String fileID, String eltID);
  void enableResources(Map<String, URI> modelURI);
  ICacheState getCacheState();
  int compareVersion();
  Statistics getStatistics();
  void addUpdateTask(String taskName, Runnable task);
  void removeUpdateTask(String taskName);
  Map<URI, MissingCrossReferenceInfo> computeMissingCrossReferenceInfo();
  Map<String, String> generateResourcePathPerId(boolean absoluthPath);
  IDependencyHelper getDependencyHelper();

  interface ICacheServiceListener {
    void handleCacheInitializing();
    void handleCacheInitialized();
  }

  interface ICacheSourceEventListener {
    void handleEvent(CacheSourceEvent event) throws Exception;
  }

  interface IBatchedListener extends ICacheSourceEventListener {
    void handBatchedEvents() throws Exception;
  }

  interface IWorkspaceSynchronizer {
  }

  interface SourceState {
    boolean isSync();
    boolean isInvalidXML();
    String getInternalVersion();
    boolean sourceExists();
    boolean mayBeBuilt();
    boolean isBuilt();
    boolean isOverridde();
    long getLastModified();
    String getRemark(String key);
    boolean hasDuplicate();
    boolean isDuplicate();
    boolean isMissingCrossReference();
    boolean hasBrokenRequirements();
    String getSourceId();
    XMLGregorianCalendar getLastBuildAttempt();
    XMLGregorianCalendar getLastScan();
    XMLGregorianCalendar getDateFile();
    Collection<URI> getDuplicates();
  }

  interface Statistics {
    long getElementNumber();
    long getResourcesNumber();
  }

  interface MissingCrossReferenceInfo {
    String getMessage();
    String getAttributeId();
    String getLocation();
  }

  interface ICacheInconsistencyErrorHandler {
    void handleError(IStatus status);
  }

  interface ILicenseValidator {
    void validateLicense();
  }

  interface IDependenciesGraphAnalyzer {
  }
}
