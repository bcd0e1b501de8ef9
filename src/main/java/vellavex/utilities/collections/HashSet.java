package vellavex.utilities.collections;

import java.util.Collection;

/**
 * The hash set used throughout the model code.
 */
public class HashSet<E> extends java.util.HashSet<E> {

	/**
	 * Behaves as java.util.HashSet and shares its simple name, so a file using both must qualify
	 * one.
	 */
	private static final long serialVersionUID = 6214538925173305127L;

	public HashSet() {
		super();
	}

	public HashSet(int initialCapacity) {
		super(initialCapacity);
	}

	public HashSet(Collection<? extends E> c) {
		super(c);
	}
}
