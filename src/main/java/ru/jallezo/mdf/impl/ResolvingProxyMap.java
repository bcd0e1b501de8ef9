/*
 * Presents a map whose values are either loaded MDFObject instances or MDFObjectProxy placeholders
 * as a Map<String, MDFObject>, and loads proxies on demand. get and the entry iterator ask the
 * outermost package's database to load a proxy, then read the inner map again and return the value
 * only if it is now an MDFObject. The public constructor builds a loading view, which counts
 * proxies in size, keys and emptiness. getLoadedMap builds a non-loading view over the same inner
 * map, which shows only values that are already loaded. put, remove and clear keep the two object
 * counters up to date. After detachModelReferences, get and getLoadedMap throw.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.ICollectionFilter;
import com.elredor.generalStore.utilities.IEstimatedSizeCollection;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.FilteredValues;
import almeRel.FilteredMap;
import almeRel.FilteredSet;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
 * Resolves {@link MDFObjectProxy} to {@link MDFObject} using outermost package link.
 */
public class ResolvingProxyMap implements IEstimatedSizeCollection, Map<String, MDFObject>
{
	/**
	 * True for the public constructor and false for the getLoadedMap view; when false,
	 * isDynamicLoadEnabled returns false, so no proxy is ever loaded, and size, keySet,
	 * containsKey and isEmpty count only MDFObject values.
	 */
	private final boolean loadingEnabled;

	/**
	 * Standalone key/value pair handed out by the iterator; setValue only reassigns this entry's
	 * field, and any value that is not an MDFObject fails the cast with ClassCastException.
	 */
	static class ProxyMapEntry implements Map.Entry
	{
		private String _key;

		public ProxyMapEntry(String key, MDFObject object)
		{
			_key = key;
			this.object = object;
		}

		public String getKey()
		{
			return _key;
		}

		public MDFObject getObject()
		{
			return object;
		}

		public MDFObject setObject(MDFObject object)
		{
			return (MDFObject)setValue(object);
		}

		public Object getValue()
		{
			return getObject();
		}

		public Object setValue(Object value)
		{
			MDFObject oldObject = object;
			object = (MDFObject)value;
			return oldObject;
		}

		private MDFObject object;
	}

	/**
	 * Walks the inner entries and yields only those whose value is, or becomes after loading, an
	 * MDFObject; currentEntry buffers the look-ahead that hasNext makes so that next can return
	 * it.
	 */
	class EntryIterator implements Iterator
	{
		public EntryIterator(Iterator<Map.Entry<String, Object>> sourceIterator)
		{
			this.sourceIterator = sourceIterator;
		}

		public boolean hasNext()
		{
			// A new look-ahead runs only when nothing is buffered or the buffer holds a proxy, so
			// calling hasNext twice in a row keeps the same entry and does not skip one.
			if(currentEntry == null || !(currentEntry.getValue() instanceof MDFObject))
			{
				// With dynamic load on, resolve ahead and park the next loaded entry in currentEntry
				// for nextEntry, so proxies that fail to load are skipped.
				if(isDynamicLoadEnabled())
				{
					currentEntry = nextEntry();
					return currentEntry != null;
				}
				else
				{
					// Without dynamic loading, proxies are skipped straight from the source and
					// the first loaded entry is left buffered for nextEntry.
					do
					{
						if(!sourceIterator.hasNext())
						{
							return false;
						}
						currentEntry = sourceIterator.next();
					}
					while(!(currentEntry.getValue() instanceof MDFObject));
				}
			}

			return true;
		}

