/*
 * Stands in for the designer's mapping compiler, which turns a mapping into its built metadata
 * (.md) and process (.proc) files.
 */
package com.indy.cross.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;
import com.drarara.xdi.designer.core.utils.URIUtils;

/**
 * Builds a mapping (root element with {@code MetaDataLink} children, each targeting a metadata
 * element) into a metadata model with one node per link, referring to the link's target, and a
 * process model with the same links. The built models' ids are the mapping's id followed by
 * {@code _md} and {@code _proc}.
 */
@Component(service = IMappingBuilderDelegate.class)
public class MappingCompiler implements IMappingBuilderDelegate {

	private static final String META_DATA_LINK = "MetaDataLink"; //$NON-NLS-1$

	/**
	 * @return the ids of the models the mapping refers to, directly or through the models it
	 *         refers to
	 */
	@Override
	public Collection<String> getAllDependancies(URI mappingURI) {
		ResourceSet rs = newResourceSet();
		try {
			Set<String> ids = new LinkedHashSet<>();
			Set<URI> seen = new HashSet<>();
			Deque<URI> files = new ArrayDeque<>(List.of(mappingURI.trimFragment()));
			while (!files.isEmpty()) {
				URI file = files.poll();
				if (!seen.add(file)) {
					continue;
				}
				Resource resource;
				try {
					resource = rs.getResource(file, true);
				} catch (RuntimeException e) {
					continue; // a model that is missing or unreadable has no dependency to follow
				}
				for (EObject proxy : proxies(resource)) {
					String id = CacheHelper.extractFileID(proxy);
					if (id != null) {
						ids.add(id);
					}
					files.add(((InternalEObject) proxy).eProxyURI().trimFragment());
				}
			}
			ids.remove(EMFResourceUtil.getFirstId(rs.getResource(mappingURI.trimFragment(), false)));
			return ids;
		} finally {
			unload(rs);
		}
	}

	/**
	 * @return the files where {@link #prebuildMapping(Resource)} writes, in the host's state
	 *         location, named with the mapping's id
	 */
	@Override
	public List<String> getPrebuiltFilesPath(URI mappingURI) throws Exception {
		ResourceSet rs = newResourceSet();
		try {
			String id = EMFResourceUtil.getFirstId(rs.getResource(mappingURI.trimFragment(), true));
			IPath folder = Platform.getStateLocation(FrameworkUtil.getBundle(MappingCompiler.class)).append("prebuilt"); //$NON-NLS-1$
			return List.of(folder.append(id + ".md").toOSString(), folder.append(id + ".proc").toOSString()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			unload(rs);
		}
	}

	/**
	 * @return true when the mapping has an id and each of its links a target
	 */
	@Override
	public boolean canBeBuilt(Resource mappingResource) {
		EObject root = EMFResourceUtil.getFirstElement(mappingResource);
		if (root == null || EcoreUtil.getID(root) == null) {
			return false;
		}
		for (EObject link : links(root)) {
			if (link.eGet(link.eClass().getEStructuralFeature("target"), false) == null) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	@Override
	public void prebuildMapping(Resource mappingResource) throws Exception {
		List<String> paths = getPrebuiltFilesPath(mappingResource.getURI());
		write(mappingResource, URI.createFileURI(paths.get(0)), URI.createFileURI(paths.get(1)));
	}

	@Override
	public void buildMapping(Resource mappingResource) throws Exception {
		URI mappingURI = mappingResource.getURI();
		write(mappingResource, URIUtils.getMappingBuiltMdFile(mappingURI), URIUtils.getMappingBuiltProcFile(mappingURI));
	}

	private void write(Resource mappingResource, URI mdURI, URI procURI) throws IOException {
		EObject mapping = EMFResourceUtil.getFirstElement(mappingResource);
		EPackage pkg = mapping.eClass().getEPackage();
		String id = EcoreUtil.getID(mapping);
		Object name = mapping.eGet(mapping.eClass().getEStructuralFeature("name")); //$NON-NLS-1$
		EObject md = create(pkg, "MdRootNode", id + "_md", name); //$NON-NLS-1$ //$NON-NLS-2$
		EObject proc = create(pkg, "MdNode", id + "_proc", name); //$NON-NLS-1$ //$NON-NLS-2$
		for (EObject link : links(mapping)) {
			Object target = link.eGet(link.eClass().getEStructuralFeature("target"), false); //$NON-NLS-1$
			EObject node = create(pkg, "MdNode", EcoreUtil.getID(link), null); //$NON-NLS-1$
			set(node, "ref", target); //$NON-NLS-1$
			add(md, "node", node); //$NON-NLS-1$
			EObject builtLink = create(pkg, META_DATA_LINK, EcoreUtil.getID(link), null);
			set(builtLink, "target", target); //$NON-NLS-1$
			add(proc, "metaDataLink", builtLink); //$NON-NLS-1$
		}
		ResourceSet rs = newResourceSet();
		try {
			save(rs, mdURI, "mdRootNode", md); //$NON-NLS-1$
			save(rs, procURI, "mdNode", proc); //$NON-NLS-1$
		} finally {
			unload(rs);
		}
	}

	private static void save(ResourceSet rs, URI uri, String rootFeature, EObject root) throws IOException {
		EClass documentRootClass = ExtendedMetaData.INSTANCE.getDocumentRoot(root.eClass().getEPackage());
		EObject documentRoot = EcoreUtil.create(documentRootClass);
		set(documentRoot, rootFeature, root);
		Resource resource = rs.createResource(uri);
		resource.getContents().add(documentRoot);
		resource.save(Map.of(XMLResource.OPTION_ENCODING, StandardCharsets.UTF_8.name()));
	}

	private static EObject create(EPackage pkg, String className, String id, Object name) {
		EObject object = EcoreUtil.create((EClass) pkg.getEClassifier(className));
		EcoreUtil.setID(object, id);
		if (name != null) {
			set(object, "name", name); //$NON-NLS-1$
		}
		return object;
	}

	private static void set(EObject object, String feature, Object value) {
		object.eSet(object.eClass().getEStructuralFeature(feature), value);
	}

	@SuppressWarnings("unchecked")
	private static void add(EObject object, String feature, EObject value) {
		((List<EObject>) object.eGet(object.eClass().getEStructuralFeature(feature))).add(value);
	}

	private static List<EObject> links(EObject mapping) {
		List<EObject> links = new ArrayList<>();
		mapping.eAllContents().forEachRemaining(o -> {
			if (META_DATA_LINK.equals(o.eClass().getName())) {
				links.add(o);
			}
		});
		return links;
	}

	/**
	 * @return the unresolved references of a model to elements of other models
	 */
	private static List<EObject> proxies(Resource resource) {
		List<EObject> proxies = new ArrayList<>();
		resource.getAllContents().forEachRemaining(o -> {
			for (EReference ref : o.eClass().getEAllReferences()) {
				if (!ref.isContainment() && !ref.isMany() && o.eGet(ref, false) instanceof EObject
						&& ((EObject) o.eGet(ref, false)).eIsProxy()) {
					proxies.add((EObject) o.eGet(ref, false));
				}
			}
		});
		return proxies;
	}

	private static ResourceSet newResourceSet() {
		ResourceSet rs = new ResourceSetImpl();
		rs.setURIConverter(new InternalResourceURIConverter());
		return rs;
	}

	private static void unload(ResourceSet rs) {
		rs.getResources().forEach(Resource::unload);
	}
}
