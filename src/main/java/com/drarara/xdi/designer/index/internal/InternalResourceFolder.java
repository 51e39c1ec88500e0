/*
 * Exposes the files of a bundle folder as internal resources. Construction lists the bundle's
 * files under bundlePath, filtered by extension, and maps each one to a platform plugin URI, with
 * the file's path inside the bundle as the value. generateFilesInto copies those files once into
 * the index bundle's state location. The other methods expose the mapping, the URLs of indexable
 * entries and whether the owning component is authorized.
 */
package com.drarara.xdi.designer.index.internal;

import com.indy.administration.AdministrationHelper;
import com.drarara.xdi.designer.core.services.IComponentService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class InternalResourceFolder implements IInternalResourceRegistry.InternalResourceProvider{

	private String bundlePath;
	private String[] extensions;
	private String internalResourcePath;
	private String bundleName;
	/**
	 * Key is the platform plugin URI that is exposed; value is the path of the file inside the
	 * bundle.
	 */
	private Map<URI,URI> deployedURIResources = new HashMap<>();
	private boolean fileGenerated = false;

	private String resourceImportPath;
	private IComponentService.IComponent component;

	public InternalResourceFolder(IComponentService.IComponent component, String bundleName, String bundlePath, String[] extensions,
			String internalResourcePath, String resourceImportPath) throws Exception {
		this.bundlePath = bundlePath;
		this.extensions = extensions;
		this.internalResourcePath = internalResourcePath;
		this.bundleName = bundleName;
		this.resourceImportPath = resourceImportPath;
		this.component = component;
		detectInternalResourceURI();
	}

	public String getInternalResourcePath() {
		return internalResourcePath;
	}


	protected Set<URI> getFilesURI() {
		return deployedURIResources.keySet();
	}


	/**
	 * Null extensions lists every file. A translation file ending in ".<NL>.ext" keeps its own
	 * path under its own bundle; any other file is placed under internalResourcePath in the
	 * com.indy.environment plugin. For example, bundlePath "data", name "data/x.tech" and
	 * internalResourcePath "res" give relative "/x.tech", so no slash is inserted, and the result
	 * is platform:/plugin/com.indy.environment/res/x.tech.
	 */
	private void detectInternalResourceURI() {
		Bundle bundle = Platform.getBundle(bundleName);
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		List<String> l = new ArrayList<>();
		if (extensions != null) {
			for (String s : extensions) {
				l.addAll(wiring.listResources(bundlePath, "*." + s, BundleWiring.LISTRESOURCES_RECURSE)); //$NON-NLS-1$
			}
		} else
			l.addAll(wiring.listResources(bundlePath, "*", BundleWiring.LISTRESOURCES_RECURSE)); //$NON-NLS-1$

		for (String name : l) {
			StringBuffer b = null;
			boolean isTranslation = name.endsWith("." + Platform.getNL() + ".ext");
			if(isTranslation) {
				b = new StringBuffer(bundleName);
			}else {
				b = new StringBuffer("com.indy.environment");
			}

			// replace removes every occurrence of bundlePath in the name, not only the leading
			// one.
			String relativeName = name.replace(bundlePath, ""); //$NON-NLS-1$

			String s = null;
			if(isTranslation) {
				s=name;
			}else {
				s = internalResourcePath + ((!relativeName.startsWith("/") && !internalResourcePath.endsWith("/")) ? "/" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						+ relativeName;
			}
			
			b.append("/" + s); //$NON-NLS-1$
			URI uri = URI.createPlatformPluginURI(b.toString(), true);
			deployedURIResources.put(uri, URI.createURI(name));
		}
	}

	/**
	 * Runs at most once per instance and rescans the bundle first. Properties files are skipped.
	 * The target is the state location's internalResource folder plus the decoded platform URI
	 * segments from index 2, which drops "plugin" and the plugin name. An existing file is deleted
	 * and missing parents are created. A failed copy is logged at INFO and the loop goes on, and
	 * fileGenerated is set to true even if some copies failed.
	 */
	public void generateFilesInto() {
		if (fileGenerated) {
			return;
		}
		Bundle bundle = Platform.getBundle(bundleName);
		detectInternalResourceURI();

		for (URI uri : deployedURIResources.keySet()) {
			if ("properties".equals(uri.fileExtension())) { //$NON-NLS-1$
				continue;
			}
			IPath p = Platform.getStateLocation(Platform.getBundle("com.drarara.xdi.designer.index")) //$NON-NLS-1$
					.append("/internalResource"); //$NON-NLS-1$
			for (int i = 2; i < uri.segmentCount(); i++) {
				p = p.append("/" + URI.decode(uri.segment(i)));
			}

			File f = p.toFile();
			if (f.exists()) {
				f.delete();
			}

			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}

			InputStream is = null;
			OutputStream os = null;
			StringBuilder s = new StringBuilder();
			URI u = getPathRelativeToBundle(uri);
			for (int i = 0; i < u.segmentCount(); i++) {
				s.append("/");
				s.append(URI.decode(u.segment(i)));
			}
			Path relativePathToBundle = new Path(s.toString());
			URL url = null;
			try {
				url = bundle.getEntry(relativePathToBundle.toString()); //$NON-NLS-1$
				is = new BufferedInputStream(url.openStream());
				os = new BufferedOutputStream(new FileOutputStream(p.toFile()));
				byte[] buffer = new byte[2048];
				int sz = -1;
				while ((sz = is.read(buffer)) != -1) {
					os.write(buffer, 0, sz);
				}
				Logger.getLogger(this.getClass().getName())
						.info("Generated internalResource file for " + uri + " from " + url);
			} catch (Exception ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.INFO,
						"Generated internalResource file for " + uri + " from  " + url, ex);
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (os != null) {
					try {
						os.close();
						os = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		fileGenerated = true;
	}

	@Override
	public String getBundleName() {
		return bundleName;
	}

	public String getResourceFolderPath() {
		return resourceImportPath;
	}

	public Collection<URI> getProvidedResourceURI() {
		return deployedURIResources.keySet();
	}

	@Override
	public URI getPathRelativeToBundle(URI resourceURI) {	
		return deployedURIResources.get(resourceURI);
	}
	
	/**
	 * Returns only the entries that the registry's indexable-model filter accepts and that the
	 * bundle actually contains.
	 */
	protected List<URL> getBundleEntryURL(){
		Bundle bundle = Platform.getBundle(bundleName);
		return getFilesURI().stream()
				.map(uri -> deployedURIResources.get(uri))
				.filter(InternalResourceFolderRegistry.filterIndexableModels())
				.map(uri -> bundle.getEntry(URI.decode(uri.toString())))
				.filter(u -> u != null)
				.collect(Collectors.toList());
	}
	
	public IComponentService.IComponent getComponent(){
		return component;
	}
	
	/**
	 * An instance with no component is always authorized.
	 */
	public boolean isAuthorized() {
		if(this.component==null) {
			return true;
		}
		return AdministrationHelper.componentAuthorized(component);
	}

}
