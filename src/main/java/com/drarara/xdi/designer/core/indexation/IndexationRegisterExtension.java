package com.drarara.xdi.designer.core.indexation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Tells what the index records: which files (by extension), which references and which objects.
 * <p>
 * The indexed file extensions are contributed by the bundles that own the model types, through
 * the extension point {@value #EXTENSION_POINT_ID}, one element per extension:
 * 
 * <pre>
 * &lt;extension point="com.drarara.xdi.designer.core.indexation"&gt;
 *    &lt;indexedFile extension="md"/&gt;
 * &lt;/extension&gt;
 * </pre>
 */
public class IndexationRegisterExtension {

	/**
	 * The shared instance.
	 */
	public static final IndexationRegisterExtension EXTENSION_MANAGER = new IndexationRegisterExtension();

	private static final String EXTENSION_POINT_ID = "com.drarara.xdi.designer.core.indexation"; //$NON-NLS-1$

	private static final String ELEMENT_INDEXED_FILE = "indexedFile"; //$NON-NLS-1$

	private static final String ATTRIBUTE_EXTENSION = "extension"; //$NON-NLS-1$

	/**
	 * Volatile, so that a thread reading it outside the lock sees a map that is already filled. It
	 * is null until the first call.
	 */
	private volatile Map<String, String> extensionFile;

	/**
	 * The contributions are read once, at the first call. Without an extension registry (no
	 * running platform) no extension is indexed.
	 * 
	 * @return the indexed file extensions (without the dot), each mapped to the name of the bundle
	 *         that contributed it
	 */
	public Map<String, ?> getExtensionFile() {
		Map<String, String> result = extensionFile;
		if (result == null) {
			synchronized (this) {
				// Read again under the lock because another thread may have filled it while this
				// one waited. This way the registry is read only once.
				result = extensionFile;
				if (result == null) {
					result = readExtensions();
					extensionFile = result;
				}
			}
		}
		return result;
	}

	private static Map<String, String> readExtensions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap<>();
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			String extension = element.getAttribute(ATTRIBUTE_EXTENSION);
			// Other element names and missing or blank attributes are skipped. When two
			// contributions name the same trimmed extension, the one read last keeps it.
			if (ELEMENT_INDEXED_FILE.equals(element.getName()) && extension != null && !extension.isBlank()) {
				result.put(extension.trim(), element.getContributor().getName());
			}
		}
		// Unmodifiable because the same map is handed to every caller.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * A relation is a dependency between models when it is a plain (non-containment) reference.
	 * 
	 * @param feature
	 *            the feature holding the reference
	 * @param owner
	 *            the object holding the feature
	 * @return true when the index records the reference
	 */
	public boolean isAvailableRelation2(EStructuralFeature feature, EObject owner) {
		// Containment and container references only link an object to its own tree. So only plain
		// cross references are recorded.
		return feature instanceof EReference && !((EReference) feature).isContainment()
				&& !((EReference) feature).isContainer();
	}

	/**
	 * @param object
	 *            an object of a loaded model
	 * @return true when the object carries an id, so the index gives it an element of its own
	 */
	public boolean isIndexable(EObject object) {
		return EcoreUtil.getID(object) != null;
	}
}
