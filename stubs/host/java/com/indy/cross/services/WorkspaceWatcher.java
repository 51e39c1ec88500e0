/*
 * Stands in for the designer's workspace listener, which tells the index about the files that
 * change in the workspace.
 */
package com.indy.cross.services;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IWorkspaceListener;

/**
 * Watches the folders of the workspace's projects and hands each batch of file changes to the
 * index's workspace synchronizer, with the index's triggers off during the batch. A file is added
 * when the workspace did not hold it yet, modified when it did (also when it was replaced), and
 * deleted when it is gone.
 */
@Component(service = IWorkspaceListener.class)
public class WorkspaceWatcher implements IWorkspaceListener {

	/** Changes that come within this delay of each other form one batch. */
	private static final long BATCH_DELAY_MS = 300;

	private static final Logger LOGGER = LogManager.getLogger(WorkspaceWatcher.class);

	@Reference
	private ICacheService cache;

	@Reference
	private ICacheService.IWorkspaceSynchronizer synchronizer;

	private final Map<WatchKey, Path> folders = new HashMap<>();

	/** The files of the projects, as the workspace holds them. */
	private final Set<Path> files = new HashSet<>();

	private Path workspace;

	private WatchService watchService;

	@Override
	public synchronized void listenWorkspace() {
		if (watchService != null) {
			return;
		}
		try {
			workspace = Workspace.folder();
			watchService = FileSystems.getDefault().newWatchService();
			files.addAll(watchTree(workspace));
		} catch (IOException e) {
			LOGGER.error("Cannot watch the workspace", e); //$NON-NLS-1$
			return;
		}
		Thread thread = new Thread(this::run, "Workspace listener"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	@Deactivate
	synchronized void deactivate() throws IOException {
		if (watchService != null) {
			watchService.close();
		}
	}

	private void run() {
		try {
			while (true) {
				Set<Path> changed = new LinkedHashSet<>();
				WatchKey key = watchService.take();
				while (key != null) {
					collect(key, changed);
					key = watchService.poll(BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
				}
				synchronize(changed);
			}
		} catch (ClosedWatchServiceException | InterruptedException e) {
			LOGGER.debug("Workspace listener stopped"); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the paths changed in a folder to the batch, with the files of a new folder.
	 */
	private void collect(WatchKey key, Set<Path> changed) {
		Path folder = folders.get(key);
		for (WatchEvent<?> event : key.pollEvents()) {
			if (folder == null || !(event.context() instanceof Path)) {
				continue;
			}
			Path path = folder.resolve((Path) event.context());
			if (!Workspace.isVisible(workspace, path)) {
				continue;
			}
			changed.add(path);
			if (Files.isDirectory(path)) {
				try {
					changed.addAll(watchTree(path));
				} catch (IOException e) {
					LOGGER.warn("Cannot watch {}", path, e); //$NON-NLS-1$
				}
			}
		}
		if (!key.reset()) {
			folders.remove(key);
		}
	}

	private void synchronize(Set<Path> changed) {
		cache.enableTrigger(false);
		try {
			for (Path path : changed) {
				if (Files.isRegularFile(path)) {
					if (workspace.relativize(path).getNameCount() > 1) {
						URI uri = Workspace.toURI(workspace, path);
						if (files.add(path)) {
							LOGGER.info("Added {}", uri); //$NON-NLS-1$
							synchronizer.handleAddedFile(uri);
						} else {
							LOGGER.info("Modified {}", uri); //$NON-NLS-1$
							synchronizer.handleModifiedFile(uri);
						}
					}
				} else if (!Files.exists(path)) {
					List<Path> deleted = files.stream().filter(f -> f.startsWith(path)).collect(Collectors.toList());
					for (Path file : deleted) {
						files.remove(file);
						URI uri = Workspace.toURI(workspace, file);
						LOGGER.info("Deleted {}", uri); //$NON-NLS-1$
						synchronizer.handleDeletedFile(uri);
					}
				}
			}
		} finally {
			cache.enableTrigger(true);
		}
	}

	/**
	 * Watches a folder and the folders below it.
	 *
	 * @return the files found there
	 */
	private List<Path> watchTree(Path root) throws IOException {
		try (Stream<Path> tree = Files.walk(root)) {
			List<Path> visible = tree.filter(p -> Workspace.isVisible(workspace, p)).collect(Collectors.toList());
			for (Path folder : visible) {
				if (Files.isDirectory(folder)) {
					folders.put(folder.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), folder);
				}
			}
			return visible.stream().filter(Files::isRegularFile).filter(f -> workspace.relativize(f).getNameCount() > 1)
					.collect(Collectors.toList());
		}
	}
}
