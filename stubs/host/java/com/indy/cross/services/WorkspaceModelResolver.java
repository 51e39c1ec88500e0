/*
 * Stands in for the designer's model URI resolver, which maps the models' URIs to the files of
 * its workspace.
 */
package com.indy.cross.services;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;

/**
 * Resolves {@code platform:/resource/<project>/<path>} URIs to the files of the workspace folder
 * and lists the files of its projects. While active, EMF reads and writes such URIs in the
 * workspace folder, as it does in the designer's workspace.
 */
@Component(service = XDIModelURIResolver.class)
public class WorkspaceModelResolver implements XDIModelURIResolver {

	private static final URI PLATFORM_RESOURCE = URI.createURI("platform:/resource/"); //$NON-NLS-1$

	private Path workspace;

	@Activate
	void activate() throws IOException {
		workspace = Workspace.folder();
		URIConverter.URI_MAP.put(PLATFORM_RESOURCE, URI.createFileURI(workspace.toString() + File.separator));
	}

	@Deactivate
	void deactivate() {
		URIConverter.URI_MAP.remove(PLATFORM_RESOURCE);
	}

	/**
	 * @return every file of the projects; the index keeps those of its indexed extensions
	 */
	@Override
	public Collection<URI> getAllModels() {
		try (Stream<Path> files = Files.walk(workspace)) {
			return files.filter(p -> Files.isRegularFile(p) && Workspace.isVisible(workspace, p)
					&& workspace.relativize(p).getNameCount() > 1).map(p -> Workspace.toURI(workspace, p))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the file of a workspace URI, of a file URI, or of a plug-in model that lies in a
	 *         folder; null for any other URI
	 */
	@Override
	public File resolve(URI uri) {
		URI file = uri.trimFragment();
		if (file.isPlatformResource()) {
			return workspace.resolve(file.toPlatformString(true).substring(1)).toFile();
		}
		file = CommonPlugin.resolve(new InternalResourceURIConverter(false).normalize(file));
		return file.isFile() ? new File(file.toFileString()) : null;
	}

	@Override
	public boolean exists(URI uri) {
		File file = resolve(uri);
		return file != null && file.exists();
	}

	/**
	 * @return a rule on the file of the URI, or on the whole workspace for null
	 */
	@Override
	public ISchedulingRule createSchedulingRule(URI uri) {
		if (uri == null) {
			return new PathRule(""); //$NON-NLS-1$
		}
		URI file = uri.trimFragment();
		return new PathRule(file.isPlatformResource() ? file.toPlatformString(true) : file.toString());
	}

	/**
	 * Nothing to refresh: the files are always read from the disk.
	 */
	@Override
	public void refreshResurce(URI uri) {
		// the stand-in keeps no copy of the workspace tree
	}

	/**
	 * A rule on a path of the workspace; it contains the paths below it and conflicts with its
	 * ancestors and descendants. The empty path is the whole workspace.
	 */
	private record PathRule(String path) implements ISchedulingRule {

		@Override
		public boolean contains(ISchedulingRule rule) {
			if (rule instanceof MultiRule) {
				return Arrays.stream(((MultiRule) rule).getChildren()).allMatch(this::contains);
			}
			return rule instanceof PathRule && isAncestor(path, ((PathRule) rule).path);
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule instanceof PathRule
					&& (isAncestor(path, ((PathRule) rule).path) || isAncestor(((PathRule) rule).path, path));
		}

		private static boolean isAncestor(String ancestor, String path) {
			return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/"); //$NON-NLS-1$
		}
	}
}
