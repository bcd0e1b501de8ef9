package vellavex.utilities;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return the elements of the collection as elements of the target type; each element is cast
	 *         when it is reached, so an element of another type throws {@link ClassCastException}
	 */
	public static <T> Iterable<T> toTargetTypedIterable(final Collection<?> collection, final Class<T> targetType) {
		// This is a view, not a copy. Each iterator reads the collection afresh, so later changes
		// show.
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				final Iterator<?> iterator = collection.iterator();
				return new Iterator<T>() {
					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public T next() {
						return targetType.cast(iterator.next());
					}

					@Override
					public void remove() {
						// Removal goes to the collection's own iterator and fails where that
						// iterator doesn't support it.
						iterator.remove();
					}
				};
			}
		};
	}
}
