/*
 * Stands in for the designer's start-up: boots the real Equinox framework with Felix SCR, the
 * Eclipse runtime and EMF in one class space (Felix Atomos), on a workspace folder.
 */
package com.indy.cross.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.apache.felix.atomos.AtomosContent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.connect.ConnectContent;
import org.osgi.framework.connect.ConnectFrameworkFactory;
import org.osgi.framework.connect.ConnectModule;
import org.osgi.framework.connect.ModuleConnector;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.service.application.ApplicationDescriptor;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.util.tracker.ServiceTracker;

import com.drarara.xdi.designer.core.services.ICacheService;

/**
 * A running framework whose instance area is a workspace folder. Every class-path entry is a
 * bundle; the index bundle and the host stand-in bundle are started and the index service is
 * available once {@link #start(Path)} returns. {@link #close()} stops the framework.
 */
public final class HostFramework implements AutoCloseable {

	/** Id of the host application declared in the stand-in's plugin.xml. */
	public static final String APPLICATION_ID = "com.indy.cross.host"; //$NON-NLS-1$

	private static final long TIMEOUT_MS = 30_000;

	/** The extension registry must run before EMF's activator, which reads it. */
	private static final Set<String> FIRST_LEVEL = Set.of("org.eclipse.equinox.common", //$NON-NLS-1$
			"org.eclipse.equinox.registry"); //$NON-NLS-1$

	private final Framework framework;
	private final Path storage;
	private final Path workspace;

	private HostFramework(Framework framework, Path storage, Path workspace) {
		this.framework = framework;
		this.storage = storage;
		this.workspace = workspace;
	}

