package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDPool;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

	private static Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);
	private static Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);
	protected String _uuid = null;
	protected Object _mdfElementOwner = null;
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
	protected String _xmiId;
	protected MContainer<?> _mdfContainer;

	/**
	 * The clone keeps setRoot(true) from changing the caller's UUID; the version id is read from
	 * the root form.
	 */
	private String getVersionId(ComposedUUID uuid) {
		ComposedUUID composedUUID = uuid.clone();
		composedUUID.setRoot(true);
		String generateUUID = composedUUID.getVersionID();
		return generateUUID;
	}
	
	/**
	 * Time-slice mode: a non-shadow object does no work itself and forwards the call to its shadow
	 * artifact, created on demand because this is a write.
	 */
	public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID uuid, MContainerType<?> currentContainerType, String targetContainerUUID) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				return ((MDFObjectImpl) refObject).
						mdfInternalSwitchUUIDOfContainerType(uuid, 
															 currentContainerType, 
															 targetContainerUUID);
			}
		}			
		
		MContainerType<?> newContainerType = currentContainerType;
		
		// check if the selected container has reusable support
		MContainerType<?> reusableContainer = this.mdfGetOutermostPackage().getReusableContainerByUUID(targetContainerUUID);
		
		// remember whether this object is the container root and which elements the container holds
		boolean isContainerRoot = this == this._mdfContainer.mdfGetRoot();
		MDFObject[] containedObjects = this._mdfContainer.mdfGetContained().toArray(new MDFObject[0]); 
		
		// remove current reusable container reference
		if (currentContainerType.mdfGetInstances().size() == 0) {
			this.mdfGetOutermostPackage().removeReusableContainer(currentContainerType);
		} else {
			// the container type is still in use: continue with a copy of it
			newContainerType = (MContainerType<?>) currentContainerType.clone();
			
			// The cloned type keeps the old root type. It is widened to this object's interface
			// only when that interface is not already assignable to it.
			Class<? extends MDFObject> mdfinterface = this.mdfGetInterfaceClass().asSubclass(MDFObject.class);
			if (!newContainerType.mdfGetRootType().isAssignableFrom(mdfinterface)) {
				((MContainerTypeImpl<?>) newContainerType).mdfSetRootType(mdfinterface);
			}			
			
			// set the referenced root object of the copied container type
			newContainerType.mdfSetRoot(this);
		}
		
		// With a reusable container for the target UUID, this object joins that container and the
		// copy prepared above is replaced. Without one, the prepared type takes the target UUID
		// together with the revision and branch of the given composed UUID.
		if (reusableContainer != null) {
			// allow reusable container transitions only for root objects without composite
			if (this.refImmediateComposite() == null) {
				this._mdfContainer = reusableContainer;
				
				// assure correct root type
				if (!this.mdfGetInterfaceClass().asSubclass(MDFObject.class).equals(this._mdfContainer.mdfGetRootType())) {
					this.repository.assureCorrectRootType(reusableContainer);
				}
				
				// set the referenced root object and move the contained elements
				if (isContainerRoot) {
					this._mdfContainer.mdfSetRoot(this);
					this._mdfContainer.mdfAddAllToContainedElement(Arrays.asList(containedObjects));
				}
				
				newContainerType = reusableContainer;
			}
		} else {
			newContainerType.mdfSetRevision(uuid.getRevision());
			newContainerType.mdfSetBranch(uuid.getBranchUUID());
			newContainerType.setUUID(targetContainerUUID);
			Class<? extends MDFObject> clazz = this.mdfGetInterfaceClass().asSubclass(MDFObject.class);
			((MContainerTypeImpl<?>) newContainerType).mdfSetRootType(clazz);
			newContainerType.castTo(clazz);
		}

		// register reusable container if not already registered		
		if (this.mdfGetOutermostPackage().getReusableContainerByUUID(newContainerType.getUUID()) == null) {
			this.mdfGetOutermostPackage().addReusableContainer(newContainerType);
		}
		
		return newContainerType;
	}

	/**
	 * Sets the UUID of an artifact.
	 */
	public void mdfInternalSetUUIDWithoutCheck(String inUUID) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				((MDFObjectImpl) refObject).mdfInternalSetUUIDWithoutCheck(inUUID);
				return;
			} 
		}
		
		mdfInternalSetUUIDWithoutCheck(inUUID, setuuid_method); 
	}

	/**
	 * Sets the UUID of an artifact and logs the change through the given setter method.
	 */
	private void mdfInternalSetUUIDWithoutCheck(String inUUID, Method setUUIDMethod) {

		// nothing to do while UUIDs are disabled
		if (this.repository.areUUIDsDisabled())
			return;

		// Setting the same value, including null to null, is a no-op and logs nothing.
		if (ObjectUtils.equalsSafely(this._uuid, inUUID)) {
			return;
		}

		// Uniqueness is checked before anything is logged or delisted, so a duplicate leaves the
		// object and the index unchanged.
		if (this.repository.getLoadedUUID2MDFObject().get(inUUID) != null) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + inUUID + " already exists in the repository");
		}

		// The flags tell the property log which side of the change is null: clearing has no new
		// value, and a first assignment has no old value.
		boolean newValueAvailable = true;
		boolean oldValueAvailable = true;
		if (inUUID == null && this._uuid != null) {
			newValueAvailable = false;
		} else {
			if (inUUID != null && this._uuid == null) {
				oldValueAvailable = false;
			}
		}
		logPropertySet(setUUIDMethod, this._uuid, inUUID, newValueAvailable, oldValueAvailable);

		// Delisting must happen while _uuid still holds the old value, because the index is keyed
		// by it; the new value is enlisted after the assignment below.
		if (this._uuid != null)
			this.repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
		String localOldVal = this._uuid;

		// UUID strings are pooled, so equal UUIDs share one instance.
		this._uuid = UUIDPool.add(inUUID);

		// *** enlist new modification - renamed UUID ***
		if (this.repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (inUUID != null) {
				if (!this.refIsNewObject()) {
					this.repository._ignoreCheckInStatedAndLocksResult.changeUUID(localOldVal, inUUID);

					if (this.repository.isCheckLockState() && !this.refIsLockedByCurrentUser()) {
						this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
					}

					// in case revision or branch changes the check out state is carried over
					if (UUIDCompareUtil.isRevisionChanged(this._uuid, localOldVal) || UUIDCompareUtil.isBranchChanged(this._uuid, localOldVal)) {
						Set<MDFObject> result = new HashSet<MDFObject>();
						MDFObjectUtil.collectInstanceOfOrRequiredCheckout(this, result);
						this.repository._ignoreCheckInStatedAndLocksResult.removeMissingArtifactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
						for (Iterator<MDFObject> iter = result.iterator();iter.hasNext();) {
							MDFObject modifiable = iter.next();
							// skip artefacts whose uuid has been changed
							if(this.repository._ignoreCheckInStatedAndLocksResult.getChangedUUIDMapNewToOld().get(modifiable.getUUID()) == null ){
							    this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(modifiable), ModifiableState.CHECKED_OUT);
							}
						}	
					}					
				} 
			}
		}

		if (this._uuid != null)
			this.repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));

		// A first assignment is logged as a creation rather than an attribute change, and no
		// property event is fired for it.
		if (localOldVal != null) {
			mdfChangeLogAttributeChange(this, "UUID", AttributeKindEnum.UUID_ATTRIBUTE, localOldVal, inUUID);
			firePropertySet("uuid", AttributeKindEnum.UUID_ATTRIBUTE, localOldVal, inUUID);
		} else {
			mdfChangeLogCreateChange(this, inUUID, this._xmiId);
			// create event subsumes property set event.
		}

		return;
	}

	// Implementation of MDFObject interface

	public final void mdfInternalSetUUID(String inUUID) {
		// Delegates to the two-argument overload, which is declared in a superclass.
		mdfInternalSetUUID(inUUID, true);
	}

	@Override
	public boolean mdfIsRemoved() {
		// The read lock is taken before looking up the shadow and released before delegating, so
		// the lock is not held across the nested call. When no shadow exists yet, this object's
		// own flag is read under the lock.
		if (this.repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl refObj = getShadowArtifact(this, false);
			if (refObj != null) {
				releaseTimeSliceReadLock();
				return refObj.mdfIsRemoved();
			}			
		}
		
		try {
			return isRemoved();
		} finally {
			releaseTimeSliceReadLock();
		}		
	}

	public final void internalUndoRemove() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				((MDFObjectImpl) refObject).internalUndoRemove();
				return;
			} 
		}				
		
		// Undo of a removal re-enlists the root and the UUID and xmi.id indexes, then logs a
		// create change so the change log balances the earlier delete.
		operationStarted();
		try {
			setRemoved(false);
			((CheckedOutInDatabaseState) this).setScheduledForRemove(false);
			
            MDFObject mdfObject = getReferenceObjectForTimeSlice(this);
            this.repository.addRoot(mdfObject);
            
            if (this._uuid != null) {
            	this.repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
            	this.repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
            }
			fireCreated();
			addToProxy(this);
            mdfChangeLogCreateChange(this, this._uuid, this._xmiId);
		} finally {
			operationFinished();
		}
	}

	public final void internalRedoRemove() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				((MDFObjectImpl) refObject).internalRedoRemove();
				return;
			} 
		}				
		
		operationStarted(true);
		try {
			// The ids are saved first because they are cleared to null below and the delete change
			// still needs the old values.
			String localOldUUID = this._uuid;
			String localOldXmiId = this._xmiId;
			this.repository.removeRoot(getReferenceObjectForTimeSlice(this));

			setRemoved(true);

			fireRemoved();

			// clear uuid and xmi.id of the removed object
			mdfInternalSetUUID(null);
			mdfInternalSetXmiId(null);

			// adjust reusable container settings
			if (this.mdfGetOutermostPackage().hasReusableContainerSupport() && this._mdfContainer != null) {
				if (this.mdfIsMDFContainerRoot()) {
					MContainerType<?> containerType = this._mdfContainer.mdfGetContainerType();
					((MContainerImpl<?>) this._mdfContainer).mdfInternalRemoveContainer();
					this._mdfContainer.setUUID(null);
					this._mdfContainer = null;
					// clear container type in case there are no more containers, instances or containments
					if (containerType != null && 
						containerType.mdfGetContainedSize() == 0 && 
						containerType.mdfGetChildContainer().size() == 0 &&
						containerType.mdfGetInstances().size() == 0) {
						((MContainerImpl<?>) containerType).mdfInternalRemoveContainer();
						containerType.setUUID(null);
					}
				} else {
					// delete from mdf containment list
					this._mdfContainer.mdfRemoveContainedElement(this);
					// remove container reference
					this._mdfContainer = null;
				}
			}
			
			// remove the removed item from the proxy map
			this.removeFromProxy(this);

			// log the deletion in the change log
            mdfChangeLogDeleteChange(this, localOldUUID, localOldXmiId);
            
		} finally {
			operationFinished();
		}
	}

	@Override
	public Set<MDFObject> mdfGetElementContents() {		
		// With dynamic loading active, this loads one level of the composition tree. The base
		// implementation then returns an empty set.
		IMDFModelAccess persiStore = this.mdfGetOutermostPackage().getDB();
		if (persiStore != null && persiStore.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			IDynamicLoadService dbLayer = persiStore.getDynamicLoadService();
			if(dbLayer != null){
				dbLayer.loadCompositionTree(null, this, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			}
		}
		return new LinkedHashSet<MDFObject>();
	}

	@Override
	public boolean mdfContainsInvisbleElementContents() {
		// all contents are visible by default
		return false;
	}
	
	/**
	 * True when any non-root child, or any deeper non-root descendant, cannot be read. Contents
	 * are read with authority checks off, so unreadable elements appear as no-read proxies whose
	 * UUID tells whether they are roots.
	 */
	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		try {
	        Set<Object> elements = null;
	        
			// read the contents with authority management disabled
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository.execWithAuthorityManagementDisabled()) {
				elements = this.mdfGetInternalElementContents();
			}
			
			for (Object current : elements) {
				if (current instanceof MDFNoReadAccessProxy) {
					MDFNoReadAccessProxy proxy = (MDFNoReadAccessProxy) current; 
					ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(proxy.getUuid());
					if (!composedUUID.isRoot())
						return true;
				} else {
					
					if (current instanceof MDFObject) {
						MDFObject deleg = (MDFObject) current;
						// Version roots and their subtrees are not examined.
						if (deleg.mdfIsMDFContainerRoot()) {
							// version root elements are skipped
							continue;
						}					
						if (!deleg.hasReadAccess()) {
							return true;
						} else {
							if (((MDFObjectImpl) deleg).mdfContainsInvisibleNonVersionRootChildren()) {
								return true;
							}
						}
					}
				} 
			}
			
			return false;	
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}	
	

	@Override
	public int mdfGetElementContentSize() {
		Set<Object> objects = mdfGetInternalElementContents();
		// A null contents set counts as size 0.
		return objects == null ? 0 : objects.size();
	}
	
	/**
	 * Returns elements that are already loaded.
	 */
	@Override
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet<MDFObject>();
	}

	public Set<Object> mdfGetInternalElementContents() {
		return new HashSet<Object>();		
	}

	protected void mdfInternalAddLoadedArtifact(Object deleg, Set<MDFObject> target) {
		if (deleg instanceof MDFObject) {
			target.add((MDFObject) deleg);
		}
	}

	protected void mdfInternalAddLoadedArtifactList(Collection<?> contained, Set<MDFObject> target) {
		// A null collection adds nothing; any non-null argument must be an MDFListImpl, and only
		// MDFObject entries are added.
		MDFListImpl<?> list = (MDFListImpl<?>) contained;
		if (list != null) {
			for (Iterator<?> iter = list.internalGetList().iterator();iter.hasNext();) {
				Object deleg = iter.next();
				if (deleg instanceof MDFObject) {
					target.add((MDFObject) deleg);
				}
			}
		}
	}
	
	@Override
	public final MDFObject refImmediateComposite() {
		
		// Reads in time-slice mode go to an existing shadow when there is one, without creating
		// it.
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl refObj = getShadowArtifact(this, false);
				if (refObj != null) {
					releaseTimeSliceReadLock();
					return refObj.refImmediateComposite();					
				}
			}
		}
		
        try {
    		// An owner that is not an MDFObject is reported as no composite.
    		if (this._mdfElementOwner instanceof MDFObject)
    			return (MDFObject) this._mdfElementOwner;
    		else
    			return null;
        } finally {
			releaseTimeSliceReadLock();
        }
		
	}

	@Override
	public final RefObject refOutermostComposite() {
		// Walks owner links up to the object that has no composite; this object itself is returned
		// when it has none.
		RefObject current = this;
		while (current.refImmediateComposite() != null)
			current = current.refImmediateComposite();
		return current;
	}
	
	@Override
	public String mdfGetImmediateCompositeAttribute() {
		if (this._mdfElementOwnerRelationInfo != null)
			return this._mdfElementOwnerRelationInfo.getOppositeRoleName();
		else
			return null;
	}
	

	@Override
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		return this._mdfElementOwnerRelationInfo;
	}

	/**
	 * Generates xmiid for Object and assignes it to the property
	 */
	@Override
	public String mdfGenXmiId() {
		// An existing xmi.id is returned unchanged; a new one is generated only when none is set.
		String xmiid = mdfGetXMIID();
		if (xmiid == null) {
			if (this.repository.isTimeSliceActive()) {
				try {
					// The failure is logged with the element type to help locate the caller, then
					// rethrown.
					checkTimeSliceTransaction(true);
				} catch (MDFMissingTimeSliceWriteTransactionException e) {
					Log.errorMessage("Missing time slice transaction for an artifact of: {0} ", new Object[]{refMetaObject().refGetElementName()});
					throw e;
				}
				if (!isShadowObject()) {
					MDFObjectImpl refObject = getShadowArtifact(this, true);
					return ((MDFObjectImpl) refObject).mdfGenXmiId();
				} 
			}
			
			xmiid = this.repository.generateXmiId();
			mdfSetXmiId(xmiid);
		}
		return xmiid;
	}

	public String mdfGetXMIID() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl refObj = getShadowArtifact(this, false);
				if (refObj != null) {
					releaseTimeSliceReadLock();
					return refObj.mdfGetXMIID();
				}
			}
		}
		
		try {
			return this._xmiId;
		} finally {
			releaseTimeSliceReadLock();
		}		
	}

	@Override
	public void mdfSetXmiId(String inXmiId) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				((MDFObjectImpl) refObject).mdfSetXmiId(inXmiId);
				return;
			} 
		}				
		
		this.checkExists();

		// The public setter assigns only once and ignores null. Renaming or clearing goes through
		// mdfInternalSetXmiId.
		if (this._xmiId != null) {
			throw new IllegalStateException("xmi.id already assigned to this element");
		}

		if (inXmiId == null) {
			return; // just ignore NULL xmi.ids
		}

		mdfInternalSetXmiId(inXmiId);
	}

	public final void mdfInternalSetXmiId(String inXmiId) {
		try {
			if (this.repository.isTimeSliceActive()) {
				checkTimeSliceTransaction(true);
				if (!isShadowObject()) {
					MDFObjectImpl refObject = getShadowArtifact(this, true);
					((MDFObjectImpl) refObject).mdfInternalSetXmiId(inXmiId);
					return;
				} 
			}				
			
			// Dynamic loading and scope are disabled so the duplicate lookup and index updates
			// below do not load further data or get filtered by scope.
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = this.repository.execWithDynamicLoadDisabled()) 
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = this.repository.getMdfScopeHandler().execWithDisabledScope()) 
				{
					String localXmiId = this._xmiId;
					if (inXmiId != null ? !inXmiId.equals(localXmiId) : localXmiId != null) {
						boolean newValueAvailable = true;
						boolean oldValueAvailable = true;
						if (inXmiId == null && this._xmiId != null) {
							newValueAvailable = false;
						} else {
							if (inXmiId != null && this._xmiId == null) {
								oldValueAvailable = false;
							}
						}
						// A duplicate is rejected before logging or delisting, so the object keeps
						// its old id.
						if (inXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(inXmiId)) {
							throw new MDFDuplicateXMIIDException("Element with xmi id: " + inXmiId + " already exists in the repository");
						}
						logPropertySet(setxmiid_method, this._xmiId, inXmiId, newValueAvailable, oldValueAvailable);
						if (this._xmiId != null)
							this.repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
						
						String localOldXmiId = this._xmiId;
						if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
							// Rename tracking applies only to persisted objects that are not
							// removed; new objects have no stored xmi.id to map from.
							if (!this.refIsNewObject() && !this.refIsRemoved()) {
								this.repository._ignoreCheckInStatedAndLocksResult.renameXmiId(localOldXmiId, inXmiId);
								if (this.repository.isCheckAccess() && this.repository.isCheckLockState() && !this.refIsLockedByCurrentUser()) {
									this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
											ModifiableState.LOCKED);
								}
							}
						}
						
						this._xmiId = inXmiId;
						if (inXmiId != null)
							this.repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
						// A first xmi.id is logged as a creation together with the current UUID; a
						// change of an existing id is logged as an attribute change.
						if (localOldXmiId != null) {
							mdfChangeLogAttributeChange(this, "XMIID", AttributeKindEnum.XMIID_ATTRIBUTE, localOldXmiId,
									inXmiId);
							firePropertySet("xmiid", AttributeKindEnum.XMIID_ATTRIBUTE, localOldXmiId, inXmiId);
						} else {
							mdfChangeLogCreateChange(this, this._uuid, inXmiId);

							// create event subsumes property set event.
						}
					}
				} 
			} 
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		// An object without an owner has no composition entry to remove.
		if(this._mdfElementOwner != null){
			// remove entry in composition
			((MDFObject)this._mdfElementOwner).refDereferenceRefObject(this._mdfElementOwnerRelationInfo.getOppositeRoleName() ,this);
		}
	}		
}
