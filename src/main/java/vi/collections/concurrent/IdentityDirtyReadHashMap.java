/*
 * Makes keys compare by identity by overriding the two key hooks of the superclass: every key,
 * null included, is wrapped in an IdentityKey that hashes with System.identityHashCode and
 * compares with ==.
 */
package vi.collections.concurrent;

/**
 * A {@link DirtyReadHashMap} whose keys are compared by identity, not by equals.
 */
public class IdentityDirtyReadHashMap<K, V> extends DirtyReadHashMap<K, V> {

	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/** a key seen by its identity */
	private static final class IdentityKey {
		final Object _key;

		IdentityKey(Object key) {
			_key = key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(_key);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof IdentityKey && ((IdentityKey) obj)._key == _key;
		}
	}

	public IdentityDirtyReadHashMap(Class<K> keyClass, Class<V> valueClass) {
		super(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, keyClass, valueClass);
	}

	@Override
	protected Object maskKey(Object key) {
		// A new wrapper per call still finds the stored entry, since equals compares the wrapped
		// references; null is wrapped too, and unwraps through the superclass cast to null.
		return new IdentityKey(key);
	}

	@Override
	protected K unmaskKey(Object maskedKey) {
		return super.unmaskKey(((IdentityKey) maskedKey)._key);
	}
}
