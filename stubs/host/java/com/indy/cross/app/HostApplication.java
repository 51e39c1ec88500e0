/*
 * Stands in for the designer's application: starts the index on the workspace, shows what it
 * holds, keeps it in step with the files and saves it on exit.
 */
package com.indy.cross.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.index.internal.CacheState;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.Super;

/**
 * The host application: initialises the index, prints its sources, references and problems, lets
 * the workspace listener keep it in step with file changes until Enter or the end of the input,
 * then runs the Save Cache command handler.
 */
public class HostApplication implements IApplication {

	/** The command whose handler saves the index. */
	public static final String SAVE_CACHE_COMMAND = "com.drarara.xdi.designer.index.saveCache"; //$NON-NLS-1$

	@Override
	public Object start(IApplicationContext context) throws Exception {
		context.applicationRunning();
		BundleContext bc = FrameworkUtil.getBundle(HostApplication.class).getBundleContext();
		ServiceReference<ICacheService> ref = bc.getServiceReference(ICacheService.class);
		ICacheService cache = bc.getService(ref);
		try {
			cache.init(false);
			printIndex(cache, System.out);
			System.out.println("Keeping the index in step with the workspace; press Enter to save it and stop."); //$NON-NLS-1$
			waitForEnter(System.in);
			executeSaveCacheHandler();
			System.out.println("Index saved in " + cache.getLocation()); //$NON-NLS-1$
		} finally {
			bc.ungetService(ref);
		}
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
		// the application ends on its own when the input ends
	}

	/**
	 * Prints each source with its id, state and URI, the references between files and the
	 * problems of the cache state.
	 */
	private static void printIndex(ICacheService cache, PrintStream out) {
		List<Source> sources = new ArrayList<>(((Super) cache.getSuper()).getResource());
		sources.sort(Comparator.comparing(s -> String.valueOf(s.getURI())));
		out.println("Sources:"); //$NON-NLS-1$
		for (Source s : sources) {
			out.println("  " + s.getId() + "  " + s.getState() + "  " + s.getURI()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		out.println("References:"); //$NON-NLS-1$
		for (Source s : sources) {
			URI uri = s.getURI();
			List<URI> referenced = uri == null ? Collections.emptyList() : cache.getReferencedResources(uri);
			if (referenced != null && !referenced.isEmpty()) {
				out.println("  " + uri + " -> " + join(referenced)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		CacheState state = (CacheState) cache.getCacheState();
		out.println("Problems:"); //$NON-NLS-1$
		printProblem(out, "unparsed", state.getUnparsedResources().keySet()); //$NON-NLS-1$
		printProblem(out, "invalid XML", state.getInvalidXMLResources().keySet()); //$NON-NLS-1$
		printProblem(out, "duplicated ids", state.getXMLResourcesWithDuplicatedId().keySet()); //$NON-NLS-1$
		printProblem(out, "duplicates", cache.getDuplicatedResources().keySet()); //$NON-NLS-1$
		printProblem(out, "missing references", state.getSourceWithRefToElementInexistent().stream() //$NON-NLS-1$
				.map(Source::getURI).collect(Collectors.toList()));
		printProblem(out, "broken requirements", state.getSourceWithBrokenRequirement()); //$NON-NLS-1$
		printProblem(out, "unbuilt", state.getUnbuiltResources()); //$NON-NLS-1$
		printProblem(out, "outdated", state.getOutdatedResources()); //$NON-NLS-1$
		printProblem(out, "discarded by licence", state.getDiscardedByLicense().keySet()); //$NON-NLS-1$
	}

	private static void printProblem(PrintStream out, String label, Collection<URI> uris) {
		if (!uris.isEmpty()) {
			out.println("  " + label + ": " + join(uris)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String join(Collection<URI> uris) {
		return uris.stream().map(String::valueOf).sorted().collect(Collectors.joining(", ")); //$NON-NLS-1$
	}

	private static void waitForEnter(InputStream in) throws IOException {
		int c;
		do {
			c = in.read();
		} while (c != -1 && c != '\n');
	}

	/**
	 * Finds the handler of the Save Cache command in the extension registry and executes it, as
	 * the workbench does when the command is invoked.
	 */
	public static void executeSaveCacheHandler() throws Exception {
		for (IConfigurationElement el : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.handlers")) { //$NON-NLS-1$
			if (SAVE_CACHE_COMMAND.equals(el.getAttribute("commandId"))) { //$NON-NLS-1$
				IHandler handler = (IHandler) el.createExecutableExtension("class"); //$NON-NLS-1$
				handler.execute(new ExecutionEvent(null, Map.of(), null, null));
				return;
			}
		}
		throw new IllegalStateException("No handler for " + SAVE_CACHE_COMMAND); //$NON-NLS-1$
	}
}
