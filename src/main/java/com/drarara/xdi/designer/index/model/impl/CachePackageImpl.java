/*
 * Defines and registers the EMF metamodel for a cache index. A DocumentRoot handles XML loading,
 * and Super is the container that owns lists of Source and Elt objects. Elt and Source refer to
 * each other, and the model also has a String-to-String map entry class and the StateType enum
 * with its object data type. init is the entry point: it reuses the registered instance or
 * constructs one, then calls createPackageContents to build empty classes and features and
 * initializePackageContents to set their types, bounds and opposites, and finally freezes the
 * package and stores it in the global registry. The feature getters read features by position, so
 * they depend on the creation order in createPackageContents, and the extended metadata
 * annotations added last map each class and feature onto XML element or attribute names.
 */
package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.index.model.CacheFactory;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.DocumentRoot;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * An implementation of the model <b>Package</b>.
 */
public class CachePackageImpl extends EPackageImpl implements CachePackage {
	/**
	 * Each meta-object field stays null until createPackageContents runs; before that the class
	 * getters return null and the feature getters throw a NullPointerException when they
	 * dereference the field.
	 */
	private EClass documentRootEClass = null;

	/**
	 * Filled by createPackageContents with twelve features: four references followed by eight
	 * attributes, in the order the Elt getters index them.
	 */
	private EClass eltEClass = null;

	/**
	 * Filled with eighteen features whose references and attributes are interleaved, so the Source
	 * getters cannot assume a references-then-attributes split and must follow exact creation
	 * positions.
	 */
	private EClass sourceEClass = null;

	/**
	 * Its instance class is set to Map.Entry in initializePackageContents, which lets EMF treat a
	 * list of these objects, such as Source.remark, as a map of key to value entries.
	 */
	private EClass stringToStringMapEntryEClass = null;

	/**
	 * Super holds two containment lists, resource of Source and elt of Elt, plus an
	 * internalVersion string; the DocumentRoot root reference has Super as its type.
	 */
	private EClass superEClass = null;

	/**
	 * Typed enum used by both Elt.state and Source.state; its literals come from the StateType
	 * class.
	 */
	private EEnum stateTypeEEnum = null;

	/**
	 * Data type whose instance class is also StateType; its extended metadata names it
	 * StateType:Object with StateType as base type.
	 */
	private EDataType stateTypeObjectEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private CachePackageImpl() {
		// The namespace URI passed here is the same literal that init uses for registry lookup and
		// that setNsURI sets again; the factory singleton passed here is what getCacheFactory
		// later casts and returns.
		super("http://www.stambia.com/cache", CacheFactory.eINSTANCE);
	}

