package almeRel;

import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import ru.jallezo.mdf.impl.MDFFeatureListImpl;

/**
 * Class to provide a view on an
 * {@link MDFFeatureListImpl}.
 *
 * This class corresponds with
 * {@link java.util.ArrayList.SubList}.
 */
public class FeatureListView extends AbstractList<Object> implements RandomAccess {
	private final MDFFeatureListImpl featureList;

	/**
	 * Offset for the view on the
	 * {@link MDFFeatureListImpl}.
	 */
	private final int _offset;

	/**
	 * Size of the view.
	 */
	private int _size;

	/**
	 * Constructor.
	 *
	 * @param featureList The actual
	 *            {@link MDFFeatureListImpl}.
	 * @param offset Offset to view on a subset of the
	 *            {@link MDFFeatureListImpl}.
	 * @param fromIndex The first index which is visible in the view.
	 * @param toIndex The first index which is no longer visible in the view.
	 */
	public FeatureListView(MDFFeatureListImpl featureList, int offset, int fromIndex, int toIndex) {
		this.featureList = featureList;
		// The view's position 0 maps to offset + fromIndex in the backing list; a nested view
		// passes its own offset so indices compose, e.g. offset 3 and fromIndex 2 give backing
		// index 5.
		_offset = offset + fromIndex;
		_size = toIndex - fromIndex;
		// Taking the backing list's count now means any later change made outside this view makes
		// every checked call throw ConcurrentModificationException.
		modCount = featureList.getModCountOfUnmanagedList();
	}

	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element.
	 */
	@Override
	public Object set(int index, Object element) {
		rangeCheck(index);
		checkForComodification();
		Object oldValue = featureList.set(_offset + index, element);
		// Resyncing after each write through the view keeps the view's own changes from counting
		// as concurrent ones.
		modCount = featureList.getModCountOfUnmanagedList();
		return oldValue;
	}

	/**
	 * Returns the element at the specified position in this list.
	 */
	@Override
	public Object get(int index) {
		rangeCheck(index);
		checkForComodification();
		return featureList.get(_offset + index);
	}

	/**
	 * Returns the number of elements in this list.
	 */
	@Override
	public int size() {
		checkForComodification();
		return _size;
	}

	/**
	 * Inserts the specified element at the specified position in this list.
	 */
	@Override
	public void add(int index, Object element) {
		checkPositionIndex(index);
		checkForComodification();
		featureList.add(_offset + index, element);
		modCount = featureList.getModCountOfUnmanagedList();
		// The size is tracked locally rather than read from the backing list, so it stays right
		// only while every change goes through this view.
		_size++;
	}

	/**
	 * Removes the element at the specified position in this list.
	 */
	@Override
	public Object remove(int index) {
		rangeCheck(index);
		checkForComodification();
		Object result = featureList.remove(_offset + index);
		modCount = featureList.getModCountOfUnmanagedList();
		_size--;
		return result;
	}

