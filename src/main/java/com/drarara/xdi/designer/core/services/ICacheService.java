package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

import com.drarara.xdi.designer.core.indexation.IMdTechRegistry;
import com.drarara.xdi.designer.core.services.cache.CacheSourceEvent;
import com.drarara.xdi.designer.core.services.cache.ICacheState;
import com.drarara.xdi.designer.core.services.cache.IDependencyHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;

/**
 * The index ("cache") of the designer's model files: one source per model, one element per
 * referenced or indexable object, and the references between them.
 * <p>
 * Element URIs are the file URI with the fragment {@code <element id>?fileId=<model id>?}.
 */
@SuppressWarnings("restriction")
public interface ICacheService {

	/**
	 * Fixed date given to the models that are registered without being read (plug-in models,
	 * models only fast-parsed): older than any file, so such a model counts as changed until it is
	 * fully read.
	 */
	XMLCalendar calendar = new XMLCalendar(new java.util.Date(0L), XMLCalendar.DATETIME);

	/**
	 * Builds the index, from its saved state when it can.
	 * 
	 * @param force
	 *            true to drop the saved state and rebuild the index from the files
	 */
	void init(boolean force);

	/**
	 * @return true once the index has been built
	 */
	boolean isInit();

	/**
	 * Saves the index if it changed since it was last saved.
	 * 
	 * @return true when the index was written
	 */
	boolean saveCache();

	/**
	 * @param fragment
	 *            an element fragment {@code <element id>?fileId=<model id>?}
	 * @return the URI of the element, null when its model is unknown
	 */
	URI resolve(String fragment);

	/**
	 * @return the file where the index is saved
	 */
	IPath getLocation();

	/**
	 * @return the root object of the index model
	 */
	EObject getSuper();

	/**
	 * @return the name of the element, null when it is unknown
	 */
	String getEltName(String eltID, String fileID);

	/**
	 * @return the URIs of every indexed model
	 */
	Collection<URI> getAllResources();

	/**
	 * @param pattern
	 *            a regular expression matched against the whole URI of each synchronized model
	 * @return the URIs of the models that match and whose file exists
	 */
	List<URI> findResourceURI(String pattern);

	/**
	 * @return the time (ms) of the last change of the index
	 */
	long getTimeStamp();

	/**
	 * Records a change of the index, which is then saved a few seconds later.
	 */
	void setTimeStamp();

	/**
	 * @param sourceId
	 *            a model id
	 * @return the URI of the model
	 * @throws Exception
	 *             when the id is unknown
	 */
	URI getResourceURIByFileId(String sourceId) throws Exception;

	/**
	 * @param uri
	 *            the URI of a model, or of an element of a model
	 * @return the model id, null when the model is unknown
	 */
	String getSourceId(URI uri);

	/**
	 * @param fileURI
	 *            the URI of a model
	 * @return the URIs of the models that refer to it
	 */
	List<URI> getReferencedResources(URI fileURI);

	/**
	 * @param eltUri
	 *            the URI of an element
	 * @return true when the model of the element is synchronized and the element exists
	 */
	boolean isSynchronized(URI eltUri);

	/**
	 * Stops (false) or starts again (true) the processing that follows changes of the index.
	 */
	void enableTrigger(boolean triggerState);

	/**
	 * @param uri
	 *            the URI of a model, or of an element of a model
	 * @return the state of the model, never null
	 */
	SourceState getSourceState(URI uri);

	/**
	 * Registers a listener told when the index is (re)built.
	 */
	void addCacheServiceListener(ICacheServiceListener listener);

	/**
	 * Removes a listener added by {@link #addCacheServiceListener(ICacheServiceListener)}.
	 */
	void removeCacheServiceListener(ICacheServiceListener listener);

	/**
	 * @param fileId
	 *            a model id
	 * @return the URI of the model, null when the id is unknown
	 */
	URI findResourceURIByFileId(String fileId);