		/**
		 * @see Iterator#next()
		 *
		 * @return the next iterator entry.
		 */
		public ProxyMapEntry nextEntry()
		{
			// The buffered entry is consumed first and cleared, so the following call moves on; if
			// it is a proxy that still fails to load, the scan below continues from the source.
			if(currentEntry != null)
			{
				Map.Entry entry = currentEntry;
				currentEntry = null;
				if(entry.getValue() instanceof MDFObject)
				{
					return new ProxyMapEntry((String)entry.getKey(), (MDFObject) entry.getValue());
				}

				else if(entry.getValue() instanceof MDFObjectProxy && isDynamicLoadEnabled())
				{
					loadProxy((MDFObjectProxy) entry.getValue());
					Object objectOrProxy = innerMap.get(entry.getKey());
					if(objectOrProxy instanceof MDFObject)
					{
						return new ProxyMapEntry((String)entry.getKey(), (MDFObject) objectOrProxy);
					}
				}
			}
			// When loading is off, loadProxy returns at once and the proxy stays unresolved, so
			// the entry is skipped; values that are neither proxy nor object are skipped too, and
			// null is returned once the source runs out.
			while(sourceIterator.hasNext())
			{
				Map.Entry entry = sourceIterator.next();
				if(entry.getValue() instanceof MDFObjectProxy)
				{
					loadProxy((MDFObjectProxy) entry.getValue());
					Object objectOrProxy = innerMap.get(entry.getKey());
					if(objectOrProxy instanceof MDFObject)
					{
						return new ProxyMapEntry((String)entry.getKey(), (MDFObject) objectOrProxy);
					}
				}
				else if(entry.getValue() instanceof MDFObject)
				{
					return new ProxyMapEntry((String)entry.getKey(), (MDFObject) entry.getValue());
				}
			}
			return null;
		}

		/**
		 * This removes the entry from the map
		 */
		public void remove()
		{
			// Removes the last entry the source iterator returned; after a look-ahead in hasNext,
			// that is the buffered entry. The object counters are not changed.
			sourceIterator.remove();
		}

		/**
		 * @see Iterator#next()
		 *
		 * @return the next iterator entry
		 */
		public Object next()
		{
			return nextEntry();
		}

		private final Iterator<Map.Entry<String, Object>> sourceIterator;
		private Map.Entry<String, Object> currentEntry = null;
	}

	/**
	 * Accepts only loaded objects, so proxies and null are rejected; values, isEmpty and the key
	 * view all use it.
	 */
	private static final ICollectionFilter mdfObjectFilter = new ICollectionFilter()
	{
		public boolean passes(Object value)
		{
			return value instanceof MDFObject;
		}

		public void detachModelReferences()
		{
		}
	};

	private MDFOutermostPackageImpl outermostPackage; // maybe null if detached
	private Map<String, Object> innerMap; // maybe null if detached
	/**
	 * The counters are updated only by this class's put, remove and clear; changes made through
	 * getInnerMap or the iterators leave them as they are.
	 */
	private long allObjectsCount = 0;
	private long loadedObjectsCount = 0;
	private boolean detached = false;

	public ResolvingProxyMap(MDFOutermostPackageImpl outermostPackage, Map<String, Object> map)
	{
		this(outermostPackage, map, true);
	}

	private ResolvingProxyMap(MDFOutermostPackageImpl outermostPackage, Map<String, Object> map, boolean loadingEnabled)
	{
		this.outermostPackage = outermostPackage;
		this.loadingEnabled = loadingEnabled;
		// detachModelReferences depends on this wrapper when it unwraps the inner map.
		this.innerMap = new TimeSliceSensitiveMap<String, Object>(outermostPackage, map);
	}

	public Map<String, MDFObject> getLoadedMap() {
		if (detached) {
			throw new MDFRuntimeException("Map is already detached");
		}
		// The view wraps the same inner map again, so writes made through either view are visible
		// in both, but the view keeps its own counters, starting at zero.
		return new ResolvingProxyMap(outermostPackage, this.innerMap, false);
	}

	public Map<String, Object> getInnerMap()
	{
		return innerMap;
	}

	public void clear()
	{
		innerMap.clear();
		allObjectsCount = 0;
		loadedObjectsCount = 0;
	}

	public boolean containsKey(Object key)
	{
		// With loading on, a key that holds a proxy counts as present; otherwise the key's value
		// must already be an MDFObject.
		if (loadingEnabled) {
			return innerMap.containsKey(key);
		} else {
			return createKeySetView().contains(key);
		}
	}

