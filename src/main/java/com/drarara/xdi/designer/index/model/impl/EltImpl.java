package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '
 * <em><b>Elt</b></em>
 * '.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getReference
 * <em>Reference</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getUsage
 * <em>Usage</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getSource
 * <em>Source</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getId
 * <em>Id</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getInfo
 * <em>Info</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getLastScan
 * <em>Last Scan</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getLevelCode
 * <em>Level Code</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getName
 * <em>Name</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getState
 * <em>State</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getType
 * <em>Type</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getDependantSource
 * <em>Dependant Source</em>}</li>
 * <li>{@link com.drarara.xdi.designer.index.model.impl.EltImpl#getContainerUri
 * <em>Container Uri</em>}</li>
 * </ul>
 */
public class EltImpl extends EObjectImpl implements Elt {
	/**
	 * The cached value of the '
	 * {@link #getReference() <em>Reference</em>}' reference list.
	 * 
	 * @see #getReference()
	 */
	protected org.eclipse.emf.common.util.EList<Elt> reference;

	/**
	 * The cached value of the '
	 * {@link #getUsage() <em>Usage</em>}' reference list.
	 * 
	 * @see #getUsage()
	 */
	protected org.eclipse.emf.common.util.EList<Elt> usage;

	/**
	 * The cached value of the '{@link #getSource() <em>Source</em>}' reference.
	 * 
	 * @see #getSource()
	 */
	protected Source source;

	/**
	 * The cached value of the '
	 * {@link #getDependantSource() <em>Dependant Source</em>}' reference list.
	 * 
	 * @see #getDependantSource()
	 */
	protected EList<Source> dependantSource;

	/**
	 * The default value of the '
	 * {@link #getContainerUri() <em>Container Uri</em>}' attribute.
	 * 
	 * @see #getContainerUri()
	 */
	protected static final String CONTAINER_URI_EDEFAULT = null;

