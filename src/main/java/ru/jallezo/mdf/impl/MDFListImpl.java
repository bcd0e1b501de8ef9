/*
 * Backs one multi-valued feature of a model object with a delegate list that is created lazily.
 * The delegate starts as a small array list and is replaced by a cached variant once it grows past
 * SWITCH_THRESHOLD. It is swapped back when a removal brings it down to the threshold. While the
 * owner's outermost package has a time slice active and this list is not itself a shadow, reads
 * look for a shadow artifact under a time-slice read lock and forward to it, and writes create or
 * reuse that shadow and change only it. commit later replays the shadow's logged modifications
 * onto this list, or adopts the shadow's wrapped collection. A modifying call runs
 * operationStarted, then the bounds and addability checks, then the internal delegate helpers,
 * then the elementAdded or elementRemoved notifications to the owner.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GOutOfBoundsException;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.OutOfBoundsException;

import almeRel.TimeSliceLockedObject;
import almeRel.ModificationLoggingList;
import almeRel.CheckedOutInDatabaseState;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITrimmable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

/**
 * Implementation of a List feature. Supports undo.
 * Accessing performance of elements is optimized for small amounts. If a certain threshold, defined by SWITCH_THRESHOLD, is reached, the internal collection is switched from the MDFUnmanagedArrayList to the MDFUnmanagedCachedArrayList.
 */

@SuppressWarnings ("unchecked")
public abstract class MDFListImpl<E> extends TimeSliceLockedObject implements Cloneable, List, IShadowableObject, ITrimmable {
    // Read once when the class loads, from the system property mdf.collection.cache.threshold,
    // with 1000 as the default. With 1000, adding to a list of 1000 switches before the insert
    // (1000 + 1 > 1000). Removing from a list of 1001 switches back before the removal (1001 - 1
    // <= 1000).
    public static final int SWITCH_THRESHOLD = Integer.getInteger("mdf.collection.cache.threshold", 1000);

    // Passed to operationStarted. Only ADD, SET and REMOVE trigger the per-lock access checks
    // there; the other kinds go straight on to the repository notification.
    public enum OperationKind {
        ADD, SET, REMOVE, ADD_ALL, RETAIN_ALL, CLEAR
    }

