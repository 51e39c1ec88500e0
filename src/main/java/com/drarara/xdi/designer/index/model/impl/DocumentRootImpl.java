/*
 * Acts as the EMF document root for the cache model. It holds a mixed feature map, plus XML
 * namespace-prefix and schema-location string maps. The root Super element is not kept in a field
 * of its own: getRoot, setRoot and basicSetRoot each read or write an entry in the mixed feature
 * map. Every collection is created on first access. The reflective eGet, eSet, eUnset and eIsSet
 * methods route each CachePackage DOCUMENT_ROOT feature ID to these typed accessors, and any other
 * ID goes to EObjectImpl.
 */
package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.DocumentRoot;
import com.drarara.xdi.designer.index.model.Super;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.DocumentRootImpl#getRoot <em>Root</em>}</li>
 * </ul>
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot {
	/**
	 * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
	 * @see #getMixed()
	 */
	protected FeatureMap mixed;
	/**
	 * The cached value of the '{@link #getXMLNSPrefixMap() <em>XMLNS Prefix Map</em>}' map.
	 * @see #getXMLNSPrefixMap()
	 */
	protected EMap<String, String> xMLNSPrefixMap;

	/**
	 * The cached value of the '{@link #getXSISchemaLocation() <em>XSI Schema Location</em>}' map.
	 * @see #getXSISchemaLocation()
	 */
	protected EMap<String, String> xSISchemaLocation;

	protected DocumentRootImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// EMF's reflective machinery uses this EClass to map the DOCUMENT_ROOT feature IDs in the
		// switches below to features.
		return CachePackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * The map is owned by this object under DOCUMENT_ROOT__MIXED, so its change notifications name
	 * the mixed feature.
	 */
	public FeatureMap getMixed() {
		if (mixed == null) {
			// Created lazily.
			mixed = new BasicFeatureMap(this, CachePackage.DOCUMENT_ROOT__MIXED);
		}
		return mixed;
	}

	/**
	 * EcoreEMap keeps its entries as EStringToStringMapEntry objects in a list, which is why
	 * eInverseRemove can cast the map to InternalEList.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			// Lazily created map stored as string-to-string entries.
			xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		}
		return xMLNSPrefixMap;
	}

	public EMap<String, String> getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			// Same lazy pattern as the prefix map.
			xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		}
		return xSISchemaLocation;
	}

	/**
	 * Reads the root entry from the mixed feature map and resolves proxies; it returns null when
	 * no root entry exists. Calling it creates the mixed map if it is still null.
	 */
	public Super getRoot() {
		return (Super)getMixed().get(CachePackage.Literals.DOCUMENT_ROOT__ROOT, true);
	}

	/**
	 * Adds the entry without the public set path and appends any notifications to msgs, which the
	 * caller must dispatch.
	 */
	public NotificationChain basicSetRoot(Super newRoot, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(CachePackage.Literals.DOCUMENT_ROOT__ROOT, newRoot, msgs);
	}

	/**
	 * The root feature is single-valued, so setting it through the feature map replaces any
	 * existing root entry.
	 */
	public void setRoot(Super newRoot) {
		((FeatureMap.Internal)getMixed()).set(CachePackage.Literals.DOCUMENT_ROOT__ROOT, newRoot);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CachePackage.DOCUMENT_ROOT__MIXED:
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case CachePackage.DOCUMENT_ROOT__ROOT:
				// Clears the root by passing null, and returns the chain so the caller can
				// dispatch it together with the other end's notifications.
				return basicSetRoot(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CachePackage.DOCUMENT_ROOT__MIXED:
				// With coreType the raw FeatureMap is returned; otherwise callers get its wrapper
				// view.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				// Without coreType callers get a java.util.Map view of the entries rather than the
				// EMap itself.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case CachePackage.DOCUMENT_ROOT__ROOT:
				return getRoot();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// Replaces the whole contents of the mixed map with the entries in newValue.
			case CachePackage.DOCUMENT_ROOT__MIXED:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case CachePackage.DOCUMENT_ROOT__ROOT:
				setRoot((Super)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case CachePackage.DOCUMENT_ROOT__MIXED:
				// Unset clears the map but keeps the object allocated; eIsSet then reports false
				// because the map is empty.
				getMixed().clear();
				return;
			case CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				getXMLNSPrefixMap().clear();
				return;
			case CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				getXSISchemaLocation().clear();
				return;
			case CachePackage.DOCUMENT_ROOT__ROOT:
				setRoot((Super)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CachePackage.DOCUMENT_ROOT__MIXED:
				// Reads the fields directly rather than the getters, so asking whether a feature
				// is set never allocates an empty collection.
				return mixed != null && !mixed.isEmpty();
			case CachePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case CachePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case CachePackage.DOCUMENT_ROOT__ROOT:
				// Unlike the cases above, this goes through getRoot, which can allocate the mixed
				// map.
				return getRoot() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// An unresolved proxy prints only the inherited form, without its feature values.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// Only the mixed map is appended. The root appears there as one of its entries, while the
		// two string maps are not printed.
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
