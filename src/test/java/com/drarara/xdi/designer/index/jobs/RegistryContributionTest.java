/*
 * Checks that a technology extension model counts as contributing TechExtension items only while
 * the technology it refers to is registered in the host registry. The extension's root refers to
 * the RDBMS technology from a plugin model. The test finds that technology's descriptor in the
 * registry, unregisters it and registers the same object again. Each assertion follows a registry
 * call with no wait, so the index's view must have changed by the time that call returns.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.registry.RegistrationDescriptor;
import com.drarara.xdi.designer.core.services.registry.TechExtension;
import com.indy.cross.launch.HostFramework;
import com.indy.cross.services.HostRegistryService;

/**
 * J14: the models whose resources contribute registry items, and the models using a technology
 * when the technology's registration changes.
 */
@ExtendWith(IndexFramework.class)
class RegistryContributionTest {

	@Test
	void aTechnologyExtensionContributesAndIsReparsedWhenItsTechnologyIsRegisteredAgain(HostFramework host) throws Exception {
		// the extension's root element refers to the technology that the host stand-in provides
		ICacheService cache = IndexFramework.restartIndex(host, () -> IndexFramework.writeMd(host, "j14/Ext.tech_ext", //$NON-NLS-1$
				"J14EXT\" ref=\"platform:/plugin/com.indy.environment/technologies/Rdbms.tech#RDBMS?fileId=RDBMS?", "")); //$NON-NLS-1$ //$NON-NLS-2$
		cache.init(false);
		IRegistryContributionHelper contributions = host.service(IRegistryContributionHelper.class);
		assertTrue(contributions.isContributingToRegistry("J14EXT", TechExtension.class)); //$NON-NLS-1$
		// The same contribution is also seen from the other side, as a source id in the set of
		// models contributing TechExtension items.
		assertTrue(contributions.getSourceIdsContirbutingToRegistry(TechExtension.class).contains("J14EXT")); //$NON-NLS-1$
		HostRegistryService registry = host.service(HostRegistryService.class);
		// The descriptor is found by the file id of the model providing it; orElseThrow fails the
		// test if no RDBMS registration exists.
		RegistrationDescriptor rdbms = registry.getRegistry(RegistrationDescriptor.class).getAll().stream()
				.filter(d -> "RDBMS".equals(d.getRegistrationKey().getProviderFileID())).findFirst().orElseThrow(); //$NON-NLS-1$

		// Removing the technology's registration must withdraw the extension's contribution at
		// once.
		registry.unregister(RegistrationDescriptor.class, rdbms);
		assertFalse(contributions.isContributingToRegistry("J14EXT", TechExtension.class)); //$NON-NLS-1$

		// The same descriptor object is registered again, and the extension must contribute again.
		registry.register(RegistrationDescriptor.class, rdbms);
		assertTrue(contributions.isContributingToRegistry("J14EXT", TechExtension.class)); //$NON-NLS-1$
	}
}
