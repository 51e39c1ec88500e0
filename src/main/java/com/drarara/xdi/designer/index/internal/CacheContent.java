package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.indexation.IndexationRegisterExtension;
import com.drarara.xdi.designer.core.services.ICacheService.IBatchedListener;
import com.drarara.xdi.designer.core.services.ICacheService.ICacheSourceEventListener;
import com.drarara.xdi.designer.core.services.ICacheService.IWorkspaceSynchronizer;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheSourceEvent;
import com.drarara.xdi.designer.core.services.cache.CacheSourceEvent.Event;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.parsers.StaxFastResourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.log.LogService;

/**
 * Content of the cache, storing workspace resources as well as internal
 * resources.
 * <p>
 * <table>
 * <tr>
 * <th>id</th>
 * <th>Platform Source URI</th>
 * <th>Platform Plugin URI</th>
 * </tr>
 * <tr>
 * <td>idX</td>
 * <td>uri1</td>
 * <td>no</td>
 * </tr>
 * <tr>
 * <td>idX</td>
 * <td>uri2</td>
 * <td>no</td>
 * </tr>
 * <tr>
 * <td>idX</td>
 * <td>uri3</td>
 * <td>yes</td>
 * </tr>
 * </table>
 * </p>
 * <p>
 * In this example, idX is currently exposed (non internal resource, so
 * duplicate handling)
 * </p>
 * <p>
 * The currently active uri is the one bearing the platform source resource,
 * which is exposed to clients.
 * </p>
 * <p>
 * When a workspace resource overrides an internal resource, the internal one
 * is deactivated and its URI is kept in {@link Entry#overridenInternalURI}, so
 * that it may be restored when the overriding resource is deleted or modified.
 */
public class CacheContent implements IWorkspaceSynchronizer {

	/**
	 * Entry of the cache.
	 */
	private class Entry {
		private URI resourceURI;
		private String resourceID;

		private URI overridenInternalURI;

		private boolean active = false;

		public Entry(URI resourceURI, String ID) {
			super();
			this.resourceURI = resourceURI;
			this.resourceID = ID;
		}

		/**
		 * @return the resourceURI
		 */
		public URI getResourceURI() {
			return resourceURI;
		}

		/**
		 * @return the resourceID
		 */
		public String getResourceID() {
			return resourceID;
		}

		boolean isInternalResource() {
			return resourceURI.isPlatformPlugin();
		}

		boolean isOverriding() {
			if (overridenInternalURI != null) {
				return true;
			}
			return false;
		}

		boolean isActive() {
			return active;
		}

		void setActive(boolean active) {
			this.active = active;
		}

	}

	/**
	 * Map of (URI, entry)
	 */
	private Map<URI, Entry> content = Collections.synchronizedMap(new HashMap<URI, Entry>());

	private Map<String, Collection<Entry>> idContent = Collections.synchronizedMap(new HashMap<String, Collection<Entry>>());

	private List<ICacheSourceEventListener> listeners = Collections.synchronizedList(new ArrayList<ICacheSourceEventListener>());

	/**
	 * Set to true during the initialization; no event is notified meanwhile.
	 */
	private boolean initializing = false;

	private XDIModelURIResolver modelResolver;

	public CacheContent(XDIModelURIResolver modelResolver) {
		super();
		this.modelResolver = modelResolver;

	}

