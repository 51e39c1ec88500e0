package com.drarara.xdi.designer.core.services.cache;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

/**
 * Optional service of the host that shows the progress of the building of the index.
 */
public interface ICacheServiceInitializationFeedbackProvider {

	/**
	 * Runs {@link InitializableWithFeedBack#doInit(IProgressMonitor, boolean, Set)} with a progress
	 * monitor and returns when it ends.
	 */
	void invokeWithFeadback(InitializableWithFeedBack initializable, boolean force, Set<URI> withDuplicate);

	/**
	 * The building of the index.
	 */
	interface InitializableWithFeedBack {

		/**
		 * Builds the index.
		 * 
		 * @param monitor
		 *            the progress monitor
		 * @param force
		 *            true to rebuild from the files
		 * @param withDuplicate
		 *            the URIs of the files known to have duplicate ids
		 */
		void doInit(IProgressMonitor monitor, boolean force, Set<URI> withDuplicate);
	}
}
