package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.indy.cross.launch.HostFramework;
import com.indy.cross.services.HostRegistryService;

/**
 * J13: the functions of the host's registry are the elements of the index's function registry
 * model.
 */
@ExtendWith(IndexFramework.class)
class UdfRegistryTest {

	@Test
	void aRegisteredFunctionExistsAndAnUnregisteredOneIsMissingForItsUsers(HostFramework host) throws Exception {
		URI uses = URI.createPlatformResourceURI("/j13/Uses.md", true); //$NON-NLS-1$
		// The reference targets a function of the index's function registry model and is written
		// before init.
		ICacheService cache = IndexFramework.restartIndex(host, () -> IndexFramework.writeMd(host, "j13/Uses.md", "J13", //$NON-NLS-1$ //$NON-NLS-2$
				"<node id=\"call\" ref=\"udf:/registry/UUID_REGISTRY_UDF#j13!upper!1?fileId=UUID_REGISTRY_UDF?\"/>")); //$NON-NLS-1$
		cache.init(false);
		HostRegistryService registry = host.service(HostRegistryService.class);
		UDF upper = new UDF(new UDF.UDFKey("J13LIB", "j13", "upper", 1), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				URI.createURI("platform:/resource/j13/Lib.md#upper?fileId=J13LIB?"), List.of()); //$NON-NLS-1$

		registry.register(UDF.class, upper);
		// Registering the function makes its URI synchronized at once.
		assertTrue(cache.isSynchronized(upper.getURI()));

		registry.unregister(UDF.class, upper);
		assertFalse(cache.isSynchronized(upper.getURI()));
		// the next analysis, here the one after init, reports the reference to the gone function
		cache = IndexFramework.restartIndex(host, () -> {
		});
		// The restarted index analyses on init, and the missing function is reported then.
		cache.init(false);
		// The analysis runs in jobs, so the state is read only after they end.
		Job.getJobManager().join(ICacheService.class, null);
		assertTrue(cache.getSourceState(uses).isMissingCrossReference());
	}
}