	/**
	 * Removes the elements at the given range.
	 *
	 * @param fromIndex The first index which should be removed.
	 * @param toIndex The first index which should not be removed.
	 */
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		checkForComodification();
		featureList.removeRange(_offset + fromIndex, _offset + toIndex);
		modCount = featureList.getModCountOfUnmanagedList();
		// The size shrinks by the width of the half-open range, e.g. removing 2 to 5 drops 3
		// elements.
		_size -= toIndex - fromIndex;
	}

	/**
	 * Adds all the elements in the collection to the list.
	 */
	@Override
	public boolean addAll(Collection<? extends Object> c) {
		return addAll(_size, c);
	}

	/**
	 * Adds all the elements in the collection to the list, from index
	 * <tt>index</tt> on. This method uses the
	 * {@link MDFFeatureListImpl#addAll(int, Collection)} method
	 * of the
	 * {@link MDFFeatureListImpl}.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends Object> c) {
		checkPositionIndex(index);
		int cSize = c.size();
		// An empty collection returns false before the comodification check, so a stale view does
		// not throw here.
		if (cSize == 0) {
			return false;
		}
		checkForComodification();
		featureList.addAll(_offset + index, c);
		modCount = featureList.getModCountOfUnmanagedList();
		_size += cSize;
		return true;
	}

	/**
	 * Returns an iterator over the elements in this list.
	 */
	@Override
	public Iterator<Object> iterator() {
		return listIterator();
	}

	/**
	 * Returns a list iterator over the elements in this list
	 * (in proper sequence).
	 */
	@Override
	public ListIterator<Object> listIterator(final int index) {
		checkForComodification();
		checkPositionIndex(index);
		// The offset is copied once; the iterator reads the backing list directly at offset plus
		// its cursor.
		final int offset = _offset;

		return new ListIterator<Object>() {
			int cursor = index;
			int lastRet = -1;
			int expectedModCount = featureList.getModCountOfUnmanagedList();

			@Override
			public boolean hasNext() {
				// Uses the live _size, so adds and removes made through this iterator move its
				// end.
				return cursor != _size;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object next() {
				checkForComodification();
				int i = cursor;
				if (i >= _size) {
					throw new NoSuchElementException();
				}
				cursor = i + 1;
				return featureList.get(offset + (lastRet = i));
			}

			@Override
			public boolean hasPrevious() {
				return cursor != 0;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object previous() {
				checkForComodification();
				int i = cursor - 1;
				if (i < 0) {
					throw new NoSuchElementException();
				}
				cursor = i;
				return featureList.get(offset + (lastRet = i));
			}

			@Override
			public int nextIndex() {
				return cursor;
			}

			@Override
			public int previousIndex() {
				return cursor - 1;
			}

			@Override
			public void remove() {
				if (lastRet < 0) {
					throw new IllegalStateException();
				}
				checkForComodification();

				try {
					// Removing through the view keeps _size and modCount in step; the cursor steps
					// back to the removed slot so the next call to next() returns the element that
					// slid into it.
					FeatureListView.this.remove(lastRet);
					cursor = lastRet;
					lastRet = -1;
					expectedModCount = featureList.getModCountOfUnmanagedList();
				} catch (IndexOutOfBoundsException ex) {
					throw new ConcurrentModificationException();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void set(Object e) {
				if (lastRet < 0) {
					throw new IllegalStateException();
				}
				checkForComodification();

				try {
					featureList.set(offset + lastRet, e);
					// Only the view's count is resynced, not the iterator's expectedModCount.
					modCount = featureList.getModCountOfUnmanagedList();
				} catch (IndexOutOfBoundsException ex) {
					throw new ConcurrentModificationException();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void add(Object e) {
				checkForComodification();

				try {
					int i = cursor;
					FeatureListView.this.add(i, e);
					cursor = i + 1;
					lastRet = -1;
					expectedModCount = featureList.getModCountOfUnmanagedList();
				} catch (IndexOutOfBoundsException ex) {
					throw new ConcurrentModificationException();
				}
			}

			final void checkForComodification() {
				if (expectedModCount != featureList.getModCountOfUnmanagedList()) {
					throw new ConcurrentModificationException();
				}
			}
		};
	}

	/**
	 * Creates a sub list of the
	 * {@link FeatureListView} and returns the result.
	 */
	@Override
	public List<Object> subList(int fromIndex, int toIndex) {
		subListRangeCheck(fromIndex, toIndex, _size);
		// The view's own offset is passed so the new view's indices are relative to the backing
		// list.
		return new FeatureListView(featureList, _offset, fromIndex, toIndex);
	}

	/**
	 * Checks that the given index is inside the minimum and maximum bounds.
	 */
	private void rangeCheck(int index) {
		if (index < 0 || index >= _size) {
			throw new IndexOutOfBoundsException(buildIndexMessage(index));
		}
	}

	/**
	 * Checks that the given index is inside the minimum and maximum bounds.
	 */
	private void checkPositionIndex(int index) {
		// Insert positions may equal the size, so appending at the end is allowed, unlike
		// rangeCheck.
		if (index < 0 || index > _size) {
			throw new IndexOutOfBoundsException(buildIndexMessage(index));
		}
	}

	/**
	 * Builds the message for a not valid index.
	 */
	private String buildIndexMessage(int index) {
		return "Index: " + index + ", Size: " + _size;
	}

	/**
	 * Checks if there was a concurrent modification of the {@link MDFFeatureListImpl}.
	 */
	private void checkForComodification() {
		if (featureList.getModCountOfUnmanagedList() != modCount) {
			throw new ConcurrentModificationException();
		}
	}

	/**
	 * Checks that the given range is inside the minimum and maximum bounds.
	 */
	static void subListRangeCheck(int fromIndex, int toIndex, int size) {
		if (fromIndex < 0) {
			throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
		}
		if (toIndex > size) {
			throw new IndexOutOfBoundsException("toIndex = " + toIndex);
		}
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
		}
	}
}
