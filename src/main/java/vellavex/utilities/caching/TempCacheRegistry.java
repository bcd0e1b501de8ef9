package vellavex.utilities.caching;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of caches that live only while an operation runs: the operation registers a cache
 * under a name, code called by it looks the cache up by that name, and the operation removes it
 * when done. Without a registered cache, callers work without caching.
 */
public final class TempCacheRegistry {

	private static final TempCacheRegistry INSTANCE = new TempCacheRegistry();

	/**
	 * Names are global. Every thread and operation sees the same caches.
	 */
	private final Map<String, Object> _caches = new HashMap<String, Object>();

	private TempCacheRegistry() {
	}

	public static TempCacheRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a new cache of the given class, created with its no-argument constructor; a cache
	 * already registered under the name is kept.
	 */
	public synchronized void registerCache(String name, Class<?> cacheClass) {
		// A second registration keeps the existing instance, so a nested operation shares it. Its
		// removeCache then removes it for the outer one as well.
		if (!_caches.containsKey(name)) {
			try {
				// A class without a no-argument constructor, or with one that isn't accessible,
				// ends in IllegalArgumentException.
				_caches.put(name, cacheClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create cache of " + cacheClass, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the cache registered under the name, null if there is none
	 */
	public synchronized Object getCache(String name) {
		return _caches.get(name);
	}

	public synchronized void removeCache(String name) {
		// Removing a name that isn't registered does nothing.
		_caches.remove(name);
	}
}