	/**
	 * Static, so it guards init once per loaded class rather than per instance; once true, init no
	 * longer creates or initializes anything.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static CachePackage init() {
		// Repeat calls return whatever the global registry holds under the namespace URI. On the
		// first call, a CachePackageImpl already in the registry under that URI is reused instead
		// of constructing a new one.
		if (isInited) return (CachePackage)EPackage.Registry.INSTANCE.getEPackage("http://www.stambia.com/cache");

		// Obtain or create and register package
		CachePackageImpl theCachePackage = (CachePackageImpl)(EPackage.Registry.INSTANCE.get("http://www.stambia.com/cache") instanceof CachePackageImpl ? EPackage.Registry.INSTANCE.get("http://www.stambia.com/cache") : new CachePackageImpl());

		// Set before the contents are built, so a call to init made while the steps below are
		// running returns at the first check instead of building a second package.
		isInited = true;

		// Initialize simple dependencies
		XMLTypePackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theCachePackage.createPackageContents();

		// Initialize created meta-data
		theCachePackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theCachePackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://www.stambia.com/cache", theCachePackage);
		// The returned package is frozen and registered, and it is the same object that later init
		// calls fetch from the registry.
		return theCachePackage;
	}

	/**
	 * Returns the class object created in createPackageContents, or null if that method has not
	 * run yet.
	 */
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/**
	 * Position 0 matches DOCUMENT_ROOT__MIXED being created first. getEStructuralFeatures lists
	 * features in creation order, so reordering the create calls without updating these indexes
	 * would return the wrong feature or fail the cast.
	 */
	public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * The root reference is the fourth feature created, hence index 3; initializePackageContents
	 * declares it derived and volatile.
	 */
	public EReference getDocumentRoot_Root() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
	}

	public EClass getElt() {
		return eltEClass;
	}

	/**
	 * Elt positions 0 to 3 are the references reference, usage, source and dependantSource,
	 * created in that order.
	 */
	public EReference getElt_Reference() {
		return (EReference)eltEClass.getEStructuralFeatures().get(0);
	}

	public EReference getElt_Usage() {
		return (EReference)eltEClass.getEStructuralFeatures().get(1);
	}

	public EReference getElt_Source() {
		return (EReference)eltEClass.getEStructuralFeatures().get(2);
	}

	public EReference getElt_DependantSource() {
		return (EReference)eltEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * From position 4 the Elt features are attributes, so the cast changes to EAttribute; a
	 * mismatch between index and cast would raise a ClassCastException.
	 */
	public EAttribute getElt_ContainerUri() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getElt_Id() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getElt_Info() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getElt_LastScan() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(7);
	}

	public EAttribute getElt_LevelCode() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(8);
	}

	public EAttribute getElt_Name() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(9);
	}

	public EAttribute getElt_State() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(10);
	}

	public EAttribute getElt_Type() {
		return (EAttribute)eltEClass.getEStructuralFeatures().get(11);
	}

	public EClass getSource() {
		return sourceEClass;
	}

	public EReference getSource_Reference() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSource_Usage() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(1);
	}

	public EReference getSource_Elt() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(2);
	}

	public EReference getSource_Duplicates() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * Position 4 is an attribute between references, because contributedRegistry is created after
	 * duplicates and before remark.
	 */
	public EAttribute getSource_ContributedRegistry() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(4);
	}

	public EReference getSource_Remark() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * Index 7, not 6, because the creation sequence is remark at 5, mandatoryElt at 6, then
	 * dateFile at 7, which this getter and getSource_MandatoryElt both rely on.
	 */
	public EAttribute getSource_DateFile() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(7);
	}

	public EAttribute getSource_Id() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(8);
	}

	public EAttribute getSource_Info() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(9);
	}

	public EAttribute getSource_InternalVersion() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(10);
	}

	public EAttribute getSource_LastBuildAttempt() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(11);
	}

	public EAttribute getSource_LastScan() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(12);
	}

	/**
	 * mainReference at 13 is a reference created among attributes, hence the EReference cast at
	 * this position.
	 */
	public EReference getSource_MainReference() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(13);
	}

	public EAttribute getSource_Outdated() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(14);
	}

	/**
	 * Written after getSource_Outdated yet reads position 6, because positions follow creation
	 * order, not the order of these getters.
	 */
	public EReference getSource_MandatoryElt() {
		return (EReference)sourceEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getSource_OverridenPluginUri() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(15);
	}

	public EAttribute getSource_State() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(16);
	}

	public EAttribute getSource_UriStr() {
		return (EAttribute)sourceEClass.getEStructuralFeatures().get(17);
	}

	public EClass getStringToStringMapEntry() {
		return stringToStringMapEntryEClass;
	}

	/**
	 * Key and value are created in that order, giving positions 0 and 1.
	 */
	public EAttribute getStringToStringMapEntry_Key() {
		return (EAttribute)stringToStringMapEntryEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getStringToStringMapEntry_Value() {
		return (EAttribute)stringToStringMapEntryEClass.getEStructuralFeatures().get(1);
	}

	public EClass getSuper() {
		return superEClass;
	}

	/**
	 * Super features sit at resource 0, elt 1 and internalVersion 2, following their creation
	 * order.
	 */
	public EReference getSuper_Resource() {
		return (EReference)superEClass.getEStructuralFeatures().get(0);
	}

	public EReference getSuper_Elt() {
		return (EReference)superEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getSuper_InternalVersion() {
		return (EAttribute)superEClass.getEStructuralFeatures().get(2);
	}

	public EEnum getStateType() {
		return stateTypeEEnum;
	}

	/**
	 * Shares StateType as instance class with getStateType but is an EDataType rather than an
	 * EEnum.
	 */
	public EDataType getStateTypeObject() {
		return stateTypeObjectEDataType;
	}

	/**
	 * Returns the factory passed to the constructor, cast back to the model's factory interface.
	 */
	public CacheFactory getCacheFactory() {
		return (CacheFactory)getEFactoryInstance();
	}

	/**
	 * Per-instance flag, separate from the static isInited, so a package built outside init still
	 * cannot create its features twice.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// A second call returns here; without this check each call would append duplicate classes
		// and features and shift every index the getters use.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		documentRootEClass = createEClass(DOCUMENT_ROOT);
		// Each create call appends a feature with the given ID, and the order of these calls fixes
		// the positions the getters read.
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ROOT);

		eltEClass = createEClass(ELT);
		createEReference(eltEClass, ELT__REFERENCE);
		createEReference(eltEClass, ELT__USAGE);
		createEReference(eltEClass, ELT__SOURCE);
		createEReference(eltEClass, ELT__DEPENDANT_SOURCE);
		createEAttribute(eltEClass, ELT__CONTAINER_URI);
		createEAttribute(eltEClass, ELT__ID);
		createEAttribute(eltEClass, ELT__INFO);
		createEAttribute(eltEClass, ELT__LAST_SCAN);
		createEAttribute(eltEClass, ELT__LEVEL_CODE);
		createEAttribute(eltEClass, ELT__NAME);
		createEAttribute(eltEClass, ELT__STATE);
		createEAttribute(eltEClass, ELT__TYPE);

		// References and attributes are mixed here; the remark, mandatoryElt, dateFile sequence is
		// why getSource_MandatoryElt reads 6 and getSource_DateFile reads 7.
		sourceEClass = createEClass(SOURCE);
		createEReference(sourceEClass, SOURCE__REFERENCE);
		createEReference(sourceEClass, SOURCE__USAGE);
		createEReference(sourceEClass, SOURCE__ELT);
		createEReference(sourceEClass, SOURCE__DUPLICATES);
		// contributedRegistry is the one attribute created among the first references, landing at
		// position 4.
		createEAttribute(sourceEClass, SOURCE__CONTRIBUTED_REGISTRY);
		createEReference(sourceEClass, SOURCE__REMARK);
		createEReference(sourceEClass, SOURCE__MANDATORY_ELT);
		createEAttribute(sourceEClass, SOURCE__DATE_FILE);
		createEAttribute(sourceEClass, SOURCE__ID);
		createEAttribute(sourceEClass, SOURCE__INFO);
		createEAttribute(sourceEClass, SOURCE__INTERNAL_VERSION);
		createEAttribute(sourceEClass, SOURCE__LAST_BUILD_ATTEMPT);
		createEAttribute(sourceEClass, SOURCE__LAST_SCAN);
		createEReference(sourceEClass, SOURCE__MAIN_REFERENCE);
		createEAttribute(sourceEClass, SOURCE__OUTDATED);
		createEAttribute(sourceEClass, SOURCE__OVERRIDEN_PLUGIN_URI);
		createEAttribute(sourceEClass, SOURCE__STATE);
		createEAttribute(sourceEClass, SOURCE__URI_STR);

		// The map entry class gets exactly two attributes, key then value.
		stringToStringMapEntryEClass = createEClass(STRING_TO_STRING_MAP_ENTRY);
		createEAttribute(stringToStringMapEntryEClass, STRING_TO_STRING_MAP_ENTRY__KEY);
		createEAttribute(stringToStringMapEntryEClass, STRING_TO_STRING_MAP_ENTRY__VALUE);

		superEClass = createEClass(SUPER);
		createEReference(superEClass, SUPER__RESOURCE);
		createEReference(superEClass, SUPER__ELT);
		createEAttribute(superEClass, SUPER__INTERNAL_VERSION);

		// Create enums
		stateTypeEEnum = createEEnum(STATE_TYPE);

		// Create data types
		stateTypeObjectEDataType = createEDataType(STATE_TYPE_OBJECT);
	}

	/**
	 * Same pattern as isCreated: a per-instance flag so the body of initializePackageContents runs
	 * once.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Must run after createPackageContents, since every getter used below reads the fields and
		// feature lists that method fills; called first, those fields are null.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("cache");
		setNsPrefix("cache");
		// The nsURI set here equals the URI init uses for registry lookup and the one passed to
		// createResource below.
		setNsURI("http://www.stambia.com/cache");

		// Obtain other dependent packages
		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		// Initialize classes and features; add operations and parameters
		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The mixed feature map has upper bound -1, meaning unbounded, and is not unique, so it
		// can repeat entries.
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Both prefix and schema-location lists are composite, unbounded lists of Ecore's
		// string-to-string map entries, marked transient.
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound -2 is EMF's unspecified multiplicity. The reference is also transient,
		// volatile and derived, so it keeps no value in a field of its own.
		initEReference(getDocumentRoot_Root(), this.getSuper(), null, "root", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(eltEClass, Elt.class, "Elt", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// reference and usage name each other as opposites, so adding an Elt to one Elt's
		// reference list adds the referencing Elt to the target's usage list; both resolve
		// proxies, so targets may live in another resource.
		initEReference(getElt_Reference(), this.getElt(), this.getElt_Usage(), "reference", null, 0, -1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getElt_Usage(), this.getElt(), this.getElt_Reference(), "usage", null, 0, -1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// source is single-valued (0..1) and paired with Source.elt, so setting an Elt's source
		// also places the Elt in that Source's elt list.
		initEReference(getElt_Source(), this.getSource(), this.getSource_Elt(), "source", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// dependantSource pairs with Source.mandatoryElt, keeping the two many-valued lists in
		// step from either side.
		initEReference(getElt_DependantSource(), this.getSource(), this.getSource_MandatoryElt(), "dependantSource", null, 0, -1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_ContainerUri(), theXMLTypePackage.getAnyURI(), "containerUri", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// id has lower bound 1 and the ID flag, making it the identifier attribute of Elt;
		// lastScan below is likewise required with bounds 1..1.
		initEAttribute(getElt_Id(), theXMLTypePackage.getID(), "id", null, 1, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_Info(), theXMLTypePackage.getString(), "info", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_LastScan(), theXMLTypePackage.getDateTime(), "lastScan", null, 1, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_LevelCode(), theXMLTypePackage.getString(), "levelCode", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// state is unsettable, so a never-set state can be told apart from one explicitly set to
		// the enum's default literal.
		initEAttribute(getElt_State(), this.getStateType(), "state", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getElt_Type(), theXMLTypePackage.getString(), "type", null, 0, 1, Elt.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceEClass, Source.class, "Source", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Source has its own reference and usage opposite pair, separate from the Elt pair.
		initEReference(getSource_Reference(), this.getSource(), this.getSource_Usage(), "reference", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSource_Usage(), this.getSource(), this.getSource_Reference(), "usage", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSource_Elt(), this.getElt(), this.getElt_Source(), "elt", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// duplicates has no opposite, is transient and does not resolve proxies, so the list lives
		// in memory but is not saved with the Source.
		initEReference(getSource_Duplicates(), this.getSource(), null, "duplicates", null, 0, -1, Source.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// contributedRegistry is an unbounded, non-unique string list, so the same value may
		// appear more than once.
		initEAttribute(getSource_ContributedRegistry(), theXMLTypePackage.getString(), "contributedRegistry", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// remark is a containment list of map entries, so each Source owns its remark entries and
		// removing the Source removes them too.
		initEReference(getSource_Remark(), this.getStringToStringMapEntry(), null, "remark", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSource_MandatoryElt(), this.getElt(), this.getElt_DependantSource(), "mandatoryElt", null, 0, -1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_DateFile(), theXMLTypePackage.getDateTime(), "dateFile", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unlike Elt.id, the Source id is optional (0..1) while still flagged as the ID attribute.
		initEAttribute(getSource_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_Info(), theXMLTypePackage.getString(), "info", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_InternalVersion(), theXMLTypePackage.getString(), "internalVersion", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_LastBuildAttempt(), theXMLTypePackage.getDateTime(), "lastBuildAttempt", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_LastScan(), theXMLTypePackage.getDateTime(), "lastScan", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// mainReference points at one Elt with no opposite, so setting it leaves the Elt
		// unchanged.
		initEReference(getSource_MainReference(), this.getElt(), null, "mainReference", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// outdated defaults to the literal false and is unsettable, so an unset value reads as
		// false yet can still be told apart from an explicit false.
		initEAttribute(getSource_Outdated(), theXMLTypePackage.getBoolean(), "outdated", "false", 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_OverridenPluginUri(), theXMLTypePackage.getAnyURI(), "overridenPluginUri", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_State(), this.getStateType(), "state", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSource_UriStr(), theXMLTypePackage.getAnyURI(), "uriStr", null, 0, 1, Source.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// The class uses Map.Entry as its instance class with no generated interface, so it stands
		// for map entries rather than a model interface.
		initEClass(stringToStringMapEntryEClass, Map.Entry.class, "StringToStringMapEntry", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStringToStringMapEntry_Key(), theXMLTypePackage.getString(), "key", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getStringToStringMapEntry_Value(), theXMLTypePackage.getString(), "value", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(superEClass, Super.class, "Super", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Both Super lists are composite, so Super owns every Source and Elt placed in them, while
		// the cross references between Elt and Source above are non-containment.
		initEReference(getSuper_Resource(), this.getSource(), null, "resource", null, 0, -1, Super.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSuper_Elt(), this.getElt(), null, "elt", null, 0, -1, Super.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSuper_InternalVersion(), theXMLTypePackage.getString(), "internalVersion", null, 0, 1, Super.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(stateTypeEEnum, StateType.class, "StateType");
		// Literals are added in this order, which fixes their position in the enum's literal list.
		addEEnumLiteral(stateTypeEEnum, StateType.SYNCHRO);
		addEEnumLiteral(stateTypeEEnum, StateType.EXISTS);
		addEEnumLiteral(stateTypeEEnum, StateType.UNDEFINED);
		addEEnumLiteral(stateTypeEEnum, StateType.INEXISTENT);
		addEEnumLiteral(stateTypeEEnum, StateType.DUPLICATE);

		// Initialize data types
		initEDataType(stateTypeObjectEDataType, StateType.class, "StateTypeObject", IS_SERIALIZABLE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://www.stambia.com/cache");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// Every annotation below uses this extended metadata source, which EMF's XML support reads
		// to map classes and features to XML names and kinds.
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";		
		// An empty name with kind mixed is the form EMF uses for the document root of a namespace.
		addAnnotation
		  (documentRootEClass, 
		   source, 
		   new String[] {
			 "name", "",
			 "kind", "mixed"
		   });		
		// The mixed feature is an element wildcard, collecting content not matched by another
		// feature.
		addAnnotation
		  (getDocumentRoot_Mixed(), 
		   source, 
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });		
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xmlns:prefix"
		   });		
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xsi:schemaLocation"
		   });		
		// The root element is qualified with the package's target namespace, so the top element of
		// a saved document is root in that namespace.
		addAnnotation
		  (getDocumentRoot_Root(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "root",
			 "namespace", "##targetNamespace"
		   });		
		// elementOnly means Elt holds child elements and attributes but no text content.
		addAnnotation
		  (eltEClass, 
		   source, 
		   new String[] {
			 "name", "Elt",
			 "kind", "elementOnly"
		   });		
		// The four Elt references are written as child elements, while the eight Elt attributes
		// below are written as XML attributes.
		addAnnotation
		  (getElt_Reference(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "reference"
		   });		
		addAnnotation
		  (getElt_Usage(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usage"
		   });		
		addAnnotation
		  (getElt_Source(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "source"
		   });		
		addAnnotation
		  (getElt_DependantSource(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "dependantSource"
		   });		
		addAnnotation
		  (getElt_ContainerUri(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "containerUri"
		   });		
		addAnnotation
		  (getElt_Id(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "id"
		   });		
		addAnnotation
		  (getElt_Info(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "info"
		   });		
		addAnnotation
		  (getElt_LastScan(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "lastScan"
		   });		
		addAnnotation
		  (getElt_LevelCode(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "levelCode"
		   });		
		addAnnotation
		  (getElt_Name(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });		
		addAnnotation
		  (getElt_State(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "state"
		   });		
		addAnnotation
		  (getElt_Type(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "type"
		   });		
		addAnnotation
		  (sourceEClass, 
		   source, 
		   new String[] {
			 "name", "Source",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getSource_Reference(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "reference"
		   });		
		addAnnotation
		  (getSource_Usage(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usage"
		   });		
		addAnnotation
		  (getSource_Elt(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "elt"
		   });		
		addAnnotation
		  (getSource_Duplicates(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "duplicates"
		   });		
		// contributedRegistry is annotated as an element, so each of its values becomes its own
		// child element instead of sharing one attribute.
		addAnnotation
		  (getSource_ContributedRegistry(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "contributedRegistry"
		   });		
		addAnnotation
		  (getSource_Remark(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "remark"
		   });		
		addAnnotation
		  (getSource_MandatoryElt(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "mandatoryElt"
		   });		
		addAnnotation
		  (getSource_DateFile(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "dateFile"
		   });		
		addAnnotation
		  (getSource_Id(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "id"
		   });		
		addAnnotation
		  (getSource_Info(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "info"
		   });		
		addAnnotation
		  (getSource_InternalVersion(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "internalVersion"
		   });		
		addAnnotation
		  (getSource_LastBuildAttempt(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "lastBuildAttempt"
		   });		
		addAnnotation
		  (getSource_LastScan(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "lastScan"
		   });		
		// mainReference is a reference annotated as an attribute, so its target is written inside
		// an XML attribute rather than as a child element.
		addAnnotation
		  (getSource_MainReference(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "mainReference"
		   });		
		addAnnotation
		  (getSource_Outdated(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "outdated"
		   });		
		addAnnotation
		  (getSource_OverridenPluginUri(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "overridenPluginUri"
		   });		
		addAnnotation
		  (getSource_State(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "state"
		   });		
		addAnnotation
		  (getSource_UriStr(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "uriStr"
		   });		
		addAnnotation
		  (stateTypeEEnum, 
		   source, 
		   new String[] {
			 "name", "StateType"
		   });		
		// The object data type is named StateType:Object with StateType as its base type, tying it
		// to the enum for XML conversion.
		addAnnotation
		  (stateTypeObjectEDataType, 
		   source, 
		   new String[] {
			 "name", "StateType:Object",
			 "baseType", "StateType"
		   });		
		// Kind empty marks the map entry class as having no element content; its key and value are
		// both attributes.
		addAnnotation
		  (stringToStringMapEntryEClass, 
		   source, 
		   new String[] {
			 "name", "StringToStringMapEntry",
			 "kind", "empty"
		   });		
		addAnnotation
		  (getStringToStringMapEntry_Key(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "key"
		   });		
		addAnnotation
		  (getStringToStringMapEntry_Value(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "value"
		   });		
		// Super is elementOnly like Elt and Source, and its two containment lists become child
		// elements named resource and elt.
		addAnnotation
		  (superEClass, 
		   source, 
		   new String[] {
			 "name", "Super",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getSuper_Resource(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "resource"
		   });		
		addAnnotation
		  (getSuper_Elt(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "elt"
		   });		
		// Last annotation: each of the thirty-nine features created in createPackageContents
		// carries exactly one extended metadata annotation.
		addAnnotation
		  (getSuper_InternalVersion(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "internalVersion"
		   });
	}

} //CachePackageImpl