	public boolean containsValue(Object value)
	{
		return innerMap.containsValue(value);
	}

	public Set<Map.Entry<String, MDFObject>> entrySet()
	{
		return new EntrySet();
	}

	private void loadProxy(MDFObjectProxy proxy)
	{
		if (!isDynamicLoadEnabled()) {
			return;
		}
		// Loads only the single given proxy, passing null as the first argument.
		outermostPackage.getDB().loadMDFObjectProxies(null, Collections.singletonList(proxy).toArray(new MDFObjectProxy[0]));
	}

	private boolean isDynamicLoadEnabled() {
		if (!loadingEnabled) {
			return false;
		}

		// Loading needs a dynamic-load service from the database; if there is none, proxies stay
		// unresolved.
		IDynamicLoadService dynService = outermostPackage.getDB().getDynamicLoadService();
		if (dynService == null) {
			return false;
		}

		return !dynService.isDynamicLoadCurrentlyDisabled(null);
	}

	public MDFObject get(Object key)
	{
		if (detached) {
			throw new MDFRuntimeException("Map is already detached");
		}

		// check if the object itself is loaded, if not, load it and fetch the result again.
		Object entry = innerMap.get(key);
		// Null is returned when the key is absent, when the value is neither kind, or when the
		// value is still not an MDFObject after the load.
		if(entry instanceof MDFObject)
		{
			return (MDFObject) entry;
		}
		else if(entry instanceof MDFObjectProxy)
		{
			loadProxy((MDFObjectProxy) entry);
			entry = innerMap.get(key);
			if(entry instanceof MDFObject)
			{
				return (MDFObject) entry;
			}
		}
		return null;
	}

	public boolean isEmpty()
	{
		// if dynamic load is disabled we have to skip proxy entries.
		if (!loadingEnabled) {
			// search for a loaded object
			for (Map.Entry val : innerMap.entrySet()) {
				if (mdfObjectFilter.passes(val.getValue())) {
					return false;
				}
			}
			return true;
		} else {
			return innerMap.isEmpty();
		}
	}

	public Set<String> keySet()
	{
		if (!loadingEnabled) {
			return createKeySetView();
		} else {
			return innerMap.keySet();
		}
	}

	private Set<String> createKeySetView() {
		return new FilteredSet<String, String>(String.class, String.class, innerMap.keySet(),
			new ICollectionFilter()
			{
				public boolean passes(Object key)
				{
					Object object = innerMap.get(key);

					return mdfObjectFilter.passes(object);
				}

				public void detachModelReferences()
				{
				}
			});
	}

	public MDFObject put(String key, MDFObject object)
	{
		// Example: a new key raises both counters to 1,1; replacing a proxy raises only
		// loadedObjectsCount and returns null; replacing an MDFObject returns it and leaves both
		// counters unchanged.
		Object existingEntry = innerMap.put(key, object);
		if(existingEntry == null)
		{
			allObjectsCount++;
			loadedObjectsCount++;
		}
		else
		{
			if(existingEntry instanceof MDFObject)
			{
				return (MDFObject) existingEntry;
			}
			else
			{
				loadedObjectsCount++;
			}
		}
		return null;
	}

	public Object put(final String id, final AbstractMDFObjectProxy objectProxy)
	{
		// Runs with authority management disabled. For an absent key, allObjectsCount rises, and
		// loadedObjectsCount rises too if the value is an MDFObject. A no-read-access proxy that
		// replaces a loaded object lowers loadedObjectsCount. Any other proxy replaces the value
		// and raises allObjectsCount. Any other value is not stored, and the call returns null.
		return outermostPackage.runAuthorityManagementDisabled(new ICallable<Object, RuntimeException>() {
			public Object call() {
				if (!innerMap.containsKey(id))
				{
					allObjectsCount++;
					if (objectProxy instanceof MDFObject) {
						loadedObjectsCount++;
					}

					return innerMap.put(id, objectProxy);
				}
				else if (objectProxy instanceof MDFNoReadAccessProxy)
				{
					if (innerMap.get(id) instanceof MDFObject) {
						loadedObjectsCount--;
					}
					return innerMap.put(id, objectProxy);
				}
				else if (objectProxy instanceof MDFObjectProxy)
				{
					allObjectsCount++;
					return innerMap.put(id, objectProxy);
				}
				else
				{
					return null;
				}
			}
		});
	}