	/**
	 * Boots the framework on the workspace folder and waits for the index service and its
	 * listeners.
	 *
	 * @param workspace the folder holding the projects; it becomes the instance area
	 * @return the running framework
	 * @throws Exception if the framework does not start or the index service does not come
	 */
	public static HostFramework start(Path workspace) throws Exception {
		Path ws = workspace.toAbsolutePath().normalize();
		Files.createDirectories(ws);
		Path storage = Files.createTempDirectory("host-framework"); //$NON-NLS-1$
		Map<String, String> cfg = new HashMap<>();
		cfg.put("org.osgi.framework.storage", storage.toString()); //$NON-NLS-1$
		cfg.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		cfg.put("osgi.instance.area", ws.toUri().toString()); //$NON-NLS-1$
		cfg.put("org.osgi.service.log.admin.loglevel", "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
		cfg.put("eclipse.application.launchDefault", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		cfg.put("org.osgi.framework.startlevel.beginning", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		Framework fw = newFramework(cfg);
		HostFramework host = new HostFramework(fw, storage, ws);
		try {
			fw.init();
			for (Bundle b : fw.getBundleContext().getBundles()) {
				if (b.getBundleId() != 0) {
					b.adapt(BundleStartLevel.class).setStartLevel(FIRST_LEVEL.contains(b.getSymbolicName()) ? 1 : 2);
				}
			}
			fw.start();
			host.awaitIndex();
			return host;
		} catch (Exception e) {
			host.close();
			throw e;
		}
	}

	/**
	 * @return the workspace folder (the instance area)
	 */
	public Path getWorkspace() {
		return workspace;
	}

	/**
	 * @return the system bundle's context
	 */
	public BundleContext getContext() {
		return framework.getBundleContext();
	}

	/**
	 * Waits for a service of the given type. The service stays in use by the framework's context
	 * until the framework stops, so that a component behind it is not disposed meanwhile.
	 *
	 * @param type the service type
	 * @return the service
	 * @throws Exception if no such service comes in time
	 */
	public <T> T service(Class<T> type) throws Exception {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(getContext(), type, null);
		tracker.open();
		try {
			if (tracker.waitForService(TIMEOUT_MS) == null) {
				throw new IllegalStateException("No service " + type.getName()); //$NON-NLS-1$
			}
			return getContext().getService(tracker.getServiceReference());
		} finally {
			tracker.close();
		}
	}

	/**
	 * Waits for the index service and for the listeners of its init: they need the index service
	 * themselves, so the runtime binds them to it only after its activation.
	 *
	 * @return the index service
	 * @throws Exception if the service or its listeners do not come in time
	 */
	public ICacheService awaitIndex() throws Exception {
		ICacheService cache = service(ICacheService.class);
		ServiceComponentRuntime scr = service(ServiceComponentRuntime.class);
		Bundle index = FrameworkUtil.getBundle(cache.getClass());
		ComponentDescriptionDTO component = scr.getComponentDescriptionDTO(index, cache.getClass().getName());
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// the index's own listeners are registered once their components are satisfied
		while (scr.getComponentDescriptionDTOs(index).stream().anyMatch(d -> scr.getComponentConfigurationDTOs(d)
				.stream().noneMatch(c -> c.state >= ComponentConfigurationDTO.SATISFIED))) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Index components not satisfied"); //$NON-NLS-1$
			}
			Thread.sleep(10);
		}
		int listeners = getContext().getServiceReferences(ICacheService.ICacheServiceListener.class, null).size();
		while (scr.getComponentConfigurationDTOs(component).stream().flatMap(c -> Stream.of(c.satisfiedReferences))
				.filter(r -> "CacheServiceListener".equals(r.name)).mapToInt(r -> r.boundServices.length) //$NON-NLS-1$
				.sum() < listeners) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Listeners not bound to the index service"); //$NON-NLS-1$
			}
			Thread.sleep(10);
		}
		return cache;
	}

	/**
	 * Launches the host application through the application container and waits for its end.
	 *
	 * @param arguments the launch arguments
	 * @return the exit value of the application
	 * @throws Exception if the application cannot be launched
	 */
	public Object runApplication(Map<String, Object> arguments) throws Exception {
		String filter = "(&(objectClass=" + ApplicationDescriptor.class.getName() + ")(service.pid=" //$NON-NLS-1$ //$NON-NLS-2$
				+ APPLICATION_ID + "))"; //$NON-NLS-1$
		ServiceTracker<ApplicationDescriptor, ApplicationDescriptor> tracker = new ServiceTracker<>(getContext(),
				getContext().createFilter(filter), null);
		tracker.open();
		try {
			ApplicationDescriptor app = tracker.waitForService(TIMEOUT_MS);
			if (app == null) {
				throw new IllegalStateException("No application " + APPLICATION_ID); //$NON-NLS-1$
			}
			return app.launch(arguments).getExitValue(0);
		} finally {
			tracker.close();
		}
	}

	/**
	 * Stops the framework and deletes its storage folder.
	 */
	@Override
	public void close() throws Exception {
		try {
			framework.stop();
			framework.waitForStop(TIMEOUT_MS);
		} finally {
			try (Stream<Path> s = Files.walk(storage)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Atomos' framework, with the entries of directory bundles listed with their folders: Atomos
	 * 1.0.0 drops the '/' separators, so that bundle wiring finds no resource in them.
	 */
	private static Framework newFramework(Map<String, String> cfg) {
		Atomos atomos = Atomos.newAtomos(cfg);
		Map<String, Path> dirs = new HashMap<>();
		for (AtomosContent c : atomos.getBootLayer().getAtomosContents()) {
			String location = c.getAtomosLocation();
			Path p = Path.of(location.substring(location.indexOf(':') + 1));
			if (p.isAbsolute() && Files.isDirectory(p)) {
				dirs.put(location, p);
			}
		}
		ModuleConnector atomosConnector = atomos.getModuleConnector();
		ModuleConnector connector = new ModuleConnector() {
			@Override
			public void initialize(File storageDir, Map<String, String> config) {
				atomosConnector.initialize(storageDir, config);
			}

			@Override
			public Optional<BundleActivator> newBundleActivator() {
				return atomosConnector.newBundleActivator();
			}

			@Override
			public Optional<ConnectModule> connect(String location) throws BundleException {
				Optional<Path> dir = dirs.entrySet().stream().filter(e -> location.endsWith(e.getKey()))
						.map(Map.Entry::getValue).findFirst();
				return atomosConnector.connect(location)
						.map(m -> dir.isEmpty() ? m : () -> new DirectoryContent(m.getContent(), dir.get()));
			}
		};
		cfg.putIfAbsent("org.osgi.framework.system.packages", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return ServiceLoader.load(ConnectFrameworkFactory.class).findFirst().orElseThrow().newFramework(cfg,
				connector);
	}

	/**
	 * The content of a directory bundle, its entries named with their folders.
	 */
	private record DirectoryContent(ConnectContent content, Path root) implements ConnectContent {
		@Override
		public Iterable<String> getEntries() throws IOException {
			try (Stream<Path> s = Files.walk(root)) {
				return s.filter(p -> !p.equals(root)).map(p -> root.relativize(p).toString()
						.replace(File.separatorChar, '/') + (Files.isDirectory(p) ? "/" : "")) //$NON-NLS-1$ //$NON-NLS-2$
						.collect(Collectors.toList());
			}
		}

		@Override
		public Optional<Map<String, String>> getHeaders() {
			return content.getHeaders();
		}

		@Override
		public Optional<ConnectEntry> getEntry(String path) {
			return content.getEntry(path);
		}

		@Override
		public Optional<ClassLoader> getClassLoader() {
			return content.getClassLoader();
		}

		@Override
		public void open() throws IOException {
			content.open();
		}

		@Override
		public void close() throws IOException {
			content.close();
		}
	}
}