	private String extractResourceID(URI uri) {
		StaxFastResourceLoader loader = new StaxFastResourceLoader();
		try {
			return loader.fastParse(uri);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Entries without an ID (unparseable files) are never stored. The first entry of an ID becomes
	 * active; later ones are added inactive, and callers decide whether to swap.
	 */
	private void addEntry(Entry entry) {
		if (entry.getResourceID() == null) {
			return;
		}
		Entry current = this.content.get(entry.getResourceURI());
		if (current != null) {
			// A URI may be registered only once; callers look it up with find(URI) before adding.
			throw new RuntimeException();
		}
		this.content.put(entry.getResourceURI(), entry);
		Collection<Entry> c = idContent.get(entry.getResourceID());
		if (c == null) {
			c = new HashSet<CacheContent.Entry>();
			idContent.put(entry.getResourceID(), c);
			entry.setActive(true);
		}
		c.add(entry);
	}

	private void removeEntry(Entry entry) {
		this.content.remove(entry.getResourceURI());
		Collection<Entry> c = idContent.get(entry.getResourceID());
		c.remove(entry);

		// When the removed entry was the exposed one, another entry of the same ID must become
		// active, or the ID would stay in idContent with no active entry.
		if (entry.isActive() && !c.isEmpty()) {
			// try to find the internal resource
			if (entry.isOverriding()) {
				boolean handled = false;
				Entry internalResource = null;
				// Prefers a workspace duplicate over the internal resource; if the loop ends
				// without one, the last internal entry seen is kept and activated instead.
				for (Entry e : c) {
					if (!e.isInternalResource()) {
						// found a resource
						e.setActive(true);
						handled = true;
						break;
					}
					internalResource = e;
				}
				// If all remaining resources are internal.
				if (!handled) {
					internalResource.setActive(true);
				}
			} else {
				// Not overriding : just activate a new URI.
				// currently : find the first occurrence.
				c.iterator().next().setActive(true);
			}

		}
		// An ID never keeps an empty collection, so find(String) returning non-null means at least
		// one entry exists.
		if (c.isEmpty()) {
			idContent.remove(entry.getResourceID());
		}
	}

	public void handleAddedFile(URI uri) {
		if (!IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile().containsKey(uri.fileExtension())) {
			return;
		}
		// Handled only if not already present.
		Entry entry = find(uri);
		if (entry == null) {

			String id = extractResourceID(uri);
			entry = new Entry(uri, id);

			// Looked up before addEntry, because once this entry is added a new ID would make it
			// its own active entry.
			Entry byID = find(entry.getResourceID());
			addEntry(entry);

			if (byID != null) {
				if (byID.getResourceURI().isPlatformPlugin()) {
					// overriding the current internal resource
					byID.setActive(false);
					entry.setActive(true);
					// track the overriding internal resource
					entry.overridenInternalURI = byID.getResourceURI();
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), byID.getResourceURI(), Event.OVERRIDE));
				} else {
					// duplicates an already existing resource.
					// We duplicate the overriding information if any.
					entry.overridenInternalURI = byID.overridenInternalURI;
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), null, Event.DUPLICATE));
				}
			} else {
				// Creating a non existing resource
				notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), null, Event.CREATE));
			}
		}
	}

	/**
	 * Finds the active entry of an ID, or any entry of it if none is active.
	 *
	 * @param resourceID
	 * @return the entry, or null if the ID is unknown
	 */
	private Entry find(String resourceID) {
		Collection<Entry> c = idContent.get(resourceID);
		if (c != null) {
			Entry candidate = null;
			// try to find an active one
			for (Entry e : c) {
				candidate = e;
				if (e.isActive()) {
					return e;
				}
			}
			return candidate;
		}
		return null;
	}

	public void handleModifiedFile(URI uri) {
		if (!IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile().containsKey(uri.fileExtension())) {
			return;
		}
		// need to know if the resource was already present
		Entry currentEntry = find(uri);
		if (currentEntry == null) {
			handleAddedFile(uri);
		} else {

			String newID = extractResourceID(uri);// new ID : new or same ?

			// A file that no longer parses (null ID) is handled like an ID change, so it is
			// removed from its old ID.
			if ((newID == null || !newID.equals(currentEntry.getResourceID()))) {
				// ID has changed
				// we have to update the cache (may be except for the normal resources)

				final List<CacheSourceEvent> events = new ArrayList<CacheSourceEvent>();
				// Changes are collected and applied only after both the old and the new ID have
				// been examined, so every find() in this method still sees the cache as it was
				// before the modification; events are sent only after all changes are applied.
				final List<Runnable> changes = new ArrayList<Runnable>();

				final String oldID = currentEntry.getResourceID();
				// Should still exist to modify !
				final Entry oldIDEntry = find(oldID);
				if (oldIDEntry != null) {
					// the old ID entry should not be the internal reference (eg same ID) :
					// as the ID has changed, it is impossible.
					if (oldIDEntry.isInternalResource()) {
						// Internal resources come from plugins and are never modified through the
						// workspace, so the active entry of a changed ID cannot be internal.
						throw new RuntimeException(Messages.CacheContent_1);
					}

					// 1st step : Process old position of the ID
					if (currentEntry.isActive()) {
						final Collection<Entry> alternatives = idContent.get(oldID);
						// Size above one means other entries share the old ID; they may be
						// workspace duplicates or only the overridden internal resource.
						if (alternatives.size() > 1) {
							final AtomicReference<Entry> replacement = new AtomicReference<Entry>();
							for (Entry e : alternatives) {
								if (e != oldIDEntry) {
									if (!e.isInternalResource()) {
										// not the ref.
										replacement.set(e);
										break;
									}
								}
							}

							if (replacement.get() != null) {
								// Another duplicate is available.
								events.add(new CacheSourceEvent(oldID, replacement.get().getResourceURI(), oldIDEntry.getResourceURI(),
										Event.REPLACE));
								changes.add(new Runnable() {
									@Override
									public void run() {
										oldIDEntry.setActive(false);
										replacement.get().setActive(true);
									}
								});
								events.add(new CacheSourceEvent(oldID, oldIDEntry.getResourceURI(), null, Event.DELETE_DUPLICATE));
								changes.add(new Runnable() {
									@Override
									public void run() {
										removeEntry(oldIDEntry);
									}
								});
							} else {
								// only overrident links are remaining : normal resource is deleted.
								if (oldIDEntry.isOverriding()) {
									events.add(new CacheSourceEvent(oldID, oldIDEntry.overridenInternalURI, oldIDEntry.getResourceURI(),
											Event.RESTORE));
									changes.add(new Runnable() {
										@Override
										public void run() {
											removeEntry(oldIDEntry);
											// Runs after removeEntry, so find(oldID) returns the
											// remaining internal entry; removeEntry may already
											// have activated it, and this makes sure of it.
											find(oldID).setActive(true);
										}
									});
								} else {
									// Simple delete
									events.add(new CacheSourceEvent(oldID, oldIDEntry.getResourceURI(), null, Event.DELETE));
									changes.add(new Runnable() {
										@Override
										public void run() {
											removeEntry(oldIDEntry);
										}
									});
								}
							}
						} else {
							// nothing else that old version
							if (oldIDEntry.isOverriding()) {
								events.add(new CacheSourceEvent(oldID, oldIDEntry.overridenInternalURI, oldIDEntry.getResourceURI(),
										Event.RESTORE));
								changes.add(new Runnable() {
									@Override
									public void run() {
										removeEntry(oldIDEntry);
										// Only the internal entry can remain for oldID here, since
										// the active one was the single entry; if nothing remains,
										// find returns null and this throws.
										find(oldID).setActive(true);
									}
								});
							} else {
								// Simple delete
								events.add(new CacheSourceEvent(oldID, oldIDEntry.getResourceURI(), null, Event.DELETE));
								changes.add(new Runnable() {
									@Override
									public void run() {
										removeEntry(oldIDEntry);
									}
								});
							}
						}

					} else {
						// An inactive entry changing ID is only a duplicate leaving; the exposed
						// entry is untouched.
						events.add(new CacheSourceEvent(oldID, uri, null, Event.DELETE_DUPLICATE));
						changes.add(new Runnable() {
							@Override
							public void run() {
								removeEntry(currentEntry);
							}
						});
					}

					// 2nd step : process new position of the ID
					final Entry newIDEntry = find(newID);
					if (newIDEntry != null) {
						if (newIDEntry.isInternalResource()) {
							events.add(new CacheSourceEvent(newID, uri, newIDEntry.getResourceURI(), Event.OVERRIDE));
							changes.add(new Runnable() {
								@Override
								public void run() {
									newIDEntry.setActive(false);
									// The new entry is built inside the change, not earlier,
									// because addEntry throws when the URI is already in content;
									// the old entry for this URI must be removed first by the step
									// above.
									Entry e = new Entry(uri, newID);
									e.overridenInternalURI = newIDEntry.getResourceURI();
									// Set before addEntry because addEntry only activates an entry
									// when it creates the ID's collection, and the internal entry
									// already holds one.
									e.active = true;
									addEntry(e);
								}
							});
						} else {
							events.add(new CacheSourceEvent(newID, uri, null, Event.DUPLICATE));
							changes.add(new Runnable() {
								@Override
								public void run() {
									Entry e = new Entry(uri, newID);
									// Not active, so the existing entry for newID stays the
									// exposed one. It keeps the overriding information, as an
									// added duplicate does.
									e.active = false;
									e.overridenInternalURI = newIDEntry.overridenInternalURI;
									addEntry(e);
								}
							});
						}
					} else {
						events.add(new CacheSourceEvent(newID, uri, null, Event.CREATE));
						changes.add(new Runnable() {
							@Override
							public void run() {
								Entry e = new Entry(uri, newID);
								addEntry(e);
							}
						});

					}
				} else {
					throw new RuntimeException("wrong"); //$NON-NLS-1$
				}

				// Apply all the changes
				for (Runnable r : changes) {
					r.run();
				}
				for (CacheSourceEvent ev : events) {
					notifyListeners(ev);
				}

			} else {
				if (currentEntry.isActive()) {
					// modification of the active : notify the change
					notifyListeners(new CacheSourceEvent(currentEntry.getResourceID(), currentEntry.getResourceURI(), null,
							Event.UPDATE));
				}

			}

		}

	}

	public void handleDeletedFile(final URI uri) {

		if (!IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile().containsKey(uri.fileExtension())) {
			return;
		}
		Entry entry = find(uri);
		if (entry != null) {
			// Internal resources live in plugins and cannot be deleted through workspace events.
			if (entry.isInternalResource()) {
				throw new RuntimeException(Messages.bind(Messages.CacheContent_2, uri));
			}
			if (entry.isActive()) {
				// the entry to delete is the active resource. Try to promote
				// If at least there is a duplicate, notify a replace event.
				final Collection<Entry> alternatives = idContent.get(entry.getResourceID());
				Entry replacement = null;
				List<Entry> notExistingAlternatives = new ArrayList<CacheContent.Entry>();
				// The first workspace alternative whose file still exists becomes the replacement;
				// alternatives found missing are removed and reported as deleted duplicates.
				for (Entry e : alternatives) {
					if (e != entry) {
						if (e.isInternalResource()) {
							// skip the internal resource.
							// TODO : check internal replacement
						} else {
							// check that the alternative still exists.
							if (e.getResourceURI() != null) {
								if (modelResolver.exists(e.getResourceURI())) {
									// found a replacement.
									replacement = e;
									break;
								} else {
									// could delete this expired entry right now to avoid event
									// TODO optimize
									notExistingAlternatives.add(e);
								}
							}
						}
					}
				}

				// Cleared as inactive first so that removeEntry does not try to promote another
				// entry for them.
				for (Entry e : notExistingAlternatives) {
					e.setActive(false);
					removeEntry(e);
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), e.getResourceURI(), null, Event.DELETE_DUPLICATE));

				}

				if (replacement != null) {
					// Deactivated before removal so that removeEntry does not promote a second
					// entry in place of the chosen replacement.
					entry.setActive(false);
					replacement.setActive(true);
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), replacement.getResourceURI(), entry.getResourceURI(),
							Event.REPLACE));
					removeEntry(entry);
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), null, Event.DELETE_DUPLICATE));
					return;
				} else {
					if (entry.isOverriding()) {
						removeEntry(entry);// removes the external active entry
						// If the internal entry is no longer indexed, it is re-added from the
						// saved URI so that the restore event points to an entry that exists.
						if (find(entry.getResourceID()) == null) {
							// deleted the normal resource
							Entry e = new Entry(entry.overridenInternalURI, entry.getResourceID());
							addEntry(e);
						}

						notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.overridenInternalURI, entry.getResourceURI(),
								Event.RESTORE));
						return;
					}

					// last resource of this ref
					removeEntry(entry);
					notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), null, Event.DELETE));
					return;
				}

			}
			// Not the active resource : remove the duplicate
			removeEntry(entry);
			notifyListeners(new CacheSourceEvent(entry.getResourceID(), uri, null, Event.DELETE_DUPLICATE));
		}

	}

	public void handleMoveFile(URI uri, IPath oldPath) {
		if (!IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile().containsKey(uri.fileExtension())) {
			return;
		}

		// Only the URI changes; the ID and active state are kept, so only content is re-keyed and
		// idContent keeps the same entry object.
		URI oldURI = URIUtils.convertIPathToEMFURI2(oldPath);
		Entry entry = find(oldURI);
		if (entry != null) {
			content.remove(entry.getResourceURI());
			entry.resourceURI = uri;
			content.put(uri, entry);
			// notify updated entry
			notifyListeners(new CacheSourceEvent(entry.getResourceID(), entry.getResourceURI(), oldURI, Event.MOVE));
		} else {
			// if source not yet processed, forward as if the source was created.
			handleAddedFile(uri);
		}

	}

	/**
	 * Forced replace when the duplicate is taking the place of the current.
	 */
	public void handleReplace(URI current, URI duplicate) {
		Entry cur = find(current);
		// Resolves from the given URI to the ID's active entry, so the one deactivated is the one
		// actually exposed.
		cur = find(cur.getResourceID());

		Entry dup = find(duplicate);

		cur.setActive(false);
		dup.setActive(true);
		// If a listener fails, the swap is undone so that the active flags match what listeners
		// last saw.
		try {
			notifyListeners(new CacheSourceEvent(cur.getResourceID(), dup.getResourceURI(), cur.getResourceURI(), Event.REPLACE));
		} catch (Throwable ex) {
			E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index") //$NON-NLS-1$
					.info(Messages.bind(Messages.CacheContent_4, current, duplicate), ex);
			cur.setActive(true);
			dup.setActive(false);
		}
	}

	private Entry find(URI uri) {
		return this.content.get(uri);
	}

	void initialize(CacheImpl cache) {
		this.addEventListener(cache);

		// Clearing both maps and then rebuilding makes initialize usable for a full reindex.
		idContent.clear();
		this.content.clear();
		// events are not notified during the initialization
		this.initializing = true;

		try {

			// Add all internal resources
			for (URI uri : cache.getInternalResourceRegistry().getInternalResourceURI()) {
				if (!IndexationRegisterExtension.EXTENSION_MANAGER.getExtensionFile().containsKey(uri.fileExtension())) {
					continue;
				}
				String id = extractResourceID(uri);
				if (id == null) {
					// Internal resources without an ID are skipped and logged rather than stored.
					E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index").warn(Messages.CacheContent_6 + uri); //$NON-NLS-1$
					continue;
				}
				Entry e = new Entry(uri, id);
				addEntry(e);
			}
			List<Source> duplicateResources = new ArrayList<Source>();
			for (Source s : cache.getSuper().getResource()) {
				if (s.getURI() != null) {
					switch (s.getState()) {
					case SYNCHRO:
					case EXISTS:// Exists should be only for internal resources.
						// Only workspace resources are taken from the stored sources; internal
						// ones were already loaded above.
						if (s.getURI() != null && (s.getURI().isPlatformResource())) {
							Entry e = new Entry(s.getURI(), s.getId());
							addEntry(e);

							// overriding the ones from ref :
							Entry byID = find(e.getResourceID());
							// byID differs from e only when the ID already existed; e was then
							// added inactive.
							if (byID != e) {
								// Overrides only when the existing active entry is internal; a
								// duplicate workspace entry stays inactive.
								if (byID.getResourceURI().isPlatformPlugin()) {
									// swap resource
									byID.setActive(false);
									e.setActive(true);
									e.overridenInternalURI = byID.getResourceURI();
								}
							}
						}
						break;
					case DUPLICATE:
						duplicateResources.add(s);
						break;
					default:
						break;
					}
				}

			}
			// Handle duplicate resources
			for (Source f : duplicateResources) {
				// yet another approach : delegate
				this.handleAddedFile(f.getURI());
			}
		} finally {
			this.initializing = false;
		}

	}

	public void addEventListener(ICacheSourceEventListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeEventListener(ICacheSourceEventListener listener) {
		listeners.remove(listener);
	}

	public void notifyListeners(CacheSourceEvent event) {
		if (!this.initializing) {
			// Locking the synchronized list during iteration prevents listeners from being added
			// or removed concurrently; SafeRunner logs a failing listener so the others are still
			// notified.
			synchronized (listeners) {
				for (ICacheSourceEventListener listener : listeners) {
					final ICacheSourceEventListener currentListener = listener;
					SafeRunner.run(new ISafeRunnable() {
						@Override
						public void run() throws Exception {
							currentListener.handleEvent(event);
						}

						@Override
						public void handleException(Throwable exception) {
							E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index") //$NON-NLS-1$
									.error(Messages.CacheContent_7 + event.toString() + "}", exception); //$NON-NLS-1$
						}
					});
				}
			}
		}
	}

	/**
	 * Notifies all batched listeners that the reindexing can considered as finished.
	 */
	public void notifyBatch() {
		// Sent even during initialization, unlike notifyListeners.
		synchronized (listeners) {
			for (ICacheSourceEventListener listener : listeners) {
				if (listener instanceof IBatchedListener) {
					final IBatchedListener batchedListener = (IBatchedListener) listener;
					SafeRunner.run(new ISafeRunnable() {
						@Override
						public void run() throws Exception {
							batchedListener.handBatchedEvents();
						}

						@Override
						public void handleException(Throwable exception) {
							E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index") //$NON-NLS-1$
									.error(Messages.CacheContent_9, exception);
						}
					});
				}
			}
		}
	}

}
