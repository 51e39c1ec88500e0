/*
 * Metamodel descriptor for the cache model. It names the package's namespace, gives every
 * classifier and structural feature a numeric ID, and declares accessors that return the EClass,
 * EAttribute, EReference, EEnum and EDataType objects behind those IDs. The singleton eINSTANCE
 * comes from CachePackageImpl.init, and the nested Literals interface copies each accessor's
 * result into a constant. IDs and accessors cover the same seven classifiers: DocumentRoot, Elt,
 * Source, a string-to-string map entry, Super, the StateType enum and its object data type.
 */
package com.drarara.xdi.designer.index.model;

import com.drarara.xdi.designer.index.model.impl.CachePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface CachePackage extends EPackage
{
  /**
   * eNS_URI and eNS_PREFIX are the namespace and prefix that EMF uses for this package, including
   * when its instances are serialised to XML.
   */
  String eNAME = "cache";
  String eNS_URI = "http://www.stambia.com/cache";
  String eNS_PREFIX = "cache";
  /**
   * Set when the interface is initialised. Literals reads every one of its constants from this
   * field, so touching any Literals field forces this initialisation first.
   */
  CachePackage eINSTANCE = CachePackageImpl.init();

  /**
   * Classifier IDs form one sequence: classes take 0 to 4, then data types take 5 and 6. Feature
   * IDs restart at 0 within each class, and FEATURE_COUNT is one past the last ID; for example,
   * DocumentRoot's four features take 0 to 3.
   */
  int DOCUMENT_ROOT = 0;
  int DOCUMENT_ROOT__MIXED = 0;
  int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;
  int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;
  int DOCUMENT_ROOT__ROOT = 3;
  int DOCUMENT_ROOT_FEATURE_COUNT = 4;

  /**
   * Elt numbers its references first (0 to 3) and its attributes after (4 to 11). DEPENDANT_SOURCE
   * and CONTAINER_URI sit early here although their accessors come after the others in Elt, so
   * positions follow these constants, not accessor order.
   */
  int ELT = 1;
  int ELT__REFERENCE = 0;
  int ELT__USAGE = 1;
  int ELT__SOURCE = 2;
  int ELT__DEPENDANT_SOURCE = 3;
  int ELT__CONTAINER_URI = 4;
  int ELT__ID = 5;
  int ELT__INFO = 6;
  int ELT__LAST_SCAN = 7;
  int ELT__LEVEL_CODE = 8;
  int ELT__NAME = 9;
  int ELT__STATE = 10;
  int ELT__TYPE = 11;
  int ELT_FEATURE_COUNT = 12;

  /**
   * Source has 18 features with IDs 0 to 17. MANDATORY_ELT is 6 even though getSource_MandatoryElt
   * is declared after getSource_Outdated, which is 14.
   */
  int SOURCE = 2;
  int SOURCE__REFERENCE = 0;
  int SOURCE__USAGE = 1;
  int SOURCE__ELT = 2;
  int SOURCE__DUPLICATES = 3;
  int SOURCE__CONTRIBUTED_REGISTRY = 4;
  int SOURCE__REMARK = 5;
  int SOURCE__MANDATORY_ELT = 6;
  int SOURCE__DATE_FILE = 7;
  int SOURCE__ID = 8;
  int SOURCE__INFO = 9;
  int SOURCE__INTERNAL_VERSION = 10;
  int SOURCE__LAST_BUILD_ATTEMPT = 11;
  int SOURCE__LAST_SCAN = 12;
  int SOURCE__MAIN_REFERENCE = 13;
  int SOURCE__OUTDATED = 14;
  int SOURCE__OVERRIDEN_PLUGIN_URI = 15;
  int SOURCE__STATE = 16;
  int SOURCE__URI_STR = 17;
  int SOURCE_FEATURE_COUNT = 18;

  /**
   * Entry class with only two features: a key (0) and a value (1).
   */
  int STRING_TO_STRING_MAP_ENTRY = 3;
  int STRING_TO_STRING_MAP_ENTRY__KEY = 0;
  int STRING_TO_STRING_MAP_ENTRY__VALUE = 1;
  int STRING_TO_STRING_MAP_ENTRY_FEATURE_COUNT = 2;

  int SUPER = 4;
  int SUPER__RESOURCE = 0;
  int SUPER__ELT = 1;
  int SUPER__INTERNAL_VERSION = 2;
  int SUPER_FEATURE_COUNT = 3;

  /**
   * The enum and data type IDs have no feature constants, because neither kind of classifier has
   * structural features.
   */
  int STATE_TYPE = 5;

  int STATE_TYPE_OBJECT = 6;

  /**
   * Class accessors return the EClass, and feature accessors return its EAttribute or EReference.
   * DocumentRoot's Mixed is an attribute, while its two maps and Root are references.
   */
  EClass getDocumentRoot();

  EAttribute getDocumentRoot_Mixed();

  EReference getDocumentRoot_XMLNSPrefixMap();

  EReference getDocumentRoot_XSISchemaLocation();

  EReference getDocumentRoot_Root();

  EClass getElt();

  EReference getElt_Reference();

  EReference getElt_Usage();

  EReference getElt_Source();

  EReference getElt_DependantSource();

  EAttribute getElt_ContainerUri();

  EAttribute getElt_Id();

  EAttribute getElt_Info();

  EAttribute getElt_LastScan();

  EAttribute getElt_LevelCode();

  EAttribute getElt_Name();

  EAttribute getElt_State();

  EAttribute getElt_Type();

  EClass getSource();

  EReference getSource_Reference();

  EReference getSource_Usage();

  EReference getSource_Elt();

  EReference getSource_Duplicates();

  EAttribute getSource_ContributedRegistry();

  EReference getSource_Remark();

  EAttribute getSource_DateFile();

  EAttribute getSource_Id();

  EAttribute getSource_Info();

  EAttribute getSource_InternalVersion();

  EAttribute getSource_LastBuildAttempt();

  EAttribute getSource_LastScan();

  EReference getSource_MainReference();

  EAttribute getSource_Outdated();

  EReference getSource_MandatoryElt();

  EAttribute getSource_OverridenPluginUri();

  EAttribute getSource_State();

  EAttribute getSource_UriStr();

  EClass getStringToStringMapEntry();

  EAttribute getStringToStringMapEntry_Key();

  EAttribute getStringToStringMapEntry_Value();

  EClass getSuper();

  EReference getSuper_Resource();

  EReference getSuper_Elt();

  EAttribute getSuper_InternalVersion();

  EEnum getStateType();

  EDataType getStateTypeObject();

  /**
   * Returns the factory paired with this package, which creates the model's objects.
   */
  CacheFactory getCacheFactory();

  /**
   * Resolved once, when this nested interface is first used. Each field holds what its accessor
   * returned at that moment, so code can compare runtime features and classes against these
   * constants by identity.
   */
  interface Literals
  {
    EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

    EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

    EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

    EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

    EReference DOCUMENT_ROOT__ROOT = eINSTANCE.getDocumentRoot_Root();

    EClass ELT = eINSTANCE.getElt();

    EReference ELT__REFERENCE = eINSTANCE.getElt_Reference();

    EReference ELT__USAGE = eINSTANCE.getElt_Usage();

    EReference ELT__SOURCE = eINSTANCE.getElt_Source();

    EReference ELT__DEPENDANT_SOURCE = eINSTANCE.getElt_DependantSource();

    EAttribute ELT__CONTAINER_URI = eINSTANCE.getElt_ContainerUri();

    EAttribute ELT__ID = eINSTANCE.getElt_Id();

    EAttribute ELT__INFO = eINSTANCE.getElt_Info();

    EAttribute ELT__LAST_SCAN = eINSTANCE.getElt_LastScan();

    EAttribute ELT__LEVEL_CODE = eINSTANCE.getElt_LevelCode();

    EAttribute ELT__NAME = eINSTANCE.getElt_Name();

    EAttribute ELT__STATE = eINSTANCE.getElt_State();

    EAttribute ELT__TYPE = eINSTANCE.getElt_Type();

    EClass SOURCE = eINSTANCE.getSource();

    EReference SOURCE__REFERENCE = eINSTANCE.getSource_Reference();

    EReference SOURCE__USAGE = eINSTANCE.getSource_Usage();

    EReference SOURCE__ELT = eINSTANCE.getSource_Elt();

    EReference SOURCE__DUPLICATES = eINSTANCE.getSource_Duplicates();

    EAttribute SOURCE__CONTRIBUTED_REGISTRY = eINSTANCE.getSource_ContributedRegistry();

    EReference SOURCE__REMARK = eINSTANCE.getSource_Remark();

    EAttribute SOURCE__DATE_FILE = eINSTANCE.getSource_DateFile();

    EAttribute SOURCE__ID = eINSTANCE.getSource_Id();

    EAttribute SOURCE__INFO = eINSTANCE.getSource_Info();

    EAttribute SOURCE__INTERNAL_VERSION = eINSTANCE.getSource_InternalVersion();

    EAttribute SOURCE__LAST_BUILD_ATTEMPT = eINSTANCE.getSource_LastBuildAttempt();

    EAttribute SOURCE__LAST_SCAN = eINSTANCE.getSource_LastScan();

    EReference SOURCE__MAIN_REFERENCE = eINSTANCE.getSource_MainReference();

    EAttribute SOURCE__OUTDATED = eINSTANCE.getSource_Outdated();

    EReference SOURCE__MANDATORY_ELT = eINSTANCE.getSource_MandatoryElt();

    EAttribute SOURCE__OVERRIDEN_PLUGIN_URI = eINSTANCE.getSource_OverridenPluginUri();

    EAttribute SOURCE__STATE = eINSTANCE.getSource_State();

    EAttribute SOURCE__URI_STR = eINSTANCE.getSource_UriStr();

    EClass STRING_TO_STRING_MAP_ENTRY = eINSTANCE.getStringToStringMapEntry();

    EAttribute STRING_TO_STRING_MAP_ENTRY__KEY = eINSTANCE.getStringToStringMapEntry_Key();

    EAttribute STRING_TO_STRING_MAP_ENTRY__VALUE = eINSTANCE.getStringToStringMapEntry_Value();

    EClass SUPER = eINSTANCE.getSuper();

    EReference SUPER__RESOURCE = eINSTANCE.getSuper_Resource();

    EReference SUPER__ELT = eINSTANCE.getSuper_Elt();

    EAttribute SUPER__INTERNAL_VERSION = eINSTANCE.getSuper_InternalVersion();

    EEnum STATE_TYPE = eINSTANCE.getStateType();

    EDataType STATE_TYPE_OBJECT = eINSTANCE.getStateTypeObject();

  }

}
