package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata.DomainMetaClassType;
import vellavex.mmregistry.DefaultMetamodeldataServiceTrackerCustomizer;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.jmi.reflect.RefObject;

import almeRel.FilteredMap;
import almeRel.MDFObjectStateFlags;
import almeRel.ModelMetadataIndex;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	
    /** Map of instances that have lost types during an operation. Key is instance, value is type*/
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();
	
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	
	private Set<IMContainerStructuredSync> _containerStructuredSync;

    private Properties _domainMetaClassProperties = null;
                              
    static class ModelInfo {
        protected String _modelName;
        protected String modelVersion;
        protected String modelUUID;
        protected boolean dynamicLoadActive;
        protected String deltaId;
        protected long nextFreeNumericID;
        protected boolean disableUUIDs;
        public HashSet<String> activeScopeRootXMIIDs;

        private ModelInfo() {
        }
    }

    /**
     * A different model name or model version is an error. The optional checker can reject the
     * UUID, the dynamic-load flag or the delta id, in that order, and the first rejection returns
     * false. A null checker accepts all three.
     */
    private <T_Exception extends Exception> boolean checkModelInfo(final ModelInfo modelInfo, ISerializedModelInfoChecker<T_Exception> infoChecker) throws T_Exception, MDFIncorrectSerializationException {
        if(!mdfGetModelName().equals(modelInfo._modelName)) {
            throw new MDFIncorrectSerializationException("Different model name in serialization file");
        }
        if(!mdfGetModelVersion().equals(modelInfo.modelVersion)) {
            throw new MDFIncorrectSerializationException("Different model version in serialization file");
        }
        if (infoChecker != null) {
            if (!infoChecker.checkModelUUID(modelInfo.modelUUID)) {
                return false;
            }
        }
        if (infoChecker != null) {
            if (!infoChecker.checkDynamicLoad(modelInfo.dynamicLoadActive)) {
                return false;
            }
        }
        if (infoChecker != null) {
            if (!infoChecker.checkDeltaId(modelInfo.deltaId)) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    protected void internalReadModel(SerializationEnvironment serializationEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }
    
    protected void internalReadModel(IMDFModelSerializationReader modelSerializationReader) throws IOException, MDFIncorrectSerializationException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    protected long getSerialVersionID() {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

 private boolean _temporaryOutermost = false;
    
    /**
     * There is no way to clear this flag once set.
     */
    public void setTemporaryOutermost() {
    	_temporaryOutermost = true;
    }

	public boolean isTemporaryOutermost() {
		return _temporaryOutermost;
	}
	
	public boolean mdfSupportsNameUniquenessSuffix() {
		return false;
	}
	
	public void registerLostTypeForInstance(final MDFObject instance, final MDFObject lostType) {
		_instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(lostType));
	}
	
	/**
	 * Removes one lost type. The instance key is dropped once its list is empty, so any key still
	 * present has a lost type pending.
	 */
	public void unregisterLostTypeForInstance(final MDFObject instance, final MDFObject lostType) {
		final MDFObjectWrapper wrappedInstance = MDFObjectWrapper.wrap(instance);
		final List<MDFObjectWrapper> lostTypes = (List<MDFObjectWrapper>) _instancesWithLostTypesDuringOperation.get(wrappedInstance);
		
		if (lostTypes != null) {
			lostTypes.remove(MDFObjectWrapper.wrap(lostType));
	        if(lostTypes.isEmpty()) {
	            _instancesWithLostTypesDuringOperation.remove(wrappedInstance);
	        }
		}	
	}
    
    /**
     * Should return <code>true</code> only for specialized implementations
     * which support serialization.
     */
    public boolean supportsSerialization() {
        return false;
    }

    /**
     * The lookup is by XMI id only. An existing real object is an error, and an existing proxy of
     * this kind is returned, so repeated calls give one instance.
     */
    public MDFObjectProxy createMDFObjectProxy(final String uuid, final String xmiid) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject)
            throw new MDFRuntimeException("Trying to create a proxy for an already existing MDFObject!");
        if (possibleProxyOrRealObject instanceof MDFObjectProxy)
            return (MDFObjectProxy) possibleProxyOrRealObject;
        final MDFObjectProxy proxy;
        proxy = new MDFObjectProxy(uuid, xmiid);
        addProxyToMaps(proxy);
        return proxy;
    }

    public MDFNoReadAccessProxy createNoReadAccessProxy(final String uuid, final String xmiid) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject)
            throw new MDFRuntimeException("Trying to create a proxy for an already existing MDFObject!");
        if (possibleProxyOrRealObject instanceof MDFNoReadAccessProxy)
            return (MDFNoReadAccessProxy) possibleProxyOrRealObject;
        final MDFNoReadAccessProxy proxy;
        proxy = new MDFNoReadAccessProxy(uuid, xmiid);
        addProxyToMaps(proxy);
        return proxy;
    }

    public AbstractMDFObjectProxy replaceMdfObjectByProxy(final String uuid, final String xmiid, final boolean withReadAccess) {
        return replaceMdfObjectByProxy(uuid, xmiid, Collections.<String>emptySet(), withReadAccess);
    }

    /**
     * If the entry for xmiid is already a proxy of the requested kind, it is returned unchanged.
     * For a real object, its contents are replaced first, depth first, and then the object itself.
     * Ids in additionalNotToReplaceIds keep their object, but their contents are still replaced.
     */
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(final String uuid, final String xmiid, final Set<String> additionalNotToReplaceIds, final boolean withReadAccess) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFNoReadAccessProxy) {
            if (!withReadAccess)
                return (MDFNoReadAccessProxy) possibleProxyOrRealObject;
        }
        if (possibleProxyOrRealObject instanceof MDFObjectProxy) {
            if (withReadAccess)
                return (MDFObjectProxy) possibleProxyOrRealObject;
        }
        // A proxy of the other kind is not reused. A new one of the requested kind is built and
        // registered.
        final AbstractMDFObjectProxy proxy = withReadAccess ? new MDFObjectProxy(uuid, xmiid) : new MDFNoReadAccessProxy(uuid, xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject) {
            final MDFObjectImpl object = (MDFObjectImpl) possibleProxyOrRealObject;
            for (final MDFObject containedObject : object.mdfGetElementContents()) {
                replaceMdfObjectByProxy(containedObject.getUUID(), containedObject.getXMIID(), additionalNotToReplaceIds, withReadAccess);
            }
            if (!additionalNotToReplaceIds.contains(object.getXMIID())) {
                replaceSingleMDFObjectByProxy(proxy, object);
            }
        } else
            addProxyToMaps(proxy);
        return proxy;
    }

    /**
     * References are redirected to the proxy before the object is detached and deleted, so no
     * referrer is left pointing at a deleted object.
     */
    public void replaceSingleMDFObjectByProxy(final AbstractMDFObjectProxy proxy, final MDFObject object) {
        MDFObjectUtil.replaceArtifactWithProxy(object, proxy);
        ((MDFObjectImpl) object).mdfDetach();
        object.mdfDeleteInContext();
        addProxyToMaps(proxy);
        proxy.setUnknownScopeState(true);
    }

    /**
     * Rewrites, depth first, every relation value that points at an object scheduled for removal.
     * Single values are replaced through mdfSetValue. For feature lists the entries are replaced
     * in place in the delegate.
     */
    private void replaceArtifactToUnloadWithProxy(final MDFObjectImpl object, final Map<MDFObject, MDFObjectProxy> deletedObjectToMatchingProxyMap) {
        if (object.isScheduledForRemove())
            return;
        for (final MDFRelationInfo relationInfo : object.mdfGetClass().mdfGetRelationInfos()) {
            final Object unObjectOrUnObjectList = object.mdfGetValue(relationInfo.getName());
            if (unObjectOrUnObjectList instanceof MDFObjectImpl) {
                final MDFObjectImpl unObject = (MDFObjectImpl) unObjectOrUnObjectList;
                if (unObject.isScheduledForRemove()) {
                    MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(unObject);
                    if (proxy == null) {
                        proxy = new MDFObjectProxy(unObject.getUUID(), unObject.getXMIID());
                        deletedObjectToMatchingProxyMap.put(unObject, proxy);
                    }
                    object.mdfSetValue(relationInfo.getName(), proxy);
                }

            } else if (unObjectOrUnObjectList instanceof MDFFeatureListImpl) {
                final MDFFeatureListImpl unObjectList = (MDFFeatureListImpl) unObjectOrUnObjectList;
                // A list with no delegate is skipped.
                final List beforeCoercionDelegate = unObjectList.getDelegate();
                if (beforeCoercionDelegate != null) {
                    boolean antiCoercionListAffected = false, antiCoercionListHasProxiesOnly = true;
                    // The delegate is edited through the iterator so that positions in the list
                    // are kept.
                    for (final ListIterator<Object> iterator = beforeCoercionDelegate.listIterator(); iterator.hasNext();) {
                        final Object antiCoercionListEntry = iterator.next();
                        if (antiCoercionListEntry instanceof MDFObjectImpl && ((MDFObjectImpl) antiCoercionListEntry).isScheduledForRemove()) {
                            antiCoercionListAffected = true;
                            final MDFObject remoteObject = (MDFObject) antiCoercionListEntry;
                            MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(remoteObject);
                            if (proxy == null) {
                                proxy = new MDFObjectProxy(remoteObject.getUUID(), remoteObject.getXMIID());
                                deletedObjectToMatchingProxyMap.put(remoteObject, proxy);
                            }
                            iterator.set(proxy);

                        } else {
                            antiCoercionListHasProxiesOnly = false;
                        }
                    }
                    // HasProxies is set as soon as one entry was replaced. HasMDFObject is cleared
                    // only when every entry of the delegate was replaced in this pass. An entry
                    // that was already a proxy counts as not replaced.
                    if (antiCoercionListAffected) {
                        unObjectList.setHasProxies(true);
                        if (antiCoercionListHasProxiesOnly)
                            unObjectList.setHasMDFObject(false);
                    }
                }
            }
        }
        for (final MDFObject containedObject : object.mdfGetElementContents()) {
            replaceArtifactToUnloadWithProxy((MDFObjectImpl) containedObject, deletedObjectToMatchingProxyMap);
        }
    }

    /**
     * Unloads the given objects. References to them from the model are turned into proxies, one
     * proxy per object. The returned collection holds only proxies created while rewiring
     * references, not those created further down for objects nobody referenced.
     */
    public Collection<MDFObjectProxy> unload(final Collection<MDFObject> unloadMdfObjects, final boolean createProxies) {
        // Every object is flagged before any rewiring starts, so the walk below sees the whole
        // unload set. Reuses of an unloaded object that are not unloaded themselves are marked as
        // invisible reuses.
        for (final MDFObject object : unloadMdfObjects) {
            ((MDFObjectStateFlags) object).setScheduledForRemove(true);
            for (final MDFObject reUsedObject : MDFObjectUtil.getReUsesOfObject(object, false)) {
                if (!((MDFObjectStateFlags) reUsedObject).isScheduledForRemove())
                    ((MDFObjectStateFlags) reUsedObject).setInvisibleReuse(true);
            }
        }
        final Map<MDFObject, MDFObjectProxy> deletedObjectToMatchingProxyMap = new HashMap<MDFObject, MDFObjectProxy>();
        // The walk starts at the roots and skips flagged subtrees, so references held inside an
        // unloaded object are not rewritten.
        for (final MDFObject object : getRoots()) {
            replaceArtifactToUnloadWithProxy((MDFObjectImpl) object, deletedObjectToMatchingProxyMap);
        }
        for (final MDFObject object : unloadMdfObjects) {
            // A proxy from the rewiring pass is reused, so referrers and the maps share one
            // instance. An unreferenced object gets a proxy only when createProxies is set.
            MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(object);
            if (proxy == null && createProxies) {
                proxy = new MDFObjectProxy(object.getUUID(), object.getXMIID());
            }
            // Objects already removed are not removed a second time. Model references are detached
            // in either case.
            if (!object.refIsRemoved())
                ((MDFObjectImpl) object).internalRedoRemove();
            ((MDFObjectImpl) object).detachModelReferences();
            if (proxy != null) {
                addProxyToMaps(proxy);
                proxy.setUnknownScopeState(true);
            }
        }
        return deletedObjectToMatchingProxyMap.values();
    }

    /**
     * The old key is removed before the id changes. Re-registering then maps only the new UUID,
     * and the old key does not linger.
     */
    public void changeProxyUuid(final AbstractMDFObjectProxy proxy, final String newUuid) {
        final String oldUuid = proxy.getUuid();
        _uuid2element.getInnerMap().remove(oldUuid);
        proxy.changeUuid(newUuid);
        addProxyToMaps(proxy);
        enlistUndoProxyChangeId("changeProxyUuid", proxy, newUuid, oldUuid);
    }

    public void changeProxyXmiId(final AbstractMDFObjectProxy proxy, final String newXmiId) {
        final String oldXmiId = proxy.getXmiid();
        _xmiid2element.getInnerMap().remove(oldXmiId);
        proxy.changeXmiId(newXmiId);
        addProxyToMaps(proxy);
        enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiId, oldXmiId);
    }

    /**
     * Undo calls the same method again with the old id, and redo calls it with the new id. The
     * reflective lookup needs the method name and its parameter types to match exactly. Any
     * failure here is only logged, and the id change stays in place.
     */
    private void enlistUndoProxyChangeId(final String methodName, final AbstractMDFObjectProxy proxy, final String newId, final String oldId) {
        final MDFUndoManager manager = getUndoManager();
        if (manager != null && isUndoable()) {
            try {
                final Method method = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, AbstractMDFObjectProxy.class, String.class);
                manager.enlistUndo(new MDFUndoableMethodInvocation(this, method, new Object[] { proxy, oldId }, method, new Object[] { proxy, newId }, isCheckAccess(), isMerging()));
            } catch (final Exception e) {
                Log.logException("", e);
            }
        }
    }

    /**
     * Returns null both when nothing is mapped and when the entry is a real object.
     */
    public AbstractMDFObjectProxy getProxy(final String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy)
            return (AbstractMDFObjectProxy) possibleProxyOrRealObject;
        return null;
    }

    /**
     * Only entries in the UUID map are visited. Proxies are also marked with an unknown scope
     * state, but real objects are not.
     */
    public void internalDeactivateScopeFlagForAllObjects() {
        for (final Object object : _uuid2element.getInnerMap().values()) {
            if (object instanceof MDFObject) {
                ((MDFObjectStateFlags) object).setInScope(false);
                ((MDFObjectStateFlags) object).setInScopeBoundary(false);
            } else if (object instanceof AbstractMDFObjectProxy) {
                ((AbstractMDFObjectProxy) object).setInScope(false);
                ((AbstractMDFObjectProxy) object).setInScopeBoundary(false);
                ((AbstractMDFObjectProxy) object).setUnknownScopeState(true);
            }
        }
    }

    /**
     * The raw entry is returned: a real object, a proxy, or null.
     */
    public Object getUnresolvedObjectByXmiid(String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        return possibleProxyOrRealObject;
    }

    public AbstractMDFObjectProxy getProxyByUuid(final String uuid) {
        final Object possibleProxyOrRealObject = _uuid2element.getInnerMap().get(uuid);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy)
            return (AbstractMDFObjectProxy) possibleProxyOrRealObject;
        return null;
    }

    /**
     * Deleting by XMI id and by UUID call each other, and each removes its own key before the
     * call. The second call therefore finds its key gone and stops, so one call clears both maps.
     * An entry that is a real object is left alone.
     */
    public void deleteProxy(final String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) possibleProxyOrRealObject;
            final String uuid = proxy.getUuid();
            _xmiid2element.getInnerMap().remove(xmiId);
            deleteProxyByUuid(uuid);
        }
    }

    public void deleteProxyByUuid(final String uuid) {
        final Object possibleProxyOrRealObject = _uuid2element.getInnerMap().get(uuid);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) possibleProxyOrRealObject;
            final String xmiId = proxy.getXmiid();
            _uuid2element.getInnerMap().remove(uuid);
            deleteProxy(xmiId);
        }
    }

	public IResultStatus<ModelMetadataIndex> checkStructuredSync() {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			// These loops rely on ensureStructuredSyncServices having filled
			// _structuredSyncCheckers, which starts as null. Null results are skipped. With no
			// checkers, the combined status is empty.
			checkerResultStatus = checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
			if (checkerResultStatus != null) {
				multiResultStatus.add(checkerResultStatus);
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	/**
	 * Runs only the checkers with a matching identifier, and their results are discarded.
	 */
	public void checkStructuredSync( String structuredSyncIdentifier ) {
		ensureStructuredSyncServices();
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			if ( checker.getStructuredSyncIdentifier().equals( structuredSyncIdentifier ) ) {
				checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
			}
		}
		
	}
	
	/**
	 * 
	 * @param mdfArtifacts collection of all artifacts to be checked.
	 * @return the combined status of all structured sync checkers.
	 */
	public IResultStatus<ModelMetadataIndex> checkStructuredSyncForArtifacts(final Collection<? extends RefObject> mdfArtifacts ) {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			
			// Each checker gets its own fresh artifact set holding all given artifacts.
			final IMDFStructuredSyncCheckerArtifactSet artifactSet = checker.createArtifactSet();
			//register all artifacts
			for(RefObject refArtifact : mdfArtifacts ) {
				// Every artifact must be an MDFObject, or the cast fails.
				artifactSet.registerArtifact( (MDFObject)refArtifact, null, null, null);
			}
			checkerResultStatus = checker.checkArtifactSet(artifactSet, getOutermostPackageStates().locked);
			if (checkerResultStatus != null) {
				multiResultStatus.add(checkerResultStatus);
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	/**
	 * 
	 * @param mdfArtifacts collection of all artifacts to be checked.
	 * @return the combined status of the matching structured sync checkers.
	 */
	public IResultStatus<ModelMetadataIndex> checkStructuredSyncForArtifacts( final String structuredSyncIdentifier, final Collection<? extends RefObject> mdfArtifacts ) {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			
			if ( checker.getStructuredSyncIdentifier().equals( structuredSyncIdentifier) ) {
				final IMDFStructuredSyncCheckerArtifactSet artifactSet = checker.createArtifactSet();
				//register all artifacts
				for(final RefObject refArtifact : mdfArtifacts ) {
					artifactSet.registerArtifact( (MDFObject)refArtifact, null, null, null);
				}
				checkerResultStatus = checker.checkArtifactSet(artifactSet, getOutermostPackageStates().locked);
				if (checkerResultStatus != null) {
					multiResultStatus.add(checkerResultStatus);
				}
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	public boolean deniedByStrucuturedSync(final MDFObject target, final MDFRelationInfo relationInfo, final String targetXmiid ) {
		ensureStructuredSyncServices();
				
		boolean denied = false;
		
		// Stops at the first checker that denies. With no checkers, nothing is denied.
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			final boolean checkerDeniedClone = checker.denyCloneExternalRelation(target, relationInfo, targetXmiid);
			if ( checkerDeniedClone ) {
				denied = true;
				break;
			}
		}
		
		return denied;		
	}
	
	public Collection<IMContainerStructuredSync>getContainerStructuredSyncServices() {
		// The services are looked up once and cached. Without an activator, an empty set is cached
		// and the lookup is not retried.
		if (_containerStructuredSync == null) {
			_containerStructuredSync = new HashSet<IMContainerStructuredSync>();
			if (MDFActivator.getDefault() != null) {
				final BundleContext ctx = MDFActivator.getDefault().getBundle().getBundleContext();
				try {
					final Collection<ServiceReference<IMContainerStructuredSync>> refs = ctx.getServiceReferences(IMContainerStructuredSync.class, null);
					if (refs != null) {
						for (ServiceReference<IMContainerStructuredSync> ref : refs) {
							final IMContainerStructuredSync containerStructuredSync = ctx.getService(ref);
							_containerStructuredSync.add(containerStructuredSync);
						}
					}
					} catch (InvalidSyntaxException e) {
						throw new MDFRuntimeException("could not initialize container structured sync", e);
					}
				}
			}
    	
    	return _containerStructuredSync;
    }

	/**
	 * Set of namespace URIs of the supported metamodels.
	 */
	protected Set<String> _nsURIs;
	
	private IMetamodelIdentifier _metamodelIdentifier;
	private IMDFMetamodelMetadata _metaData;

	@Override
	public Set<String> getNsURIs(){
		// The set is created lazily with one default URI. The field itself is returned, so changes
		// by callers persist.
		if (_nsURIs == null) {
			_nsURIs = new HashSet<String>();
			_nsURIs.add("omg.org/UML/1.4");
		}
		return _nsURIs;
	}

	@Override
	/**
	 * Always returns false. Namespaces are not supported.
	 */
	public boolean hasNamespaceSupport() {
		return false;
	}	
	
	private void initializeMetadataTracker() {
		_metamodelIdentifier = new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());
		String filter = MessageFormat.format("(&(objectClass={0})(metamodel={1}))", IMetamodelMetadata.class.getName(), getMetaModelName());
		try {
			FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException exception) {
			Log.logException("", exception);
		}
		
		new DefaultMetamodeldataServiceTrackerCustomizer(_metamodelIdentifier);
	}
	
	/**
	 * Returns NONFUNCTIONAL when no metadata is set, because instanceof is false for null.
	 */
	public DomainMetaClassType getDomainMetaClassType( final String metaClassName ) {
		DomainMetaClassType dmcType = DomainMetaClassType.NONFUNCTIONAL;
		final IMDFMetamodelMetadata modelMetaData = _metaData;
		if (modelMetaData instanceof IMDFMetamodelMetadata) {
			IMetamodelIdentifier modelMetamodelIdentifier = _metamodelIdentifier != null ? _metamodelIdentifier : new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());
				
			// The properties are read at most once. A file that is missing or unreadable leaves an
			// empty cache, so later calls use the metamodel metadata and never look for the file
			// again.
			if (_domainMetaClassProperties == null) {
				_domainMetaClassProperties = new Properties();
				//check from file in this model
				if (modelMetaData.getDomainMetaClassesClass() != null) {
	                final Collection collMdfFile = MDFObjectUtil.getAllOfType(this, modelMetaData.getDomainMetaClassesClass());
	                // The file is used only when exactly one artifact of the domain meta class
	                // type exists.
	                if (collMdfFile.size() == 1) {
	                    final IResultStatus rs = ((MDFFile) collMdfFile.iterator().next()).getFile().getLocalCopy();
		                    if(rs != null) {
		                        final Object obj = rs.getResult();
		                    if(obj != null) {
		                        try {
		                            _domainMetaClassProperties.load( new FileInputStream((File)obj) );
		                            Log.logInfoText(new StringBuilder("DomainMetaClasses properties read for ").append(modelMetamodelIdentifier.toString()).toString());
	                            String nameAndVersion = _domainMetaClassProperties.getProperty( "metamodel.nameversion", "" );
	                            String fileContentMetamodelNameAndVersion = new StringBuilder().append( modelMetamodelIdentifier.getId() ).append(":").append( modelMetamodelIdentifier.getVersion() ).toString();
	                            // The expected value is id:version. For example, an identifier
	                            // with id X and version 1.0 expects metamodel.nameversion=X:1.0. A
	                            // mismatch is only logged, and the properties are still used.
	                            if (!nameAndVersion.equals( fileContentMetamodelNameAndVersion )) {
	                                Log.errorMessage( vellavex.mdf.mmregistry.Messages.getString( "MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", ((File) obj).getPath(), nameAndVersion, fileContentMetamodelNameAndVersion   ) );
	                            }
		                        } catch (IOException e) {
	                            Log.logException(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e);
		                        }
	                    }
	                    }	                    
	                }                
				}
			}				
			
			// Once the file has any entries, it alone decides, and the metadata is not consulted.
			if (!_domainMetaClassProperties.isEmpty()) {
				//if file exists: check there first
				String s = _domainMetaClassProperties.getProperty(metaClassName, "nonfunctional");
				// The match is case-sensitive. Foo=functional gives FUNCTIONAL, while
				// Foo=Functional or a missing Foo gives NONFUNCTIONAL.
				switch(s) {
					case "functional": dmcType = DomainMetaClassType.FUNCTIONAL; break;
					default: dmcType = DomainMetaClassType.NONFUNCTIONAL; break;
				}
			} else {			
				//check from metamodel metadata.
				dmcType = modelMetaData.getDomainMetaClassType(metaClassName, modelMetamodelIdentifier);
			}			
		}

		return dmcType;
	}
}
