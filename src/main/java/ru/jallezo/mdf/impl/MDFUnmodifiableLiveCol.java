package ru.jallezo.mdf.impl;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only view on a set that the runtime itself keeps up to date through internalAdd and
 * internalRemove, such as the extent of a class. Changes show through the view at once.
 */
public class MDFUnmodifiableLiveCol extends AbstractCollection {

	/**
	 * The set is shared with the view: internalAdd and internalRemove change what size() and
	 * iterator() return.
	 */
	protected Set list;

	public MDFUnmodifiableLiveCol() {
		this.list = new HashSet<Object>();
	}

	public MDFUnmodifiableLiveCol(Collection col, MDFOutermostPackageImpl oPackage) {
		initInternalCollection(col, oPackage);
	}

	/**
	 * Creates the backing set from the initial elements.
	 */
	protected void initInternalCollection(Collection col, MDFOutermostPackageImpl oPackage) {
		// The initial elements are copied, and duplicates collapse. oPackage is not read here.
		this.list = new HashSet<Object>(col);
	}

	protected Set getInternalSet() {
		return this.list;
	}

	public void internalAdd(Object element) {
		this.list.add(element);
	}

	public void internalRemove(Object element) {
		this.list.remove(element);
	}

	@Override
	public int size() {
		return this.list.size();
	}

	@Override
	public Iterator iterator() {
		// The iterator cannot remove, and add is not overridden, so changing this collection
		// directly throws UnsupportedOperationException.
		return Collections.unmodifiableSet(this.list).iterator();
	}

	@Override
	public Object[] toArray() {
		// Returns a fresh array, a snapshot that later changes to the set do not affect.
		return this.list.toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		return this.list.toArray(a);
	}
}
