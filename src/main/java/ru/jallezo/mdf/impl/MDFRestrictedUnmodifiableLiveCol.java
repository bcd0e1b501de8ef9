package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashSet;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

public class MDFRestrictedUnmodifiableLiveCol extends MDFUnmodifiableLiveCol {

    private final MDFOutermostPackage outermostPackage;

    public MDFRestrictedUnmodifiableLiveCol(Collection col, MDFOutermostPackage outermostPackage) {
        super(col, (MDFOutermostPackageImpl) outermostPackage);
        this.outermostPackage = outermostPackage;
    }

    @Override
    protected void initInternalCollection(Collection col, MDFOutermostPackageImpl oPackage) {
        // The backing store is a set, so duplicates from col collapse and iteration order follows
        // the set.
        this.list = new TimeSliceSensitiveSet<Object>(oPackage, new TimeSliceHashSet<Object>(col, oPackage, Object.class));    
    }

    // ********************* Zugriffsverhalten wie MDFRestrictedFeatureListWrapper

    @Override
    public Iterator iterator() {
        if (!isAccessRestrictedList())
        {
            return super.iterator();
        }
        else
        {
            // Filtering is done lazily per element, not by copying, so the result reflects the set
            // as it is iterated.
            return new FilteredIterator(this.getInternalSet().iterator());
        }
    }

    /**
     * Liefert true, wenn die Collection keine zugreifbaren Elemente enthaelt.
     * @return true, wenn leer
     * @see #size()
     */
    @Override
    public boolean isEmpty() {
        if (size()==0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * liefert die Groesse mit Beruecksichtigung der Zugriffsrechte.
     * D.h. die Funktion macht MDFObjekt_read access Pruefung
     */
    @Override
    public int size() {
        // Every call walks the whole set while restricted, so size and isEmpty are linear, not
        // constant.
        return getAccessibleElements().size();
    }

    // ************************* Scoping und Rechte ******************

    protected boolean isAccessRestrictedList() {
        if (!outermostPackage.getMdfScopeHandler().isScopeActive() && !outermostPackage.isRightsManagementActive())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    protected boolean isObjectAccessible(MDFObject obj) {
        // An object passes the scope test if it is in scope or on the scope boundary; it also
        // needs read access.
        if (!obj.mdfIsInScope() && !obj.mdfIsInScopeBoundary())
        {
            return false;
        }
        if (!obj.hasReadAccess())
        {
            return false;
        }
        return true;
    }

    public int internalElementCount() {
        // Gives the unfiltered element count, for callers that need the stored size rather than
        // the visible one.
        return super.size();
    }

    /**
     * liefert eine Copy dieser Collection in einem Object Array zurueck; beruecksichtigt die Zugriffsrechte.
     * 
     * @return a copy of this collection as an array.
     */
    @Override
    public Object[] toArray() {
        if (!isAccessRestrictedList()) 
        {
            return super.toArray();
        }
        else
        {
            return getAccessibleElements().toArray();
        }
    }

    /**
     * das gleiche wie {@link #toArray()}, die Elemente werden aber wenn moeglich im uebergebenen Array abgelegt.
     * 
     * @param a the array into which the elements of the list are to be stored,
     * 	      if it is big enough; otherwise, a new array of the same runtime type is allocated
     *        for this purpose.
     * @return an array containing the elements of the list.
     */
    @Override
    public Object[] toArray(Object[] a) {
        if (!isAccessRestrictedList()) 
        {
            return super.toArray(a);
        }
        else
        {
            return getAccessibleElements().toArray(a);
        }        
    }

    /**
     * Liefert eine Collection der enthaltenen Elemente; Beruecksichtigt die Rechteverwaltung.
     * @return Collection passend zur Rechteverwaltung
     */
    public Collection<?> getCollection()
    {
        if (!isAccessRestrictedList())
        {
            // Unrestricted, the live collection itself is returned, not a copy.
            return this;
        }
        else
        {
            return getAccessibleElements();
        }
    }

    // ********************* private Funktionen

    // liefert nur die zugreifbaren Elemente; die interne Menge selbst, wenn alle zugreifbar sind
    private Collection<?> getAccessibleElements()
    {
        Set internalSet = super.getInternalSet();
        if (isAccessRestrictedList() && !internalSet.isEmpty())
        {
            List validElementsList = null;
            for (Object object : internalSet)
            {
                if (isObjectAccessible((MDFObject) object)) {
                    if (validElementsList == null) {
                        validElementsList = new ArrayList();
                    }
                    validElementsList.add(object);
                }
            }
            if (validElementsList == null) {
                return Collections.EMPTY_LIST;
            }
            if (validElementsList.size() != internalSet.size()) {
                return validElementsList;
            }
            // All elements are accessible, so the set is returned directly instead of the copied
            // list.
            return internalSet;
        }
        return internalSet;
    }

    /**
     * Iterator, der nur die Elemente liefert, auf die zugegriffen werden darf.
     */
    class FilteredIterator implements Iterator {

        private Object nextObject;

        private boolean hasBufferedNext = false;

        private Iterator iterator;

        private int nextIndex = 0;

        /**
         * @param iterator zu filternder Iterator
         */
        public FilteredIterator(Iterator iterator) {
            this.iterator = iterator;
        }

        /**
         * @return true wenn dieser Iterator ein naechstes Element hat, sonst false.
         */
        @Override
        public boolean hasNext() {
            if (this.hasBufferedNext) {
                return true;
            }
            // hasNext buffers the element it finds, so repeated calls do not skip elements.
            return this.fetchNext();
        }

        /**
         * @return das naechste Element des Iterators
         */
        @Override
        public Object next() {
            // next works without a prior hasNext and throws NoSuchElementException once no
            // accessible element remains.
            if (!this.hasBufferedNext && !this.fetchNext()) {
                throw new NoSuchElementException();
            }
            this.nextIndex++;
            Object result = this.nextObject;
            // The buffer is cleared so the next hasNext fetches a fresh element.
            this.clearBufferedNext();
            return result;
        }

        // Entfernt das gepufferte naechste Element
        private void clearBufferedNext() {
            this.nextObject = null;
            this.hasBufferedNext = false;
        }

        // Sucht das naechste zugreifbare Element und puffert es
        private boolean fetchNext() {
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (isObjectAccessible((MDFObject) obj)) {
                    nextObject = obj;
                    hasBufferedNext = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Entfernen wird nicht unterstuetzt.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