    // Shared list with a null owner and collection id -1, passed as the list argument when the
    // opposite object is asked whether it can take or release the owner. Its overrides replace
    // every base method that would dereference the null owner. Queries answer as an empty list,
    // and containsAll answers false even for an empty argument. Index-based access, including
    // listIterator(0), throws IndexOutOfBoundsException, and every add throws
    // IllegalArgumentException.
    private static final MDFListImpl EMPTY_LIST = new MDFListImpl(null, -1, false) {
        public Object[] toArray(Object a[]) {
            return new Object[0];
        }

        public Object[] toArray() {
            return new Object[0];
        }

        public List subList(int fromIndex, int toIndex) {
            throw new IndexOutOfBoundsException();
        }

        public int size() {
            return 0;
        }

        public Object set(int index, Object element) {
            throw new IndexOutOfBoundsException();
        }

        public boolean retainAll(Collection c) {
            return false;
        }

        public boolean removeAll(Collection c) {
            return false;
        }

        public Object remove(int index) {
            throw new IndexOutOfBoundsException();
        }

        public boolean remove(Object o) {
            return false;
        }

        public ListIterator listIterator(int index) {
            throw new IndexOutOfBoundsException();
        }

        public ListIterator listIterator() {
            return Collections.emptyList().listIterator();
        }

        public int lastIndexOf(Object o) {
            return -1;
        }

        public Iterator iterator() {
            return Collections.emptyList().iterator();
        }

        public boolean isEmpty() {
            return true;
        }

        public int indexOf(Object o) {
            return -1;
        }

        public Object get(int index) {
            throw new IndexOutOfBoundsException();
        }

        public boolean containsAll(Collection c) {
            return false;
        }

        public boolean contains(Object o) {
            return false;
        }

        public boolean addAll(int index, Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        public boolean addAll(Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        public void add(int index, Object element) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        public boolean add(Object o) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        protected boolean hasProxys() {
            return false;
        }

        public boolean containsInvisibleElements() {
            return false;
        }

        public void trimToSize() {

        }

        public void removeProxy(String id) {

        }

        public Collection<?> internalGetList() {
            return Collections.emptyList();
        }

        // No owner exists here to ask about time slices, so the base class is told never to lock.
        @Override
        protected boolean needsTimeSliceLock() {
            return false;
        }
    };
    // Null until the first add through ensureUnmanagedListExist. For an ordinary list it holds an
    // MDFUnmanagedArrayList or an MDFUnmanagedCachedArrayList. For a shadow it holds the
    // ModificationLoggingList built by createShadow.
    IModificationCountProvidable<Object> unmanagedList = null;

    // Returns this object's own delegate itself, not a read-only view, and does not forward to a
    // time-slice shadow.
    public IModificationCountProvidable<Object> getDelegate() {
        return unmanagedList;
    }

    // Handed to every owner callback so the owner can tell which of its features changed.
    protected final int _collectionId;
    // The value -1 means there is no opposite collection, and the opposite-side checks in
    // canBeElementAdded and canBeElementRemoved are then skipped.
    protected final int _oppositeCollectionId;
    protected final MDFObjectImpl _owner;

    // Lists start detached.
    private byte flags = DETACHED_FLAG;

    // Each flag is one bit of the flags byte. For example, a unique list that contains children
    // starts as DETACHED 0x08 | UNIQUE 0x01 | CONTAINS_CHILDREN 0x02 = 0x0B.
    private static final byte UNIQUE_FLAG = 0x01;
    private static final byte CONTAINS_CHILDREN_FLAG = 0x02;
    private static final byte OPPOSITE_TYPE_FLAG = 0x04;
    private static final byte DETACHED_FLAG = 0x08;
    private static final byte SWITCHED_FLAG = 0x10;
    private static final byte SHADOW_FLAG = 0x20;

    protected boolean isUnique() {
        if ((flags & UNIQUE_FLAG) == UNIQUE_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean containsChildren() {
        if ((flags & CONTAINS_CHILDREN_FLAG) == CONTAINS_CHILDREN_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isOppositeTypeOf() {
        if ((flags & OPPOSITE_TYPE_FLAG) == OPPOSITE_TYPE_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isDetached() {
        if ((flags & DETACHED_FLAG) == DETACHED_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    // Clears the bit by masking with its complement and narrowing back to byte. For example, 0x0B
    // becomes 0x03.
    protected void setDetached(boolean value) {
        if (value) {
            flags = (byte) (flags | DETACHED_FLAG);
        } else {
            flags = (byte) (flags & ~DETACHED_FLAG);
        }
    }

    protected boolean isSwitched() {
        if ((flags & SWITCHED_FLAG) == SWITCHED_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    // Must match the type of unmanagedList. switchToCachedList and both removeFromUnmanagedList
    // overloads set it together with the swap, and commit recomputes it from the installed
    // delegate.
    protected void setSwitched(boolean value) {
        if (value) {
            flags = (byte) (flags | SWITCHED_FLAG);
        } else {
            flags = (byte) (flags & ~SWITCHED_FLAG);
        }
    }

    // Used to look up relation info and to name this relation in access checks. It is null for
    // lists made by the first two constructors, and in that case operationStarted skips all lock
    // checks.
    protected String _roleName;
    protected String _oppositeRoleName;

    /**
     * Creates a list without an opposite collection.
     */
    public MDFListImpl(MDFObjectImpl owner, int collectionId, boolean unique) {
        // Passes -1 as the opposite id and null role names, so no opposite-side addability,
        // removability or lock checks happen for this list.
        this(owner, false, collectionId, null, -1, null, unique, false);
    }

    /**
     * Creates a list with an opposite collection.
     */
    public MDFListImpl(MDFObjectImpl owner, int collectionId, int oppositeCollectionId, boolean unique) {
        // Has an opposite id but no role names. The opposite side is still checked in
        // canBeElementAdded and canBeElementRemoved, but elementAdded never resets an opposite
        // feature.
        this(owner, false, collectionId, null, oppositeCollectionId, null, unique, false);
    }

    public MDFListImpl(MDFObjectImpl owner, boolean oppositeType, int collectionId, String roleName, int oppositeCollectionId, String oppositeRoleName, boolean unique) {
        this(owner, oppositeType, collectionId, roleName, oppositeCollectionId, oppositeRoleName, unique, false);
    }

    // The DETACHED bit set by the field initializer is kept, and the other bits are ORed in. No
    // delegate is created here.
    public MDFListImpl(MDFObjectImpl owner, boolean oppositeType, int collectionId, String roleName, int oppositeCollectionId, String oppositeRoleName, boolean unique, boolean containsChildren) {
        _owner = owner;
        _collectionId = collectionId;
        _roleName = roleName;
        _oppositeCollectionId = oppositeCollectionId;
        _oppositeRoleName = oppositeRoleName;
        if (unique) {
            flags = (byte) (flags | UNIQUE_FLAG);
        }
        if (containsChildren) {
            flags = (byte) (flags | CONTAINS_CHILDREN_FLAG);
        }
        if (oppositeType) {
            flags = (byte) (flags | OPPOSITE_TYPE_FLAG);
        }

    }

    protected final void checkNotNull(Object element) {
        if (element == null)
            throw new NullPointerException();
    }

    protected final void checkExists() {
        _owner.checkExists();
    }

    // Each element is validated as an addable element while it is gathered. Any duplicate, found
    // by equals, is rejected at once when the list is unique.
    protected final void checkCollection(Collection c) {
        HashSet temp = new HashSet();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (!temp.add(element) && isUnique())
                throw new DuplicateException(element, _owner, "there are doublicates in the collection");

            // Validates with index -1 and doopposite true, so the opposite object is asked as
            // well. In a non-unique list each copy of a duplicate is validated again.
            canBeElementAdded(element);
        }

        // Because of the check above, duplicates in a unique list never reach this point, so this
        // condition is always false here.
        if ((temp.size() < c.size()) && (isUnique()))
            throw new DuplicateException(null, _owner, "there are duplicates in the collection (unknown duplicates)");
    }

    /**
     * Checks the access rights required by the locks of the relation and tells the repository that an operation has started.
     * This method must be called at the beginning of any modifying method, before constraint checks and real operations on the internal collection.
     */
    protected final void operationStarted(OperationKind kind, int index, Object element, Object oppositeElement) {
        // Runs first, so an owner that no longer exists fails before any lock lookup or repository
        // notification.
        checkExists();
        // The two start paths exclude each other. When lock checking is on and relation info is
        // found, the repository is notified and the method returns. Otherwise the owner is
        // notified with the role name.
        if (_owner.repository.isCheckLockState()) {
            MDFRelationInfo relInfo = _roleName == null ? null : _owner.mdfGetClass().mdfGetRelationInfo(_roleName);
            if (relInfo != null) {
                switch (kind) {
                    case ADD:
                    case SET:
                    case REMOVE:
                         // Prefers element and falls back to oppositeElement. It is null when
                         // neither is a model object, and MDFAccessUtility then decides the
                         // required locks without a counterpart.
                         MDFObject oppositeObject = element instanceof MDFObject ? (MDFObject)element : oppositeElement instanceof MDFObject ? (MDFObject)oppositeElement : null;
                        Collection<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocks(_owner, oppositeObject, relInfo);
                        // Source-side locks check the owner's access for this role, using the
                        // caller's index and both elements. Target-side locks check the other
                        // object's access for the opposite role, with index -1 and the owner in
                        // the mirrored argument position.
                        for (MDFAccessUtility.Lock lock : locks) {
                            switch (lock) {
                                case SOURCE:
                                case SOURCE_SHARED:
                                     _owner.mdfCheckAccess4Relation(_roleName, index, element, oppositeElement);
                                    break;
                                case TARGET:
                                case TARGET_SHARED:
                                    // Skipped whenever relInfo.isToTargetIgnoreLockForRemove() is
                                    // true, for each of the three kinds that reach this switch.
                                    // The oppositeElement check below is not affected by that
                                    // flag.
                                    if (element instanceof MDFObject && !relInfo.isToTargetIgnoreLockForRemove()) {
                                        ((MDFObjectImpl)element).mdfCheckAccess4Relation(_oppositeRoleName, -1, _owner, null);
                                    }
                                    if (oppositeElement instanceof MDFObject) {
                                        ((MDFObjectImpl)oppositeElement).mdfCheckAccess4Relation(_oppositeRoleName, -1, null, _owner);
                                    }
                                    break;
                                default:
                                    // do nothing
                            }
                        }
                        break;
                    default: // do nothing
                }
                _owner.repository.operationStarted();
                return;
            }
        }

        _owner.operationStarted(_roleName);
    }

    // Closes either start path through the owner, whichever way operationStarted went.
    protected final void operationFinished() {
        _owner.operationFinished();
    }

    protected final void checkSameRepository(MDFObjectImpl element) {
        // Compares the outermost packages by identity, so two equal but distinct packages still
        // count as different repositories.
        if (_owner.mdfGetOutermostPackage() != element.mdfGetOutermostPackage()) {
            throw new ClosureViolationException(element, null, "not the same repository");
        }
    }

    protected final void checkNotContains(Object element) {
        // Goes through containedInUnmanagedList, so during a time slice it sees the shadow's
        // contents rather than the committed ones.
        if (containedInUnmanagedList(element))
            throw new DuplicateException(element, _owner);
    }

    /**
     * Internal method which just looks up the unmanagedList whether it contains the element or not. It does not check for uniqueness.
     */
    protected boolean containedInUnmanagedList(Object element) {
        // Every read helper follows this pattern. It takes the read lock, then looks up the shadow
        // without creating one (false). If a shadow exists, it releases the lock and asks the
        // shadow, whose shadow flag stops any further forwarding or locking. Otherwise the lock
        // stays held while the own delegate is read and is released in the finally block.
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
           aquireTimeSliceReadLock();
           MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
               releaseTimeSliceReadLock();
               return shadowArtifact.containedInUnmanagedList(element);
            }
        }
        boolean result = false;
        try {
            // A delegate that was never created is treated as not containing anything.
            result = unmanagedList != null && unmanagedList.contains(element);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
        return result;
    }

    /**
     * Internal method which just looks up the unmanagedList for its size.
     */
    protected int getSizeOfUnmanagedList() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getSizeOfUnmanagedList();
            }
        }
        int result = 0;
        try {
            // Answers 0 for a delegate that was never created.
            result = unmanagedList == null ? 0 : unmanagedList.size();
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
        return result;
    }

    /**
     * Internal method which just looks up the unmanagedList for its emptiness.
     */
    protected boolean isUnmanagedListEmpty() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.isUnmanagedListEmpty();
            }
        }
        boolean result = false;
        try {
            // Answers true for a delegate that was never created.
            result = unmanagedList == null || unmanagedList.isEmpty();
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
        return result;
    }

    protected void ensureUnmanagedListExist() {
        // Starts with capacity 1, so lists that stay small do not pay for a default-sized array.
        // createShadow relies on this method so that it never clones a null delegate.
        if (unmanagedList == null) {
            unmanagedList = new MDFUnmanagedArrayList(1);
        }
    }

    public void trimToSize() {
        // Applies only to this object's own delegate; it does not forward to a time-slice shadow.
        if(unmanagedList != null) {
            unmanagedList.trimToSize();
        }
    }

    protected boolean addToUnmanagedList(Object element) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        // The write path takes no read lock. getShadowArtifact(this, true) creates the shadow on
        // first use, and this list's own delegate stays unchanged until commit.
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            return outermost.<MDFListImpl>getShadowArtifact(this, true).addToUnmanagedList(element);
        }
        // The switch is checked before the insert because the test uses size + 1. The delegate
        // must already exist, which internalAdd and internalAddToUnmanagedList ensure.
        switchToCachedList();
        return unmanagedList.add(element);
    }

    protected void addToUnmanagedList(int index, Object element) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            outermost.<MDFListImpl>getShadowArtifact(this, true).addToUnmanagedList(index, element);
        } else {
            switchToCachedList();
            unmanagedList.add(index, element);
        }
    }

    // A shadow's delegate is a ModificationLoggingList, and commit casts it to that type. So a
    // shadow only asks the wrapper to cache its wrapped collection, while an ordinary list wraps
    // its current delegate in a new MDFUnmanagedCachedArrayList.
    private void switchToCachedList() {
        if (!isSwitched() && (unmanagedList.size() + 1) > SWITCH_THRESHOLD) {
            setSwitched(true);
            if (isShadowObject()) {
                ((ModificationLoggingList)unmanagedList).cacheWrappedCollection();
            } else {
                unmanagedList = new MDFUnmanagedCachedArrayList(unmanagedList);
            }
        }
    }

    protected Object removeFromUnmanagedList(int index) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            return outermost.<MDFListImpl>getShadowArtifact(this, true).removeFromUnmanagedList(index);
        }
        // Switches back before removing, based on the size after the removal. Unlike the Object
        // overload below, it needs an existing delegate.
        if (isSwitched() && (unmanagedList.size() - 1) <= SWITCH_THRESHOLD) {
            setSwitched(false);
            if (isShadowObject()) {
                ((ModificationLoggingList)unmanagedList).releaseCachedCollection();
            } else {
                unmanagedList = ((MDFUnmanagedCachedArrayList)unmanagedList).destroy();
            }
        }
        return unmanagedList.remove(index);
    }

