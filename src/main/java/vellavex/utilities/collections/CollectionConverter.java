package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts a collection of elements into the collection of their identifiers. The conversion
 * holds the lock of the inner collection, so a synchronized collection is read consistently.
 */
public class CollectionConverter<T_Element, T_Identifier> {

	private final Collection<T_Element> _innerCollection;
	private final IIdentifierProvider<T_Element, T_Identifier> _identifierProvider;

	public CollectionConverter(Collection<T_Element> innerCollection, IIdentifierProvider<T_Element, T_Identifier> identifierProvider) {
		_innerCollection = innerCollection;
		_identifierProvider = identifierProvider;
	}

	/**
	 * @return the identifiers of the elements, in the order of the inner collection
	 */
	public Collection<T_Identifier> convert() {
		// A collection from Collections.synchronizedCollection locks on itself, so holding its
		// monitor keeps other synchronized calls out during iteration.
		synchronized (_innerCollection) {
			List<T_Identifier> result = new ArrayList<T_Identifier>(_innerCollection.size());
			for (T_Element element : _innerCollection) {
				result.add(_identifierProvider.getIdentifier(element));
			}
			// The result is a new list, not a view. Later changes to the inner collection don't
			// show in it.
			return result;
		}
	}
}
