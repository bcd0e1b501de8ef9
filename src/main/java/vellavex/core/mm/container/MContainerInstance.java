package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A reuse of a container type in one context, told apart from the other reuses in the same
 * context by its local reuse sequence.
 *
 * @param <T_RootType> type of the root element
 */
public interface MContainerInstance<T_RootType extends MDFObject> extends MContainer<T_RootType>
{
	/**
	 * Creates a container type for an instance that has none and makes this instance one of it.
	 * 
	 * @return the new container type
	 */
	MContainerType<T_RootType> mdfCreateContainerType();
}