    protected boolean removeFromUnmanagedList(Object element) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            return outermost.<MDFListImpl>getShadowArtifact(this, true).removeFromUnmanagedList(element);
        }
        // A null delegate or a missing element returns false without touching the switched state.
        // For example, 1001 elements minus one leaves 1000, which is at most 1000, so the cached
        // wrapper is dropped.
        if (unmanagedList != null && unmanagedList.remove(element)) {
            if (isSwitched() && unmanagedList.size() <= SWITCH_THRESHOLD) {
                setSwitched(false);
                if (isShadowObject()) {
                    ((ModificationLoggingList) unmanagedList).releaseCachedCollection();
                } else {
                    unmanagedList = ((MDFUnmanagedCachedArrayList) unmanagedList).destroy();
                }
            }
            return true;
        }
        return false;
    }

    protected void setToUnmanagedList(int idx, Object element) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            outermost.<MDFListImpl>getShadowArtifact(this, true).setToUnmanagedList(idx, element);
        } else {
            // Size does not change, so no switch check is needed. The delegate must exist and idx
            // must be in range.
            unmanagedList.set(idx, element);
        }
    }

    protected Object getFromUnmanagedList(int idx) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getFromUnmanagedList(idx);
            }
        }
        try {
            // Needs an existing delegate; the time-slice handling is the same as in
            // containedInUnmanagedList.
            return unmanagedList.get(idx);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected boolean containedAllInUnmanagedList(Collection<?> collection) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.containedAllInUnmanagedList(collection);
            }
        }
        try {
            // A delegate that was never created answers false, even for an empty argument
            // collection.
            return unmanagedList == null ? false : unmanagedList.containsAll(collection);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    public int indexOfUnmanagedList(Object o) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.indexOfUnmanagedList(o);
            }
        }
        try {
            // Answers -1 for a delegate that was never created.
            return unmanagedList == null ? -1 : unmanagedList.indexOf(o);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected int lastIndexOfUnmanagedList(Object o) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            // The creation flag is the open write-transaction state, so inside a write transaction
            // this read can create a shadow. It then forwards to the shadow's public lastIndexOf.
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, outermost.hasOpenTimeSliceWriteTransaction());
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.lastIndexOf(o);
            }
        }
        try {
            return unmanagedList == null ? -1 : unmanagedList.lastIndexOf(o);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    public int getModCountOfUnmanagedList() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.getModCountOfUnmanagedList();
            }
        }
        try {
            // Answers 0 for a delegate that was never created.
            return unmanagedList == null ? 0 : unmanagedList.getModCount();
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    // Hook consulted by TimeSliceLockedObject. It uses the same condition that the helpers here
    // test inline.
    protected boolean needsTimeSliceLock() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        return outermost.isTimeSliceActive() && !isShadowObject();
    }

    protected boolean equalsUnmanagedList(Object o) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                return shadowArtifact.equalsUnmanagedList(o);
            }
        }
        // A delegate that was never created, or an empty one, equals null and any empty List. For
        // example, a null delegate compared with an empty list answers true, and any delegate
        // compared with a non-List such as a String answers false.
        if (unmanagedList == null && o == null) {
            return true;
        }
        if (unmanagedList != null && unmanagedList.isEmpty() && o == null) {
            return true;
        }
        if (o instanceof List == false) {
            return false;
        }
        if (unmanagedList == null && ((List)o).isEmpty()) {
            return true;
        }
        return unmanagedList == null ? false : unmanagedList.equals(o);
    }

    protected int hashCodeOfUnmanagedList() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.hashCodeOfUnmanagedList();
            }
        }
        try {
            // Answers 1 for a missing delegate, which is what the java.util.List hashCode formula
            // gives an empty list. This keeps it consistent with equalsUnmanagedList, which treats
            // a missing delegate as empty.
            return unmanagedList == null ? 1 : unmanagedList.hashCode();
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Internal adding of a collection element at the end of the list; the owner is notified.
     */
    public void internalAdd(Object element) {
        // Reads the size through the shadow-aware getter, so during a time slice the element is
        // appended after the shadow's last entry.
        internalAdd(element, getSizeOfUnmanagedList(), true);
    }

    // Plain insert with no proxy matching and no owner notification.
    protected void internalAddToUnmanagedList(Object element, int index) {
        ensureUnmanagedListExist();
        addToUnmanagedList(index, element);
    }

    protected int internalAdd(Object element, int index, boolean notifyOwner) {
        ensureUnmanagedListExist();
        int resIndex = index;
        // In trustworthy mode the element is inserted as given, and the owner is not notified even
        // when notifyOwner is true.
        if (_owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
            addToUnmanagedList(resIndex, element);
        } else {
            boolean done = false;
            final int size = getSizeOfUnmanagedList();
            // First tries the target slot. If a proxy there has the element's UUID, the element
            // replaces it in place, so the size does not grow.
            if (size > index) {
                if (element instanceof MDFObject) {
                    Object current = getFromUnmanagedList(index);
                    if (current instanceof AbstractMDFObjectProxy && ((AbstractMDFObjectProxy) current).getUuid().equals(((MDFObject) element).getUUID())) {
                        setToUnmanagedList(index, element);
                        enlistProxyReplaced((AbstractMDFObjectProxy) current, index);
                        done = true;
                        resIndex = index;
                    }
                }
            }
            if (!done) {
                // Example: with the list [a, proxy of X, c], internalAdd(X, 3, true) has size 3,
                // which is not greater than 3. The scan then finds the proxy at 1, replaces it
                // there and returns 1, and the list stays at 3 entries.
                if (element instanceof MDFObject && hasProxys()) {
                    for (int i = 0; i < size; i++) {
                        Object current = getFromUnmanagedList(i);
                        if (current instanceof AbstractMDFObjectProxy && ((AbstractMDFObjectProxy) current).getUuid().equals(((MDFObject) element).getUUID())) {
                            setToUnmanagedList(i, element);
                            enlistProxyReplaced((AbstractMDFObjectProxy) current, i);
                            done = true;
                            resIndex = i;
                            break;
                        }
                    }
                } else if (element instanceof MDFNoReadAccessProxy) {
                    for (int i = 0; i < size; i++) {
                        Object current = getFromUnmanagedList(i);
                        if (current instanceof MDFObject && ((MDFObject) current).getXMIID().equals(((MDFNoReadAccessProxy) element).getXmiid())) {
                            setToUnmanagedList(i, element);
                            done = true;
                            resIndex = i;
                            break;
                        }
                        if (current instanceof AbstractMDFObjectProxy && ((AbstractMDFObjectProxy) current).getXmiid().equals(((MDFNoReadAccessProxy) element).getXmiid())) {
                            setToUnmanagedList(i, element);
                            done = true;
                            resIndex = i;
                            break;
                        }
                    }
                }
            }
            if (!done) {
                addToUnmanagedList(resIndex, element);
            }
            // The owner is notified in the non-trustworthy path whether the element was inserted
            // or replaced a proxy.
            if ((element instanceof MDFObject) && notifyOwner) {
                _owner.internalElementAdded(this, _collectionId, element);
            }
        }
        return resIndex;
    }

    private void enlistProxyReplaced(final AbstractMDFObjectProxy proxy, final int index) {
        MDFUndoManager um = ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).getUndoManager();
        // Records only when an undo manager exists and the package is undoable. The entry holds
        // the owner, the role, the replaced proxy and its index.
        if (um != null && _owner.mdfGetOutermostPackage().isUndoable()) {
            um.enlistUndo(new MDFUndoProxyReplaced(_owner, _roleName, proxy, index));
        }
    }

    public void internalRemove(Object element) {
        // Only the first equal element is removed, so later duplicates in a non-unique list stay.
        int index = indexOfUnmanagedList(element);
        if (index > -1) {
            // remove element from list
            Object removed = removeFromUnmanagedList(index);
            // No operationStarted call and no removability check runs here. The owner is told only
            // when the removed value was non-null.
            if (removed != null) {
                // notify owner with modification
                _owner.internalElementRemoved(this, _collectionId, element, index);
            }
        }
    }

    public void internalClear() {
        internalClear(false);
    }

    public void internalClear(boolean checkAccess) {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        // During a time slice the whole clear, including its access checks, runs on the shadow.
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            outermost.<MDFListImpl>getShadowArtifact(this, true).internalClear(checkAccess);
            return;
        }

        if (unmanagedList != null) {

            ListIterator it = unmanagedList.listIterator();
            while (it.hasNext()) {
                // Each earlier entry is already removed when the next one is read, so nextIndex is
                // 0 on every pass. Each element is reported with index 0, which is its position at
                // that moment.
                int i = it.nextIndex();
                final Object element = it.next();
                Object o = element;
                // Every model-object element is cast to CheckedOutInDatabaseState, so such
                // elements must implement it or a ClassCastException follows.
                if (element instanceof MDFObject && !((CheckedOutInDatabaseState)element).isScheduledForRemove()) {
                    MDFObject object = (MDFObject) element;
                    if (checkAccess && !_owner.mdfGetOutermostPackage().isMerging()) {
                        ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, GIllegalModelAccessException>() {
                            @Override
                            public Void call() throws GIllegalModelAccessException {
                                if (!((MDFObject) element).hasReadAccess()) {
                                    throw new GIllegalModelAccessException("No read access on object", (MDFObject) element);
                                }
                                return null;
                            }
                        });
                    }
                    if (checkAccess && !object.mdfIsCheckedOut()) {
                        _owner.mdfReportMissingCheckOut((MDFObject) element);
                    }
                }
                // The element leaves the list before the lock checks and notifications below. Any
                // exception thrown later in this pass finds it already removed.
                it.remove();
                if (element instanceof MDFObject) {
                    MDFObject object = (MDFObject) element;
                    // Objects already removed from the model get no lock checks and no removal
                    // notification.
                    if (object.refIsRemoved()) {
                        // skip zombies
                        continue;
                    }
                    if (!((CheckedOutInDatabaseState) object).isScheduledForRemove()) {
                        MDFRelationInfo relationInfo = _owner.mdfGetClass().mdfGetRelationInfo(_roleName);
                        if (relationInfo != null) {
                            // Each required lock is checked the same way as in operationStarted.
                            // The source side uses the current index i, which is always 0 here,
                            // and the target side uses -1.
                            Collection<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocksForRemoval(_owner, object, relationInfo, true);
                            for (MDFAccessUtility.Lock lock : locks) {
                                switch (lock) {
                                    case SOURCE:
                                    case SOURCE_SHARED:
                                         _owner.mdfCheckAccess4Relation(_roleName, i, object, null);
                                        break;
                                    case TARGET:
                                    case TARGET_SHARED:
                                         ((MDFObjectImpl)object).mdfCheckAccess4Relation(_oppositeRoleName, -1, _owner, null);
                                        break;
                                    default:
                                        // do nothing
                                }
                            }
                        }
                    }
                }
                if (element instanceof MDFObjectProxy) {
                    // skip proxies whose object no longer exists
                    MDFObject dereferencedObject = _owner.mdfGetOutermostPackage().getElementByXmiId(((MDFObjectProxy) element).getXmiid());
                    if (dereferencedObject == null) {
                        continue;
                    } else {
                        // replace the proxy with the real object to notify all listeners
                        o = dereferencedObject;
                    }
                }
                if (element instanceof MDFNoReadAccessProxy) {
                    // A no-read-access proxy is never reported as removed. With checkAccess set
                    // and no merge running, it throws.
                    if (checkAccess && !_owner.mdfGetOutermostPackage().isMerging()) {
                        throw new GIllegalModelAccessException("No read access on object", null);
                    }
                } else {
                    elementRemoved(i, o);
                }
            }
        }
    }

    /*
     * Checks whether the element can be added.
     */
    protected void canBeElementAdded(Object element, boolean doopposite) {
        // Uses index -1, meaning the position is not specified.
        canBeElementAdded(element, -1, doopposite);
    }

    /*
     * Checks whether the element can be added.
     */
    protected void canBeElementAdded(Object element, int index, boolean doopposite) {
        boolean found = false;
        // The labelled break leaves the whole if block. If a proxy with the element's UUID is
        // already present, the owner-side check is skipped, matching how internalAdd swaps such a
        // proxy in place rather than growing the list.
        outer: if (hasProxys() && unmanagedList != null) {
            for (final Object o : unmanagedList) {
                if (o instanceof AbstractMDFObjectProxy && element instanceof MDFObject && ((AbstractMDFObjectProxy) o).getUuid().equals(((MDFObject) element).getUUID())) {
                    found = true;
                    break outer;
                }
            }
        }
        if (!found) {
            _owner.canBeElementAdded(this, _collectionId, element, index, doopposite);
        }
        // The opposite object is always checked with doopposite true, using EMPTY_LIST and the
        // opposite collection id. The doopposite argument only reaches the owner's check.
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).canBeElementAdded(EMPTY_LIST, _oppositeCollectionId, _owner, index, true);
        }
    }

    protected void canBeElementAdded(Object element) {
        canBeElementAdded(element, true);
    }

    /*
     * Checks whether the element can be removed.
     */
    protected void canBeElementRemoved(Object element, int index) {
        // The owner is checked first, then the opposite object with EMPTY_LIST and index -1.
        _owner.canBeElementRemoved(this, _collectionId, element, index);
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).canBeElementRemoved(EMPTY_LIST, _oppositeCollectionId, _owner, -1);
        }
    }

    protected void canBeElementRemoved(Object element) {
        canBeElementRemoved(element, -1);
    }

    /**
     * Called when adding or inserting an element into the list: resets the opposite single valued feature,
     * updates the container and notifies the owner.
     */
    protected final void elementAdded(int index, Object element) {
        // Proxies and non-model elements skip the opposite reset and the container update, but the
        // owner is still notified.
        if (!(element instanceof AbstractMDFObjectProxy) && element instanceof MDFObject) {
            if (_oppositeRoleName != null && ! ((MDFObject)element).mdfGetOutermostPackage().isInTrustworthyMode()) {
                Class featureType = ((MDFObject) element).mdfGetFeatureType(_oppositeRoleName);
                // Only an opposite feature whose type is a model-object type is set to null. A
                // multi-valued opposite is left alone.
                if (MDFObject.class.isAssignableFrom(featureType)) { // the feature has to be a single valued feature
                    ((MDFObject) element).mdfSetValue(_oppositeRoleName, null);
                }
            }
            _owner.mdfUpdateMDFContainerFor(_collectionId, (MDFObject) element, null);
        }
        _owner.elementAdded(this, _collectionId, index, element);
    }

    /**
     * Called when removing an element from the list; notifies the owner.
     */
    protected final void elementRemoved(int index, Object element) {
        _owner.elementRemoved(this, _collectionId, index, element);
    }

    protected final void checkInBounds(int index) {
        // Valid indexes run from 0 to size - 1. With a size of 3, index 3 throws.
        if (index < 0 || index >= getSizeOfUnmanagedList())
            throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
    }

    /**
     * Needed for add operations on lists.
     */
    protected final void checkWideBounds(int index) {
        // Also allows index == size for appending. With a size of 3, index 3 passes and 4 throws.
        if (index < 0 || index > getSizeOfUnmanagedList())
            throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
    }

    /*
     * Notifies the owner that an element was replaced.
     */
    protected void elementSetAt(int index, Object newElement, Object oldElement) {
        _owner.elementSetAt(this, _collectionId, index, newElement, oldElement);
    }

    public void clear() {
        // Clears through the subclass's listIterator rather than internalClear. A size of 0
        // removes nothing.
        removeRange(0, size());
    }

    protected void removeRange(int fromIndex, int toIndex) {
        // After each remove, the iterator is back at fromIndex, so removeRange(2, 5) removes three
        // elements, the ones that were at 2, 3 and 4.
        ListIterator it = listIterator(fromIndex);
        for (int i = 0, n = toIndex - fromIndex; i < n; i++) {
            it.next();
            it.remove();
        }
    }

    public Collection<?> internalGetList() {
        MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            MDFListImpl shadowArtifact = outermost.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                return shadowArtifact.internalGetList();
            }
        }
        // The view is returned after the read lock is released. Collections.unmodifiableList is a
        // live view, so later writes to the delegate show through it.
        try {
            if (unmanagedList == null)
                return Collections.emptyList();
            else
                return Collections.unmodifiableList(unmanagedList);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    public Class<?> internalGetListClass() {
        // Reports this object's own delegate class, never the shadow's. It is null when no
        // delegate exists.
        return unmanagedList == null ? null : unmanagedList.getClass();
    }

    // Gates the proxy scans in internalAdd, canBeElementAdded and checkUpperBounds.
    protected abstract boolean hasProxys();

    /**
     * @return roleName of the opposite of this list
     */
    public String getOppositeRoleName() {
        return _oppositeRoleName;
    }

    public abstract boolean containsInvisibleElements();

    public abstract void removeProxy(String id);

    public long calculateMemorySize() {
        // Worked with pointer size P: with no role names and no delegate, the result is 25 + P,
        // then + P for _owner, + P for _oppositeRoleName and + P for unmanagedList, which gives 25
        // + 4P before padding.
        long objectSize = 16L + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + 4L + 4L + 1L; // Object, _collectionId, _oppositeCollectionId, flags
        long size = objectSize + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // _owner
        if(_roleName != null) {
            size = size + MDFSizeCalculationUtil.calculateSizeOfString(_roleName); // _roleName
        }
        size = size + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // _oppositeRoleName
        if(_oppositeRoleName != null) {
            size = size + MDFSizeCalculationUtil.calculateSizeOfString(_oppositeRoleName); // _oppositeRoleName
        }
        size = size + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // unmanagedList
        if (unmanagedList instanceof MDFUnmanagedArrayList) {
            size = size + 16L + // MDFUnmanagedArrayList
                           MDFSizeCalculationUtil.calculateSizeOfObjectArray(unmanagedList.size()) + // elements
                           4L; // size
            size = MDFSizeCalculationUtil.addPadding(size);
        } else if (unmanagedList instanceof MDFUnmanagedCachedArrayList) {
            // The cached variant is counted as its own object, plus the wrapped array list it
            // holds, plus a map sized to the element count.
            size = size + 16L  + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + // MDFUnmanagedCachedArrayList
                           16L + MDFSizeCalculationUtil.calculateSizeOfObjectArray(unmanagedList.size()) + 4L; // wrapped list
            size = MDFSizeCalculationUtil.addPadding(size);
            size = size + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + MDFSizeCalculationUtil.calculateSizeOfMap(unmanagedList.size());
        }
        size = MDFSizeCalculationUtil.addPadding(size);
        return size;
    }

    public boolean hasConstantContainsPerformance() {
        Class<?> listClass = internalGetListClass();
        // True only for the cached delegate or a subclass of it. A shadow's delegate is a
        // ModificationLoggingList, so a shadow answers false even after caching.
        if (listClass != null && MDFUnmanagedCachedArrayList.class.isAssignableFrom(listClass)) {
            return true;
        }
        return false;
    }

    public static boolean hasConstantContainsPerformance(Collection<?> collection) {
        // Any other collection answers false.
        if (collection instanceof MDFListImpl) {
            return ((MDFListImpl)collection).hasConstantContainsPerformance();
        }
        return false;
    }

    public void checkUpperBounds(int upperBound, MDFObject self) {
        Collection coll = internalGetList();
        int size = coll.size();
        // Self's own proxy, if present, is not counted, because self would take its place. For
        // example, with an upper bound of 2, the list [a, proxy of self] counts 1 and passes,
        // while [a, b] counts 2 and throws.
        if (hasProxys()) {
            for (final Object current : coll) {
                if (current instanceof AbstractMDFObjectProxy && ((AbstractMDFObjectProxy) current).getUuid().equals(self.getUUID())) {
                    size--;
                    break;
                }
            }
        }
        if (size >= upperBound) {
            throw new GOutOfBoundsException("Upper limit of " + upperBound + " exceeded", self, upperBound);
        }
    }

    public boolean isShadowObject() {
        // clone copies the flags, so createShadow's result has the same shadow bit as this object
        // until setShadowObject changes it.
        if ((flags & SHADOW_FLAG) == SHADOW_FLAG) {
            return true;
        } else {
            return false;
        }
    }

    public void setShadowObject(boolean value) {
        if (value) {
            flags = (byte) (flags | SHADOW_FLAG);
        } else {
            flags = (byte) (flags & ~SHADOW_FLAG);
        }
    }

    @Override
    public IShadowableObject createShadow() {
        try {
            // The shallow clone shares the owner, ids, role names and flags; only the delegate is
            // replaced below.
            MDFListImpl shadow = (MDFListImpl)super.clone();
            ensureUnmanagedListExist();
            if (isShadowObject()) {
                // A shadow of a shadow clones the wrapped data but keeps the first original.
                // commit's identity check therefore still compares against the base list's
                // delegate.
                IModificationCountProvidable wrapped = (IModificationCountProvidable)((ModificationLoggingList) unmanagedList).getWrappedCollection();
                shadow.unmanagedList = new ModificationLoggingList(wrapped.clone(), (IModificationCountProvidable)((ModificationLoggingList) unmanagedList).getOriginal());
            } else {
                // The shadow gets a copy of the current data wrapped in a logger that remembers
                // this delegate as its original.
                shadow.unmanagedList = new ModificationLoggingList(unmanagedList.clone(), unmanagedList);
            }
            return shadow;
        } catch (CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    @Override
    public void commit(IShadowableObject shadow) {
        if (!((MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage()).isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }
        if (!shadow.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }
        MDFListImpl listShadow = (MDFListImpl)shadow;
        ModificationLoggingList shadowList = (ModificationLoggingList)listShadow.unmanagedList;
        // Different when this list's delegate was reassigned after the shadow was made, by a cache
        // switch, a switch back or another commit. The logged changes are then replayed in order.
        // For example, the log ADD(c, -1) then REMOVE(a) on [a, b] gives [b, c].
        if (unmanagedList != shadowList.getOriginal()) {
            List<AbstractModificationLoggingCollection.Modification> modifications = (List<AbstractModificationLoggingCollection.Modification>) shadowList.getListModifications();
            for (AbstractModificationLoggingCollection.Modification modification : modifications) {
                AbstractModificationLoggingCollection.ModificationType type = modification.getType();
                switch(type) {
                    case ADD:
                        if (modification.getIndex() > -1) {
                            unmanagedList.add(modification.getIndex(), modification.getObject());
                        } else {
                            unmanagedList.add(modification.getObject());
                        }
                        break;
                    case REMOVE:
                        if (modification.getIndex() > -1) {
                            // Only removal by object can be replayed; a logged index removal is
                            // rejected.
                            throw new IllegalArgumentException("Remove with index is not valid");
                        }
                        unmanagedList.remove(modification.getObject());
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The delegate was not replaced, so the shadow's wrapped collection is installed
            // directly instead of being replayed.
            unmanagedList = (IModificationCountProvidable)shadowList.getWrappedCollection();
        }
        // The switched state follows the storage that is now installed, and the detached state
        // follows the shadow.
        setSwitched(unmanagedList instanceof MDFUnmanagedCachedArrayList);
        setDetached(listShadow.isDetached());
    }

}
