package vellavex.utilities.collections;
public class HashSet<E> extends java.util.HashSet<E> {
	public HashSet() { }
	public HashSet(java.util.Collection<? extends E> c) { super(c); }
	public HashSet(int initialCapacity) { super(initialCapacity); }
} // TMPSKEL
