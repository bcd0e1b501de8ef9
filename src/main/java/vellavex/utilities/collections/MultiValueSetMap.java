package vellavex.utilities.collections;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A map from a key to the set of its values.
 */
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>> {

	@Override
	protected Set<V> createCollection() {
		// A set drops duplicates, so put returns false for a value the key already has. The set
		// keeps insertion order.
		return new LinkedHashSet<V>();
	}

	@Override
	protected Set<V> unmodifiableCollection(Set<V> values) {
		return Collections.unmodifiableSet(values);
	}
}
