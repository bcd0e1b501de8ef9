/*
 * Wraps another modification-counting list and keeps a HashSet of its elements beside it, so that
 * the insertion paths (add, addAll, set and the list iterator's add and set) reject an element
 * already present with a DuplicateException. Mutating calls keep the set and the delegate in step.
 * Reads, indexes and the modification count come from the delegate, while contains and containsAll
 * are answered by the hash set. clear, destroy and clone each replace both fields together.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.DuplicateException;

/**
 * Dieser Listen-Typ arbeitet wie eine gewöhnliche ArrayList, erzwingt aber die
 * Einhaltung der MDF-Verträge, was die Verhinderung von Duplikaten angeht. Um
 * die Einhaltung der MDF-Verträge zu erzwingen, wird zusätzlich ein HashSet zur
 * Verwaltung der Elemente intern verwendet.
 *
 * Der Modifikationszähler wird von der zugrunde liegenden Liste geliefert.
 *
 * Im Fall von addAll wird zuerst alles in das HashSet eingetragen.
 * Anschließend wird die Collection in die zugrunde liegende Liste eingetragen.
 */
public class MDFUnmanagedCachedArrayList<T_Element> implements
		IModificationCountProvidable<T_Element> {

	/**
	 * Holds the elements in order; after clear it is a new MDFUnmanagedArrayList, and after
	 * destroy it is null.
	 */
	private IModificationCountProvidable<T_Element> delegate;

	/**
	 * Mirror of the delegate's elements, used for duplicate checks and contains; it has to hold
	 * exactly the delegate's elements, so each mutation below changes both.
	 */
	private Set<T_Element> uniqueElements;

	public MDFUnmanagedCachedArrayList(
			IModificationCountProvidable<T_Element> initialList) {
		this.delegate = initialList;
		// The initial list is expected to be free of duplicates, since the set keeps only one
		// entry per group of equal elements.
		this.uniqueElements = new HashSet<T_Element>(initialList);
	}

	@Override
	public void add(int index, T_Element element) {
		// HashSet.add returns false for an element already present, so one call both checks and
		// records it; the delegate is touched only after the check passes.
		if (this.uniqueElements.add(element)) {
			this.delegate.add(index, element);
		} else {
			throw new DuplicateException(element, null);
		}
	}

	@Override
	public boolean add(T_Element element) {
		if (this.uniqueElements.add(element)) {
			return this.delegate.add(element);
		} else {
			throw new DuplicateException(element, null);
		}
	}

	@Override
	public boolean addAll(Collection<? extends T_Element> collection) {
		// Elements already present, or repeated in the collection, are rejected before anything
		// is appended to the delegate.
		this.addAllUnique(collection);
		return this.delegate.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T_Element> collection) {
		// Same order as the appending variant: validate and record the whole collection, then
		// insert it at the index.
		this.addAllUnique(collection);
		return this.delegate.addAll(index, collection);
	}

	/**
	 * Checks the whole collection before recording anything, so a rejected call leaves the set
	 * unchanged. For example, with {a} present, [b, c, b] fails on the second b and [b, a] fails
	 * on a, and neither adds b.
	 */
	private void addAllUnique(Collection<? extends T_Element> collection) {
		Set<T_Element> added = new HashSet<T_Element>();
		for (T_Element element : collection) {
			if (this.uniqueElements.contains(element) || !added.add(element)) {
				throw new DuplicateException(element, null);
			}
		}
		// Only reached when nothing clashed, so added holds exactly the collection's distinct
		// elements.
		this.uniqueElements.addAll(added);
	}

	@Override
	public void clear() {
		// Both structures are replaced instead of cleared in place, and the new delegate is a
		// fresh MDFUnmanagedArrayList whatever list the constructor received.
		this.uniqueElements = new HashSet<T_Element>();
		this.delegate = new MDFUnmanagedArrayList<T_Element>();
	}

	@Override
	public boolean contains(Object obj) {
		return this.uniqueElements.contains(obj);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return this.uniqueElements.containsAll(collection);
	}

	/**
	 * Wraps the delegate's list iterator at index so that add and set through the iterator keep
	 * the duplicate set in step; iterator(), listIterator() and listIterator(int) all come here.
	 */
	private ListIterator<T_Element> createListIterator(int index) {
		return new ListIterator<T_Element>() {
			// Element most recently returned by next or previous; remove and set use it to update
			// the set, and it is null until one of them has been called.
			private T_Element lastReturned = null;
			private ListIterator<T_Element> _delegateIterator = MDFUnmanagedCachedArrayList.this.delegate
					.listIterator(index);

			@Override
			public void add(T_Element e) {
				if (MDFUnmanagedCachedArrayList.this.uniqueElements.add(e)) {
					this._delegateIterator.add(e);
				} else {
					throw new DuplicateException(e, null);
				}
			}

			@Override
			public boolean hasNext() {
				return this._delegateIterator.hasNext();
			}

			@Override
			public boolean hasPrevious() {
				return this._delegateIterator.hasPrevious();
			}

			@Override
			public T_Element next() {
				return (this.lastReturned = this._delegateIterator.next());
			}

			@Override
			public int nextIndex() {
				return this._delegateIterator.nextIndex();
			}

			@Override
			public T_Element previous() {
				return (this.lastReturned = this._delegateIterator.previous());
			}

			@Override
			public int previousIndex() {
				return this._delegateIterator.previousIndex();
			}

			@Override
			public void remove() {
				// The set entry is dropped before the delegate iterator removes the element from
				// the list.
				MDFUnmanagedCachedArrayList.this.uniqueElements
						.remove(this.lastReturned);
				this._delegateIterator.remove();
			}

			@Override
			public void set(T_Element e) {
				// Uses the element last returned by next or previous, which is the one replaced.
				T_Element previous = this.lastReturned;
				MDFUnmanagedCachedArrayList.this.uniqueElements
						.remove(previous);
				// Because the old element was removed first, setting an element equal to it
				// succeeds. For [a, b] positioned on a, set(a) passes while set(b) fails.
				if (MDFUnmanagedCachedArrayList.this.uniqueElements.add(e)) {
					this._delegateIterator.set(e);
				} else {
					// Re-adds the old element's entry so the set again matches the unchanged list
					// before the exception is thrown.
					MDFUnmanagedCachedArrayList.this.uniqueElements
							.add(previous);
					throw new DuplicateException(e, null);
				}
			}
		};
	}

	/**
	 * Detaches and returns the delegate and nulls both fields; after this, calls on the wrapper
	 * other than clone dereference null and throw NullPointerException.
	 */
	public IModificationCountProvidable<T_Element> destroy() {
		IModificationCountProvidable<T_Element> result = this.delegate;
		this.delegate = null;
		this.uniqueElements = null;
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hash code are those of the delegate list; the duplicate set plays no part
		// in them.
		return this.delegate.equals(o);
	}

	@Override
	public T_Element get(int index) {
		return this.delegate.get(index);
	}

	@Override
	public int getModCount() {
		return this.delegate.getModCount();
	}	

	@Override
	public int hashCode() {
		return this.delegate.hashCode();
	}

	@Override
	public int indexOf(Object obj) {
		return this.delegate.indexOf(obj);
	}

	@Override
	public boolean isEmpty() {
		return this.delegate.isEmpty();
	}

	@Override
	public Iterator<T_Element> iterator() {
		return this.createListIterator(0);
	}

	@Override
	public int lastIndexOf(Object obj) {
		return this.delegate.lastIndexOf(obj);
	}

	@Override
	public ListIterator<T_Element> listIterator() {
		return this.createListIterator(0);
	}

	@Override
	public ListIterator<T_Element> listIterator(final int index) {
		return this.createListIterator(index);
	}

	@Override
	public T_Element remove(int index) {
		// The element is read while index still points at it, so the matching set entry can be
		// dropped before the list shifts.
		this.uniqueElements.remove(this.delegate.get(index));
		return this.delegate.remove(index);
	}

	@Override
	public boolean remove(Object obj) {
		this.uniqueElements.remove(obj);
		return this.delegate.remove(obj);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// The set is filtered with the same collection as the delegate, so both end with the same
		// members.
		this.uniqueElements.removeAll(collection);
		return this.delegate.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		this.uniqueElements.retainAll(collection);
		return this.delegate.retainAll(collection);
	}

	@Override
	public T_Element set(int index, T_Element element) {
		// Remembers whether the old element was in the set, so the rollback below re-adds it only
		// in that case.
		T_Element previous = this.delegate.get(index);
		boolean removed = this.uniqueElements.remove(previous);
		// Example: for [a, b], set(0, a) removes and re-adds a and succeeds, while set(0, b) finds
		// b still present, restores a and throws.
		if (this.uniqueElements.add(element)) {
			return this.delegate.set(index, element);
		} else {
			if (removed) {
				this.uniqueElements.add(previous);
			}
			throw new DuplicateException(element, null);
		}
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public List<T_Element> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] toArray() {
		return this.delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.delegate.toArray(a);
	}

	@Override
	public String toString() {
		return this.delegate.toString();
	}

	@Override
	public void trimToSize() {
		this.delegate.trimToSize();
	}

	@Override
	public MDFUnmanagedCachedArrayList<T_Element> clone() {
		try {
			@SuppressWarnings("unchecked")
			MDFUnmanagedCachedArrayList<T_Element> clone = (MDFUnmanagedCachedArrayList<T_Element>) super
					.clone();
			// The delegate and the set are cloned separately, so the copy gets its own fields
			// instead of the original's. The HashSet cast holds because every assignment to
			// uniqueElements creates a HashSet.
			clone.delegate = this.delegate != null ? this.delegate.clone()
					: null;
			@SuppressWarnings("unchecked")
			Set<T_Element> uniqueElementsClone = (Set<T_Element>) (this.uniqueElements != null ? ((HashSet<T_Element>) this.uniqueElements)
					.clone() : null);
			clone.uniqueElements = uniqueElementsClone;
			return clone;
		} catch (CloneNotSupportedException shouldNeverHappen) {
			// siehe die Dokumentation von Cloneable
			throw new MDFRuntimeException(shouldNeverHappen);
		}
	}

}
