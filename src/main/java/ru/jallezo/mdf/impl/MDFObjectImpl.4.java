package ru.jallezo.mdf.impl;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.jmi.reflect.InvalidObjectException;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
    /**
     * Universal unique identifier of this object.
     */
    protected String _uuid = null;

    protected Object _mdfElementOwner = null;

    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    /**
     * Current XMI id of this object.
     */
    protected String _xmiId;

    private static Method remove_method = null;
    private static Method recover_method = null;

    /**
     * Changes the owner (container) of this object and keeps the roots list, container hierarchy,
     * scope and database notification in step. Passing null detaches the object and makes it a
     * root again. Throws if null is passed while the object has no owner.
     */
    public final void mdfSetElementOwner(Object mdfelementcontainer, MDFRelationInfo relationInfo)
    {
        // During an active time slice a non-shadow object never changes itself; the call is
        // forwarded to its shadow artifact, which is created if needed.
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(true);
            if ( !isShadowObject() )
            {
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, true);
                refShadowObject.mdfSetElementOwner(mdfelementcontainer, relationInfo);
                return;
            }
        }
        
        // Same owner with the same relation info, or with no recorded relation info, leaves
        // everything untouched, so nothing is fired and no roots or scope change.
        if ( mdfelementcontainer == _mdfElementOwner &&  
             ( _mdfElementOwnerRelationInfo==null ||
                    relationInfo == _mdfElementOwnerRelationInfo
               ) 
             )
        {
            return; // nothing to do.
        }
        
        if ( mdfelementcontainer == null && _mdfElementOwner == null )
        {
            throw new RuntimeException("Attempt to clear ownership of non owned element.");
        }
        else if ( mdfelementcontainer == null  && _mdfElementOwner instanceof MDFObject)
        {
            // The previous owner is remembered before the fields are cleared, so a later move can
            // still find where the element came from. The matching removeLastParentObject runs at
            // the end of a re-parenting.
            if ( repository.hasReusableContainerSupport() )
            {
                 // Remember the previous owner as the last parent object.
                if ( !repository.isExtendedMoveDisabled() ) repository.storeLastParentObject(this,(MDFFeatured)_mdfElementOwner);
                if ( mdfIsMDFContainerRoot() )
                {
                    MContainer container = mdfGetMDFContainer();
                    container.mdfSetParentContainer( null );
                }
            }            
            _mdfElementOwner = null;
            _mdfElementOwnerRelationInfo = null;
            // A detached element becomes a root; the time slice reference object is registered
            // rather than a shadow.
            repository.addRoot(getReferenceObjectForTimeSlice(this));
            repository.containerChanged(this);
            return;
        }
        else
        {
            // change element owner

            if ( _mdfElementOwner != null && 
                (_mdfElementOwner != mdfelementcontainer || 
                 _mdfElementOwnerRelationInfo==null || 
                 relationInfo != _mdfElementOwnerRelationInfo ) &&
                !(_mdfElementOwner instanceof MDFObjectProxy)
                )
            {
                final MDFObject refPackageElementOwner = (MDFObject)_mdfElementOwner;
                refPackageElementOwner.refDereferenceRefObject(_mdfElementOwnerRelationInfo.getOppositeRoleName(),this);
            }
            
            // This runs before _mdfElementOwner is reassigned, because the comparison needs the
            // old owner. The container's parent is only relinked when the new owner is a real
            // MDFObject.
            if ( mdfIsMDFContainerRoot() && 
                 _mdfElementOwner != mdfelementcontainer &&
                    mdfelementcontainer instanceof MDFObject 
                )
            {
                MContainer container = mdfGetMDFContainer();
                container.mdfSetParentContainer(((MDFObject)mdfelementcontainer).mdfGetMDFContainer());
            }
            
            _mdfElementOwner = mdfelementcontainer;
            _mdfElementOwnerRelationInfo = relationInfo;
            
            // With automatic checkin propagation, a checked-out child placed under a parent that
            // is not checked out is queued for checkin together with it.
            if ( !repository.isCheckAccess() && 
                repository.isAutomaticallyPropagateCheckinFromParent() && 
                _mdfElementOwner instanceof MDFObject &&
                !((MDFObject)_mdfElementOwner).isCheckedout() &&
                (isCheckedout() || isCheckedoutInDatabase())
                )
            {
                repository.addObjectToCheckin(this);
            }
            
            repository.removeRoot(getReferenceObjectForTimeSlice(this));
        }
        
        final IMDFScopeHandler handler = repository.getMdfScopeHandler();
        // New artifacts are added to the active scope only outside undo and redo, so replaying
        // history does not change scope membership.
        if ( handler.isAddingNewArtifactsToScope() && 
             !MDFScopeUtil.isInScopeFlagSet( mdfelementcontainer ) &&
             (repository.getUndoManager() == null || !repository.getUndoManager().isRedoing()) &&
             (repository.getUndoManager() == null || !repository.getUndoManager().isUndoing()) )
        {
            handler.addToScope(Collections.singleton(this), true, handler.getActiveScopeUUID());
        }

        repository.containerChanged(this);
        // The database is told about the new container only outside undo and redo, while the
        // repository is always told.
        if ( repository.hasReusableContainerSupport() &&
             ( repository.getUndoManager() == null ||
             (!repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing()) ) ) 
        {
            repository.getDB().containerChanged(this);
        }
        

        if ( repository.hasReusableContainerSupport()&& !repository.isExtendedMoveDisabled() ) repository.removeLastParentObject(this);
    }
    
    @Deprecated
    public final void mdfSetElementContainer(MDFFeatured pContainer, String aRoleName)
    {
        mdfSetElementOwner(pContainer,new MDFRelationInfo((short) 0,aRoleName,""));
    }
    
    @Override
    public final String mdfGetUUID()
    {
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(false);
            if ( !isShadowObject() )
            {
                // The read lock is released before delegating to the shadow; on every other path
                // the finally block releases it.
                aquireTimeSliceReadLock();
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, false);
                if ( refShadowObject != null )
                {
                    releaseTimeSliceReadLock();
                    return refShadowObject.mdfGetUUID();
                }
            }
        }
        try
        {
            if ( repository.areUUIDsDisabled() )
            {
                return mdfGetXMIID();
            }

            return _uuid;
        }
        finally
        {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public void mdfSetUUID(String uuid)
    {
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(true);
            if ( !isShadowObject() )
            {
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, true);
                refShadowObject.mdfSetUUID(uuid);
                return;
            }
        }
        
    	checkExists();

    	//@todo cache mdfGetTypeUUID()

    	if(_uuid != null && !"null".equals(mdfGetTypeUUID())
            && !"".equals(mdfGetTypeUUID())
            && mdfGetTypeUUID() != null)
        {
    		throw new IllegalStateException("UUID already assigned to this element");
        }

    	if(uuid == null) // a null UUID is ignored
        {
    		return;
        }

    	mdfInternalSetUUID(uuid);
    }

    /**
     * Registers an undo entry whose undo step is the recover method and whose redo step is the
     * remove method. logCreate registers the reverse pair.
     */
    protected final void logRemove()
    {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0,false,true);
        }

    }

    protected final void logCreate()
    {
        if ( repository.getUndoManager() != null && repository.isUndoable() )
            repository.enlistUndo(this, remove_method, OBJ0 , recover_method, OBJ0 , true, false);
    }

    @Override
    public final void checkExists()
    {
        if(isRemoved())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
    		throw new InvalidObjectException(this,"object has been removed.");
        }

        if (isShadowArtifact())
        {
            repository.checkShadhow(this);
        }
    }

    /**
     * Checks existence on the shadow artifact when one exists in an active time slice, otherwise
     * on this object. The read lock is held while the shadow is looked up.
     */
    protected final void checkExistsShadowDelegate()
    {
        if ( repository.isTimeSliceActive() && !isShadowArtifact() )
        {
            checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            final MDFObjectImpl shadowArtifact = repository.getShadowArtifact(this, false);
            if ( shadowArtifact != null )
            {
                releaseTimeSliceReadLock();
                shadowArtifact.checkExists();
                return;
            }
        }
        try
        {
            checkExists();
        }
        finally
        {
            if ( repository.isTimeSliceActive() && !isShadowArtifact() )
            {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected final void checkExistOnArtifact(MDFObjectImpl artefact)
    {
        artefact.checkExists();
    }


    /**
     * Removed objects pass without an access check. A time slice shadow transfer also skips the
     * write access check.
     */
    protected void operationStarted(boolean timeSliceShadowTransfer)
    {
        if (!refIsRemoved())
        {
            if (!hasWriteAccess() && !timeSliceShadowTransfer)
            {
                boolean editableContext;
                if (!timeSliceShadowTransfer)
                {
                    editableContext = refIsAllowedToChange();
                }
                else
                {
                    editableContext = ModifiableUtils.isEditableContext(this);
                }
                if (!editableContext)
                    throw new GIllegalModelAccessException(MessageFormat.format("Object is not allowed to change (DB:{0} Authority:{1}). Last refused actions: {2}",
                            editableContext, hasWriteAccess(), formatLastRefusedActions(repository.getLastActionRefusedEvents())), this);
            }
        }
        super.operationStarted();
    }
    
    @Override
    public void operationStarted()
    {
        operationStarted(false);
    }
    
    /**
     * Formats the refused-action events as a braced, comma-separated list. For example, two events
     * a and b give "{a, b}", and an empty array gives "{}".
     */
    private String formatLastRefusedActions(final MDFRefusedActionEvent[] lastActionRefusedEvents)
    {
        final StringBuffer sb = new StringBuffer("{");
        if ( lastActionRefusedEvents.length > 0 )
        {
            sb.append(lastActionRefusedEvents[0]);
            for ( int i = 1 ; i < lastActionRefusedEvents.length ; i ++ )
            {
                sb.append(", ");
                sb.append(lastActionRefusedEvents[i]);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    protected void operationStarted(String attributeName)
    {
        checkAccess(attributeName);
        super.operationStarted();
    }
    
    protected void checkAccess(String attributeName)
    {
        if (!refIsRemoved())
        {
            if ( !refIsAllowedToChange(attributeName) )
            {
                throw new GIllegalModelAccessException("Attribute is not allowed to change ("+attributeName+").  Last refused actions: "+
                        formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);
            }
        }
    }

    @Deprecated
    protected void operationStarted4Attribute(String attributeName, Object oldValue, Object newValue)
    {
        operationStarted4Attribute(attributeName,oldValue,newValue,false);
    }
    
    @Deprecated
    protected void operationStarted4Attribute(String attributeName, Object oldValue, Object newValue, boolean isMarkerAttribute)
    {
        // avoid excessive access checks
        if ( (oldValue != null || newValue != null ))
        {
            if ( oldValue==null || !oldValue.equals(newValue) )
            {
                // check if we should change
                mdfCheckAccess4Attribute(attributeName, oldValue, newValue, isMarkerAttribute);
            }
        }
        super.operationStarted();
    }

    /**
     * Returns false when the change must be silently stopped, and throws when access is denied.
     * Unchanged values skip all checks.
     */
    protected boolean operationStarted4Attribute(final MDFAttributeInfo attribute, Object oldValue, Object newValue)
    {
        // avoid excessive access checks
        if ( (oldValue != null || newValue != null ))
        {
            if ( oldValue==null || !oldValue.equals(newValue) )
            {
        // ordinals follow the declaration order of the attribute kinds
        switch(attribute.getAttributeKind().ordinal()) {
            case 0:
                        if(!mdfCheckCheckoutStateForAttributeChange())
                        {
                            return false; // stop operation
                        }
                        
                        if ( MDFObjectUtil.hasInvisibleReuse(this) )
                {
                    throw new InvisibleReuseException(this);
                }
                break;
            // Case 2 stops a non-marker context attribute change in a non-changeable context,
            // unless the object is scheduled for removal.
            case 2:
                // context attributes need a changeable context
                        if(!attribute.isMarkerAttribute()&& !mdfContextAttributesChangable(attribute.getName()))
                {
                    if(!isScheduledForRemove())
                    {
                        return false; // stop operation
                    }
                }
            
                break;
            default:
                break;
        }
            
            
            if(!mdfArtifactIsChangeableBecauseOfOwnership(attribute.getName()))
                mdfReportMissingOwnership(this, attribute.getName());
                
                // check if we should change
                mdfCheckAccess4Attribute(attribute.getName(), oldValue, newValue, attribute.isMarkerAttribute());
            }
        }
        super.operationStarted();
        return true;
    }
    
    /**
     * In normal mode a refused change throws. In collecting mode (an ignore-result object exists
     * and the repository is writable) the attribute change is recorded per object instead, and the
     * operation continues.
     */
    protected void mdfCheckAccess4Attribute(String attributeName, Object oldValue, Object newValue, boolean isMarkerAttribute)
    {
        if (!mdfIsAllowedToChangeAttribute(attributeName, isMarkerAttribute))
        {
            if ( !isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
            {
                throw new GIllegalModelAccessException("Attribute is not allowed to change ("+attributeName+").  Last refused actions: "+
                    formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);                
            }
            else
            {
                final MDFObjectWrapper objectWrapper = MDFObjectWrapper.wrap(this);
                List attributeSet =  repository._ignoreCheckInStatedAndLocksResult.changedAttributeValues.get(objectWrapper);
                if ( attributeSet == null )
                {
                    attributeSet = new ArrayList();
                    repository._ignoreCheckInStatedAndLocksResult.changedAttributeValues.put(objectWrapper,attributeSet);
                }
                attributeSet.add(new AttributeValue(attributeName,oldValue,newValue));
            }
        }
    }
    
    private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
    {
        if ( repository._ignoreCheckInStatedAndLocksResult != null && !repository.isReadOnly() )
        {
            return true;
        }
        else
        {
            return false;
        }        
    }
    
    private boolean mdfIsAllowedToChangeAttribute(String name, boolean isMarkerAttribute )
    {
        if (repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(name, isMarkerAttribute);
    }

    private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(String name, boolean isMarkerAttribute)
    {
        if(isMarkerAttribute && repository.isMarkerAttributeSetting())
        {
            return true;
        }

        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(!refIsLockedByCurrentUser())
            {
                if(!refIsNewObjectAndNotIllegal())
                {
                    if(name != null && refGetClass().hasWriteAccessIfNothingLocked(name))
                    {
                        return true;
                    }
                    ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                    
                    if ( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);

                    return false;
                }
            }
        }

        return true;
    }

    protected void operationStarted4Relation(String relationRoleName, int size, Object oldTarget, Object newTarget)
    {
        mdfCheckAccess4Relation(relationRoleName, size, oldTarget, newTarget);
        super.operationStarted();
    }
    
    /**
     * Ownership is checked before the lock state. In collecting mode a replaced target is logged
     * as a removal at index -1 plus an addition at size; a plain removal is logged at size.
     */
    protected void mdfCheckAccess4Relation(String relationRoleName, int size, Object oldTarget, Object newTarget)
    {
        if (refIsRemoved())
            return;

        mdfCheckOwnerShip4Relation(this, relationRoleName, oldTarget, newTarget);
        
        if ( !mdfIsAllowedToChangeRelation(relationRoleName) )
        {
            if ( !isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
            {
                throw new GIllegalModelAccessException("Relation is not allowed to change ("+relationRoleName+").  Last refused actions: "+
                        formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);                
            }
            else
            {
                if ( newTarget instanceof MDFObject )
                {
                    if ( oldTarget instanceof MDFObject )
                    {
                        repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this),
                                                                                relationRoleName,-1,MDFObjectWrapper.wrap((MDFObject)oldTarget));
                    }
                    repository._ignoreCheckInStatedAndLocksResult.putAddedRelation(MDFObjectWrapper.wrap(this),
                             relationRoleName,size,MDFObjectWrapper.wrap((MDFObject)newTarget));
                }
                else if (oldTarget instanceof MDFObject)
                {
                    repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this),
                                relationRoleName,size,MDFObjectWrapper.wrap((MDFObject)oldTarget));
                }              
            }
        }        
    }
    
    private boolean mdfIsAllowedToChangeRelation(String name)
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(name);
    }

    /**
     * Access is granted by an exclusive lock, by a shared lock where the role allows one, by the
     * object being new, or by write-if-nothing-locked. The missing state recorded is LOCKED when a
     * shared lock would not suffice, and SHARED_LOCKED when it would suffice but is not held.
     */
    private boolean mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(String name)
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(!refIsLockedByCurrentUser())
            {
                boolean sharedLocked = true;
                final boolean sharedLockSufficient = MDFObjectUtil.isAllowedToChangeWithSharedLock(this,name);
                if ( sharedLockSufficient )
                {
                    sharedLocked = refIsSharedLockedByCurrentUser();
                }
                if ( !sharedLockSufficient || !sharedLocked )
                {
                    if (!refIsNewObjectAndNotIllegal())
                    {
                        if(name != null && refGetClass().hasWriteAccessIfNothingLocked(name))
                        {
                            return true;
                        }
                        ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);

                        if ( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
                        {
                            if ( sharedLocked )
                            {
                                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),ModifiableState.LOCKED);
                            }
                            else
                            {
                                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),ModifiableState.SHARED_LOCKED);                                
                            }
                        }
                        
                        return false;
                    }
                }
            }
        }
        return true;
    }    
    
    @Override
    public boolean refIsAllowedToChange()
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsAllowedToChangeIgnoringRepositoryReadOnly();
    }    
    
    @Override
    public boolean refIsAllowedToChangeConsiderSharedLock()
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
    } 
    
    /**
     * A lock alone is not enough; the object must also be checked out. Unlocked new objects are
     * allowed.
     */
    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsLockedByCurrentUser())
            {
                return isCheckedout();
            }

            if(!refIsNewObject())
            {
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }
    
    public boolean refIsLockedOrNewIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsLockedByCurrentUser())
            {
                return true;
            }

            if(!refIsNewObject())
            {
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }
    
    public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsSharedLockedByCurrentUser())
            {
                return true;
            }

            if(!refIsNewObject())
            {
                return false;
            }

        }
        return true;
    }
    
    /**
     * A new object still counts as not new when the database flags its XMI-id element as not new
     * after an illegal model change. A missing XMI id, element or database keeps the plain result.
     */
    public boolean refIsNewObjectAndNotIllegal() 
    {
        final boolean result = refIsNewObject();
        if ( !result )
        {
            return result;
        }
        
        if ( _xmiId == null )
        {
            return result;
        }
        
        final MDFObject elementByXmiId = repository.getElementByXmiId(_xmiId);
        if ( elementByXmiId == null )
        {
            return result;
        }

        IMDFModelAccess db = repository.getDB();
        if ( db == null )
        {
            return result;
        }
        
        final boolean noNewObjectIfIllegalModelChange = db.isNoNewObjectIfIllegalModelChange(elementByXmiId);
        return noNewObjectIfIllegalModelChange ? false : result;
    }
    
    /**
     * A lock about to be taken by the current user counts as held. Without a database, or for
     * removed objects, the result is false.
     */
    @Override
    public boolean refIsLockedByCurrentUser()
    {
        if(refIsAboutToBeLockedByCurrentUser()) return true;
        
        if(refIsLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isLockedByCurrentUser(getXMIID());
            }
        }

        return false;
    }  
    
    private boolean refIsAboutToBeLockedByCurrentUser()
    {
        return isAboutToBeLockedByCurrentUser( mdfGetOutermostPackage(),mdfGetXMIID(),this);
    }    

    public static boolean isAboutToBeLockedByCurrentUser(final MDFOutermostPackage target, String xmiId,MDFObjectImpl obj)
    {
        return (new NormalLockRefIsAboutToBeLockedHandler()).isAboutToBeLockedByCurrentUser(target,xmiId,obj);
    }
    
    @Override
    public boolean refIsSharedLockedByCurrentUser()
    {
        if(refIsAboutToBeSharedLockedByCurrentUser()) return true;
        
        if(refIsSharedLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isSharedLockedByCurrentUser(getXMIID());
            }
        }

        return false;
    }
    
    private boolean refIsAboutToBeSharedLockedByCurrentUser()
    {
        return isAboutToBeSharedLockedByCurrentUser( mdfGetOutermostPackage(),mdfGetXMIID(),this);
    }  

    public static boolean isAboutToBeSharedLockedByCurrentUser(final MDFOutermostPackage target, String xmiId, MDFObjectImpl obj)
    {
        return (new SharedLockRefIsAboutToBeLockedHandler()).isAboutToBeLockedByCurrentUser(target,xmiId,obj);
    }
    
    @Override
    public boolean refIsSharedLockedByOtherUser()
    {
        if(refIsSharedLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isSharedLockedByOtherUser(getXMIID());
            }
        }

        return false;
    }
    
    @Override
    public boolean refIsSharedLockedByAnyUser()
    {
        return isSharedLocked();
    }

    @Override
    public boolean refIsAllowedToChange(String attributeName)
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsAllowedToChangeIgnoringRepositoryReadOnly(attributeName);
    }    
    
    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(String attributeName)
    {
        if(repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser() && 
                (!MDFObjectUtil.isAllowedToChangeWithSharedLock(this,attributeName) || !refIsSharedLockedByCurrentUser()))
        {
            if(!refIsNewObject())
            {
                if(attributeName != null && refGetClass().hasWriteAccessIfNothingLocked(attributeName))
                {
                    return true;
                }
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }

    /**
     * An object without an XMI id is always new. Without a database, isNewObject also treats every
     * object as new.
     */
    @Override
    public boolean refIsNewObject()
    {
        boolean newObject = false;

        if(mdfGetXMIID() == null)
        {
            newObject = true;
        }
        else
        {
            newObject = isNewObject( repository, getXMIID());
        }
        return newObject;
    }

    public static boolean isNewObject(final MDFOutermostPackageImpl mdfopi, String xmiId)
    {
        IMDFModelAccess db = mdfopi.getDB();

        if(db != null)
        {
            return db.isNewObject(xmiId);
        }
        return true;
    }

    @Override
    public boolean refIsLockedByAnyUser()
    {
        return isLocked();
    }
}
