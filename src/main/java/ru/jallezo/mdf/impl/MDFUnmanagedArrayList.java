/*
 * An ArrayList that also exposes its structural modification counter through
 * IModificationCountProvidable, refuses subList views, and returns clones typed as its own class.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This list is unsynchronized not thread safe
 */
public class MDFUnmanagedArrayList<T_Element> extends ArrayList<T_Element> implements IModificationCountProvidable<T_Element> {

    private static final long serialVersionUID = 3800992903383626254L;

    public MDFUnmanagedArrayList() {
        super();
    }

    public MDFUnmanagedArrayList(Collection<? extends T_Element> c) {
        super(c);
    }

    public MDFUnmanagedArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Returns ArrayList's inherited modCount, which structural changes such as add, remove and
     * clear increase, so callers can tell whether the list changed between two reads.
     */
    @Override
    public int getModCount () {
        return modCount;
    }

    @Override
    public List<T_Element> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * ArrayList.clone makes a shallow copy of the same runtime class, so this cast holds.
     */
    @Override
    public MDFUnmanagedArrayList<T_Element> clone() {
        return (MDFUnmanagedArrayList<T_Element>)super.clone();
    }

}
