package com.drarara.xdi.designer.core.models;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

/**
 * URI converter that opens the models provided by plug-ins ("internal resources"). They are
 * published under virtual URIs {@code platform:/plugin/com.indy.environment/<path>/...};
 * {@link #normalize(URI)} turns such a URI into the real {@code platform:/plugin/<bundle>/<path>}
 * of the contributing bundle, as told by the {@link IInternalResourceRegistry} service. Every other
 * URI, and every URI while that service is absent, is left to EMF's default handling. A resource
 * keeps its virtual URI: only the streams are opened from the bundle.
 */
public class InternalResourceURIConverter extends ExtensibleURIConverterImpl {

	private final boolean writable;

	/**
	 * Creates a converter that lets EMF write where it can.
	 */
	public InternalResourceURIConverter() {
		this(true);
	}

	/**
	 * @param writable
	 *            false for a converter that only reads: it refuses to write or delete any
	 *            resource, so nothing loaded through it can be modified on disk
	 */
	public InternalResourceURIConverter(boolean writable) {
		this.writable = writable;
	}

	@Override
	public URI normalize(URI uri) {
		URI bundleURI = getBundleURI(uri);
		// Any other URI is normalized as given, so EMF's usual handling and URI mappings still
		// apply.
		return super.normalize(bundleURI != null ? bundleURI : uri);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		// Checked before a stream is opened, so a read-only converter leaves the file untouched.
		checkWritable(uri);
		return super.createOutputStream(uri, options);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		checkWritable(uri);
		super.delete(uri, options);
	}

	private void checkWritable(URI uri) throws IOException {
		if (!writable) {
			throw new IOException("Read-only access to " + uri); //$NON-NLS-1$
		}
	}

	/**
	 * @return the URI of the file inside its contributing bundle, or null when the URI is not the
	 *         virtual URI of an internal resource
	 */
	private static URI getBundleURI(URI uri) {
		// Only platform:/plugin URIs can be virtual; null and other schemes pass through.
		if (uri == null || !uri.isPlatformPlugin()) {
			return null;
		}
		// Looked up at each call, so while the service is absent every URI is left as it is.
		IInternalResourceRegistry registry = E4InjectorHelper.getService(IInternalResourceRegistry.class);
		if (registry == null) {
			return null;
		}
		// The provider is asked about the file alone. The fragment is added back to the bundle URI
		// at the end.
		URI fileURI = uri.trimFragment();
		IInternalResourceRegistry.InternalResourceProvider provider = registry.getProvider(fileURI);
		URI path = provider == null ? null : provider.getPathRelativeToBundle(fileURI);
		if (path == null) {
			return null;
		}
		// The path is decoded because the true flag encodes it again. Otherwise an encoded space
		// %20 would become %2520.
		URI bundleURI = URI.createPlatformPluginURI(provider.getBundleName() + "/" + URI.decode(path.toString()), //$NON-NLS-1$
				true);
		return uri.hasFragment() ? bundleURI.appendFragment(uri.fragment()) : bundleURI;
	}
}