	/**
	 * @return true when the model at this URI is a duplicate (another file has its id)
	 */
	boolean isSourceDuplicate(URI uri);

	/**
	 * @return the URI of each active model that has duplicates, with the URIs of the duplicates
	 */
	Map<URI, List<URI>> getDuplicatedResources();

	/**
	 * @return the synchronized metadata models by level code, and the technology models
	 */
	IMdTechRegistry getMdTechRegistry();

	/**
	 * @return the URIs of the processes that no template uses
	 */
	Collection<URI> listNonTemplatesProcesses();

	/**
	 * @return each variable used by an implementation of the function, with the URIs of the
	 *         variable-set entries that define it
	 */
	Map<String, Set<URI>> getUsedVariableURI(UDF udf);

	/**
	 * @return the level code of the element, null when it has none
	 */
	String getEltLevelCode(String fileID, String eltID);

	/**
	 * Makes the given files the active ones of their ids.
	 * 
	 * @param modelURI
	 *            model id to the URI of the file to activate
	 */
	void enableResources(Map<String, URI> modelURI);

	/**
	 * @return the problems and build states the index knows
	 */
	ICacheState getCacheState();

	/**
	 * @return more than 0 when the saved index is older than the current format
	 */
	int compareVersion();

	/**
	 * @return the counts of models and elements
	 */
	Statistics getStatistics();

	/**
	 * Adds (or replaces) a named task run after each processing of the changes of the index.
	 */
	void addUpdateTask(String taskName, Runnable task);

	/**
	 * Removes a task added by {@link #addUpdateTask(String, Runnable)}.
	 */
	void removeUpdateTask(String taskName);

	/**
	 * @return each model that refers to a missing element, with a description of one such
	 *         reference
	 */
	Map<URI, MissingCrossReferenceInfo> computeMissingCrossReferenceInfo();

	/**
	 * @param absoluthPath
	 *            true for file system paths, false for paths relative to the workspace or to the
	 *            plug-ins
	 * @return each synchronized model id with the path of its file
	 */
	Map<String, String> generateResourcePathPerId(boolean absoluthPath);

	/**
	 * @return the dependency queries on the index
	 */
	IDependencyHelper getDependencyHelper();

	/**
	 * Told when the index is (re)built.
	 */
	interface ICacheServiceListener {

		/**
		 * Called before the index is rebuilt.
		 */
		void handleCacheInitializing();

		/**
		 * Called once the index has been built.
		 */
		void handleCacheInitialized();
	}

	/**
	 * Applies the file events of the workspace to the index.
	 */
	interface ICacheSourceEventListener {

		/**
		 * @param event
		 *            a file created, changed, moved or deleted
		 * @throws Exception
		 *             when the event cannot be applied
		 */
		void handleEvent(CacheSourceEvent event) throws Exception;
	}

	/**
	 * A source event listener told when a batch of events ends.
	 */
	interface IBatchedListener extends ICacheSourceEventListener {

		/**
		 * Called after the last event of a batch.
		 * 
		 * @throws Exception
		 *             when the batch cannot be completed
		 */
		void handBatchedEvents() throws Exception;
	}

	/**
	 * Receives the changes of the workspace files and turns them into source events.
	 */
	interface IWorkspaceSynchronizer {

		/**
		 * @param uri
		 *            the URI of a file added to the workspace
		 */
		void handleAddedFile(URI uri);

		/**
		 * @param uri
		 *            the URI of a workspace file whose content changed
		 */
		void handleModifiedFile(URI uri);

		/**
		 * @param uri
		 *            the URI of a file deleted from the workspace
		 */
		void handleDeletedFile(URI uri);

		/**
		 * @param uri
		 *            the new URI of a file moved in the workspace
		 * @param oldPath
		 *            the workspace path the file had before
		 */
		void handleMoveFile(URI uri, IPath oldPath);
	}

	/**
	 * A snapshot of the state of one model in the index.
	 */
	interface SourceState {

