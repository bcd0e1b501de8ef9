package vellavex.utilities.collections;

/**
 * Gives the identifier that stands for an element.
 */
public interface IIdentifierProvider<T_Element, T_Identifier> {

	/**
	 * CollectionConverter calls this once per element, in the order of the collection.
	 */
	T_Identifier getIdentifier(T_Element element);
}
