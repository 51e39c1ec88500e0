package com.drarara.xdi.designer.core.utils;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

import com.drarara.xdi.designer.core.models.EMFResourceOptions;
import com.drarara.xdi.designer.core.models.IMetaDataInformationsProviderFactory;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;

/**
 * A private editing domain in which the mappings, and the models they need, are loaded to be
 * built, and which keeps the heap under control between two builds.
 * <p>
 * Its resource set opens plug-in models like the index does, and holds the metadata information
 * provider factory in its load options, under the name of
 * {@link IMetaDataInformationsProviderFactory}, for the models loaded in it.
 */
public class MemoryPreserverEditingDomainWrapper {

	private final TransactionalEditingDomain editingDomain;

	private final int memoryThresholdPercent;

	/**
	 * @param factory
	 *            the metadata information provider factory of the host
	 * @param memoryThresholdPercent
	 *            the free heap, as a percentage of the maximum heap, under which memory is low
	 */
	public MemoryPreserverEditingDomainWrapper(IMetaDataInformationsProviderFactory factory, int memoryThresholdPercent) {
		this.memoryThresholdPercent = memoryThresholdPercent;
		// A domain of its own, so releaseMemory unloads only the models loaded here.
		editingDomain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
		ResourceSet resourceSet = editingDomain.getResourceSet();
		resourceSet.setURIConverter(new InternalResourceURIConverter());
		// These options apply to every model later loaded through this resource set.
		resourceSet.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_BATCH_VALIDATION, Boolean.TRUE);
		resourceSet.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, Boolean.TRUE);
		// Keyed by the interface name, which the models loaded here use to find the factory among
		// their load options.
		resourceSet.getLoadOptions().put(IMetaDataInformationsProviderFactory.class.getName(), factory);
	}

	/**
	 * @return the wrapped editing domain
	 */
	public TransactionalEditingDomain getEditingDomain() {
		return editingDomain;
	}

	/**
	 * @param uri
	 *            the URI of a model
	 * @return the model, loaded in the wrapped resource set if it was not yet
	 */
	public Resource loadResource(URI uri) {
		return editingDomain.getResourceSet().getResource(uri, true);
	}

	/**
	 * When memory is low, drops the undo history and asks for a garbage collection.
	 * 
	 * @return true when memory is not low (any more), false when the caller must unload models
	 */
	public boolean releaseWhenMemoryIsThin() {
		if (!MemoryMonitor.isMemoryLow(memoryThresholdPercent)) {
			return true;
		}
		// Commands kept for undo hold model objects. Flushing them lets the collector reclaim
		// those objects.
		editingDomain.getCommandStack().flush();
		// Only a request to the JVM, so the check below measures again rather than assuming memory
		// was freed.
		System.gc();
		return !MemoryMonitor.isMemoryLow(memoryThresholdPercent);
	}

	/**
	 * Drops the undo history and unloads every model.
	 */
	public void releaseMemory() {
		editingDomain.getCommandStack().flush();
		ResourceSet resourceSet = editingDomain.getResourceSet();
		// Each model is unloaded first so its contents are released. Clearing then drops the
		// resources, and a later loadResource reads the file again.
		for (Resource resource : resourceSet.getResources()) {
			resource.unload();
		}
		resourceSet.getResources().clear();
	}

	/**
	 * Disposes the wrapped editing domain.
	 */
	public void dispose() {
		// The wrapper must not be used after this.
		editingDomain.dispose();
	}
}
