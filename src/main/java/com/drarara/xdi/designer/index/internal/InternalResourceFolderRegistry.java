/*
 * Keeps one shared registry, reachable through INSTANCE, of resource folders contributed through
 * an Eclipse extension point, and answers queries about their model file URIs, translation files
 * and providing components. Most queries first call tryReadLock, which waits for the one-time
 * synchronized load or runs it. The load reads each contribution, builds its folder and indexes
 * the files of authorized folders. It then writes the folder files out, maps model IDs to
 * components, and finally lets waiting readers go. Translation files are only queued during
 * indexing and are resolved on demand by getTranslationFileURI, while handleRoleChanged adds or
 * drops indexed URIs when component authorization changes.
 */
package com.drarara.xdi.designer.index.internal;

import com.indy.administration.AdministrationHelper;
import com.indy.administration.AdministrationListener;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IComponentService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IModelTranslationProvider;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.index.parsers.StaxFastResourceLoader;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.log.LogService;

public class InternalResourceFolderRegistry
		implements IInternalResourceRegistry, IModelTranslationProvider, AdministrationListener {

	public static final String EXTENTION_POINT_ID = "com.indy.ui.custom.out.internalResources"; //$NON-NLS-1$

	/**
	 * One folder per well-formed contribution, in extension-registry order; folders of
	 * unauthorized components are kept here too, only not indexed.
	 */
	private List<InternalResourceFolder> folders = new ArrayList<>();
	/**
	 * Distinct internalResourcePath values, stored as given; getURIFromFolder compares them
	 * case-insensitively.
	 */
	private Set<String> foldersNames = new HashSet<>();

	/**
	 * Indexable model URIs of authorized folders; a URI already contributed by another folder is
	 * not added a second time.
	 */
	private Set<URI> allURIS = new HashSet<>();
	public final static InternalResourceFolderRegistry INSTANCE = new InternalResourceFolderRegistry();
	/**
	 * Volatile so readers see the end of a load without taking the monitor; it is set only in
	 * load's finally block.
	 */
	private volatile boolean loaded = false;
	/**
	 * Readers counted before they wait; load releases one permit per counted reader and resets the
	 * count to zero.
	 */
	private final AtomicInteger readerCount = new AtomicInteger();
	/**
	 * Fair semaphore that starts with no permits, so a reader blocks until load hands permits out.
	 */
	private Semaphore lock = new Semaphore(0, true);

	/**
	 * Gives back a permit and uncounts a reader only if this caller went through the wait and
	 * readers are still counted; once load has zeroed the count it does nothing.
	 */
	private void releaseReadLock(boolean hasBeenLocked) {
		if (hasBeenLocked && readerCount.get() > 0) {
			lock.release();
			readerCount.decrementAndGet();
		}
	}

	public Collection<String> getFoldersName() {
		boolean useSem = tryReadLock();
		try {
			return this.foldersNames;
		} finally {
			releaseReadLock(useSem);
		}
	}

	/**
	 * Matches folderName case-insensitively and merges the files of every folder with that path;
	 * an unknown name gives an empty set.
	 */
	public Collection<URI> getURIFromFolder(String folderName) {
		boolean useSem = tryReadLock();
		try {
			Collection<URI> uris = new HashSet<>();
			for (InternalResourceFolder f : folders) {
				if (folderName.equalsIgnoreCase(f.getInternalResourcePath())) {
					uris.addAll(f.getFilesURI());
				}
			}
			return uris;
		} finally {
			releaseReadLock(useSem);
		}
	}

	// Waits for a load in progress; if none finishes in time, loads the resources itself
	private boolean tryReadLock() {
		// Returns false once loaded, so callers skip the release; otherwise it returns true after
		// getting a permit or after running load itself.
		if (!loaded) {

			// Counted before waiting, so the release at the end of load includes this reader.
			readerCount.incrementAndGet();
			try {
				if (lock.tryAcquire(500, TimeUnit.MILLISECONDS)) {
					return true;

				} else {
					// After the 500 ms timeout the reader calls load, which is synchronized and
					// returns at once if another thread has finished it meanwhile.
					load(new NullProgressMonitor());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The interrupted reader waits for the load all the same, and keeps its interrupt.
				load(new NullProgressMonitor());
				Thread.currentThread().interrupt();
			}
			return true;
		}
		return false;
	}

	@Override
	public Collection<URI> getInternalResourceURI() {
		boolean useSem = tryReadLock();
		try {
			return allURIS;
		} finally {
			this.releaseReadLock(useSem);
		}
	}

	@Override
	public void generateInternalResourceFiles() {
		// Takes no lock and writes out every folder, authorized or not.
		for (InternalResourceFolder folder : folders) {
			folder.generateFilesInto();
		}
	}

	private synchronized void load(IProgressMonitor monitor) {
		if (loaded) {
			return;
		}
		// The administration listener is detached while loading and attached again in the finally
		// block.
		AdministrationHelper.removeListener(this);
		try {
			IComponentService componentService = E4InjectorHelper
					.getService(IComponentService.class);
			Logger.getLogger(this.getClass().getName()).info("Loading internal resources"); //$NON-NLS-1$
			// Clearing first means the state is rebuilt from empty, with nothing kept from an
			// earlier attempt.
			folders.clear();
			foldersNames.clear();
			allURIS.clear();
			languageFile.clear();

			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENTION_POINT_ID);
			// A missing extension point is only printed; the load then ends with no folder, and
			// finally still completes it.
			if (extensionPoint == null) {
				try {
					throw new Exception(Messages.InternalResourceFolderRegistry_2 + EXTENTION_POINT_ID);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return;
			}
			for (IConfigurationElement el : extensionPoint.getConfigurationElements()) {
				try {
					String contributorId = el.getContributor().getName();
					String bundlePath = el.getAttribute("bundleSourcePath"); //$NON-NLS-1$
					String fileExtensions = el.getAttribute("fileExtensions"); //$NON-NLS-1$

					String internalResourcePath = el.getAttribute("internalResourcePath"); //$NON-NLS-1$
					String resourceImportPath = el.getAttribute("defaultImportPath"); //$NON-NLS-1$
					// Each contribution needs a non-blank bundleSourcePath and
					// internalResourcePath; the exception skips only this contribution through the
					// catch below.
					if (bundlePath == null || bundlePath.trim().isEmpty()) {
						throw new Exception(Messages.bind(Messages.InternalResourceFolderRegistry_7,
								EXTENTION_POINT_ID, contributorId));
					}
					if (internalResourcePath == null || internalResourcePath.trim().isEmpty()) {
						throw new Exception(Messages.bind(Messages.InternalResourceFolderRegistry_9,
								EXTENTION_POINT_ID, contributorId));
					}
					// A given extension list always gains properties, e.g. "map,proc" is split
					// into map, proc and properties; a missing attribute stays null.
					if (fileExtensions != null) {
						fileExtensions = fileExtensions + ",properties"; //$NON-NLS-1$
					}

					// A contributor without a known component gets null, and its folder is then
					// always indexed below.
					IComponentService.IComponent component = componentService
							.getComponentByBundleProvider(contributorId).orElse(null);
					InternalResourceFolder f = new InternalResourceFolder(component, contributorId, bundlePath,
							fileExtensions == null ? null : fileExtensions.split(","), //$NON-NLS-1$
							internalResourcePath, resourceImportPath);
					folders.add(f);
					if (internalResourcePath != null) {
						foldersNames.add(internalResourcePath);
					}

					if (component == null || AdministrationHelper.componentAuthorized(component)) {
						processProviderContent(f);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			// Runs even when the extension point is missing or a contribution fails, so waiting
			// readers are let go and the listener comes back.
			generateInternalResourceFiles();
			registerModesComponentProvider();
			loaded = true;
			// Releases one permit per counted reader and zeroes the count; e.g. three waiting
			// readers get three permits.
			lock.release(readerCount.getAndSet(0));
			AdministrationHelper.addListener(this);
		}
	}

	protected static Predicate<URI> filterIndexableModels() {
		// Model files are indexable only by these six exact, case-sensitive extensions.
		return uri -> "map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension()) //$NON-NLS-1$ //$NON-NLS-2$
				|| "md".equals(uri.fileExtension()) || "tech".equals(uri.fileExtension()) //$NON-NLS-1$ //$NON-NLS-2$
				|| "tpc".equals(uri.fileExtension()) //$NON-NLS-1$
				|| "tech_ext".equals(uri.fileExtension()); //$NON-NLS-1$
	}

	private void processProviderContent(InternalResourceFolder folder) {
		Logger.getLogger(this.getClass().getName()).info("Processing folder " + folder.getBundleName()); //$NON-NLS-1$
		// Marked as processed before indexing, which is how handleRoleChanged knows what to drop
		// later.
		loadedFolder.add(folder);
		for (URI uri : folder.getFilesURI()) {
			String fileExt = uri.fileExtension();
			if (filterIndexableModels().test(uri)) {
				// A duplicate URI is warned about through both loggers and not indexed again for
				// this folder.
				if (!allURIS.add(uri)) {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
							"The plugin " + folder.getBundleName() //$NON-NLS-1$
									+ " defined an internalResource which has already been deployed by another plugins (" //$NON-NLS-1$
									+ uri + "). Check the extensionPoint " + EXTENTION_POINT_ID); //$NON-NLS-1$
					LogService logService = E4InjectorHelper.getService(LogService.class);
					logService.getLogger("com.drarara.xdi.designer.index").warn(Messages //$NON-NLS-1$
							.bind(Messages.InternalResourceFolderRegistry_20,
									new Object[] { folder.getBundleName(), uri, EXTENTION_POINT_ID }));
					continue;
				}
				Logger.getLogger(this.getClass().getName())
						.info("Added into INternalResources " + uri + " from " + folder.getBundleName()); //$NON-NLS-1$ //$NON-NLS-2$

			} else {
				// Every properties file is queued for translation, whether or not its name ends
				// with the current locale suffix; other files are ignored.
				if ("properties".equals(fileExt)) { //$NON-NLS-1$
					if (uri.trimFragment().lastSegment().endsWith("_" + Platform.getNL() + ".properties")) {
						handleExternalizationFile(uri);
						continue;
					}
					handleExternalizationFile(uri);
				}
			}
		}

	}

	private void handleExternalizationFile(URI uri) {
		languageFileToProcess.add(uri);
	}

	/**
	 * Resolves each queued file into a URI list stored under its translation key, then empties the
	 * queue.
	 */
	private void processExternalizationFile() {
		InternalResourceURIConverter converter = new InternalResourceURIConverter();
		for (URI uri : languageFileToProcess) {
			URI modelURI = getTranslationKey(uri);
			List<java.net.URI> files = this.languageFile.get(modelURI.toString());
			if (files == null) {
				// The list is created before resolving, so a key can exist with an empty list if
				// resolution fails.
				this.languageFile.put(modelURI.toString(), files = new ArrayList<>());
			}
			try {
				URI normalized = converter.normalize(uri);
				// The URI is normalized, decoded, located through FileLocator and rebuilt with the
				// multi-argument java.net.URI constructor, which quotes illegal characters.
				URL url = new URL(URI.decode(normalized.toString()));
				url = FileLocator.find(url);
				url = new URL(url.toString());
				files.add(new java.net.URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
						url.getPath(), url.getQuery(), url.getRef()));
				// Re-sorted after each add, so the list for a key stays ordered by its string
				// form.
				files.sort(Comparator.comparing(java.net.URI::toString));
			} catch (Exception ex) {
				E4InjectorHelper.getService(LogService.class).getLogger(getClass())
						.error(String.format("Failed to find externalization file %s", uri), ex); //$NON-NLS-1$
			}
		}
		languageFileToProcess.clear();
	}

	/**
	 * Strips the locale suffix so a model and its translations share a key; with locale en_US,
	 * models/foo_en_US.properties, models/foo.properties and models/foo.map all give models/foo.
	 */
	private URI getTranslationKey(URI uri) {
		String lastSegment = uri.trimFileExtension().lastSegment();
		URI modelURI = uri.trimFileExtension().trimSegments(1);

		if ("properties".equals(uri.fileExtension())) { //$NON-NLS-1$
			String languageSuffix = "_" + Platform.getNL();
			if (lastSegment.endsWith(languageSuffix)) {
				modelURI = modelURI.appendSegment(lastSegment.substring(0, lastSegment.length() - languageSuffix.length()));
			} else {
				modelURI = modelURI.appendSegment(lastSegment);
			}
		} else {
			modelURI = modelURI.appendSegment(lastSegment);
		}
		return modelURI;
	}

	public boolean contains(URI uri) {
		boolean useSem = tryReadLock();
		try {
			return allURIS.contains(uri);
		} finally {
			releaseReadLock(useSem);
		}
	}

	/**
	 * Returns the first folder, in load order, that lists the URI, or null.
	 */
	public InternalResourceProvider getProvider(URI uri) {
		boolean useSem = tryReadLock();
		try {
			for (InternalResourceFolder f : folders) {
				if (f.getFilesURI().contains(uri)) {
					return f;
				}
			}
			return null;
		} finally {
			releaseReadLock(useSem);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection<InternalResourceProvider> getProviders() {
		boolean useSem = tryReadLock();
		try {
			// Returns the folder list itself, seen as providers through an unchecked cast.
			return (Collection<InternalResourceProvider>) (Collection) folders;
		}

		finally {
			releaseReadLock(useSem);
		}
	}

	private boolean overrideEventHappened = false;
	/**
	 * Translation key string to the sorted list of resolved translation file URIs.
	 */
	private Map<String, List<java.net.URI>> languageFile = new HashMap<>();

	/**
	 * Properties files waiting to be resolved by processExternalizationFile.
	 */
	private Set<URI> languageFileToProcess = new HashSet<>();

	/**
	 * Waits for the load, then drains the pending translation queue first, so files queued by a
	 * role change are included; returns null when the model has none.
	 */
	public List<java.net.URI> getTranslationFileURI(URI modelURI) {
		boolean useSem = tryReadLock();
		try {
			synchronized (this) {
				processExternalizationFile();
				URI translationKey = getTranslationKey(modelURI);
				return languageFile.get(translationKey.toString());
			}
		} finally {
			releaseReadLock(useSem);
		}
	}

	/**
	 * Model ID to the component whose bundle holds that model; a later entry with the same ID
	 * replaces an earlier one.
	 */
	private Map<String, IComponentService.IComponent> componentsPerIds = new HashMap<>();

	/**
	 * Parses each bundle entry of folders that have a component, and records the model ID found in
	 * it.
	 */
	private void registerModesComponentProvider() {
		StaxFastResourceLoader loader = new StaxFastResourceLoader();
		folders.forEach(f -> {

			IComponentService.IComponent component = f.getComponent();
			if (component != null) {
				f.getBundleEntryURL().forEach(url -> {
					try (BufferedInputStream is = new BufferedInputStream(url.openStream());) {
						String modelID = loader.fastParse(is);
						if (modelID != null) {
							componentsPerIds.put(modelID, component);
						}
					} catch (Exception ex) {
						// entries that cannot be read or parsed are skipped
					}
				});
			}
		});
	}

	@Override
	public IComponentService.IComponent getProvidingComponent(String modelID) {
		// Reads the map without the load lock; the result is null for an ID no parsed entry
		// declared.
		return componentsPerIds.get(modelID);
	}

	/**
	 * Folders whose content has been indexed.
	 */
	private Set<InternalResourceFolder> loadedFolder = new HashSet<>();

	/**
	 * Indexes folders whose component became authorized and removes the model URIs of folders
	 * whose component lost it; folders without a component are left alone.
	 */
	public void handleRoleChanged() {
		boolean useSem = tryReadLock();
		boolean refresh = false;
		try {
			for (InternalResourceFolder f : folders) {
				if (f.getComponent() != null) {
					if (AdministrationHelper.componentAuthorized(f.getComponent())) {
						if (loadedFolder.add(f)) {
							this.processProviderContent(f);

							refresh = true;
						}
					} else {
						if (loadedFolder.remove(f)) {
							f.getFilesURI().stream().filter(filterIndexableModels()).forEach(uri -> {
								allURIS.remove(uri);
							});
							refresh = true;
						}
					}
				}
			}
		} finally {
			releaseReadLock(useSem);
		}
		// The cache is reinitialized after the read lock is given back, and only when a folder was
		// added or removed.
		if (refresh) {
			E4InjectorHelper.getService(ICacheService.class).init(true);
		}

	}

}
