/*
 * Wraps an IModificationCountProvidable collection and forwards List calls to it. set, add(index),
 * remove(index) and addAll(index) also append entries to the inherited _listModifications log.
 * Additions are logged with their position and removals with index -1 and the removed element, so
 * replayModifications can apply the log to another list. Lookups, iterators and subList go
 * straight to the wrapped collection without logging. cacheWrappedCollection puts an
 * MDFUnmanagedCachedArrayList around the wrapped collection, and releaseCachedCollection takes it
 * off again.
 */
package almeRel;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.impl.AbstractModificationLoggingCollection;
import ru.jallezo.mdf.impl.IModificationCountProvidable;
import ru.jallezo.mdf.impl.MDFUnmanagedCachedArrayList;

/**
 * A List which logs Modifications which are done on it.
 */
public class ModificationLoggingList<E> extends AbstractModificationLoggingCollection<Collection<E>, E> implements List<E>, IModificationCountProvidable<E> {

    /**
     * Both arguments go to the base class; every cast in this class relies on the wrapped
     * collection being an IModificationCountProvidable.
     */
    public ModificationLoggingList(IModificationCountProvidable<E> wrappedCollection, IModificationCountProvidable<E> original) {
        super(wrappedCollection, original);
    }

    public E set(int index, E element) {
        E oldElement = ((IModificationCountProvidable<E>) _wrappedCollection).set(index, element);
        // A replacement is logged as a removal of the old element followed by an add of the new
        // one at the same index. For example, set(2, b) over a logs REMOVE(-1, a) then ADD(2, b).
        _listModifications.add(new AbstractModificationLoggingCollection.Modification(-1, oldElement, AbstractModificationLoggingCollection.ModificationType.REMOVE));
        _listModifications.add(new AbstractModificationLoggingCollection.Modification(index, element, AbstractModificationLoggingCollection.ModificationType.ADD));
        return oldElement;
    }

    public void add(int index, E element) {
        ((IModificationCountProvidable<E>) _wrappedCollection).add(index, element);
        // The entry is written only after the wrapped add returns, so an add that throws leaves no
        // entry.
        _listModifications.add(new AbstractModificationLoggingCollection.Modification(index, element, AbstractModificationLoggingCollection.ModificationType.ADD));
    }

    public E remove(int index) {
        E result = ((IModificationCountProvidable<E>) _wrappedCollection).remove(index);
        // Only a non-null removed element is logged; a null result adds no entry.
        if(result != null) {
            _listModifications.add(new AbstractModificationLoggingCollection.Modification(-1, result, AbstractModificationLoggingCollection.ModificationType.REMOVE));
        }
        return result;
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        // The elements go to the wrapped list at index, and the log records consecutive positions
        // starting there.
        boolean modified = ((IModificationCountProvidable<E>) _wrappedCollection).addAll(index, c);
        // Nothing is logged when the wrapped addAll reports no change, for example when c is
        // empty.
        if (modified) {
            int currentIndex = index;
            for (Iterator<? extends E> iter = c.iterator(); iter.hasNext();) {
                E e = iter.next();
                // For example, addAll(3, [x, y]) logs ADD(3, x) and then ADD(4, y).
                _listModifications.add(new AbstractModificationLoggingCollection.Modification(currentIndex++, e, AbstractModificationLoggingCollection.ModificationType.ADD));
            }
        }
        return modified;
    }

    public E get(int index) {
        return ((IModificationCountProvidable<E>) _wrappedCollection).get(index);
    }

    public int indexOf(Object o) {
        return ((IModificationCountProvidable<E>) _wrappedCollection).indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return ((IModificationCountProvidable<E>) _wrappedCollection).lastIndexOf(o);
    }

    public ListIterator<E> listIterator() {
        return ((IModificationCountProvidable<E>) _wrappedCollection).listIterator();
    }

    public ListIterator<E> listIterator(int index) {
        return ((IModificationCountProvidable<E>) _wrappedCollection).listIterator(index);
    }

    public List<E> subList(int fromIndex, int toIndex) {
        return ((IModificationCountProvidable<E>) _wrappedCollection).subList(fromIndex, toIndex);
    }

    /**
     * {@inheritDoc}
     */
    public void trimToSize() {
        ((IModificationCountProvidable<E>)_wrappedCollection).trimToSize();
    }

    /**
     * {@inheritDoc}
     */
    public int getModCount() {
        // The count comes from the wrapped collection, not from the log.
        return ((IModificationCountProvidable<E>)_wrappedCollection).getModCount();
    }

    /**
     * {@inheritDoc}
     */
    public IModificationCountProvidable<E> clone() {
        throw new MDFRuntimeException("This list should not be cloned");
    }


    /**
     * Returns the List of ListModifications which were done on this List.
     *
     * @return A List of
     *         {@link AbstractModificationLoggingCollection.Modification}
     *         objects.
     */
    @SuppressWarnings("unchecked")
    public List<AbstractModificationLoggingCollection.Modification> getListModifications() {
        // The log field itself is returned, so entries added later appear in it and a caller's
        // edits change what a replay applies.
        return _listModifications;
    }

    /**
     * Replays the logged modifications on the given list.
     */
    public void replayModifications(IModificationCountProvidable<E> candidateList) {

        List<AbstractModificationLoggingCollection.Modification> modifications = this.getListModifications();

        for (Iterator<AbstractModificationLoggingCollection.Modification> iter = modifications.iterator(); iter.hasNext() ; ) {
            AbstractModificationLoggingCollection.Modification modification = iter.next();

            // Entries are applied in logged order, which matters because each logged index refers
            // to the list as it was after the earlier entries.
            switch (modification.getType()) {
                case ADD:
                    // Entries with an index of 0 or more go through the indexed add; entries with
                    // a negative index are appended.
                    if (modification.getIndex() > -1) {
                        candidateList.add(modification.getIndex(),(E) modification.getObject());
                    }
                    else {
                        candidateList.add((E) modification.getObject());
                    }
                    break;
                case REMOVE:
                    if (modification.getIndex() > -1) {
                        // This class logs every removal with index -1. An indexed REMOVE stops the
                        // replay here, with the earlier entries already applied.
                        throw new IllegalArgumentException("Remove with index is not valid");
                    }
                    else {
                        // Removal goes by value because no position is kept for removals.
                        candidateList.remove(modification.getObject());
                    }
                    break;
                default:
                    break;
            } //end switch
        } //end for
    }

    /**
     * Replaces a cached wrapped collection by the collection it caches.
     */
    public void releaseCachedCollection() {
        // Only a cached wrapper is unwrapped; for any other wrapped collection the call does
        // nothing.
        if (this.getWrappedCollection() instanceof MDFUnmanagedCachedArrayList) {
            MDFUnmanagedCachedArrayList<E> collection = (MDFUnmanagedCachedArrayList<E>)this.getWrappedCollection();
            setWrappedCollection(collection.destroy());
        }
    }

    /**
     * Wraps the wrapped collection into a cache.
     */
    public void cacheWrappedCollection() {
        IModificationCountProvidable<E> collection = (IModificationCountProvidable<E>)getWrappedCollection();
        // Calling this twice puts a second cache around the first, and one release then removes
        // only the outer layer.
        setWrappedCollection(new MDFUnmanagedCachedArrayList<E>(collection));
    }

    /**
    * {@inheritDoc}
    */
   public void applyModifications(Collection candidateCollection) {
       // The collection must implement IModificationCountProvidable, or the cast throws
       // ClassCastException.
       replayModifications((IModificationCountProvidable<E>) candidateCollection);
   }
}
