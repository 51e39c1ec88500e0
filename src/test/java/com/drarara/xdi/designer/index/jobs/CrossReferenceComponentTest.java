/*
 * Disables the host's cross-reference registry component, restarts the index bundle and waits
 * until the component is enabled again.
 */
package com.drarara.xdi.designer.index.jobs;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

import com.drarara.xdi.designer.index.internal.Messages;
import com.indy.cross.launch.HostFramework;

/**
 * J15: the index enables the host's cross-reference registry component when it starts.
 */
@ExtendWith(IndexFramework.class)
class CrossReferenceComponentTest {

	@Test
	void startingTheIndexEnablesTheDisabledCrossReferenceRegistry(HostFramework host) throws Exception {
		// The component is looked up by its bundle and by the name that Messages.CacheComponent_0
		// holds.
		ServiceComponentRuntime scr = host.service(ServiceComponentRuntime.class);
		ComponentDescriptionDTO registry = scr.getComponentDescriptionDTO(Platform.getBundle("com.indy.cross"), //$NON-NLS-1$
				Messages.CacheComponent_0);
		// getValue blocks until the disabling is done, so the enabling seen later comes from the
		// restart.
		scr.disableComponent(registry).getValue();

		// The restart has no work to do while the bundle is stopped.
		IndexFramework.restartIndex(host, () -> {
		});

		// enabled by a job that activation schedules
		IndexFramework.await(() -> scr.isComponentEnabled(registry), "the registry enabled"); //$NON-NLS-1$
	}
}
