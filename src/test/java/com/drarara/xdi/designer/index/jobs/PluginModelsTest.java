/*
 * Checks that plugin-bundled models (platform:/plugin URIs) are handled by the index after a
 * restart. They are listed by the internal resource registry, parsed with their source ids, and
 * copied under the index's metadata folder. They also get translation files and are overridden by
 * a workspace model. The workspace Types.md is written in the restartIndex callback, so it exists
 * when init(false) scans the workspace.
 */
package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IModelTranslationProvider;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.indy.cross.launch.HostFramework;

/**
 * J12: the models that the host stand-in provides through the internal resources extension point.
 */
@ExtendWith(IndexFramework.class)
class PluginModelsTest {

	@Test
	void pluginModelsAreIndexedCopiedTranslatedAndOverriddenByAWorkspaceModel(HostFramework host) throws Exception {
		// Plugin URIs carry the bundle name as their first segment; the overrider further down is
		// a workspace URI.
		URI rdbms = URI.createPlatformPluginURI("com.indy.environment/technologies/Rdbms.tech", true); //$NON-NLS-1$
		URI types = URI.createPlatformPluginURI("com.indy.environment/technologies/Types.md", true); //$NON-NLS-1$
		URI overrider = URI.createPlatformResourceURI("/j12/Types.md", true); //$NON-NLS-1$
		ICacheService cache = IndexFramework.restartIndex(host,
				() -> IndexFramework.writeMd(host, "j12/Types.md", "TYPES", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		cache.init(false);

		assertTrue(host.service(IInternalResourceRegistry.class).getInternalResourceURI().containsAll(List.of(rdbms, types)));
		// isSync on a plugin URI shows the plugin model was parsed like a workspace file, and its
		// root id RDBMS becomes its source id.
		assertTrue(cache.getSourceState(rdbms).isSync());
		assertEquals("RDBMS", cache.getSourceId(rdbms)); //$NON-NLS-1$
		// The copy drops the bundle segment and keeps the rest of the path:
		// com.indy.environment/technologies/Rdbms.tech lands at
		// internalResource/technologies/Rdbms.tech.
		assertTrue(Files.isRegularFile(host.getWorkspace()
				.resolve(".metadata/.plugins/com.drarara.xdi.designer.index/internalResource/technologies/Rdbms.tech"))); //$NON-NLS-1$
		// a file without extension, from a folder that lists no extensions
		assertTrue(Files.isRegularFile(host.getWorkspace()
				.resolve(".metadata/.plugins/com.drarara.xdi.designer.index/internalResource/notes/README"))); //$NON-NLS-1$
		// The provider returns java.net.URI values; only the first is checked, and the message
		// supplier prints the whole list if its path does not end as expected.
		List<java.net.URI> translations = host.service(IModelTranslationProvider.class).getTranslationFileURI(types);
		assertTrue(translations.get(0).getPath().endsWith("/environment/Types.properties"), translations::toString); //$NON-NLS-1$
		IOverrideService overrides = host.service(IOverrideService.class);
		// The workspace /j12/Types.md must be known as an overrider, and getOverridenURI maps it
		// back to the plugin Types.md, not to itself.
		assertTrue(overrides.isOverrider(overrider));
		assertEquals(types, overrides.getOverridenURI(overrider));
	}
}