	public void putAll(Map<? extends String, ? extends MDFObject> map)
	{
		for(Map.Entry<? extends String, ? extends MDFObject> entry : map.entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}

	public MDFObject remove(Object key)
	{
		// A removed proxy lowers only allObjectsCount and returns null, just like an absent key; a
		// removed object lowers both counters.
		final Object object = innerMap.remove(key);
		if(object instanceof MDFObject)
		{
			allObjectsCount--;
			loadedObjectsCount--;
			return (MDFObject) object;
		}
		if(object != null)
		{
			allObjectsCount--;
		}
		return null;
	}

	public int size()
	{
		// With loading off, the size is found by iterating the filtered values, so each call walks
		// the whole inner map.
		if (loadingEnabled) {
			return innerMap.size();
		} else {
			return values().size();
		}
	}

	public Collection<MDFObject> values()
	{
		// Filtered to loaded objects in both modes; reading these values never loads a proxy.
		return new FilteredValues<MDFObject, Object>(MDFObject.class, Object.class, innerMap.values(), mdfObjectFilter);
	}

	void detachModelReferences()
	{
		// Unwraps the TimeSliceSensitiveMap and detaches the wrapped collection only when it is a
		// FilteredMap.
		if(innerMap != null)
		{
			// detach from the FilteredMap
			final Map filteredMapOrConcurrentHashMap = (Map) ((TimeSliceSensitiveMap)innerMap).getWrappedCollection();
			if(filteredMapOrConcurrentHashMap instanceof FilteredMap)
			{
				((FilteredMap) filteredMapOrConcurrentHashMap).detachModelReferences();
			}
		}

		innerMap = null;
		outermostPackage = null;
		allObjectsCount = 0;
		loadedObjectsCount = 0;
		detached = true;
	}

	public long getLoadedObjectsCount()
	{
		return loadedObjectsCount;
	}

	public long getAllObjectsCount()
	{
		return allObjectsCount;
	}

	/**
	 * Iteration yields only loaded entries, but size, contains and remove act on the raw inner
	 * entry set, which may hold proxies, so size can exceed the number of entries iterated.
	 */
	final class EntrySet
		extends AbstractSet<Map.Entry<String, MDFObject>>
		implements IEstimatedSizeCollection
	{
		public Iterator<Map.Entry<String, MDFObject>> iterator()
		{
			return (Iterator<Map.Entry<String, MDFObject>>) (Iterator) new EntryIterator(innerMap.entrySet().iterator());
		}

		public boolean contains(Object o)
		{
			if(!(o instanceof Map.Entry))
			{
				return false;
			}
			else
			{
				return innerMap.entrySet().contains(o);
			}
		}

		public boolean remove(Object o)
		{
			return innerMap.entrySet().remove(o);
		}

		public int size()
		{
			return ResolvingProxyMap.this.innerMap.size();
		}

		public void clear()
		{
			ResolvingProxyMap.this.clear();
		}

		public int getEstimatedSize() {
			if(ResolvingProxyMap.this.innerMap instanceof IEstimatedSizeCollection) {
				((IEstimatedSizeCollection)ResolvingProxyMap.this.innerMap).getEstimatedSize();
			}
			return innerMap.size();
		}
	}

	/**
	 * Takes the inner map's estimate when it provides one, and its exact size otherwise.
	 */
	public int getEstimatedSize() {
		if(innerMap instanceof IEstimatedSizeCollection) {
			return ((IEstimatedSizeCollection)innerMap).getEstimatedSize();
		}
		return innerMap.size();
	}

}
