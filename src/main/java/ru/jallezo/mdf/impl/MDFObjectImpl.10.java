package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * Base for MDF model elements that carry a UUID and an optional MDF container. Handles deletion,
 * reuse linking and revision morphing, and checks checkout rules when a relation changes.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
    protected String _uuid = null;

    protected MContainer<?> _mdfContainer;

    /**
     * Removes only this reuse of the element. A container root under reusable-container support is
     * detached from everything in its parent container. Any other element is unlinked from its
     * immediate composite.
     */
    private void internalMDFDeleteReusage() {
        checkExists();

        try {
            operationStarted();

            if (mdfGetOutermostPackage().hasReusableContainerSupport()
                && mdfIsMDFContainerRoot()
                )
            {
                internalMDFDeleteContainerRootReusage();
            } else
            {
                MDFObject immediateComposite = refImmediateComposite();
                String immediateCompositeAttribute = mdfGetImmediateCompositeAttribute();

                if ((immediateComposite != null) && (immediateCompositeAttribute != null)) {
                    Object values = immediateComposite.mdfGetValue(immediateCompositeAttribute);

                    // A many-valued composite attribute holds a collection, so only this element
                    // is removed from it. A single-valued one is cleared to null.
                    if (values instanceof Collection) {
                        ((Collection) values).remove(this);
                    } else {
                        immediateComposite.mdfSetValue(immediateCompositeAttribute, null);
                    }
                }
            }
        }
        finally {
            operationFinished();
        }
    }

    /**
     * Detaches a container root from its parent container. It clears every composite association
     * end, over this class and all its supertypes, that points at an object in the parent
     * container.
     */
    private void internalMDFDeleteContainerRootReusage() {
        MContainer<?> parentContainer = mdfGetMDFContainer() != null
        ? mdfGetMDFContainer().mdfGetParentContainer()
        : null;

        if (parentContainer != null) {
            MofClass mc = (MofClass) refMetaObject();
            // Breadth-first walk over the supertype graph. The set both collects the classes and
            // stops a class reached by several paths from being expanded again.
            Set set = new HashSet();
            set.add(mc);

            LinkedList supertypes = new LinkedList(mc.getSupertypes());

            while (!supertypes.isEmpty()) {
                MofClass superCls = (MofClass) supertypes.removeFirst();

                if (set.add(superCls)) {
                    supertypes.addAll(superCls.getSupertypes());
                }
            }

            for (Iterator clsIter = set.iterator(); clsIter.hasNext();) {
                MofClass curCls = (MofClass) clsIter.next();

                for (Iterator featIter = curCls.getTypedElements().iterator();
                    featIter.hasNext();)
                {
                    Object feat = featIter.next();

                    if (feat instanceof AssociationEnd) {
                        AssociationEnd aend = (AssociationEnd) feat;
                        Association assoc = (Association) aend.getContainer();

                        for (Iterator enditer = assoc.getContents().iterator();
                            enditer.hasNext();)
                        {
                            Object o = enditer.next();

                            // Only the opposite end's aggregation matters here. A COMPOSITE there
                            // means the value read through that end's name is this object's
                            // composite owner.
                            if ((o != aend) && (o instanceof AssociationEnd)) {
                                AssociationEnd oAssEnd = (AssociationEnd) o;

                                if (oAssEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                                    Object val = mdfGetValue(oAssEnd.getName());

                                    if (val instanceof Collection) {
                                        for (Iterator objIter = ((Collection) val).iterator();
                                            objIter.hasNext();)
                                        {
                                            Object obj = objIter.next();

                                            if (
                                                (obj instanceof MDFObject) &&
                                                (((MDFObject) obj).mdfGetMDFContainer() == parentContainer)
                                            )
                                            {
                                                // Removing through the iterator keeps the live
                                                // collection's iteration valid. Calling remove on
                                                // the collection itself inside this loop would break
                                                // it.
                                                objIter.remove();
                                            }
                                        }
                                    } else if (
                                        (val instanceof MDFObject) &&
                                        (((MDFObject) val).mdfGetMDFContainer() == parentContainer)
                                    )
                                    {
                                        mdfSetValue(oAssEnd.getName(), null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If the parent link is still set after the association cleanup, a warning is logged. The
        // link is then cut by force, so the root never stays in the container hierarchy.
        if (mdfIsMDFContainerRoot() && (mdfGetMDFContainer() != null) &&
            (mdfGetMDFContainer().mdfGetParentContainer() != null)
        )
        {
            Log.warning(
                "Object with UUID {0} was deleted but not removed from container hierarchy",
                new Object[] { getUUID() }
            );
            mdfGetMDFContainer().mdfSetParentContainer(null);
        }
    }

    /**
     * Deletes this element and, recursively, its whole contained tree. The invisibility checks run
     * first with authority management enabled. They are skipped while the repository is in cleanup
     * state.
     */
    private void internalMDFDeleteInContext() {
        checkExists();

        if (!repository.isInCleanupState()) {
            try (MDFAutoCloseable close = repository.execWithAuthorityManagementEnabled()) {
                // During an unload, missing read access and invisible contents do not block the
                // delete. Invisible context reuse still does.
                if (!repository.isInUnload() && (!hasReadAccess() || mdfContainsInvisbleElementContents())) {
                    throw new InvisibleChildrenException(this);
                }
                if (MDFObjectUtil.hasInvisibleContextReuse(this)) {
                    throw new InvisibleContextReuseException(this);
                }
            }
        }

        try {
            operationStarted(true);

            if (mdfGetOutermostPackage().hasReusableContainerSupport() && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootReusage();
            }
            // Runs before cleanup, because it needs _uuid and the checked-out state of this
            // element.
            handleNotLatestRevisionStatus(_uuid);

            List outgoingObjects = new ArrayList();

            // Children are collected and deleted with authority checks and scope disabled. Without
            // that, elements hidden from the current user would survive their parent.
            try (MDFAutoCloseable close = repository.execWithAuthorityManagementDisabled();
                 MDFAutoCloseable close2 = repository.getMdfScopeHandler().execWithDisabledScope())
            {
                // The list is a copy, so child deletes can change the live contents without
                // disturbing this loop.
                outgoingObjects.addAll(mdfGetElementContents());
                // Removes only the first null entry.
                outgoingObjects.remove(null);

                for (Iterator it = outgoingObjects.iterator(); it.hasNext();)
                {
                    // The cast assumes every non-null element content is an MDFObjectImpl. Any
                    // other type throws ClassCastException.
                    MDFObjectImpl obj = (MDFObjectImpl) ((MDFObject) it.next());
                    obj.mdfDeleteInContextWithoutSync();
                }
            }

            // A container root has no composite parent link to remove here. Its container links
            // were cleared above.
            if (!mdfIsMDFContainerRoot()) {
                MDFObjectUtil.removeFromParent(this);
            }

            try (MDFAutoCloseable close = repository.execWithDisabledSyncContainers();
                 MDFAutoCloseable close2 = repository.getMdfScopeHandler().execWithDisabledScope())
            {
                try (MDFAutoCloseable close3 = repository.execWithAllowedReadOnlyChange()) {
                    cleanup();
                }
            }
            // Steps after cleanup: the name uniqueness suffix is reset, then the removal is logged
            // and recorded for redo.
            repository.removeLastParentObject(this);

            mdfSetNameUniquenessSuffix(null);

            logRemove();

            internalRedoRemove();
        }
        finally {
            operationFinished();
        }
    }

    /**
     * After a checked-out root that is not yet in the database is deleted, all its predecessor
     * reuses are marked as newest revision again. It returns early without reusable-container
     * support, when the element is not checked out or already checked out in the DB, when the
     * revision is null, relative or 0, and when the UUID is not a root.
     */
    private void handleNotLatestRevisionStatus(String uuidText) {
        MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        if (!op.hasReusableContainerSupport()) {
            return;
        }

        if (!mdfIsCheckedOut() || mdfIsCheckedOutInDB()) {
            return;
        }

        ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(uuidText);
        if (uuid.isRevisionNullOrRelativeRevision() || uuid.getRevisionAsNumber() == 0) {
            return;
        }

        if (!uuid.isRoot()) {
            return;
        }

        // The undo status flags are extended with 64 only while the status is changed. The backup
        // is restored in finally, even if the lookup throws.
        int backup = op.getObjectStatusFlagConsideredForUndo();
        try {
            op.addObjectStatusFlagConsideredForUndo(64);
            Set<MDFObject> allOldReuses = MDFObjectUtil.getGetAllPredecessorReuses(op, uuid);

            for (MDFObject curReuse : allOldReuses) {
                ((CheckedOutInDatabaseState) curReuse).setNewestRevisionStatus(true);
            }
        }
        finally {
            op.setObjectStatusFlagConsideredForUndo(backup);
        }
    }

    @Override
    public void mdfDeleteAll() {
        repository.runAuthorityManagementDisabled(new Runnable()
        {
            @Override
            public void run() {
                internalMDFDeleteAll();
            }
        });
    }

    @Override
    public void mdfDeleteInContext() {
        // Flag 512 is added to the undo status flags for the whole delete. The prior value is
        // restored in finally.
        int backup = repository.getObjectStatusFlagConsideredForUndo();

        try {
            repository.addObjectStatusFlagConsideredForUndo(512);
            IMDFModelAccess access = repository.getDB();
            // With dynamic load on, unresolved proxies under this element are first loaded to full
            // depth. Otherwise children not yet in memory would escape the recursive delete. A
            // failed load aborts the delete with its exception.
            if ((access instanceof IAdaptable) &&
                access.getDatabaseSupportKnowledge().isDynamicLoadActivated()
            )
            {
                IDynamicLoadService dynLoads = access.getDynamicLoadService();
                if (dynLoads.anyUnresolvedProxiesBelow(this, Integer.MAX_VALUE, true)) {
                    IStatus result = dynLoads.loadObjects(
                        (IAdaptable) access,
                        getXMIID(),
                        Integer.MAX_VALUE,
                        StrategyHint.LoadCompositeTreeBoundaries,
                        new NullProgressMonitor()
                    );
                    if (!result.isOK()) {
                        throw new MDFRuntimeException(result.getException());
                    }
                }
            }
            repository.runAuthorityManagementDisabled(new Runnable()
            {
                @Override
                public void run() {
                    // When lock results are collected instead of enforced, a missing tree lock on
                    // this element is recorded rather than thrown.
                    if (repository.isCheckAccess() && repository.isCheckLockState() &&
                        isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
                        && (!ModifiableUtils.isTreeLocked(MDFObjectImpl.this)))
                    {
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                            MDFObjectWrapper.wrap(MDFObjectImpl.this),
                            ModifiableState.TREE_LOCKED
                        );
                    }
                    // The tree is marked as scheduled for remove before deletion. Later relation
                    // checks see that flag and allow link changes on these objects. For a reuse
                    // unit, only core and boundary members whose composite is the matching
                    // integration are marked as well.
                    markChildrenAsScheduledForRemove(MDFObjectImpl.this);
                    if (MDFObjectImpl.this instanceof MDFReuseUnit) {
                        MDFReuseUnit rootUnit = (MDFReuseUnit) MDFObjectImpl.this;
                        Collection<? extends MDFObject> coreReuseUnitContents = rootUnit.mdfGetReuseUnitCore();
                        for (MDFObject curChild : coreReuseUnitContents) {
                            if (curChild.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
                                markChildrenAsScheduledForRemove(curChild);
                            }
                        }
                        Collection<? extends MDFObject> boundaryReuseUnitContents = rootUnit.mdfGetReuseUnitBoundary();
                        for (MDFObject curChild : boundaryReuseUnitContents) {
                            if (curChild.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
                                markChildrenAsScheduledForRemove(curChild);
                            }
                        }   
                    }

                    internalMDFDeleteInContext();
                }
            });
        }
        finally {
            repository.setObjectStatusFlagConsideredForUndo(backup);
        }
    }

    /**
     * Records a missing tree lock only in collect mode. Otherwise it does nothing.
     */
    public void addMissingTreeLockState()
    {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() &&
            (!ModifiableUtils.isTreeLocked(this)))
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                MDFObjectWrapper.wrap(this),
                ModifiableState.TREE_LOCKED
            );
        }
    }
    /**
     * Records a missing shared lock only in collect mode, and only if the element is neither
     * locked nor shared-locked.
     */
    public void addMissingSharedLockState() {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() &&
            (!ModifiableUtils.isLockedOrSharedLocked(this)))
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                MDFObjectWrapper.wrap(this),
                ModifiableState.SHARED_LOCKED
            );
        }
    }

    /**
     * Marks the given object and, through executeForChild, its children. Every one must be a
     * CheckedOutInDatabaseState, or a ClassCastException follows.
     */
    private void markChildrenAsScheduledForRemove(final MDFObject curChild) {
        CheckedOutInDatabaseState checkedOutCurChild =
            (CheckedOutInDatabaseState) curChild;
        checkedOutCurChild.setScheduledForRemove(true);

        MDFObjectUtil.executeForChild(curChild, new CallableAdapter<Boolean, MDFObject, RuntimeException>() {
            @Override
            public Boolean call() {
                ((CheckedOutInDatabaseState) _input).setScheduledForRemove(true);
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Used for child deletes inside a parent delete. Container sync stays off, so it runs once for
     * the whole tree and not per child.
     */
    public void mdfDeleteInContextWithoutSync() {
        repository.runAuthorityManagementDisabled(new ICallable<Void, RuntimeException>()
        {
            @Override
            public Void call() {
                repository.runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {
                        @Override
                        public Void call() {
                            internalMDFDeleteInContext();
                            return null;
                        }
                    });
                return null;
            }
        });
    }

    @Override
    public void mdfDeleteReusage() {
        repository.runAuthorityManagementDisabled(new Runnable()
        {
            @Override
            public void run() {
                internalMDFDeleteReusage();
            }
        });
    }

    /**
     * Links across containers. An element from a type container, or one with no container, is
     * prepared as a reuse inside this instance container, and that copy is returned. A free
     * instance container root that is not the model root is hung under this container. Otherwise
     * null is returned and the element is linked as it is.
     */
    protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl element) {
        if (mdfGetMDFContainer() != element.mdfGetMDFContainer()) {
            if (mdfGetMDFContainer() instanceof MContainerInstance &&
                (element.mdfGetMDFContainer() instanceof MContainerType ||
                    element.mdfGetMDFContainer() == null)
            )
            {
                return element.mdfPrepareForReusage(mdfGetMDFContainer(), this);
            } else if (
                (element.mdfGetMDFContainer() instanceof MContainerInstance) &&
                !element.mdfIsModelRoot() &&
                (element.mdfGetMDFContainer().mdfGetParentContainer() == null) &&
                element.mdfIsMDFContainerRoot() &&
                (((mdfGetMDFContainer() != null) || ensureMDFContainer()))
            )
            {
                element.mdfGetMDFContainer().mdfSetParentContainer(mdfGetMDFContainer());
            }
        }
        return null;
    }

    /**
     * Creates and joins the container named by a non-empty context UUID, but only for a non-root
     * UUID. It returns false in every case.
     */
    private boolean ensureMDFContainer() {
        ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(getUUID());

        if ((uuid.getContextUUID() != null) && (uuid.getContextUUID().length() > 0) &&
            !uuid.isRoot()
        )
        {
            _mdfContainer = mdfGetOutermostPackage().getOrCreateMDFContainer(
                uuid.getContextUUID()
            );
            _mdfContainer.mdfAddContainedElement(this);
        }
        return false;
    }

    protected void internalMorphSingleElementToRevisionBranch(
        Object singleElement,
        IRevisionIncrementor r,
        String rootUUID)
    {
        if (singleElement instanceof MDFObjectImpl) {
            MDFObjectImpl prepared = (MDFObjectImpl) singleElement;

            // Only a container root from another container is morphed. Its root morph carries its
            // own contents along.
            if (prepared.mdfIsMDFContainerRoot()) {
                if (mdfGetMDFContainer() != prepared.mdfGetMDFContainer()) {
                    prepared.mdfMorphToRevisionBranch(r, rootUUID, false, true);
                }
            }
        }
    }

    protected void internalMorphCollectionToRevisionBranch(
        Collection<?> collection,
        IRevisionIncrementor r,
        String rootUUID)
    {
        if (collection != null) {
            // toArray gives a snapshot, because morphing can change the collection while it is
            // being walked.
            for (Object singleElement : collection.toArray()) {
                internalMorphSingleElementToRevisionBranch(
                    singleElement,
                    r,
                    rootUUID
                );
            }
        }
    }

    /**
     * A related element that still sits in a type container becomes an instance inside this
     * element's container. The cast expects an MDFObjectImpl for any non-null value.
     */
    protected void internalMorphRelatedObjectInstance(Object relatedObject) {
        if (relatedObject != null) {
            MDFObjectImpl related = (MDFObjectImpl) relatedObject;
            if (
                (mdfGetMDFContainer() != related.mdfGetMDFContainer()) &&
                (related.mdfGetMDFContainer() instanceof MContainerType)
            )
            {
                related.morphToInstance(mdfGetMDFContainer());
            }
        }
    }

    protected void internalMorphRelatedListToInstance(Collection<?> collection) {
        if (collection != null) {
            for (Object obj : collection.toArray()) {
                if (obj instanceof MDFObjectImpl) {
                    MDFObjectImpl related = (MDFObjectImpl) obj;
                    if (
                        (mdfGetMDFContainer() != related.mdfGetMDFContainer()) &&
                        (related.mdfGetMDFContainer() instanceof MContainerType)
                    )
                    {
                        related.morphToInstance(mdfGetMDFContainer());
                    }
                }
            }
        }
    }

    @Override
    public RefPackage refImmediatePackage() {
        return refGetClass().refImmediatePackage();
    }

    @Override
    public RefPackage refOutermostPackage() {
        return refGetClass().refOutermostPackage();
    }

    @Override
    public RefObject refMetaObject() {
        return refGetClass().refMetaObject();
    }

    @Override
    public void refSetValue(String aName, Object aValue)
    {
        mdfSetValue(aName, aValue);
    }

    @Override
    public Object refGetValue(String aName)
    {
        return mdfGetValue(aName);
    }

    /**
     * Checks that a relation may move from the old parent to the new one. The nearest common
     * parent and any shared reuse-unit parent must be checked out and writable. In collect mode,
     * missing checkouts are recorded instead of thrown. Nothing is checked when access checks are
     * off.
     */
    protected void checkNearestCommonParentForCheckout(
        MDFObject oldParentObject,
        MDFObject newParentObject,
        boolean onePartOfLinkCheckedOut,
        boolean relationHasBeenChanged)
    {
        if (!repository.isCheckAccess()) {
            return;
        }

        MDFObject nearestCommonParentObject = null;
        Set oldObjectsReuseUnits;
        Set newObjectsReuseUnits;
        if ((oldParentObject != null) && (newParentObject != null)) {
            // If one end is already checked out, the old parent counts as the common parent. Both
            // core and boundary reuse units are then compared.
            if (onePartOfLinkCheckedOut) {
                nearestCommonParentObject = oldParentObject;
                oldObjectsReuseUnits = new HashSet(
                    oldParentObject.mdfGetCoreOfReuseUnits()
                );
                newObjectsReuseUnits = new HashSet(
                    newParentObject.mdfGetCoreOfReuseUnits()
                );
                oldObjectsReuseUnits.addAll(oldParentObject.mdfGetBoundaryOfReuseUnits());
                newObjectsReuseUnits.addAll(newParentObject.mdfGetBoundaryOfReuseUnits());
            } else {
                NearestCommonParentFinder f = new NearestCommonParentFinder(
                    oldParentObject,
                    newParentObject
                );

                nearestCommonParentObject = f.getNearestCommonParent();
                oldObjectsReuseUnits = f.getReuseUnitsOfSource();
                newObjectsReuseUnits = f.getReuseUnitsOfTarget();
            }

            // Every pair of old and new reuse units is checked. Any shared reuse-unit ancestor
            // that is checked in and not scheduled for remove blocks the change.
            for (Iterator iter = oldObjectsReuseUnits.iterator(); iter.hasNext();) {
                MDFReuseUnit oldObjectsReuseUnit = (MDFReuseUnit) iter.next();

                for (Iterator iter2 = newObjectsReuseUnits.iterator(); iter2.hasNext();) {
                    MDFReuseUnit newObjectsReuseUnit = (MDFReuseUnit) iter2.next();
                    MDFReuseUnit sharedReuseUnitParentObject = MDFObjectUtil.
                        getNearestCommonReuseUnitParent(
                            oldObjectsReuseUnit,
                            newObjectsReuseUnit
                        );
                    if ((sharedReuseUnitParentObject != null) &&
                        (!((MDFObject) sharedReuseUnitParentObject).mdfIsCheckedOut()) &&
                        (!((CheckedOutInDatabaseState) sharedReuseUnitParentObject).isScheduledForRemove())
                    )
                    {
                        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                            // When the storage ignores checkin states for illegal changes, nothing
                            // is recorded. The change just goes ahead.
                            if (!repository.
                                    isIgnoreCheckinStatesInStorageForIllegalChanges()
                                )
                            {
                                repository._ignoreCheckInStatedAndLocksResult.
                                    putMissingArtefactState(
                                    MDFObjectWrapper.wrap(sharedReuseUnitParentObject),
                                    ModifiableState.CHECKED_OUT
                                );
                            }
                        } else {
                            throw new MDFReuseUnitConstraintViolationException(
                                sharedReuseUnitParentObject,
                                oldParentObject,
                                "Relation not allowed to change, because " +
                                "it is part of checked in reuse unit"
                            );
                        }
                    }
                }
            }
        } else if (onePartOfLinkCheckedOut) {
            nearestCommonParentObject = oldParentObject;
        }

        if ((oldParentObject instanceof CheckedOutInDatabaseState)) {
            CheckedOutInDatabaseState sourceObjectState = (CheckedOutInDatabaseState)
                oldParentObject;

            // This reads as A || (B && C), because && binds tighter than ||. An old parent
            // scheduled for remove always allows the change. A new parent scheduled for remove
            // allows it only when neither end is checked out.
            if (sourceObjectState.isScheduledForRemove() ||
                (!onePartOfLinkCheckedOut && (newParentObject instanceof CheckedOutInDatabaseState)) &&
                    ((CheckedOutInDatabaseState) newParentObject).isScheduledForRemove()
            )
            {
                // objects scheduled for removal --> link can be changed
                return;
            }
        }
        if (nearestCommonParentObject != null) {
            if (MDFObjectUtil.hasInvisibleReuse(nearestCommonParentObject)) {
                throw new InvisibleReuseException(nearestCommonParentObject);
            }
            if (!nearestCommonParentObject.hasWriteAccess()) {
                throw new GIllegalModelAccessAuthorityException(
                    "Common parent is not writable to set relation",
                    nearestCommonParentObject
                );
            }
            if (!nearestCommonParentObject.mdfIsCheckedOut()) {
                // In collect mode, a missing checkout of the common parent ends the check here.
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                        repository._ignoreCheckInStatedAndLocksResult.
                            putMissingArtefactState(
                            MDFObjectWrapper.wrap(nearestCommonParentObject),
                            ModifiableState.CHECKED_OUT
                        );
                    }
                    return;
                }
                // A common parent that was recreated locally may be changed without a checkout.
                if (!((CheckedOutInDatabaseState) nearestCommonParentObject).isRecreatedLocally()
                )
                {
                    throw new GCheckOutViolationOfCommonParentException(
                        MessageFormat.format(
                            "The common parent with uuid {0} is not checked out",
                            new Object[] { nearestCommonParentObject.getUUID() }
                        ),
                        nearestCommonParentObject,
                        oldParentObject,
                        newParentObject
                    );
                }
            }
        }
    }
}
