/*
 * Creates the objects and enum values of the cache model. init reuses the factory registered for
 * the package namespace or builds a new one; create picks the concrete class from the classifier
 * id, and createFromString and convertToString turn StateType literals to and from text for both
 * the enum and its object data type. Each Super it creates already carries an adapter.
 */
package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.index.internal.SuperAdapter;
import com.drarara.xdi.designer.index.model.CacheFactory;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.DocumentRoot;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class CacheFactoryImpl extends EFactoryImpl implements CacheFactory {
	/**
	 * Creates the default factory implementation. It does not touch {@link CachePackage#eINSTANCE}:
	 * the package is built with this factory, so reading the package here would be a cycle.
	 */
	public static CacheFactory init() {
		try {
			// The global package registry is asked first, so callers share the factory already
			// registered under the namespace URI instead of making a second one.
			CacheFactory theCacheFactory = (CacheFactory)EPackage.Registry.INSTANCE.getEFactory(CachePackage.eNS_URI);
			if (theCacheFactory != null) {
				return theCacheFactory;
			}
		}
		catch (Exception exception) {
			// Any failure of the lookup, a failed cast included, is only logged and falls through
			// to a new factory.
			EcorePlugin.INSTANCE.log(exception);
		}
		return new CacheFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public CacheFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		// The ids are those of CachePackage; a class from another package, or an id of a data
		// type, reaches default and throws.
		switch (eClass.getClassifierID()) {
			case CachePackage.DOCUMENT_ROOT: return (EObject)createDocumentRoot();
			case CachePackage.ELT: return (EObject)createElt();
			case CachePackage.SOURCE: return (EObject)createSource();
			case CachePackage.STRING_TO_STRING_MAP_ENTRY: return (EObject)createStringToStringMapEntry();
			case CachePackage.SUPER: return (EObject)createSuper();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		// Only the two StateType data types are converted here; every other data type gets
		// EFactoryImpl's default conversion.
		switch (eDataType.getClassifierID()) {
			case CachePackage.STATE_TYPE:
				return createStateTypeFromString(eDataType, initialValue);
			case CachePackage.STATE_TYPE_OBJECT:
				return createStateTypeObjectFromString(eDataType, initialValue);
			default:
				return super.createFromString(eDataType, initialValue);
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case CachePackage.STATE_TYPE:
				return convertStateTypeToString(eDataType, instanceValue);
			case CachePackage.STATE_TYPE_OBJECT:
				return convertStateTypeObjectToString(eDataType, instanceValue);
			default:
				return super.convertToString(eDataType, instanceValue);
		}
	}

	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	public Elt createElt() {
		EltImpl elt = new EltImpl();
		return elt;
	}

	public Source createSource() {
		SourceImpl source = new SourceImpl();
		return source;
	}

	public Map.Entry<String, String> createStringToStringMapEntry() {
		StringToStringMapEntryImpl stringToStringMapEntry = new StringToStringMapEntryImpl();
		return stringToStringMapEntry;
	}

	/**
	 * The new Super carries a {@link SuperAdapter}, which keeps the element registry in step with
	 * its element list, for a new cache as for a loaded one.
	 */
	public Super createSuper() {
		SuperImpl super_ = new SuperImpl();
		// The adapter is added before the Super is returned, so it sees every change made to the
		// new object.
		super_.eAdapters().add(new SuperAdapter());
		return super_;
	}

	public StateType createStateTypeFromString(EDataType eDataType, String initialValue) {
		// An unknown literal yields null from StateType.get and is turned into an
		// IllegalArgumentException rather than a null state.
		StateType result = StateType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	public String convertStateTypeToString(EDataType eDataType, Object instanceValue) {
		// Null stays null; any other value is an enumerator whose toString gives its literal.
		return instanceValue == null ? null : instanceValue.toString();
	}

	public StateType createStateTypeObjectFromString(EDataType eDataType, String initialValue) {
		// The object data type reuses the enum conversion, passing the STATE_TYPE literal so an
		// error message names the enum.
		return createStateTypeFromString(CachePackage.Literals.STATE_TYPE, initialValue);
	}

	public String convertStateTypeObjectToString(EDataType eDataType, Object instanceValue) {
		return convertStateTypeToString(CachePackage.Literals.STATE_TYPE, instanceValue);
	}

	public CachePackage getCachePackage() {
		// getEPackage is the package this factory was attached to; the cast holds because that
		// package is the cache package.
		return (CachePackage)getEPackage();
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public static CachePackage getPackage() {
		return CachePackage.eINSTANCE;
	}

}
