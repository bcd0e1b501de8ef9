/*
 * Keeps a model feature's values in the inherited unmanaged list and wraps each mutation in
 * operationStarted/operationFinished, with the canBeElementAdded/canBeElementRemoved checks and
 * the elementAdded/elementRemoved/elementSetAt notifications in between. Elements may be lazily
 * loaded MDFObjectProxy placeholders. Two flags record whether proxies or other objects were ever
 * added, and reads that see the proxy flag call ensureProxysLoaded, which asks the repository
 * database to load the in-scope proxies and then recomputes the flag. Reads that still find
 * unloaded proxies drop them or return null for them. Iteration goes to a shadow list when a time
 * slice is active, and the undo/redo entry points report a stale index or target to the outermost
 * package instead of throwing.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.scope.IMDFScopeHandler;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import almeRel.AcceptableFeatureIterator;
import almeRel.FeatureListView;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;

public abstract class MDFFeatureListImpl
    extends MDFListImpl
{

    /**
     * Set by updateProxyFlags when a proxy is added and recomputed only by ensureProxysLoaded,
     * clear and setHasProxies, so it can stay true after proxies are removed; it only decides
     * whether the loading scan runs.
     */
    private boolean containsProxies = false;

    /**
     * Set for any added non-proxy element (even null, through updateProxyFlags) and cleared only
     * through setHasMDFObject.
     */
    private boolean containsMDFObjects = false;

    /**
     * Supplies the iterator that iterator() returns while no storage list exists yet.
     */
    private static final Collection<Object> emptyCollection = Collections.emptyList();

    public MDFFeatureListImpl(MDFObjectImpl owner, int collectionId, int oppositeCollectionId, boolean isDetached)
    {
        super(owner, collectionId, oppositeCollectionId, isDetached);
    }

    public MDFFeatureListImpl(MDFObjectImpl owner, boolean isDetached,
                              int collectionId, String roleName, int oppositeCollectionId, String oppositeRoleName,
                              boolean isOrdered)
    {
        super(owner, isDetached, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isOrdered);
    }

    public MDFFeatureListImpl(MDFObjectImpl owner, boolean isDetached,
                              int collectionId, String roleName, int oppositeCollectionId, String oppositeRoleName,
                              boolean isOrdered, boolean allowDuplicates)
    {
        super(owner, isDetached, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isOrdered,
                  allowDuplicates);
    }

    protected boolean isAccessRestrictedList()
    {
        return false;
    }

    protected boolean isRightsManagementActive()
    {
        return false;
    }

    protected boolean isScopeActive()
    {
        return false;

    }

    /**
     * An index at or past the end means the list shrank after the undo step was recorded, so the
     * package is told LIST_INDEX_CHANGED and null is returned; any other index goes to set and its
     * bounds check.
     */
    public Object setUndoRedo(int index, Object element)
    {

        if (index < this.size()) {
            return set(index, element);
        }
        else {
            ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).fireInvalidUndoRedoAction(_owner, IMDFInvalidUndoRedoActionListener.ErrorType.LIST_INDEX_CHANGED);
            return null;
        }

    }

    protected abstract void attachList();

    /**
     * Replaces the element at index and returns the previous one, or returns element unchanged
     * when the same reference is already stored.
     */
    @Override
    public Object set(int index, Object element)
    {
        checkInBounds(index);
        ensureUnmanagedListExist();

        Object oldElement = getFromUnmanagedList(index);

        // Only the identical reference skips the events; an equal but distinct object is still
        // stored and reported.
        if (oldElement == element) {
            return element;
        }



        // Runs before operationStarted, so a rejected element never opens an operation.
        canBeElementAdded(element, false);

        operationStarted(OperationKind.SET, index, oldElement, element);
        try {


            updateProxyFlags(element);
            final Object oldObject = oldElement;
            final Object pse = element;

            setToUnmanagedList(index, pse);
            elementSetAt(index, oldObject, pse);


        } finally {

            // In finally so the operation is closed even when storing or notifying throws.
            operationFinished();
        }

        return oldElement;

    }

    /**
     * Removes toIndex - fromIndex elements, each one at the cursor, through an iterator opened at
     * fromIndex; for 2 to 5 the elements at 2, 3 and 4 are removed as each next one moves down to
     * index 2.
     */
    public void removeRange(int fromIndex, int toIndex)
    {

        ListIterator i = listIterator(fromIndex);
        for (int j = fromIndex; j < toIndex; j++) {
            i.next();
            i.remove();
        }

    }

    public boolean isEmpty()
    {
        return isUnmanagedListEmpty();
    }

    public Object get(int index)
    {
        checkInBounds(index);
        // ensureProxysLoaded returns true only while proxies are still in the list after its load
        // attempt, so only then can the slot hold a placeholder.
        if (containsProxies && ensureProxysLoaded()) {
            final Object element = getFromUnmanagedList(index);
            // proxies that could not be loaded are hidden
            if (element instanceof MDFObjectProxy) {
                return null;
            }
            return element;
        }
        return getFromUnmanagedList(index);
    }

    public int size()
    {
        return getSizeOfUnmanagedList();
    }

    public boolean contains(Object o)
    {
        return containedInUnmanagedList(o);
    }

    /**
     * Under an active time slice an existing shadow list is iterated instead, and this list's
     * proxies are not loaded.
     */
    public Iterator iterator()
    {

        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            MDFListImpl shadow = outermostPackage.getShadowArtifact(this, outermostPackage.hasOpenTimeSliceWriteTransaction());
            if (shadow != null) {
                return shadow.iterator();
            }
        }

        if (containsProxies) {
            ensureProxysLoaded();
        }

        // Unlike get, the iterator is built whether or not the proxies could be loaded.
        return unmanagedList == null ? emptyCollection.iterator() : new AcceptableFeatureIterator(this, 0);
    }

    /**
     * Returns a new proxy-free copy when unloaded proxies remain, otherwise the collection from
     * internalGetList itself without copying.
     */
    protected List getLoadedList()
    {
        if (containsProxies && ensureProxysLoaded()) {
            final Collection<?> l = internalGetList();
            return getMDFObjectProxyFreeList(l);
        }
        return (List) internalGetList();
    }

    @Override
    public Object[] toArray()
    {
        // With unloaded proxies the array leaves them out, so its length can be smaller than
        // size().
        if (containsProxies && ensureProxysLoaded()) {
            final Collection<?> l = internalGetList();
            return getMDFObjectProxyFreeList(l).toArray();
        }

        return internalGetList().toArray();
    }

    @Override
    public Object[] toArray(Object a[])
    {
        if (containsProxies && ensureProxysLoaded()) {
            final Collection<?> l = internalGetList();
            return getMDFObjectProxyFreeList(l).toArray(a);
        }

        return internalGetList().toArray(a);
    }


    /**
     * Appends at the current storage size through insertElement, so it returns true or throws.
     */
    public boolean add(Object o)
    {
        updateProxyFlags(o);
        insertElement(getSizeOfUnmanagedList(), o);
        return true;
    }

    public void internalAdd(Object o)
    {
        updateProxyFlags(o);
        super.internalAdd(o);
    }


    /**
     * Removes only the first occurrence found by indexOfUnmanagedList; an absent element returns
     * false with no operation events.
     */
    public boolean remove(Object o)
    {
        if (o == null) {
            throw new NullPointerException();
        }

        final int rs = indexOfUnmanagedList(o);
        if (rs >= 0) {
            checkInBounds(rs);

            Object oldValue = null;
            operationStarted(OperationKind.REMOVE, rs, o, null);
            try {
                // Called inside the bracket, so a rejection still reaches operationFinished.
                canBeElementRemoved(o, rs);
                oldValue = removeFromUnmanagedList(rs);

                elementRemoved(rs, oldValue);
            } finally {
                operationFinished();
            }
            return true;
        }
        return false;

    }

    public boolean containsAll(Collection c)
    {
        checkNotNull(c);
        // Loads proxies first so the membership test compares loaded objects.
        if (containsProxies) {
            ensureProxysLoaded();
        }
        return containedAllInUnmanagedList(c);
    }

    public boolean addAll(Collection c)
    {
        updateProxyFlagsFromCollection(c);
        return addAll(getSizeOfUnmanagedList(), c);
    }

    /**
     * Anything that is not a proxy, null included, counts as an MDF object here.
     */
    protected void updateProxyFlags(Object o)
    {
        if (o instanceof MDFObjectProxy) {
            containsProxies = true;
        }
        else {
            containsMDFObjects = true;
        }
    }

    /**
     * Each scan stops at its first match; unlike updateProxyFlags, elements that are neither a
     * proxy nor an MDFObject mark neither flag.
     */
    private void updateProxyFlagsFromCollection(Collection<?> c)
    {
        for (Object o : c) {
            if (o instanceof MDFObjectProxy) {
                containsProxies = true;
                break;

            }
        }
        for (Object o : c) {
            if (o instanceof MDFObject) {
                containsMDFObjects = true;
                break;

            }
        }
    }

    /**
     * Inserts the elements in order at index, index+1 and so on, each through add(int, Object),
     * which opens its own nested ADD operation inside this ADD_ALL one, so subclass overrides of
     * add also run.
     */
    public boolean addAll(int index, Collection c)
    {
        checkNotNull(c);
        checkWideBounds(index);
        operationStarted(OperationKind.ADD_ALL, index, null, c);
        try {
            updateProxyFlagsFromCollection(c);
            int j = index;
            ensureUnmanagedListExist();
            try {
                for (Object o : c) {
                    add(j, o);
                    j++;
                }

                return true;
            } catch (GIllegalModelAccessException gme) {
                // Only this exception type is rolled back: with index 3 and a failure on the third
                // element, j is 5 and slots 4 then 3 are removed from storage, without removal
                // events.
                while (j > index) {
                    j--;
                    removeFromUnmanagedList(j);
                }
                throw gme;
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Each element of c removes at most one occurrence, the first, so two equal entries in the
     * list need two in c; every removal goes through remove(int) and its checks.
     */
    public boolean removeAll(Collection c)
    {
        checkNotNull(c);

        boolean result = false;
        for (Object item : c) {
            int i = indexOfUnmanagedList(item);
            if (i >= 0) {
                remove(i);
                result = true;
            }
        }
        return result;
    }

    public boolean retainAll(Collection c)
    {

        checkNotNull(c);

        updateProxyFlagsFromCollection(c);
        operationStarted(OperationKind.RETAIN_ALL, -1, null, c);
        try {

            final int unmanagedListSize = getSizeOfUnmanagedList();

            // Removes through the iterator so each removal is checked and reported; the result
            // compares the storage size before and after.
            Iterator e = iterator();
            while (e.hasNext()) {
                if (!c.contains(e.next())) {
                    e.remove();
                }
            }
            return unmanagedListSize != getSizeOfUnmanagedList();
        } finally {
            operationFinished();
        }
    }

    public void clear()
    {
        operationStarted(OperationKind.CLEAR, -1, null, null);

        try {
            // Walks backwards from the end so each removal leaves the indices of the remaining
            // elements unchanged, and each goes through the iterator's checked remove.
            ListIterator iter = new MDFFeatureListIterator(this, getSizeOfUnmanagedList());

            while (iter.hasPrevious()) {
                iter.previous();
                iter.remove();
            }
            // Only the proxy flag is reset; containsMDFObjects keeps its value.
            containsProxies = false;
        } finally {
            operationFinished();
        }

    }



    /**
     * equals and hashCode both come from the storage list, so they stay consistent.
     */
    public boolean equals(Object o)
    {
        return equalsUnmanagedList(o);
    }

    public int hashCode()
    {
        return hashCodeOfUnmanagedList();
    }

    public Object removeUndoRedo(int index, Object value)
    {
        // The undo is valid only if index is in range and the element now there equals the
        // recorded value; a slot holding an unloaded proxy reads as null through get and therefore
        // fails the check.
        if (((index < 0) || (index >= size())) || (((value == null) || !(value.equals(this.get(index)))))) {
            ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).fireInvalidUndoRedoAction(_owner, IMDFInvalidUndoRedoActionListener.ErrorType.LIST_INDEX_CHANGED);
            return null;
        }
        return remove(index);

    }

    public Object remove(int index)
    {
        checkInBounds(index);
        Object oldValue = null;

        // Read before the bracket so operationStarted can report it; it is then replaced by the
        // value actually removed.
        oldValue = getFromUnmanagedList(index);
        operationStarted(OperationKind.REMOVE, index, oldValue, null);
        try {
            canBeElementRemoved(oldValue, index);

            oldValue = removeFromUnmanagedList(index);

            elementRemoved(index, oldValue);

        } finally {
            operationFinished();
        }
        return oldValue;

    }

    public int indexOf(Object value)
    {
        return indexOfUnmanagedList(value);
    }

    public int lastIndexOf(Object value)
    {
        return lastIndexOfUnmanagedList(value);
    }

    /**
     * Same redirect and proxy loading as iterator(), but with no fallback for missing storage.
     */
    public ListIterator listIterator()
    {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermostPackage.isTimeSliceActive() && !isShadowObject()) {

            MDFListImpl shadow = outermostPackage.getShadowArtifact(this, outermostPackage.hasOpenTimeSliceWriteTransaction());
            if (shadow != null) {
                return shadow.listIterator();
            }
        }

        if (containsProxies) {
            ensureProxysLoaded();
        }

        final ListIterator listIterator = new AcceptableFeatureIterator(this, 0);
        return listIterator;
    }

    /**
     * Builds a new list in the original order without the proxies, sized for the input so it never
     * grows.
     */
    protected final List getMDFObjectProxyFreeList(Collection<?> processedList)
    {
        final List filteredList = new ArrayList<Object>(processedList.size());
        for (Object o : processedList) {
            if (!(o instanceof MDFObjectProxy)) {
                filteredList.add(o);
            }
        }
        return filteredList;
    }

    /**
     * Indices from 0 to size inclusive are allowed, and the check runs only after the shadow
     * redirect, so a shadow list receives index unchecked here.
     */
    public ListIterator listIterator(int index)
    {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            MDFListImpl shadow = outermostPackage.getShadowArtifact(this, outermostPackage.hasOpenTimeSliceWriteTransaction());
            if (shadow != null) {
                return shadow.listIterator(index);
            }
        }

        if ((index < 0) || (index > getSizeOfUnmanagedList())) {
            throw new IndexOutOfBoundsException();
        }

        if (containsProxies) {
            ensureProxysLoaded();
        }

        return new AcceptableFeatureIterator(this, index);
    }

    /**
     * fromIndex equal to toIndex is accepted and gives an empty range.
     */
    public List subList(int fromIndex, int toIndex)
    {
        if ((fromIndex < 0) || (toIndex > getSizeOfUnmanagedList()) || (fromIndex > toIndex)) {
            throw new IndexOutOfBoundsException();
        }

        return new FeatureListView(this, 0, fromIndex, toIndex);
    }

    /**
     * index equal to size is allowed and appends; a larger index reports LIST_INDEX_CHANGED and a
     * removed target object reports TARGET_OBJECT_REMOVED, both without adding.
     */
    public void addUndoRedo(final int index, final Object element)
    {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (index > size()) {
            outermostPackage.fireInvalidUndoRedoAction(_owner, IMDFInvalidUndoRedoActionListener.ErrorType.LIST_INDEX_CHANGED);
            return;
        }
        if (element instanceof MDFObjectImpl) {
            if (((MDFObjectImpl) element).refIsRemoved()) {
                outermostPackage.fireInvalidUndoRedoAction(_owner, IMDFInvalidUndoRedoActionListener.ErrorType.TARGET_OBJECT_REMOVED);
                return;
            }
        }

        add(index, element);
    }

    public void add(int index, Object element)
    {
        insertElement(index, element);

    }

    /**
     * Shared by add and add(int, Object); in trustworthy mode the bounds and canBeElementAdded
     * checks are skipped.
     */
    private void insertElement(int index, Object element)
    {
        operationStarted(OperationKind.ADD, index, null, element);
        try {
            updateProxyFlags(element);
            if (!_owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
                checkWideBounds(index);
                canBeElementAdded(element, index, true);
            }

            // The prepared value, not the caller's element, is what gets stored and reported.
            final Object pse = _owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(
                element,
                _collectionId, _roleName, _oppositeCollectionId, _oppositeRoleName);
            // internalAdd returns the index used, which is then passed to elementAdded.
            elementAdded(internalAdd(pse, index, false), pse);

        } catch (MDFDuplicateInSameVersionObjectException mdf) {
            // Takes the element back out of the slot it was inserted into before rethrowing the
            // duplicate error.
            removeFromUnmanagedList(index);
            throw mdf;
        } finally {
            operationFinished();
        }

    }

    public boolean isObjectAccessible(Object o)
    {
        return _owner.isObjectAccessible(o);
    }

    protected boolean isObjectVisible(Object o)
    {
        return _owner.isObjectVisible(o);
    }

    @Override
    protected boolean hasProxys()
    {
        return containsProxies;
    }

    protected boolean hasMDFObject()
    {
        return containsMDFObjects;
    }

    /**
     * These setters let other code restore the flags without scanning the list.
     */
    protected void setHasProxies(boolean newValue)
    {
        containsProxies = newValue;
    }

    protected void setHasMDFObject(boolean newValue)
    {
        containsMDFObjects = newValue;
    }

    /**
     * Returns true exactly when proxies are still in the list afterwards, so callers know whether
     * placeholders must be filtered out.
     */
    protected boolean ensureProxysLoaded()
    {
        boolean result = false;
        Collection<?> theList = internalGetList();

        for (Object elem : theList) {
            if (elem instanceof MDFObjectProxy) {
                result = true;
                break;
            }
        }
        if (result) {
            // With dynamic loading off or the database offline, an event is fired and true
            // returned, leaving containsProxies as it was.
            if (!_owner.repository.isDynamicLoadEnabled()) {
                _owner.repository.fireRefusedDueToDisabledDynamicLoad(_owner);
                return result;
            }
            else if (_owner.repository.getDB().isInOfflineMode()) {
                _owner.repository.fireRefuseDueNoDynamicLoadInOffline(_owner);
                return result;
            }


            final List proxysList = new ArrayList<MDFObjectProxy>();

            IMDFScopeHandler scopeHandler = _owner.repository.getMdfScopeHandler();
            for (Object elem : theList) {
                // Only proxies inside the scope or on its boundary are loaded, all in one call
                // keyed by owner and role name; others stay as proxies.
                if (elem instanceof MDFObjectProxy
                    && scopeHandler.isInScopeOrScopeBoundary((MDFObjectProxy) elem)) {
                    proxysList.add((MDFObjectProxy) elem);
                }
            }

            if (proxysList.size() > 0) {
                MDFObjectProxy[] proxys = (MDFObjectProxy[]) proxysList.toArray(new MDFObjectProxy[proxysList.size()]);
                _owner.repository.getDB().loadMDFObjectProxies(_owner, _roleName, proxys);
                result = false;
            }
        }

        containsProxies = false;

        // This scan reads the collection fetched at the start, so it sees loaded objects only
        // where loading replaced the proxies in that same collection.
        for (Object elem : theList) {
            if (elem instanceof MDFObjectProxy) {
                containsProxies = true;
                return true;
            }
        }
        return result;
    }

    /**
     * Stops at the first element that decides: a no-read-access proxy or an unreadable MDFObject
     * gives true, and the first other proxy gives true only while a scope is active; for readable
     * A, proxy P, unreadable B with no active scope the result is false.
     */
    @Override
    public final boolean containsInvisibleElements()
    {
        boolean b = false;
        final Collection<?> internalGetList = internalGetList();
        for (Object o : internalGetList) {
            if ((o instanceof MDFNoReadAccessProxy)) {
                b = true;
                break;
            }
            else if ((o instanceof MDFObjectProxy)) {
                if (_owner.mdfGetOutermostPackage().getMdfScopeHandler().isScopeActive()) {
                    b = true;
                }
                break;
            }
            else if ((o instanceof MDFObject) && !((MDFObject) o).hasReadAccess()) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Removes the first AbstractMDFObjectProxy whose xmiid matches, straight from storage with no
     * operation or events; the loop breaks right after the removal so the iterator is not advanced
     * over the changed list.
     */
    public void removeProxy(String xmiid)
    {

        for (Iterator<Object> it = unmanagedList.iterator(); it.hasNext(); ) {
            final Object o = it.next();
            if ((o instanceof AbstractMDFObjectProxy) && (((AbstractMDFObjectProxy) o).getXmiid()).equals(xmiid)) {
                unmanagedList.remove(o);
                break;
            }
        }
        return;
    }

}
