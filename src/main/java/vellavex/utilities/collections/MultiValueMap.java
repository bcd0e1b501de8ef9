package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map from a key to the list of its values, in the order they were added.
 */
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> {

	@Override
	protected List<V> createCollection() {
		// A list keeps duplicates, so put always returns true.
		return new ArrayList<V>();
	}

	@Override
	protected List<V> unmodifiableCollection(List<V> values) {
		return Collections.unmodifiableList(values);
	}
}
