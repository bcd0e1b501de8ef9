/*
 * Filters and casts a wrapped collection lazily, without copying it. The iterator looks one
 * passing element ahead and keeps it in a buffer until next() hands it out. size() walks the whole
 * wrapped collection on every call. contains and remove run the filter before they touch the
 * wrapped collection. add casts to the inner type and stores the element without running the
 * filter.
 */
package almeRel;

import com.elredor.generalStore.utilities.ICollectionFilter;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Live view of a collection that shows only the elements passing the filter, typed as T_Element.
 */
public class FilteredValues<T_Element, T_Inner> extends AbstractCollection<T_Element> {

	private final Class<T_Element> elementType;

	private final Class<T_Inner> innerType;

	private final Collection<T_Inner> wrapped;

	private final ICollectionFilter filter;

	public FilteredValues(Class<T_Element> elementType, Class<T_Inner> innerType, Collection<T_Inner> wrapped, ICollectionFilter filter) {
		this.elementType = elementType;
		this.innerType = innerType;
		this.wrapped = wrapped;
		this.filter = filter;
	}

	@Override
	public Iterator<T_Element> iterator() {
		final Iterator<T_Inner> inner = wrapped.iterator();
		return new Iterator<T_Element>() {
			// Holds the passing element that hasNext() found; it stays valid only while
			// hasBufferedNext is true.
			private T_Element next;
			private boolean hasBufferedNext;

			@Override
			public boolean hasNext() {
				// Inner elements that fail the filter are consumed here and skipped for good.
				while (!hasBufferedNext && inner.hasNext()) {
					T_Inner candidate = inner.next();
					if (filter.passes(candidate)) {
						// A passing element that is not a T_Element makes this cast throw
						// ClassCastException.
						next = elementType.cast(candidate);
						hasBufferedNext = true;
					}
				}
				return hasBufferedNext;
			}

			@Override
			public T_Element next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing the flag lets the next hasNext() call advance the inner iterator again.
				hasBufferedNext = false;
				return next;
			}

			/**
			 * Removes the element last returned by next(); not allowed right after hasNext(),
			 * which has already moved the inner iterator on.
			 */
			@Override
			public void remove() {
				if (hasBufferedNext) {
					throw new IllegalStateException();
				}
				inner.remove();
			}
		};
	}

	@Override
	public int size() {
		int size = 0;
		for (T_Inner element : wrapped) {
			if (filter.passes(element)) {
				size++;
			}
		}
		return size;
	}

	@Override
	public boolean contains(Object o) {
		// For an element that fails the filter, this returns false without a lookup in the wrapped
		// collection.
		return filter.passes(o) && wrapped.contains(o);
	}

	@Override
	public boolean add(T_Element e) {
		// The element goes in even if it fails the filter, so it may then be missing from
		// iteration and size().
		return wrapped.add(innerType.cast(e));
	}

	@Override
	public boolean remove(Object o) {
		return filter.passes(o) && wrapped.remove(o);
	}
}
