/*
 * Tracks ICacheListener services for an OSGi ServiceTracker and keeps a copy-on-write snapshot of
 * them. Added and removed services update a synchronized set. Each real change replaces the
 * volatile list with a fresh copy, so getListeners can be read and iterated without locking while
 * the set changes. A service object reported twice is stored once.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.cache.ICacheListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class CacheListenerServiceTrackerCustomizer implements ServiceTrackerCustomizer<ICacheListener, ICacheListener> {

    private final BundleContext context;
    private Collection<ICacheListener> listeners = Collections.synchronizedSet(new HashSet<ICacheListener>());
    /**
     * Replaced rather than edited after each change. volatile makes every new list visible to
     * getListeners callers.
     */
    private volatile List<ICacheListener> unsynclisteners = new ArrayList<ICacheListener>();

    public CacheListenerServiceTrackerCustomizer(BundleContext ctx) {
        this.context = ctx;
    }

    @Override
    public ICacheListener addingService(ServiceReference<ICacheListener> reference) {
        final ICacheListener listener = context.getService(reference);
        this.handleListenerAdded(listener);
        return listener;
    }

    /**
     * The snapshot is rebuilt only when the set really changed, so a duplicate add makes no copy.
     */
    private synchronized void handleListenerAdded(ICacheListener listener) {
        if (this.listeners.add(listener)) {
            synchronized (this.unsynclisteners) {
                this.unsynclisteners = new ArrayList<>(this.listeners);
            }
        }
    }

    private synchronized void handleListenerRemoved(ICacheListener listener) {
        if (this.listeners.remove(listener)) {
            synchronized (this.unsynclisteners) {
                this.unsynclisteners = new ArrayList<>(this.listeners);
            }
        }
    }

    /**
     * No action is needed because listeners are kept by service object, not by service properties.
     */
    @Override
    public void modifiedService(ServiceReference<ICacheListener> reference, ICacheListener service) {
    }

    /**
     * The listener leaves the snapshot before the service is released back to the framework.
     */
    @Override
    public void removedService(ServiceReference<ICacheListener> reference, ICacheListener service) {
        this.handleListenerRemoved(service);
        context.ungetService(reference);
    }

    /**
     * A caller keeps the list it received, so a listener removed meanwhile can still appear in
     * that caller's iteration.
     */
    public List<ICacheListener> getListeners() {
        return unsynclisteners;
    }

}
