package com.drarara.xdi.designer.index.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.osgi.framework.Bundle;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.cache.CacheEventResource;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.services.cache.ICacheListener;
import com.indy.cross.launch.HostFramework;

/**
 * Hands the tests one running host framework per JVM, on a temporary workspace; both are
 * removed when the tests end. Tests make their own project folder in the workspace.
 */
public class IndexFramework implements ParameterResolver {

	/** Prefix of the model files the tests write. */
	private static final String MODEL_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; //$NON-NLS-1$

	/**
	 * Only a parameter declared exactly as HostFramework is resolved. A subtype or supertype of it
	 * is not.
	 */
	@Override
	public boolean supportsParameter(ParameterContext parameter, ExtensionContext context) {
		return parameter.getParameter().getType() == HostFramework.class;
	}

	@Override
	public Object resolveParameter(ParameterContext parameter, ExtensionContext context) {
		// The framework lives in the root context's store, so every test class of the run shares
		// it. getOrComputeIfAbsent starts it only on the first request.
		return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
				.getOrComputeIfAbsent(Running.class, k -> Running.start(), Running.class).host();
	}

	/**
	 * Stops the index bundle, runs the action, starts the bundle again: the new index service is
	 * not initialised yet, its own listeners are bound to it.
	 */
	static ICacheService restartIndex(HostFramework host, IoAction whileStopped) throws Exception {
		// The action runs while the bundle is stopped, so files it writes are already there when
		// the restarted service first reads the workspace.
		Bundle index = Platform.getBundle("com.drarara.xdi.designer.index"); //$NON-NLS-1$
		index.stop();
		whileStopped.run();
		index.start();
		// The returned service is the new one and is not initialised yet. Callers call init
		// themselves.
		return host.awaitIndex();
	}

	/**
	 * Writes a model file whose root element is an {@code MdRootNode} with this id and content.
	 */
	static URI writeMd(HostFramework host, String path, String id, String content) throws IOException {
		Path file = host.getWorkspace().resolve(path);
		// Missing folders are created, so nested paths work. An existing file is overwritten.
		Files.createDirectories(file.getParent());
		// The id goes into the quoted attribute as is. The five-argument overload relies on this
		// to slip in a ref attribute.
		Files.writeString(file, MODEL_HEADER + "<md:MdRootNode xmlns:md=\"" + modelNamespace() + "\" id=\"" + id //$NON-NLS-1$ //$NON-NLS-2$
				+ "\">" + content + "</md:MdRootNode>\n", StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
		// The path is relative to the workspace and has no leading slash. For example, "p/A.md"
		// gives platform:/resource/p/A.md.
		return URI.createPlatformResourceURI("/" + path, true); //$NON-NLS-1$
	}

	/**
	 * @return the namespace of the model files, as the host stand-in registers their metamodel
	 */
	private static String modelNamespace() {
		// The first element contributed by that contributor wins. The registry is scanned again on
		// every call.
		for (IConfigurationElement el : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.emf.ecore.dynamic_package")) { //$NON-NLS-1$
			if ("com.indy.cross".equals(el.getContributor().getName())) { //$NON-NLS-1$
				return el.getAttribute("uri"); //$NON-NLS-1$
			}
		}
		throw new IllegalStateException("No model namespace"); //$NON-NLS-1$
	}

	/** An action on files. */
	interface IoAction {
		void run() throws IOException;
	}

	/** The framework and its workspace, closed at the end of the tests. */
	private record Running(HostFramework host, Path workspace) implements AutoCloseable {

		static Running start() {
			try {
				Path workspace = Files.createTempDirectory("index-workspace"); //$NON-NLS-1$
				return new Running(HostFramework.start(workspace), workspace);
			} catch (Exception e) {
				// The checked exception is wrapped because the store's compute function cannot
				// throw one.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void close() throws Exception {
			try {
				// The workspace is deleted even if closing the host throws.
				host.close();
			} finally {
				try (Stream<Path> s = Files.walk(workspace)) {
					// Reverse order visits children before their folders, so each folder is empty
					// when it is deleted. A failed delete is ignored.
					s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
	}

	/**
	 * Writes a model file like {@link #writeMd(HostFramework, String, String, String)}, its root
	 * element referring to the element {@code ref}.
	 */
	static URI writeMd(HostFramework host, String path, String id, String ref, String content) throws IOException {
		// With id "MB" and ref "T.md#t?fileId=T?", the root element gets id="MB"
		// ref="T.md#t?fileId=T?".
		return writeMd(host, path, id + "\" ref=\"" + ref, content); //$NON-NLS-1$
	}

	/**
	 * Hands changes to the index's workspace synchronizer as the host's workspace listener does,
	 * with the index's triggers off meanwhile.
	 */
	static void sync(HostFramework host, SyncAction changes) throws Exception {
		ICacheService cache = host.service(ICacheService.class);
		// Triggers are switched back on even if the changes throw.
		cache.enableTrigger(false);
		try {
			changes.run(host.service(ICacheService.IWorkspaceSynchronizer.class));
		} finally {
			cache.enableTrigger(true);
		}
	}

	/**
	 * Fails the test unless the condition holds within 10 seconds.
	 *
	 * @param what what is waited for, for the failure message
	 */
	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// The deadline uses the wall clock. A condition that already holds returns without any
		// sleep.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			// The condition is checked once more after the deadline passes before the assertion
			// fails.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what); //$NON-NLS-1$
			Thread.sleep(20);
		}
	}

	/** Changes handed to the workspace synchronizer. */
	interface SyncAction {
		void run(ICacheService.IWorkspaceSynchronizer synchronizer);
	}

	/** Keeps the error events it is given. */
	record ErrorListener(List<CacheEventResource> errors) implements ICacheListener {

		@Override
		public boolean handleEvent(CacheEventResource event) {
			return true;
		}

		@Override
		public boolean handleEvent(CacheEventURI event) {
			return false;
		}

		@Override
		public void resourceBuildStateChanged(CacheEventResource event) {
		}

		@Override
		public void resourceErrorStateChanged(CacheEventResource event) {
			// The index calls this from its own threads, so the list given must accept concurrent
			// adds.
			errors.add(event);
		}

		@Override
		public void handleCacheSourceChanged(CacheEventURI event) {
		}

		@Override
		public void handleEventsTriggered() {
		}
	}
}
