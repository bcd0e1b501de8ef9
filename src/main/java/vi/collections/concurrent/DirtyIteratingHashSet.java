package vi.collections.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A hash set that can be iterated while other threads, or the iterating thread itself, change it:
 * iterators never throw {@link java.util.ConcurrentModificationException} and may miss changes
 * made at the same time.
 */
public class DirtyIteratingHashSet<E> extends AbstractSet<E> {

	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private final DirtyReadHashMap<E, Boolean> _map;

	public DirtyIteratingHashSet(Class<E> elementClass) {
		// The element class is used to cast keys back when iterating.
		_map = new DirtyReadHashMap<E, Boolean>(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, elementClass, Boolean.class);
	}

	@Override
	public boolean add(E e) {
		// Every value is TRUE, so only an absent element makes put return null. This holds for a
		// null element as well.
		return _map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		// A stored value is never null, so non-null means something was removed.
		return _map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return _map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		// AbstractMap's key set is built on entrySet, so the iterator's remove goes to the map.
		return _map.keySet().iterator();
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public void clear() {
		_map.clear();
	}
}