	/**
	 * The cached value of the '
	 * {@link #getContainerUri() <em>Container Uri</em>}' attribute.
	 * 
	 * @see #getContainerUri()
	 */
	protected String containerUri = CONTAINER_URI_EDEFAULT;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * 
	 * @see #getId()
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * 
	 * @see #getId()
	 */
	protected String id = ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getInfo() <em>Info</em>}' attribute.
	 * 
	 * @see #getInfo()
	 */
	protected static final String INFO_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInfo() <em>Info</em>}' attribute.
	 * 
	 * @see #getInfo()
	 */
	protected String info = INFO_EDEFAULT;

	/**
	 * The default value of the '
	 * {@link #getLastScan() <em>Last Scan</em>}' attribute.
	 * 
	 * @see #getLastScan()
	 */
	protected static final XMLGregorianCalendar LAST_SCAN_EDEFAULT = null;

	/**
	 * The cached value of the '
	 * {@link #getLastScan() <em>Last Scan</em>}' attribute.
	 * 
	 * @see #getLastScan()
	 */
	protected XMLGregorianCalendar lastScan = LAST_SCAN_EDEFAULT;

	/**
	 * The default value of the '
	 * {@link #getLevelCode() <em>Level Code</em>}' attribute.
	 * 
	 * @see #getLevelCode()
	 */
	protected static final String LEVEL_CODE_EDEFAULT = null;

	/**
	 * The cached value of the '
	 * {@link #getLevelCode() <em>Level Code</em>}' attribute.
	 * 
	 * @see #getLevelCode()
	 */
	protected String levelCode = LEVEL_CODE_EDEFAULT;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * 
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * 
	 * @see #getName()
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * 
	 * @see #getState()
	 */
	protected static final StateType STATE_EDEFAULT = StateType.SYNCHRO;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * 
	 * @see #getState()
	 */
	protected StateType state = STATE_EDEFAULT;

	/**
	 * This is true if the State attribute has been set.
	 */
	protected boolean stateESet;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * 
	 * @see #getType()
	 */
	protected static final String TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * 
	 * @see #getType()
	 */
	protected String type = TYPE_EDEFAULT;

	protected EltImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CachePackage.Literals.ELT;
	}

	public EList<Elt> getReference() {
		if (reference == null) {
			// The two ends are inverses of each other: adding B to A's reference list adds A to
			// B's usage list, and the reverse.
			reference = new EObjectWithInverseResolvingEList.ManyInverse<Elt>(Elt.class, this, CachePackage.ELT__REFERENCE, CachePackage.ELT__USAGE);
		}
		return reference;
	}

	public EList<Elt> getUsage() {
		if (usage == null) {
			// Inverse of reference, so usage is filled from the other side and not set directly.
			usage = new EObjectWithInverseResolvingEList.ManyInverse<Elt>(Elt.class, this, CachePackage.ELT__USAGE, CachePackage.ELT__REFERENCE);
		}
		return usage;
	}

	public Source getSource() {
		// A proxy Source is resolved on first read and replaces the stored proxy. A RESOLVE
		// notification is sent only when resolution produced a different object.
		if (source != null && source.eIsProxy()) {
			InternalEObject oldSource = (InternalEObject)source;
			source = (Source)eResolveProxy(oldSource);
			if (source != oldSource) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, CachePackage.ELT__SOURCE, oldSource, source));
			}
		}
		return source;
	}

	public String getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#getRealId()
	 */
	public String getRealId() {
		// Expects an id of the form built by createEltID and throws if "?FILE" is absent. For
		// "ELT42?FILE7" the part before "?FILE" is "ELT42", and dropping the first "ELT" gives
		// "42". replaceFirst takes a regular expression and removes the first "ELT" anywhere in
		// that part, not only a leading one.
		return this.id != null ? this.id.substring(0, this.id.indexOf("?FILE")).replaceFirst("ELT", "") : null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#setRealId(java.lang.String
	 *      , java.lang.String)
	 */
	public void setRealId(String newId, String fileID) {
		// Stores the composed id, so getId returns "ELT<id>?FILE<fileID>" rather than newId.
		this.setId(createEltID(newId, fileID));
	}

	/**
	 * Return an ELT ID following the pattern ELT[ID]?FILE[FILE_ID]
	 * 
	 * @param eltID
	 *          the Element ID
	 * @param fileID
	 *          the Resource ID
	 * @return an ELT ID
	 */
	public static String createEltID(String eltID, String fileID) {
		// createEltID("42", "7") gives "ELT42?FILE7", and getRealId turns that back into "42". A
		// null argument becomes the text "null" through string concatenation.
		return "ELT" + eltID + "?FILE" + fileID;
	}

	public void setId(String newId) {
		String oldId = id;
		id = newId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__ID, oldId, id));
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String newInfo) {
		String oldInfo = info;
		info = newInfo;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__INFO, oldInfo, info));
	}

	public XMLGregorianCalendar getLastScan() {
		return lastScan;
	}

	public void setLastScan(XMLGregorianCalendar newLastScan) {
		XMLGregorianCalendar oldLastScan = lastScan;
		lastScan = newLastScan;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__LAST_SCAN, oldLastScan, lastScan));
	}

	public String getLevelCode() {
		return levelCode;
	}

	public void setLevelCode(String newLevelCode) {
		String oldLevelCode = levelCode;
		levelCode = newLevelCode;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__LEVEL_CODE, oldLevelCode, levelCode));
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__NAME, oldName, name));
	}

	public StateType getState() {
		return state;
	}

	public void setState(StateType newState) {
		StateType oldState = state;
		// A null state is stored as SYNCHRO, and the state still counts as explicitly set.
		state = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = stateESet;
		stateESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__STATE, oldState, state, !oldStateESet));
	}

	public void unsetState() {
		StateType oldState = state;
		boolean oldStateESet = stateESet;
		state = STATE_EDEFAULT;
		// After this isSetState is false although getState returns SYNCHRO, so "set to SYNCHRO"
		// and "unset" stay different.
		stateESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, CachePackage.ELT__STATE, oldState, STATE_EDEFAULT, oldStateESet));
	}

	public boolean isSetState() {
		return stateESet;
	}

	public String getType() {
		return type;
	}

	public void setType(String newType) {
		String oldType = type;
		type = newType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__TYPE, oldType, type));
	}

	@SuppressWarnings("unchecked")
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			return ((InternalEList<InternalEObject>)(InternalEList<?>)getReference()).basicAdd(otherEnd, msgs);
			case CachePackage.ELT__USAGE:
			return ((InternalEList<InternalEObject>)(InternalEList<?>)getUsage()).basicAdd(otherEnd, msgs);
			case CachePackage.ELT__SOURCE:
			// Only one source is held, so the previous Source is told to drop this element before
			// the new one is recorded.
			if (source != null)
				msgs = ((InternalEObject)source).eInverseRemove(this, CachePackage.SOURCE__ELT, Source.class, msgs);
			return basicSetSource((Source)otherEnd, msgs);
			case CachePackage.ELT__DEPENDANT_SOURCE:
			return ((InternalEList<InternalEObject>)(InternalEList<?>)getDependantSource()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			return ((InternalEList<?>)getReference()).basicRemove(otherEnd, msgs);
			case CachePackage.ELT__USAGE:
			return ((InternalEList<?>)getUsage()).basicRemove(otherEnd, msgs);
			case CachePackage.ELT__SOURCE:
			return basicSetSource(null, msgs);
			case CachePackage.ELT__DEPENDANT_SOURCE:
			return ((InternalEList<?>)getDependantSource()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			return getReference();
			case CachePackage.ELT__USAGE:
			return getUsage();
			case CachePackage.ELT__SOURCE:
			if (resolve) return getSource();
			return basicGetSource();
			case CachePackage.ELT__DEPENDANT_SOURCE:
			return getDependantSource();
			case CachePackage.ELT__CONTAINER_URI:
			return getContainerUri();
			case CachePackage.ELT__ID:
			return getId();
			case CachePackage.ELT__INFO:
			return getInfo();
			case CachePackage.ELT__LAST_SCAN:
			return getLastScan();
			case CachePackage.ELT__LEVEL_CODE:
			return getLevelCode();
			case CachePackage.ELT__NAME:
			return getName();
			case CachePackage.ELT__STATE:
			return getState();
			case CachePackage.ELT__TYPE:
			return getType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		// Many-valued features are replaced as a whole: clearing them first also removes this
		// element from the inverse ends.
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			getReference().clear();
			getReference().addAll((Collection<? extends Elt>)newValue);
			return;
			case CachePackage.ELT__USAGE:
			getUsage().clear();
			getUsage().addAll((Collection<? extends Elt>)newValue);
			return;
			case CachePackage.ELT__SOURCE:
			setSource((Source)newValue);
			return;
			case CachePackage.ELT__DEPENDANT_SOURCE:
			getDependantSource().clear();
			getDependantSource().addAll((Collection<? extends Source>)newValue);
			return;
			case CachePackage.ELT__CONTAINER_URI:
			setContainerUri((String)newValue);
			return;
			case CachePackage.ELT__ID:
			setId((String)newValue);
			return;
			case CachePackage.ELT__INFO:
			setInfo((String)newValue);
			return;
			case CachePackage.ELT__LAST_SCAN:
			setLastScan((XMLGregorianCalendar)newValue);
			return;
			case CachePackage.ELT__LEVEL_CODE:
			setLevelCode((String)newValue);
			return;
			case CachePackage.ELT__NAME:
			setName((String)newValue);
			return;
			case CachePackage.ELT__STATE:
			setState((StateType)newValue);
			return;
			case CachePackage.ELT__TYPE:
			setType((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			getReference().clear();
			return;
			case CachePackage.ELT__USAGE:
			getUsage().clear();
			return;
			case CachePackage.ELT__SOURCE:
			setSource((Source)null);
			return;
			case CachePackage.ELT__DEPENDANT_SOURCE:
			getDependantSource().clear();
			return;
			case CachePackage.ELT__CONTAINER_URI:
			setContainerUri(CONTAINER_URI_EDEFAULT);
			return;
			case CachePackage.ELT__ID:
			setId(ID_EDEFAULT);
			return;
			case CachePackage.ELT__INFO:
			setInfo(INFO_EDEFAULT);
			return;
			case CachePackage.ELT__LAST_SCAN:
			setLastScan(LAST_SCAN_EDEFAULT);
			return;
			case CachePackage.ELT__LEVEL_CODE:
			setLevelCode(LEVEL_CODE_EDEFAULT);
			return;
			case CachePackage.ELT__NAME:
			setName(NAME_EDEFAULT);
			return;
			case CachePackage.ELT__STATE:
			unsetState();
			return;
			case CachePackage.ELT__TYPE:
			setType(TYPE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CachePackage.ELT__REFERENCE:
			return reference != null && !reference.isEmpty();
			case CachePackage.ELT__USAGE:
			return usage != null && !usage.isEmpty();
			case CachePackage.ELT__SOURCE:
			return source != null;
			case CachePackage.ELT__DEPENDANT_SOURCE:
			return dependantSource != null && !dependantSource.isEmpty();
			case CachePackage.ELT__CONTAINER_URI:
			// A feature counts as set only when it differs from its default. All these defaults
			// are null, so this means "not null".
			return CONTAINER_URI_EDEFAULT == null ? containerUri != null : !CONTAINER_URI_EDEFAULT.equals(containerUri);
			case CachePackage.ELT__ID:
			return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
			case CachePackage.ELT__INFO:
			return INFO_EDEFAULT == null ? info != null : !INFO_EDEFAULT.equals(info);
			case CachePackage.ELT__LAST_SCAN:
			return LAST_SCAN_EDEFAULT == null ? lastScan != null : !LAST_SCAN_EDEFAULT.equals(lastScan);
			case CachePackage.ELT__LEVEL_CODE:
			return LEVEL_CODE_EDEFAULT == null ? levelCode != null : !LEVEL_CODE_EDEFAULT.equals(levelCode);
			case CachePackage.ELT__NAME:
			return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case CachePackage.ELT__STATE:
			return isSetState();
			case CachePackage.ELT__TYPE:
			return TYPE_EDEFAULT == null ? type != null : !TYPE_EDEFAULT.equals(type);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (containerUri: ");
		result.append(containerUri);
		result.append(", id: ");
		result.append(id);
		result.append(", info: ");
		result.append(info);
		result.append(", lastScan: ");
		result.append(lastScan);
		result.append(", levelCode: ");
		result.append(levelCode);
		result.append(", name: ");
		result.append(name);
		result.append(", state: ");
		// Shows whether the state was set explicitly, not just the default value.
		if (stateESet)
			result.append(state);
		else
			result.append("<unset>");
		result.append(", type: ");
		result.append(type);
		result.append(')');
		return result.toString();
	}

	public Source basicGetSource() {
		return source;
	}

	public NotificationChain basicSetSource(Source newSource, NotificationChain msgs) {
		Source oldSource = source;
		source = newSource;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CachePackage.ELT__SOURCE, oldSource, newSource);
			// Adds its notification to the caller's chain without sending it, so the caller
			// dispatches the whole chain once.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setSource(Source newSource) {
		if (newSource != source) {
			NotificationChain msgs = null;
			// Detach from the old Source and attach to the new one before the field changes. All
			// notifications are gathered in one chain and sent only after the field holds the new
			// value.
			if (source != null)
				msgs = ((InternalEObject)source).eInverseRemove(this, CachePackage.SOURCE__ELT, Source.class, msgs);
			if (newSource != null)
				msgs = ((InternalEObject)newSource).eInverseAdd(this, CachePackage.SOURCE__ELT, Source.class, msgs);
			msgs = basicSetSource(newSource, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__SOURCE, newSource, newSource));
	}

	public EList<Source> getDependantSource() {
		if (dependantSource == null) {
			// Each added Source gets this element in its mandatoryElt list, and removal clears it
			// there too.
			dependantSource = new EObjectWithInverseResolvingEList.ManyInverse<Source>(Source.class, this, CachePackage.ELT__DEPENDANT_SOURCE,
					CachePackage.SOURCE__MANDATORY_ELT);
		}
		return dependantSource;
	}

	public String getContainerUri() {
		return containerUri;
	}

	public void setContainerUri(String newContainerUri) {
		String oldContainerUri = containerUri;
		containerUri = newContainerUri;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.ELT__CONTAINER_URI, oldContainerUri, containerUri));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#print()
	 */
	public String print() {
		String print = "Element :";
		if (this.getName() != null)
			print += " " + name;
		print = print + " (" + this.getRealId() + ")";
		// getState is never null because setState maps null to the default. print calls getRealId,
		// so it needs an id containing "?FILE" or a null id.
		if (this.getState().equals(StateType.INEXISTENT))
			print += " doesn't exists";
		if (getSource() != null && getSource().getURI() != null) {
			print += " (resource: " + getSource().getURI();
			if (getSource().getState().equals(StateType.INEXISTENT))
				print += " dosen't exists";
			else
				print += " exists";
			print += ")";
		}
		return print;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#printUsage()
	 */
	public String printUsage() {
		String print = "";
		for (Elt ref : this.getUsage()) {
			print = print + "\n\t used by : " + ref.print();
		}
		return print;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#printReference()
	 */
	public String printReference() {
		String print = "";
		for (Elt ref : this.getReference()) {
			print = print + "\n\t " + ref.print();
		}
		return print;
	}

	/**
	 * Registry of Elements by ID.
	 */
	public static class EltRegistry {

		private Map<String, Elt> idMap = null;
		private Map<String, Elt> idMapCache = null;

		/**
		 * Get the ID map of the registry.
		 * 
		 * @return the ID map, or null before {@link #resetMap()} is called
		 */
		public Map<String, Elt> getIdMap() {
			return idMap;
		}

		/**
		 * Get the cached ID map of the registry.
		 * 
		 * @return the cached ID map, or null before {@link #resetMap()} is called
		 */
		public Map<String, Elt> getIdMapCache() {
			return idMapCache;
		}

		public void resetMap() {
			// Replaces both maps with new empty sorted maps, dropping every earlier entry. Callers
			// that kept the old maps still hold the old contents.
			this.idMap = new TreeMap<String, Elt>();
			this.idMapCache = new TreeMap<String, Elt>();
		}
	}

	/**
	 * One shared static registry for all elements. Its maps stay null until resetMap is called.
	 */
	public static EltRegistry eltRegistry = new EltRegistry();

	/**
	 * Get the Element Registry
	 * 
	 * @return the registry
	 */
	public static EltRegistry getEltRegistry() {
		return eltRegistry;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.drarara.xdi.designer.index.model.Elt#getTargetObject(org.eclipse
	 *      .emf.ecore.resource.ResourceSet)
	 */
	public EObject getTargetObject(ResourceSet rs) {
		if (this.getSource() == null) {
			return null;
		}
		// The real id is used as the fragment inside the Source's URI. Returns null when there is
		// no source, and expects the source to have a URI.
		return rs.getEObject(getSource().getURI().appendFragment(getRealId()), true);
	}

	@Override
	public Super getSuper() {
		// Assumes the container is a Super. Any other container makes the cast fail.
		return (Super) this.eContainer();
	}

	@Override
	public boolean isRefToInexistent() {
		return (this.getSuper().getCacheState().getElementWithRefToElementInexistent().contains(this));
	}

	@Override
	public boolean isRootElt() {
		// The element is the root of its resource when its real id equals the id of its Source. A
		// missing source or id gives false.
		if (this.getSource() != null && this.getId() != null) {
			String sourceId = this.getSource().getId();
			if (this.getRealId().equals(sourceId)) {
				return true;
			}
		}
		return false;
	}

} // EltImpl
