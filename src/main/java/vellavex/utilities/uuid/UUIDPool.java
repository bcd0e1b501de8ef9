package vellavex.utilities.uuid;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool of UUID strings, so that equal UUIDs held by many objects share one instance. A UUID no
 * longer used elsewhere leaves the pool.
 */
public final class UUIDPool {

	/**
	 * Keys are weak and values are WeakReferences to the same string. A strong value would keep
	 * its own key reachable, and the entry would never leave.
	 */
	private static final Map<String, WeakReference<String>> POOL = new WeakHashMap<String, WeakReference<String>>();

	private UUIDPool() {
	}

	/**
	 * @return the pooled instance equal to the UUID, null for null
	 */
	public static String add(String uuid) {
		if (uuid == null) {
			return null;
		}
		// A WeakHashMap is not thread safe, so every access goes through this lock.
		synchronized (POOL) {
			WeakReference<String> ref = POOL.get(uuid);
			String pooled = ref == null ? null : ref.get();
			// The entry may still exist while its referent is already cleared; then the given
			// string takes its place.
			if (pooled == null) {
				POOL.put(uuid, new WeakReference<String>(uuid));
				pooled = uuid;
			}
			return pooled;
		}
	}
}