		/**
		 * @return true when the model is fully indexed
		 */
		boolean isSync();

		/**
		 * @return true when the model does not conform to its schema
		 */
		boolean isInvalidXML();

		/**
		 * @return the format version written in the model
		 */
		String getInternalVersion();

		/**
		 * @return true when the model is known and its file exists
		 */
		boolean sourceExists();

		/**
		 * @return true for a mapping whose requirements are all present
		 */
		boolean mayBeBuilt();

		/**
		 * @return true unless the model is a mapping whose built files are missing or older
		 */
		boolean isBuilt();

		/**
		 * @return true when the file overrides a model provided by a plug-in
		 */
		boolean isOverridde();

		/**
		 * @return the modification time (ms) of the file
		 */
		long getLastModified();

		/**
		 * @return the remark of this key, null when there is none
		 */
		String getRemark(String key);

		/**
		 * @return true when other files have the id of this model
		 */
		boolean hasDuplicate();

		/**
		 * @return true when this file is a duplicate of another one
		 */
		boolean isDuplicate();

		/**
		 * @return true when the model refers to a missing element
		 */
		boolean isMissingCrossReference();

		/**
		 * @return true when a model this one requires is broken
		 */
		boolean hasBrokenRequirements();

		/**
		 * @return the model id
		 */
		String getSourceId();

		/**
		 * @return the date of the last build attempt of a mapping, null when never built
		 */
		XMLGregorianCalendar getLastBuildAttempt();

		/**
		 * @return the date the model was last indexed
		 */
		XMLGregorianCalendar getLastScan();

		/**
		 * @return the date of the file when it was indexed
		 */
		XMLGregorianCalendar getDateFile();

		/**
		 * @return the URIs of the duplicates of this model
		 */
		Collection<URI> getDuplicates();
	}

	/**
	 * Counts of the index.
	 */
	interface Statistics {

		/**
		 * @return the number of elements
		 */
		long getElementNumber();

		/**
		 * @return the number of models
		 */
		long getResourcesNumber();
	}

	/**
	 * A reference to an element that does not exist.
	 */
	interface MissingCrossReferenceInfo {

		/**
		 * @return the text shown to the user
		 */
		String getMessage();

		/**
		 * @return {@code <missing element id>=><referring element id>}
		 */
		String getAttributeId();

		/**
		 * @return the name of the referring element
		 */
		String getLocation();
	}

	/**
	 * Service of the host told when the saved index was found inconsistent and had to be rebuilt.
	 */
	interface ICacheInconsistencyErrorHandler {

		/**
		 * @param status
		 *            the error
		 */
		void handleError(IStatus status);
	}

	/**
	 * Optional service checking the product licence before the index is loaded.
	 */
	interface ILicenseValidator {

		/**
		 * Checks the licence.
		 */
		void validateLicense();
	}

	/**
	 * Analyses the dependency graph of the models.
	 */
	interface IDependenciesGraphAnalyzer {

		/**
		 * @param uri
		 *            the URI of a model
		 * @return the message naming the broken models the model needs, null when it needs none
		 */
		String getSourceWithBrokenRequirementMessage(URI uri);

		/**
		 * @param modelIds
		 *            ids of models
		 * @return id to URI of every model they need, directly or not
		 */
		Map<String, URI> getRequiredModelsURI(Collection<String> modelIds);

		/**
		 * @param modelId
		 *            ids of missing models
		 * @return for each missing model, the file URIs its users refer to; an empty list for an
		 *         unknown id
		 */
		Map<String, Collection<URI>> getPotentialModelURIForMissing(Collection<String> modelId);

		/**
		 * @return the ids of the monitored models whose dependencies changed since the last call
		 */
		Collection<String> getInvalidatedModelsId();

		/**
		 * Starts monitoring the dependencies of these models.
		 * 
		 * @param modelIds
		 *            ids of models
		 */
		void monitorModelsDependancies(Collection<String> modelIds);
	}
}
