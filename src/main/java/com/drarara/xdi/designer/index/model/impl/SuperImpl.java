package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.core.models.IndyXMLResource;
import com.drarara.xdi.designer.core.services.ILevelCodeProviderService;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EMFResourceUtil;
import com.drarara.xdi.designer.index.internal.CacheImpl;
import com.drarara.xdi.designer.index.internal.CacheState;
import com.drarara.xdi.designer.index.internal.Messages;
import com.drarara.xdi.designer.index.model.CacheFactory;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Super</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SuperImpl#getResource <em>Resource</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SuperImpl#getElt <em>Elt</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SuperImpl#getInternalVersion <em>Internal Version</em>}</li>
 * </ul>
 *
 * @generated
 */
public class SuperImpl extends EObjectImpl implements Super {
	/**
	 * The cached value of the '{@link #getResource() <em>Resource</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getResource()
	 * @generated
	 * @ordered
	 */
	protected EList<Source> resource;

	/**
	 * The cached value of the '{@link #getElt() <em>Elt</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getElt()
	 * @generated
	 * @ordered
	 */
	protected EList<Elt> elt;

	/**
	 * The default value of the '{@link #getInternalVersion() <em>Internal Version</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInternalVersion()
	 * @generated
	 * @ordered
	 */
	protected static final String INTERNAL_VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInternalVersion() <em>Internal Version</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInternalVersion()
	 * @generated
	 * @ordered
	 */
	protected String internalVersion = INTERNAL_VERSION_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected SuperImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return CachePackage.Literals.SUPER;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public synchronized EList<Source> getResource() {
		if (resource == null) {
			resource = new EObjectContainmentEList<Source>(Source.class, this, CachePackage.SUPER__RESOURCE);
		}
		return resource;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<Elt> getElt() {
		if (elt == null) {
			elt = new EObjectContainmentEList<Elt>(Elt.class, this, CachePackage.SUPER__ELT);
		}
		return elt;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getInternalVersion() {
		return internalVersion;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setInternalVersion(String newInternalVersion) {
		String oldInternalVersion = internalVersion;
		internalVersion = newInternalVersion;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SUPER__INTERNAL_VERSION, oldInternalVersion, internalVersion));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CachePackage.SUPER__RESOURCE:
				return ((InternalEList<?>)getResource()).basicRemove(otherEnd, msgs);
			case CachePackage.SUPER__ELT:
				return ((InternalEList<?>)getElt()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CachePackage.SUPER__RESOURCE:
				return getResource();
			case CachePackage.SUPER__ELT:
				return getElt();
			case CachePackage.SUPER__INTERNAL_VERSION:
				return getInternalVersion();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CachePackage.SUPER__RESOURCE:
				getResource().clear();
				getResource().addAll((Collection<? extends Source>)newValue);
				return;
			case CachePackage.SUPER__ELT:
				getElt().clear();
				getElt().addAll((Collection<? extends Elt>)newValue);
				return;
			case CachePackage.SUPER__INTERNAL_VERSION:
				setInternalVersion((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case CachePackage.SUPER__RESOURCE:
				getResource().clear();
				return;
			case CachePackage.SUPER__ELT:
				getElt().clear();
				return;
			case CachePackage.SUPER__INTERNAL_VERSION:
				setInternalVersion(INTERNAL_VERSION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CachePackage.SUPER__RESOURCE:
				return resource != null && !resource.isEmpty();
			case CachePackage.SUPER__ELT:
				return elt != null && !elt.isEmpty();
			case CachePackage.SUPER__INTERNAL_VERSION:
				return INTERNAL_VERSION_EDEFAULT == null ? internalVersion != null : !INTERNAL_VERSION_EDEFAULT.equals(internalVersion);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (internalVersion: ");
		result.append(internalVersion);
		result.append(')');
		return result.toString();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Source addSource(String ID, URI uri, java.util.Date mappingBuildDate) throws Exception {
		Source s = uri == null ? null : this.getSource(uri);
		if (s != null && s.getState() != StateType.INEXISTENT && (s.getState() != StateType.DUPLICATE || !s.getContributedRegistry().contains(com.drarara.xdi.designer.core.services.registry.UDF.class.getName()))) {
			throw new Exception(Messages.bind(Messages.SuperImpl_2, uri.toString()));
		}

		boolean isNew = false;
		if (s == null) {
			s = CacheFactoryImpl.eINSTANCE.createSource();
			isNew = true;
		}

		Source cur = getSource(ID); // source already registered under the same id
		s.setId(ID);
		s.setURI(uri);

		if (isNew && uri != null && "map".equals(uri.fileExtension())) {//$NON-NLS-1$
			try {
				if (mappingBuildDate != null) {
					long t = mappingBuildDate.getTime();
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTimeInMillis(t);
					s.setLastBuildAttempt(new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME));
				}
			} catch (Exception e) {
				// Nothing
			}
		}
		if (cur != null && cur.getState() != StateType.INEXISTENT) {
			s.setState(StateType.DUPLICATE);
		} else {
			s.setState(StateType.EXISTS);
		}

		if (cur != null) {
			s.setOverridenPluginUri(cur.getOverridenPluginUri());
		}
		this.getResource().add(s);
		this.cacheState.triggerCacheEvent(new CacheEventURI(s.getId(), s.getURI(), CacheEventURI.Type.ADDED, false));

		s.setLastScan(new XMLCalendar(new java.util.Date(), XMLCalendar.DATETIME));

		return s;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Source addSource(String ID) throws Exception {
		Source s = addSource(ID, null, null);
		s.setState(StateType.INEXISTENT);
		return s;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Source getSource(String ID) {
		if (ID != null) {
			Source retour = SourceImpl.REGISTRY.getIdMapCache(ID);
			if (retour == null) {
				retour = SourceImpl.REGISTRY.getIdMap(ID);
				if (retour != null) {
					SourceImpl.REGISTRY.putIdMapCache(ID, retour);
					return retour;
				} else {
					for (Iterator iterator = this.getResource().iterator(); iterator.hasNext();) {
						Source s = (Source)iterator.next();
						if (s.getId().equals(ID)) {
							if (s.getState() != StateType.DUPLICATE) {
								SourceImpl.REGISTRY.putIdMap(ID, s);
								SourceImpl.REGISTRY.putIdMapCache(ID, s);
								return s;
							}
						}
					}
				}
			} else {
				return retour;
			}
		}
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public synchronized Source getSource(org.eclipse.emf.common.util.URI uri) {
		if (uri == null) {
			return null;
		}
		URI trimmedUri = uri.trimFragment();
		Source retour = SourceImpl.REGISTRY.getUriMap(trimmedUri);
		if (retour != null) {
			return retour;
		}
		if (SourceImpl.REGISTRY.isUnknown(trimmedUri)) {
			return null;
		}

		SourceImpl.REGISTRY.addUnknown(trimmedUri);
		return null;
	}

	public static void updateEltLevelCode(EObject obj, Elt elt) {
		try {
			if (!obj.eIsProxy() && elt.getLevelCode() == null && "md".equals(obj.eResource().getURI().fileExtension())) {
				String rootID = EMFResourceUtil.getFirstId(obj.eResource());
				String rootElementId = EltImpl.createEltID(rootID, rootID);
				if (rootElementId.equals(elt.getId())) {
					ILevelCodeProviderService service = E4InjectorHelper.getService(ILevelCodeProviderService.class);
					try {
						elt.setLevelCode(service.getLevelCode(obj));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Elt getOrCreateElt(EObject object) throws Exception {
		String fragment = CacheHelper.getURIFragment(object);
		String eltID = CacheHelper.extractEltID(fragment);

		String fileID = CacheHelper.extractFileID(object);
		if (fileID == null && !object.eIsProxy() && object.eResource() instanceof IndyXMLResource) {
			fileID = ((IndyXMLResource)object.eResource()).getId();
		}

		Elt elt = findElt(eltID, fileID);
		if (elt == null) {
			elt = createElt(eltID, fileID);
		}

		String name = CacheHelper.extractEltName(fragment);
		if (name != null) {
			elt.setName(name);
		}
		String type = CacheHelper.extractEltType(fragment);
		if (type != null) {
			elt.setType(type);
		}
		if (!object.eIsProxy()) {
			elt.setState(StateType.EXISTS);
			updateEltLevelCode(object, elt);
		}
		elt.setInfo(null);
		return elt;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Elt createElt(String eltID, String fileID) throws Exception {
		Elt elt = CacheFactory.eINSTANCE.createElt();
		elt.setRealId(eltID, fileID);
		this.getElt().add(elt);
		elt.setState(StateType.INEXISTENT);
		if (fileID != null) {
			Source source = getSource(fileID);
			if (source == null) {
				try {
					source = this.addSource(fileID);
				} catch (Exception e) {
					throw new Exception(Messages.SuperImpl_1 + fileID, e);
				}
			}
			elt.setSource(source);
		}
		return elt;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public int cleanSource(Source source) {
		int i = 0;
		boolean keepSource = false;

		if (source != null) {
			java.util.List<Elt> list = new ArrayList<Elt>(source.getElt());
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Elt elt = (Elt)iterator.next();
				if (source.getState().equals(StateType.INEXISTENT)) {
					source.setMainReference(null);
					if (elt.getUsage() == null || elt.getUsage().size() == 0 || elt.eResource() == null) {
						removeElt(elt);
						i++;
					} else {
						elt.setState(StateType.INEXISTENT);
						keepSource = true;
						i++;
					}
				} else {
					if ((elt.getUsage() == null || elt.getUsage().size() == 0) && (elt.getReference() == null || elt.getReference().size() == 0)) {
						removeElt(elt);
						i++;
					}
				}
			}
			if (!keepSource && source.getState().equals(StateType.INEXISTENT)) {
				i++;
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					Elt elt = (Elt)iterator.next();
					removeElt(elt);
				}
				this.removeSource(source);
			}
			if (i > 0) {
				this.eResource().setModified(true);
			}
		}
		return i;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void removeSource(Source s) {
		s.getMandatoryElt().clear();
		this.getResource().remove(s);
		if (s.getId() != null) {
			SourceImpl.REGISTRY.removeIdMapCache(s.getId());
			SourceImpl.REGISTRY.removeIdMap(s.getId());
		}
		if (s.getUriStr() != null) {
			SourceImpl.REGISTRY.removeUriMap(s.getURI());
		}
		this.cacheState.triggerCacheEvent(new CacheEventURI(s.getId(), s.getURI(), CacheEventURI.Type.REMOVED, false));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Elt findElt(String eltRealID, String fileID) {
		String ID = EltImpl.createEltID(eltRealID, fileID);
		if (ID != null) {
			Elt retour = EltImpl.getEltRegistry().getIdMapCache().get(ID);
			if (retour != null) {
				return retour;
			} else {
				retour = EltImpl.getEltRegistry().getIdMap().get(ID);
				if (retour != null) {
					EltImpl.getEltRegistry().getIdMapCache().put(ID, retour);
					return retour;
				}
			}
		}
		return null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void removeElt(Elt element) {
		element.getDependantSource().clear();

		Source s = element.getSource();
		if (s != null) {
			s.getElt().remove(element);
		}

		element.getReference().clear();

		this.getElt().remove(element);

		element = null;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public int cleanElt(Elt elt) {
		int i = 0;
		if (elt.getUsage() == null || elt.getUsage().size() == 0) {
			if (elt.getState().equals(StateType.INEXISTENT) || elt.getReference() == null || elt.getReference().size() == 0) {
				if (elt.getDependantSource().size() == 0) {
					removeElt(elt);
					i++;
				}
			}
		} else {
			if (elt.getSource() == null) {
				if (elt.getUsage().size() == 0) {
					removeElt(elt);
					i++;
				} else if (!elt.getState().equals(StateType.INEXISTENT)) {
					elt.setState(StateType.INEXISTENT);
					i++;
				}
			}
		}
		if (i > 0) {
			this.eResource().setModified(true);
		}
		return i;
	}

	private boolean ancestorInexistant(Elt elt) {
		if (elt != null && elt.getContainerUri() != null) {
			String eltID = CacheHelper.extractEltID(elt.getContainerUri());
			String fileID = CacheHelper.extractFileID(elt.getContainerUri());
			Elt parent = findElt(eltID, fileID);
			if (parent != null) {
				for (Iterator iterator = parent.getReference().iterator(); iterator.hasNext();) {
					Elt c = (Elt)iterator.next();
					if (this.cacheState.getElementInexistent().contains(c)) {
						return true;
					} else {
						if (ancestorInexistant(c)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public Set<Elt> getElementInexistent() {
		java.util.HashSet<Elt> res = new HashSet<Elt>();
		Collection<Elt> c = this.cacheState.getElementInexistent();
		synchronized(c){
			for (Iterator iterator = c.iterator(); iterator.hasNext();) {
				Elt elt = (Elt)iterator.next();
				boolean add = true;
				for (Iterator iterator2 = elt.getUsage().iterator(); iterator2.hasNext();) {
					Elt ref = (Elt)iterator2.next();
					if (ancestorInexistant(ref)) {
						add = false;
						break;
					}
				}
				if (add) {
					res.add(elt);
				}
			}
			return res;
		}
	}

	private CacheState cacheState = new CacheState();

	public void analyseProblem(CacheImpl cache) {
		this.cacheState.analyseProblem(cache);
	}

	public void enableCacheTrigger(boolean triggerState) {
		if (triggerState) {
			this.cacheState.unlockEventTrigger();
		} else {
			this.cacheState.lockEventTrigger();
		}
	}
	
	public CacheState getCacheState() {
		return cacheState;
	}

}
