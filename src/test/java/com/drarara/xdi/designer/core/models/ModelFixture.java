package com.drarara.xdi.designer.core.models;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * A metamodel shaped like the designer's (a document root whose element feature gives the root
 * element {@code MdNode}, an id attribute, cross-file references written as hrefs), built in code
 * and registered for plain tests, with model files written into a folder.
 */
public final class ModelFixture {

	/**
	 * A compile-time constant, so reading it alone does not run the class initializer that
	 * registers the package.
	 */
	public static final String NS = "http://www.example.org/test/md";

	/**
	 * Built once per JVM and put in the global EPackage registry. Any other member of this class
	 * registers it before use.
	 */
	public static final EPackage PACKAGE = createPackage();

	private ModelFixture() {
	}

	/**
	 * Writes a model file holding the given root element.
	 */
	public static URI write(Path folder, String name, String rootElement) throws IOException {
		Path file = folder.resolve(name);
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- test model -->\n" + rootElement,
				StandardCharsets.UTF_8);
		return URI.createFileURI(file.toString());
	}

	/**
	 * @return a resource set creating {@link IndyXMLResource}s for ".md" files
	 */
	public static ResourceSet resourceSet() {
		ResourceSet rs = new ResourceSetImpl();
		// Only ".md" files get an IndyXMLResource from this set.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md", (Resource.Factory) IndyXMLResource::new);
		return rs;
	}

	private static EPackage createPackage() {
		EcoreFactory f = EcoreFactory.eINSTANCE;
		ExtendedMetaData md = ExtendedMetaData.INSTANCE;
		EPackage p = f.createEPackage();
		p.setName("md");
		p.setNsPrefix("md");
		p.setNsURI(NS);

		EClass node = f.createEClass();
		node.setName("MdNode");
		EAttribute id = f.createEAttribute();
		id.setName("id");
		id.setEType(EcorePackage.Literals.ESTRING);
		// Makes "id" the EMF id, so a fragment such as "x" resolves to the node holding it.
		id.setID(true);
		EReference ref = f.createEReference();
		ref.setName("ref");
		ref.setEType(node);
		EReference children = f.createEReference();
		children.setName("node");
		children.setEType(node);
		children.setContainment(true);
		// -1 means unbounded, so a node may hold any number of child nodes.
		children.setUpperBound(-1);
		node.getEStructuralFeatures().add(id);
		node.getEStructuralFeatures().add(ref);
		node.getEStructuralFeatures().add(children);
		// id and ref are written as XML attributes. The children are written as elements named
		// "node".
		md.setFeatureKind(id, ExtendedMetaData.ATTRIBUTE_FEATURE);
		md.setFeatureKind(ref, ExtendedMetaData.ATTRIBUTE_FEATURE);
		md.setFeatureKind(children, ExtendedMetaData.ELEMENT_FEATURE);

		EClass root = f.createEClass();
		root.setName("DocumentRoot");
		EReference top = f.createEReference();
		top.setName("mdNode");
		top.setEType(node);
		top.setContainment(true);
		root.getEStructuralFeatures().add(top);
		p.getEClassifiers().add(node);
		p.getEClassifiers().add(root);
		// Marks DocumentRoot as the package's document root, through which both an EMF load and
		// the fast loader find the MdNode element.
		md.setName(root, "");
		md.setName(top, "MdNode");
		md.setNamespace(top, NS);
		md.setFeatureKind(top, ExtendedMetaData.ELEMENT_FEATURE);

		EPackage.Registry.INSTANCE.put(NS, p);
		return p;
	}
}
