package com.drarara.xdi.designer.index.model.impl;

import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheEventURI;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.index.internal.Messages;
import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;
import com.drarara.xdi.designer.index.model.Super;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeEList;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.osgi.service.log.LogService;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Source</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getReference <em>Reference</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getUsage <em>Usage</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getElt <em>Elt</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getDuplicates <em>Duplicates</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getContributedRegistry <em>Contributed Registry</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getRemark <em>Remark</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getDateFile <em>Date File</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getId <em>Id</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getInfo <em>Info</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getInternalVersion <em>Internal Version</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getLastBuildAttempt <em>Last Build Attempt</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getLastScan <em>Last Scan</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getMainReference <em>Main Reference</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#isOutdated <em>Outdated</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getMandatoryElt <em>Mandatory Elt</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getOverridenPluginUri <em>Overriden Plugin Uri</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getState <em>State</em>}</li>
 *   <li>{@link com.drarara.xdi.designer.index.model.impl.SourceImpl#getUriStr <em>Uri Str</em>}</li>
 * </ul>
 *
 * @generated
 */
public class SourceImpl extends EObjectImpl implements Source {

    /**
     * The cached value of the '{@link #getReference() <em>Reference</em>}' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getReference()
     * @generated
     * @ordered
     */
    protected EList<Source> reference;

    /**
     * The cached value of the '{@link #getUsage() <em>Usage</em>}' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getUsage()
     * @generated
     * @ordered
     */
    protected EList<Source> usage;

    /**
     * The cached value of the '{@link #getElt() <em>Elt</em>}' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getElt()
     * @generated
     * @ordered
     */
    protected EList<Elt> elt;

    /**
     * The cached value of the '{@link #getDuplicates() <em>Duplicates</em>}' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getDuplicates()
     * @generated
     * @ordered
     */
    protected EList<Source> duplicates;

    /**
     * The cached value of the '{@link #getContributedRegistry() <em>Contributed Registry</em>}' attribute list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getContributedRegistry()
     * @generated
     * @ordered
     */
    protected EList<String> contributedRegistry;

    /**
     * The cached value of the '{@link #getRemark() <em>Remark</em>}' map.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getRemark()
     * @generated
     * @ordered
     */
    protected EMap<String, String> remark;

    /**
     * The cached value of the '{@link #getMandatoryElt() <em>Mandatory Elt</em>}' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getMandatoryElt()
     * @generated
     * @ordered
     */
    protected EList<Elt> mandatoryElt;

    /**
     * The default value of the '{@link #getDateFile() <em>Date File</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getDateFile()
     * @generated
     * @ordered
     */
    protected static final XMLGregorianCalendar DATE_FILE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getDateFile() <em>Date File</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getDateFile()
     * @generated
     * @ordered
     */
    protected XMLGregorianCalendar dateFile = DATE_FILE_EDEFAULT;

    /**
     * The default value of the '{@link #getId() <em>Id</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getId()
     * @generated
     * @ordered
     */
    protected static final String ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getId()
     * @generated
     * @ordered
     */
    protected String id = ID_EDEFAULT;

    /**
     * The default value of the '{@link #getInfo() <em>Info</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getInfo()
     * @generated
     * @ordered
     */
    protected static final String INFO_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getInfo() <em>Info</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getInfo()
     * @generated
     * @ordered
     */
    protected String info = INFO_EDEFAULT;

    /**
     * The default value of the '{@link #getInternalVersion() <em>Internal Version</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getInternalVersion()
     * @generated NOT
     * @ordered
     */
    protected static final String INTERNAL_VERSION_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getInternalVersion() <em>Internal Version</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getInternalVersion()
     * @generated NOT
     * @ordered
     */
    protected String internalVersion = INTERNAL_VERSION_EDEFAULT;

    /**
     * The default value of the '{@link #getLastBuildAttempt() <em>Last Build Attempt</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getLastBuildAttempt()
     * @generated
     * @ordered
     */
    protected static final XMLGregorianCalendar LAST_BUILD_ATTEMPT_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getLastBuildAttempt() <em>Last Build Attempt</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getLastBuildAttempt()
     * @generated
     * @ordered
     */
    protected XMLGregorianCalendar lastBuildAttempt = LAST_BUILD_ATTEMPT_EDEFAULT;

    /**
     * The default value of the '{@link #getLastScan() <em>Last Scan</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getLastScan()
     * @generated
     * @ordered
     */
    protected static final XMLGregorianCalendar LAST_SCAN_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getLastScan() <em>Last Scan</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getLastScan()
     * @generated
     * @ordered
     */
    protected XMLGregorianCalendar lastScan = LAST_SCAN_EDEFAULT;

    /**
     * The cached value of the '{@link #getMainReference() <em>Main Reference</em>}' reference.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getMainReference()
     * @generated
     * @ordered
     */
    protected Elt mainReference;

    /**
     * The default value of the '{@link #isOutdated() <em>Outdated</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isOutdated()
     * @generated NOT
     * @ordered
     */
    protected static final boolean OUTDATED_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isOutdated() <em>Outdated</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isOutdated()
     * @generated NOT
     * @ordered
     */
    protected boolean outdated = OUTDATED_EDEFAULT;

    /**
     * This is true if the Outdated attribute has been set.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    protected boolean outdatedESet;

    /**
     * The default value of the '{@link #getOverridenPluginUri() <em>Overriden Plugin Uri</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getOverridenPluginUri()
     * @generated
     * @ordered
     */
    protected static final String OVERRIDEN_PLUGIN_URI_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getOverridenPluginUri() <em>Overriden Plugin Uri</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getOverridenPluginUri()
     * @generated
     * @ordered
     */
    protected String overridenPluginUri = OVERRIDEN_PLUGIN_URI_EDEFAULT;

    /**
     * The default value of the '{@link #getState() <em>State</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getState()
     * @generated NOT
     * @ordered
     */
    protected static final StateType STATE_EDEFAULT = StateType.SYNCHRO;

    /**
     * The cached value of the '{@link #getState() <em>State</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getState()
     * @generated NOT
     * @ordered
     */
    protected StateType state = STATE_EDEFAULT;

    /**
     * This is true if the State attribute has been set.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
    protected boolean stateESet;

    /**
     * The default value of the '{@link #getUriStr() <em>Uri Str</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getUriStr()
     * @generated
     * @ordered
     */
    protected static final String URI_STR_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getUriStr() <em>Uri Str</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getUriStr()
     * @generated
     * @ordered
     */
    protected String uriStr = URI_STR_EDEFAULT;

    private URI cachedUri;

    public static final CacheRegistry REGISTRY = new CacheRegistry();

    protected SourceImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return CachePackage.Literals.SOURCE;
    }

    public EList<Source> getReference() {
        if (reference == null) {
            reference = new EObjectWithInverseResolvingEList.ManyInverse<Source>(Source.class, this,
                    CachePackage.SOURCE__REFERENCE, CachePackage.SOURCE__USAGE);
        }
        return reference;
    }

    public EList<Source> getUsage() {
        if (usage == null) {
            usage = new EObjectWithInverseResolvingEList.ManyInverse<Source>(Source.class, this,
                    CachePackage.SOURCE__USAGE, CachePackage.SOURCE__REFERENCE);
        }
        return usage;
    }

    public EList<Elt> getElt() {
        if (elt == null) {
            elt = new EObjectWithInverseResolvingEList<Elt>(Elt.class, this, CachePackage.SOURCE__ELT,
                    CachePackage.ELT__SOURCE);
        }
        return elt;
    }

    public EList<Source> getDuplicates() {
        if (duplicates == null) {
            duplicates = new EObjectEList<Source>(Source.class, this, CachePackage.SOURCE__DUPLICATES);
        }
        return duplicates;
    }

    public EList<String> getContributedRegistry() {
        if (contributedRegistry == null) {
            contributedRegistry = new EDataTypeEList<String>(String.class, this, CachePackage.SOURCE__CONTRIBUTED_REGISTRY);
        }
        return contributedRegistry;
    }

    public EMap<String, String> getRemark() {
        if (remark == null) {
            remark = new EcoreEMap<String, String>(CachePackage.Literals.STRING_TO_STRING_MAP_ENTRY,
                    StringToStringMapEntryImpl.class, this, CachePackage.SOURCE__REMARK);
        }
        return remark;
    }

    public XMLGregorianCalendar getDateFile() {
        return dateFile;
    }

    public void setDateFile(XMLGregorianCalendar newDateFile) {
        XMLGregorianCalendar oldDateFile = dateFile;
        dateFile = newDateFile;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__DATE_FILE, oldDateFile, dateFile));
    }

    public String getId() {
        return id;
    }

    public void setId(String newId) {
        String oldId = id;
        id = newId;
        if (oldId != null) {
            REGISTRY.removeIdMapCache(oldId);
        }
        if (newId != null) {
            REGISTRY.putIdMap(newId, this);
            REGISTRY.putIdMapCache(newId, this);
        }
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__ID, oldId, id));
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String newInfo) {
        String oldInfo = info;
        info = newInfo;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__INFO, oldInfo, info));
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String newInternalVersion) {
        String oldInternalVersion = internalVersion;
        internalVersion = newInternalVersion;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__INTERNAL_VERSION, oldInternalVersion,
                    internalVersion));
    }

    public XMLGregorianCalendar getLastBuildAttempt() {
        return lastBuildAttempt;
    }

    public void setLastBuildAttempt(XMLGregorianCalendar newLastBuildAttempt) {
        XMLGregorianCalendar oldLastBuildAttempt = lastBuildAttempt;
        lastBuildAttempt = newLastBuildAttempt;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__LAST_BUILD_ATTEMPT, oldLastBuildAttempt,
                    lastBuildAttempt));
    }

    public XMLGregorianCalendar getLastScan() {
        return lastScan;
    }

    public void setLastScan(XMLGregorianCalendar newLastScan) {
        XMLGregorianCalendar oldLastScan = lastScan;
        lastScan = newLastScan;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__LAST_SCAN, oldLastScan, lastScan));
    }

    public Elt getMainReference() {
        if (mainReference != null && mainReference.eIsProxy()) {
            InternalEObject oldMainReference = (InternalEObject) mainReference;
            mainReference = (Elt) eResolveProxy(oldMainReference);
            if (mainReference != oldMainReference) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, CachePackage.SOURCE__MAIN_REFERENCE, oldMainReference,
                            mainReference));
            }
        }
        return mainReference;
    }

    public Elt basicGetMainReference() {
        return mainReference;
    }

    public void setMainReference(Elt newMainReference) {
        Elt oldMainReference = mainReference;
        mainReference = newMainReference;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__MAIN_REFERENCE, oldMainReference,
                    mainReference));
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean newOutdated) {
        boolean oldOutdated = outdated;
        outdated = newOutdated;
        boolean oldOutdatedESet = outdatedESet;
        outdatedESet = true;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__OUTDATED, oldOutdated, outdated,
                    !oldOutdatedESet));
    }

    public void unsetOutdated() {
        boolean oldOutdated = outdated;
        boolean oldOutdatedESet = outdatedESet;
        outdated = OUTDATED_EDEFAULT;
        outdatedESet = false;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, CachePackage.SOURCE__OUTDATED, oldOutdated, OUTDATED_EDEFAULT,
                    oldOutdatedESet));
    }

    public boolean isSetOutdated() {
        return outdatedESet;
    }

    public EList<Elt> getMandatoryElt() {
        if (mandatoryElt == null) {
            mandatoryElt = new EObjectWithInverseResolvingEList.ManyInverse<Elt>(Elt.class, this,
                    CachePackage.SOURCE__MANDATORY_ELT, CachePackage.ELT__DEPENDANT_SOURCE);
        }
        return mandatoryElt;
    }

    public String getOverridenPluginUri() {
        return overridenPluginUri;
    }

    public void setOverridenPluginUri(String newOverridenPluginUri) {
        String oldOverridenPluginUri = overridenPluginUri;
        overridenPluginUri = newOverridenPluginUri;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__OVERRIDEN_PLUGIN_URI,
                    oldOverridenPluginUri, overridenPluginUri));
    }

    public StateType getState() {
        return state;
    }

    public void setState(StateType newState) {
        StateType oldState = state;
        state = newState == null ? STATE_EDEFAULT : newState;
        boolean oldStateESet = stateESet;
        stateESet = true;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__STATE, oldState, state, !oldStateESet));

        if (oldState != newState && oldState == StateType.DUPLICATE) {
            // was duplicate -> re-add to magic-maps
            REGISTRY.putIdMap(getId(), this);
            REGISTRY.putIdMapCache(getId(), this);
        }

        if (oldState != newState || newState == StateType.DUPLICATE) {
            // dispatch event to parent super model
            final URI oldURI = getURI();
            CacheEventURI.Type eventType = null;
            if (newState != null) {
                switch (newState) {
                case SYNCHRO:
                    eventType = CacheEventURI.Type.SYNCHRONIZED;
                    break;
                case EXISTS:
                    eventType = CacheEventURI.Type.EXISTED;
                    break;
                case INEXISTENT:
                    eventType = CacheEventURI.Type.INEXISTED;

                    // deletes elements
                    setMainReference(null);
                    List<Elt> eltToRemove = new ArrayList<Elt>();
                    for (Elt e : getElt()) {
                        e.setState(StateType.INEXISTENT);
                        if (e.getUsage() == null || e.getUsage().isEmpty()) {
                            eltToRemove.add(e);
                        }
                    }
                    setURI(null);
                    getDuplicates().clear();
                    getMandatoryElt().clear();
                    for (Elt e : eltToRemove) {
                        ((Super) eContainer()).removeElt(e);
                    }
                    break;
                case DUPLICATE:
                    eventType = CacheEventURI.Type.DUPLICATED;

                    // remove from magic map
                    if (getId() != null) {
                        if (REGISTRY.getIdMap(getId()) == this) {
                            REGISTRY.removeIdMap(getId());
                        }
                        if (REGISTRY.getIdMapCache(getId()) == this) {
                            REGISTRY.removeIdMapCache(getId());
                        }

                        if (getUriStr() != null)
                            REGISTRY.getUriMap(getURI());
                    }
                    break;
                default:
                    break;
                }
            }

            // dispatch
            if (eContainer() instanceof SuperImpl) {
                ((SuperImpl) eContainer()).getCacheState().triggerCacheEvent(
                        new CacheEventURI(this.getId(), oldURI, eventType, oldState == StateType.DUPLICATE
                                && (eventType == CacheEventURI.Type.EXISTED || eventType == CacheEventURI.Type.SYNCHRONIZED)));
            }
        }
    }

    public void unsetState() {
        StateType oldState = state;
        boolean oldStateESet = stateESet;
        state = STATE_EDEFAULT;
        stateESet = false;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, CachePackage.SOURCE__STATE, oldState, STATE_EDEFAULT,
                    oldStateESet));
    }

    public boolean isSetState() {
        return stateESet;
    }

    public String getUriStr() {
        return uriStr;
    }

    public void setUriStr(String newUriStr) {
        // clears cache
        final String oldUriStr = uriStr;
        uriStr = newUriStr;
        URI oldCacheURI = cachedUri;
        if (uriStr != null && !uriStr.equals(oldUriStr)) {
            cachedUri = null;
        } else if (uriStr == null || newUriStr == null) {
            cachedUri = null;
        }

        if (oldUriStr != null) {
            if (overridenPluginUri == null) {
                REGISTRY.removeUriMap(oldCacheURI);
            } else if (!oldUriStr.equals(overridenPluginUri)) {
                REGISTRY.removeUriMap(oldCacheURI);
            }
        }
        if (newUriStr != null)
            REGISTRY.putUriMap(getURI(), this);

        SafeRunner.run(new ISafeRunnable() {

            public void run() throws Exception {
                if (oldUriStr != null && !oldUriStr.equals(newUriStr) && eContainer() instanceof SuperImpl) {
                    URI oldUri = URI.createURI(oldUriStr);

                    if (newUriStr != null) {
                        URI newUri = URI.createURI(newUriStr);
                        if ((newUri.isPlatformResource() && oldUri.isPlatformPlugin())
                                || (newUri.isPlatformPlugin() && oldUri.isPlatformResource())) {
                            ((Super) eContainer()).getCacheState().triggerCacheEvent(
                                    new CacheEventURI(getId(), oldUri, CacheEventURI.Type.OVERRIDEN, false));
                            return;
                        }
                    }
                    if (oldUri.isPlatformResource()) {
                        ((SuperImpl) eContainer()).getCacheState().triggerCacheEvent(
                                new CacheEventURI(getId(), URI.createURI(oldUriStr), CacheEventURI.Type.MOVED, false));
                    }

                }
            }

            public void handleException(Throwable exception) {
                E4InjectorHelper.getService(LogService.class).getLogger("com.drarara.xdi.designer.index").error( //$NON-NLS-1$
                        Messages.SourceImpl_0 + getId(), exception);
            }
        });


        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CachePackage.SOURCE__URI_STR, oldUriStr, uriStr));
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            return ((InternalEList<InternalEObject>) (InternalEList<?>) getReference()).basicAdd(otherEnd, msgs);
        case CachePackage.SOURCE__USAGE:
            return ((InternalEList<InternalEObject>) (InternalEList<?>) getUsage()).basicAdd(otherEnd, msgs);
        case CachePackage.SOURCE__ELT:
            return ((InternalEList<InternalEObject>) (InternalEList<?>) getElt()).basicAdd(otherEnd, msgs);
        case CachePackage.SOURCE__MANDATORY_ELT:
            return ((InternalEList<InternalEObject>) (InternalEList<?>) getMandatoryElt()).basicAdd(otherEnd, msgs);
        }
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            return ((InternalEList<?>) getReference()).basicRemove(otherEnd, msgs);
        case CachePackage.SOURCE__USAGE:
            return ((InternalEList<?>) getUsage()).basicRemove(otherEnd, msgs);
        case CachePackage.SOURCE__ELT:
            return ((InternalEList<?>) getElt()).basicRemove(otherEnd, msgs);
        case CachePackage.SOURCE__REMARK:
            return ((InternalEList<?>) getRemark()).basicRemove(otherEnd, msgs);
        case CachePackage.SOURCE__MANDATORY_ELT:
            return ((InternalEList<?>) getMandatoryElt()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            return getReference();
        case CachePackage.SOURCE__USAGE:
            return getUsage();
        case CachePackage.SOURCE__ELT:
            return getElt();
        case CachePackage.SOURCE__DUPLICATES:
            return getDuplicates();
        case CachePackage.SOURCE__CONTRIBUTED_REGISTRY:
            return getContributedRegistry();
        case CachePackage.SOURCE__REMARK:
            if (coreType)
                return getRemark();
            else
                return getRemark().map();
        case CachePackage.SOURCE__MANDATORY_ELT:
            return getMandatoryElt();
        case CachePackage.SOURCE__DATE_FILE:
            return getDateFile();
        case CachePackage.SOURCE__ID:
            return getId();
        case CachePackage.SOURCE__INFO:
            return getInfo();
        case CachePackage.SOURCE__INTERNAL_VERSION:
            return getInternalVersion();
        case CachePackage.SOURCE__LAST_BUILD_ATTEMPT:
            return getLastBuildAttempt();
        case CachePackage.SOURCE__LAST_SCAN:
            return getLastScan();
        case CachePackage.SOURCE__MAIN_REFERENCE:
            if (resolve)
                return getMainReference();
            return basicGetMainReference();
        case CachePackage.SOURCE__OUTDATED:
            return isOutdated();
        case CachePackage.SOURCE__OVERRIDEN_PLUGIN_URI:
            return getOverridenPluginUri();
        case CachePackage.SOURCE__STATE:
            return getState();
        case CachePackage.SOURCE__URI_STR:
            return getUriStr();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            getReference().clear();
            getReference().addAll((Collection<? extends Source>) newValue);
            return;
        case CachePackage.SOURCE__USAGE:
            getUsage().clear();
            getUsage().addAll((Collection<? extends Source>) newValue);
            return;
        case CachePackage.SOURCE__ELT:
            getElt().clear();
            getElt().addAll((Collection<? extends Elt>) newValue);
            return;
        case CachePackage.SOURCE__DUPLICATES:
            getDuplicates().clear();
            getDuplicates().addAll((Collection<? extends Source>) newValue);
            return;
        case CachePackage.SOURCE__CONTRIBUTED_REGISTRY:
            getContributedRegistry().clear();
            getContributedRegistry().addAll((Collection<? extends String>) newValue);
            return;
        case CachePackage.SOURCE__REMARK:
            ((EStructuralFeature.Setting) getRemark()).set(newValue);
            return;
        case CachePackage.SOURCE__MANDATORY_ELT:
            getMandatoryElt().clear();
            getMandatoryElt().addAll((Collection<? extends Elt>) newValue);
            return;
        case CachePackage.SOURCE__DATE_FILE:
            setDateFile((XMLGregorianCalendar) newValue);
            return;
        case CachePackage.SOURCE__ID:
            setId((String) newValue);
            return;
        case CachePackage.SOURCE__INFO:
            setInfo((String) newValue);
            return;
        case CachePackage.SOURCE__INTERNAL_VERSION:
            setInternalVersion((String) newValue);
            return;
        case CachePackage.SOURCE__LAST_BUILD_ATTEMPT:
            setLastBuildAttempt((XMLGregorianCalendar) newValue);
            return;
        case CachePackage.SOURCE__LAST_SCAN:
            setLastScan((XMLGregorianCalendar) newValue);
            return;
        case CachePackage.SOURCE__MAIN_REFERENCE:
            setMainReference((Elt) newValue);
            return;
        case CachePackage.SOURCE__OUTDATED:
            setOutdated((Boolean) newValue);
            return;
        case CachePackage.SOURCE__OVERRIDEN_PLUGIN_URI:
            setOverridenPluginUri((String) newValue);
            return;
        case CachePackage.SOURCE__STATE:
            setState((StateType) newValue);
            return;
        case CachePackage.SOURCE__URI_STR:
            setUriStr((String) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            getReference().clear();
            return;
        case CachePackage.SOURCE__USAGE:
            getUsage().clear();
            return;
        case CachePackage.SOURCE__ELT:
            getElt().clear();
            return;
        case CachePackage.SOURCE__DUPLICATES:
            getDuplicates().clear();
            return;
        case CachePackage.SOURCE__CONTRIBUTED_REGISTRY:
            getContributedRegistry().clear();
            return;
        case CachePackage.SOURCE__REMARK:
            getRemark().clear();
            return;
        case CachePackage.SOURCE__MANDATORY_ELT:
            getMandatoryElt().clear();
            return;
        case CachePackage.SOURCE__DATE_FILE:
            setDateFile(DATE_FILE_EDEFAULT);
            return;
        case CachePackage.SOURCE__ID:
            setId(ID_EDEFAULT);
            return;
        case CachePackage.SOURCE__INFO:
            setInfo(INFO_EDEFAULT);
            return;
        case CachePackage.SOURCE__INTERNAL_VERSION:
            setInternalVersion(INTERNAL_VERSION_EDEFAULT);
            return;
        case CachePackage.SOURCE__LAST_BUILD_ATTEMPT:
            setLastBuildAttempt(LAST_BUILD_ATTEMPT_EDEFAULT);
            return;
        case CachePackage.SOURCE__LAST_SCAN:
            setLastScan(LAST_SCAN_EDEFAULT);
            return;
        case CachePackage.SOURCE__MAIN_REFERENCE:
            setMainReference((Elt) null);
            return;
        case CachePackage.SOURCE__OUTDATED:
            unsetOutdated();
            return;
        case CachePackage.SOURCE__OVERRIDEN_PLUGIN_URI:
            setOverridenPluginUri(OVERRIDEN_PLUGIN_URI_EDEFAULT);
            return;
        case CachePackage.SOURCE__STATE:
            unsetState();
            return;
        case CachePackage.SOURCE__URI_STR:
            setUriStr(URI_STR_EDEFAULT);
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case CachePackage.SOURCE__REFERENCE:
            return reference != null && !reference.isEmpty();
        case CachePackage.SOURCE__USAGE:
            return usage != null && !usage.isEmpty();
        case CachePackage.SOURCE__ELT:
            return elt != null && !elt.isEmpty();
        case CachePackage.SOURCE__DUPLICATES:
            return duplicates != null && !duplicates.isEmpty();
        case CachePackage.SOURCE__CONTRIBUTED_REGISTRY:
            return contributedRegistry != null && !contributedRegistry.isEmpty();
        case CachePackage.SOURCE__REMARK:
            return remark != null && !remark.isEmpty();
        case CachePackage.SOURCE__MANDATORY_ELT:
            return mandatoryElt != null && !mandatoryElt.isEmpty();
        case CachePackage.SOURCE__DATE_FILE:
            return DATE_FILE_EDEFAULT == null ? dateFile != null : !DATE_FILE_EDEFAULT.equals(dateFile);
        case CachePackage.SOURCE__ID:
            return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
        case CachePackage.SOURCE__INFO:
            return INFO_EDEFAULT == null ? info != null : !INFO_EDEFAULT.equals(info);
        case CachePackage.SOURCE__INTERNAL_VERSION:
            return INTERNAL_VERSION_EDEFAULT == null ? internalVersion != null : !INTERNAL_VERSION_EDEFAULT
                    .equals(internalVersion);
        case CachePackage.SOURCE__LAST_BUILD_ATTEMPT:
            return LAST_BUILD_ATTEMPT_EDEFAULT == null ? lastBuildAttempt != null : !LAST_BUILD_ATTEMPT_EDEFAULT
                    .equals(lastBuildAttempt);
        case CachePackage.SOURCE__LAST_SCAN:
            return LAST_SCAN_EDEFAULT == null ? lastScan != null : !LAST_SCAN_EDEFAULT.equals(lastScan);
        case CachePackage.SOURCE__MAIN_REFERENCE:
            return mainReference != null;
        case CachePackage.SOURCE__OUTDATED:
            return isSetOutdated();
        case CachePackage.SOURCE__OVERRIDEN_PLUGIN_URI:
            return OVERRIDEN_PLUGIN_URI_EDEFAULT == null ? overridenPluginUri != null : !OVERRIDEN_PLUGIN_URI_EDEFAULT
                    .equals(overridenPluginUri);
        case CachePackage.SOURCE__STATE:
            return isSetState();
        case CachePackage.SOURCE__URI_STR:
            return URI_STR_EDEFAULT == null ? uriStr != null : !URI_STR_EDEFAULT.equals(uriStr);
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (contributedRegistry: "); //$NON-NLS-1$
        result.append(contributedRegistry);
        result.append(", dateFile: "); //$NON-NLS-1$
        result.append(dateFile);
        result.append(", id: "); //$NON-NLS-1$
        result.append(id);
        result.append(", info: "); //$NON-NLS-1$
        result.append(info);
        result.append(", internalVersion: "); //$NON-NLS-1$
        result.append(internalVersion);
        result.append(", lastBuildAttempt: "); //$NON-NLS-1$
        result.append(lastBuildAttempt);
        result.append(", lastScan: "); //$NON-NLS-1$
        result.append(lastScan);
        result.append(", outdated: "); //$NON-NLS-1$
        if (outdatedESet)
            result.append(outdated);
        else
            result.append("<unset>"); //$NON-NLS-1$
        result.append(", overridenPluginUri: "); //$NON-NLS-1$
        result.append(overridenPluginUri);
        result.append(", state: "); //$NON-NLS-1$
        if (stateESet)
            result.append(state);
        else
            result.append("<unset>"); //$NON-NLS-1$
        result.append(", uriStr: "); //$NON-NLS-1$
        result.append(uriStr);
        result.append(')');
        return result.toString();
    }

    public URI getURI() {
        if (cachedUri == null && getUriStr() != null) {
            return cachedUri = URI.createURI(getUriStr(), true);
        } else {
            return cachedUri;
        }
    }

    public void setURI(URI uri) {
        if (uri != null) {
            setUriStr(uri.toString());
        } else {
            setUriStr(null);
        }
        setLastScan(new XMLCalendar(new Date(), XMLCalendar.DATETIME));
    }

    public boolean hasError() {
        for (Elt elt : getElt()) {
            for (Elt ref : elt.getReference()) {
                if (ref.getState().equals(StateType.INEXISTENT)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean equals(URI uri) {
        if (uri == null) {
            return false;
        }

        // decodes the actual uri compare
        String decodedUri = URI.decode(uri.toString());

        String decodedOwnUri;
        URI ownUri = getURI();
        if (ownUri == null) {
            return false;
        } else {
            decodedOwnUri = URI.decode(ownUri.toString());
        }

        return decodedOwnUri.equals(decodedUri);
    }

    public void updateLastBuildAttempt() {
        long time = new Date().getTime();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(time);
        setLastBuildAttempt(new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME));
    }

    /**
     * Flags the current source as disabled by the given active source, and records the current source id in the
     * active source's list of disabled ids.
     */
    public void flagAsDisabledBy(Source activeSource) {

        if (activeSource == null) {
            return;
        }
        getRemark().put("com.indy.emf.uri.remark.udfActiveId", activeSource.getId()); //$NON-NLS-1$

        if (activeSource != null) {
            String s = activeSource.getRemark().get("com.indy.emf.uri.remark.udfDisabledId"); //$NON-NLS-1$
            if (s == null) {
                s = ""; //$NON-NLS-1$
            }
            Set<String> disabledIds = new HashSet<String>(Arrays.asList(s.split(","))); //$NON-NLS-1$
            if (disabledIds.add(getId())) {
                StringBuffer b = new StringBuffer();
                for (String id : disabledIds) {
                    if (b.length() != 0) {
                        b.append(","); //$NON-NLS-1$
                    }
                    b.append(id);
                }
                activeSource.getRemark().put("com.indy.emf.uri.remark.udfDisabledId", b.toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Removes the current source id from the given active source's list of disabled ids.
     */
    public void unflagAsDisabled(Source activeSource) {

        if (activeSource == null) {
            return;
        }
        String s = activeSource.getRemark().get("com.indy.emf.uri.remark.udfDisabledId"); //$NON-NLS-1$
        if (s != null) {
            Set<String> disabledIds = new HashSet<String>(Arrays.asList(s.split(","))); //$NON-NLS-1$
            if (disabledIds.remove(getId())) {
                if (!disabledIds.isEmpty()) {
                    StringBuffer b = new StringBuffer();
                    for (String id : disabledIds) {
                        if (b.length() != 0) {
                            b.append(","); //$NON-NLS-1$
                        }
                        b.append(id);
                    }
                    activeSource.getRemark().put("com.indy.emf.uri.remark.udfDisabledId", b.toString()); //$NON-NLS-1$
                } else {
                    activeSource.getRemark().removeKey("com.indy.emf.uri.remark.udfDisabledId"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Cache registry for Source instances indexation
     */
    public static class CacheRegistry {

        private Map<String, Source> idMap;

        private Map<String, Source> idMapCache;

        private Map<URI, Source> uriMap;

        private Set<URI> unknownURICache = new HashSet<URI>();

        public void clearUnknown() {
            unknownURICache.clear();
        }

        public void addUnknown(URI uri) {
            unknownURICache.add(uri);
        }

        public boolean isUnknown(URI uri) {
            return unknownURICache.contains(uri);
        }

        public synchronized void reset() {
            idMap = Collections.synchronizedMap(new HashMap<String, Source>());
            uriMap = new HashMap<URI, Source>();
            idMapCache = new HashMap<String, Source>();
            clearUnknown();
        }

        public Source getIdMap(String id) {
            synchronized (idMap) {
                return idMap.get(id);
            }
        }

        public void putIdMap(String id, Source source) {
            // inhibe duplicated in fast cache
            if (source.getState() != StateType.DUPLICATE) {
                Source s = idMap.get(id);
                if (s == null || s == source) {
                    idMap.put(id, source);
                }
            }
        }

        public void removeIdMap(String id) {
            idMap.remove(id);
        }

        public Source getIdMapCache(String id) {
            synchronized (idMapCache) {
                return idMapCache.get(id);
            }
        }

        public void putIdMapCache(String id, Source source) {
            if (source.getState() != StateType.DUPLICATE) {
                Source s = idMapCache.get(id);
                if (s == null || s == source) {
                    idMapCache.put(id, source);
                }
            }
        }

        public void removeIdMapCache(String id) {
            idMapCache.remove(id);
        }

        public Source getUriMap(URI uri) {
            return uriMap.get(uri);
        }

        public void putUriMap(URI uri, Source source) {
            uriMap.put(uri, source);
            unknownURICache.remove(uri);
        }

        public void removeUriMap(URI uri) {
            uriMap.remove(uri);
        }

        /**
         * Generates a map {sourceId => source location} for the synchronized sources.
         * <p>
         * If absoluthPath is false, the platform prefix is removed from the source URI. Otherwise workspace sources
         * are resolved to an absolute file path and plugin sources to a file URI (using the exported internal
         * resource file when the plugin resource is not a file); plugin sources without such a file are skipped.
         *
         * @param absoluthPath whether absolute locations are wanted
         * @param modelResolver resolver used for workspace sources
         * @return the map of source ids to locations
         */
        public Map<String, String> generateIdSourceMap(final boolean absoluthPath, final XDIModelURIResolver modelResolver) {

            // guarantee that all the internal resource files have been exported, otherwise these sources will not be provided
            E4InjectorHelper.consumeService(IInternalResourceRegistry.class, (reg) -> {
                reg.generateInternalResourceFiles();
            });
            Map<String, String> retour = new HashMap<String, String>();
            synchronized (idMap) {
                for (Iterator<Map.Entry<String, Source>> it = idMap.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry<String, Source> entry = it.next();
                    if (entry.getValue().getState() != StateType.SYNCHRO) {
                        continue;
                    }
                    String str = entry.getValue().getUriStr();
                    if (str != null) {
                        if (str.startsWith("platform:/resource/")) { //$NON-NLS-1$
                            if (!absoluthPath) {
                                str = str.substring("platform:/resource/".length()); //$NON-NLS-1$
                            } else {
                                str = modelResolver.resolve(entry.getValue().getURI()).getAbsolutePath();
                            }
                        } else if (str.startsWith("platform:/plugin/")) { //$NON-NLS-1$
                            if (!absoluthPath) {
                                str = str.substring("platform:/plugin/".length()); //$NON-NLS-1$
                            } else {
                                URI fileUri = URI.createURI(str).trimFragment();
                                URI resolvedUri = CommonPlugin.resolve(fileUri);
                                if (!resolvedUri.isHierarchical() || !"file".equals(resolvedUri.scheme())) { //$NON-NLS-1$
                                    // fallback to application internal file
                                    // check existence of the file
                                    StringBuilder s = new StringBuilder();
                                    for (int i = 2; i < fileUri.segmentCount(); i++) {
                                        s.append("/"); //$NON-NLS-1$
                                        s.append(URI.decode(fileUri.trimFragment().segment(i)));
                                    }

                                    IPath p = Platform.getStateLocation(Platform.getBundle("com.drarara.xdi.designer.index")) //$NON-NLS-1$
                                            .append(
                                            "/internalResource").append( //$NON-NLS-1$
                                            "/" + s.toString()); //$NON-NLS-1$
                                    File f = p.toFile();
                                    if (!f.exists()) {
                                        continue;
                                    } else {
                                        str = f.toURI().toString();
                                    }
                                } else {
                                    str = resolvedUri.toString();
                                }
                            }
                        }
                        retour.put(entry.getKey(), str);
                    }
                }
            }
            return retour;
        }
    }

} //SourceImpl
