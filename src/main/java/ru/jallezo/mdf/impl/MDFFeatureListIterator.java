/*
 * Walks an MDFFeatureListImpl's storage list through a delegate iterator and turns remove, set and
 * add into operations of that list, with its checks and notifications inside an
 * operationStarted/operationFinished bracket. It also switches storage: add wraps it in
 * MDFUnmanagedCachedArrayList once the size would pass SWITCH_THRESHOLD, and remove converts back
 * through destroy() when the size falls to or below it. After a switch the delegate is reopened at
 * the same cursor, because the old one belongs to the replaced list.
 */
package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class MDFFeatureListIterator implements ListIterator<Object> {

    private static final List<Object> emptyList = Collections.emptyList();

    public MDFFeatureListImpl _actualListToIterate;

    protected ListIterator<Object> _delegateIterator;

    /**
     * Holds the index of the last element returned by next or previous; remove and set read the
     * list at this index, so they must follow one of those calls.
     */
    private int lastReturnedIndex = -1;


    /**
     * With no storage yet the delegate is empty and index is ignored; add creates the storage
     * later.
     */
    public MDFFeatureListIterator(MDFFeatureListImpl list, int index) {

        _actualListToIterate = list;

        _delegateIterator = _actualListToIterate.unmanagedList == null ? emptyList.listIterator()
                : _actualListToIterate.unmanagedList.listIterator(index);
    }

    public boolean hasNext()
    {
        return _delegateIterator.hasNext();
    }

    public Object next()
    {
        lastReturnedIndex = _delegateIterator.nextIndex();
        return _delegateIterator.next();
    }

    public void remove()
    {
        // Read before removal so the removed element can be checked and reported.
        final Object toBeDeleted = _actualListToIterate.getFromUnmanagedList(lastReturnedIndex);

        _actualListToIterate.operationStarted(MDFListImpl.OperationKind.REMOVE,
                                              lastReturnedIndex, null, toBeDeleted);

        try {
            _actualListToIterate.canBeElementRemoved(toBeDeleted);
            _delegateIterator.remove();
            // For example, with the cached list active and the size now at SWITCH_THRESHOLD,
            // storage goes back to the result of destroy() and the delegate is reopened at the
            // current cursor.
            if (_actualListToIterate.isSwitched() &&
                    _actualListToIterate.unmanagedList.size() <= MDFListImpl.SWITCH_THRESHOLD) {

                _actualListToIterate.setSwitched(false);
                _actualListToIterate.unmanagedList = ((MDFUnmanagedCachedArrayList)
                        _actualListToIterate.unmanagedList).destroy();
                int i = _delegateIterator.nextIndex();
                _delegateIterator = _actualListToIterate.unmanagedList.listIterator(i);
            }
            // Reported at the index the element had before removal.
            _actualListToIterate.elementRemoved(lastReturnedIndex, toBeDeleted);
        }
        finally {
            _actualListToIterate.operationFinished();
        }
    }

    public boolean hasPrevious()
    {
        return _delegateIterator.hasPrevious();
    }

    public Object previous()
    {
        lastReturnedIndex = _delegateIterator.previousIndex();
        return _delegateIterator.previous();
    }

    public int nextIndex()
    {
        return _delegateIterator.nextIndex();
    }

    public int previousIndex()
    {
        return _delegateIterator.previousIndex();
    }

    public void set(Object o)
    {

        Object oldValue;
        oldValue = _actualListToIterate.getFromUnmanagedList(lastReturnedIndex);
        _actualListToIterate.operationStarted(MDFListImpl.OperationKind.SET,
                                              lastReturnedIndex, oldValue, o);
        try {
            // Returning here still runs the finally, so the already opened operation is closed.
            if (oldValue == o) {
                return;
            }

            // Reported as a removal and then an addition at the same index; elementAdded receives
            // the prepared value while the slot holds o.
            _delegateIterator.set(o);
            _actualListToIterate.elementRemoved(lastReturnedIndex, oldValue);
            final Object pse = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(
                    o,
                    _actualListToIterate._collectionId,
                    _actualListToIterate._roleName,
                    _actualListToIterate._oppositeCollectionId,
                    _actualListToIterate._oppositeRoleName);
            _actualListToIterate.elementAdded  (lastReturnedIndex, pse);
        }
        finally {
            _actualListToIterate.operationFinished();
        }
    }

    public void add(Object o)
    {
        // Storage is created and attached to the owner on the first add, and the delegate is
        // reopened over it at position 0.
        if (_actualListToIterate.unmanagedList == null) {
            _actualListToIterate.ensureUnmanagedListExist();
            _actualListToIterate.attachList();
            _delegateIterator = _actualListToIterate.unmanagedList.listIterator(0);
        }

        _actualListToIterate.operationStarted(MDFListImpl.OperationKind.ADD,
                                              -1, null, o);
        try {
            _actualListToIterate.canBeElementAdded(o);
            // Decided before inserting: if the size equals SWITCH_THRESHOLD, size + 1 passes it,
            // so the element goes into the new cached list.
            if (!_actualListToIterate.isSwitched() &&
                    _actualListToIterate.unmanagedList.size()+1 > MDFListImpl.SWITCH_THRESHOLD) {
                _actualListToIterate.setSwitched(true);
                _actualListToIterate.unmanagedList = new MDFUnmanagedCachedArrayList(
                        _actualListToIterate.unmanagedList);
                int i = _delegateIterator.nextIndex();
                _delegateIterator = _actualListToIterate.unmanagedList.listIterator(i);
            }
            _delegateIterator.add(o);

            final Object pse = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(
                o,
                _actualListToIterate._collectionId,
                _actualListToIterate._roleName,
                _actualListToIterate._oppositeCollectionId,
                _actualListToIterate._oppositeRoleName);
            // The reported index is the cursor position where the
            // element went.
            _actualListToIterate.elementAdded(_delegateIterator.previousIndex(), pse);
        }
        finally {
            _actualListToIterate.operationFinished();
        }
    }

}
