/*
 * Keeps client-side access rights for model objects. Object-level read access, write access and
 * rights-management state live as status flags on each object, while per-attribute denials, grants
 * and marks live in maps from object to sets of attribute names. The attribute queries look up
 * these sets, and the write check combines three of them. clearAuthorityCaches resets the
 * rights-management flag on every tracked object and then replaces all maps through
 * detachModelReferences; the constructor calls it, so the maps exist before any setter runs. The
 * temporarily-not-writeable map can also be saved to and restored from a Properties stream keyed
 * by XMI ID.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmi.reflect.RefObject;

import almeRel.ObjectFlagUtil;

import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.collections.concurrent.DirtyIteratingHashSet;

public class ClientAccessCacheProvider implements IAccessCacheProvider {
	
	/**
	 * Attribute names denied for reading, per object; a missing object or name means readable.
	 * hasWriteAccess(object, name) also consults this map, so denying read also denies write for
	 * that attribute.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> readRestrictedAttributes;

	/**
	 * Attribute names denied for writing, per object; names are added on denial and removed on
	 * grant, so a missing name means writeable.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> writeRestrictedAttributes;

	
	/**
	 * Attributes marked writeable-if-not-locked. Presence here means granted, the opposite default
	 * from the restriction maps: an empty or missing set answers false.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> notLockedWriteAttributes;
	
	/**
	 * Explicit write grants; like notLockedWriteAttributes, a name counts only while present, so
	 * the default is no explicit access.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> explicitWriteAttributes;

	/**
	 * Attributes recorded as initialized per object; the setter updates it under attributeLock.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> initializedAttributes;
	
	/**
	 * Temporary write blocks per object, checked by hasWriteAccess(object, name) and saved and
	 * restored by write and read. Several methods check it for null before use.
	 */
	private Map<MDFBaseObjectImpl, Set<String>> temporarilyNotWriteableAttributes;

	/**
	 * Every object whose rights-management flag was set to true, so clearAuthorityCaches can reset
	 * that flag on exactly these objects.
	 */
	private Set<MDFBaseObjectImpl> rightsManagementObjects;
	
	/**
	 * Consulted only after the object's read flag already grants access, so it can narrow read
	 * access but never widen it.
	 */
	private IAccessFilterProvider accessFilterProvider;

	/**
	 * Held only by setAttributeInitialized.
	 */
	private Object attributeLock = new Object();
	
	/**
	 * True while clearAuthorityCaches walks rightsManagementObjects;
	 * setRightsManagementInitialized refuses to run while it is set.
	 */
	private AtomicBoolean cacheClearing = new AtomicBoolean(false);
	
	/*
	 * Indicates whether objects were added to the rights management set while the rights management cache
	 * was being cleared.
	 */
	private AtomicBoolean rightsManagementTouched = new AtomicBoolean(false);
	
	/** The constructor. */
	public ClientAccessCacheProvider() {
		accessFilterProvider = new AccessFilterProvider();
		// Creates every map and set; without this call every lookup would fail, because the fields
		// start out null. On this first call rightsManagementObjects is still null, so the flag
		// reset loop is skipped.
		clearAuthorityCaches();
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setReadAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean)
	 */
	@Override
	public void setReadAccess(MDFBaseObjectImpl baseObject, boolean hasAccess) {
		// status flag 8: read access
		baseObject.handleFlagSetAndNotifyListener(8, hasAccess);
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#hasReadAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl)
	 */
	@Override
	public boolean hasReadAccess(MDFBaseObjectImpl baseObject) {
		// The filter is asked only when the flag grants access and the object is a RefObject. A
		// cleared flag returns false at once, and any other type keeps the flag's answer.
		boolean accessGranted = ObjectFlagUtil.hasFlag(baseObject.getObjectStatusFlags(), 8);
		// If accessFilterProvider is set, use it to determine whether read access is to be granted or not
		if (accessGranted && accessFilterProvider != null && baseObject instanceof RefObject) {
			accessGranted = accessFilterProvider.isVisible(baseObject);
		}
		return accessGranted;
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setReadAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean, java.lang.String)
	 */
	@Override
	public void setReadAccess(MDFBaseObjectImpl baseObject, boolean hasAccess, String relationName) {
		// Denial adds the name and grant removes it, and the set stays in the map even when empty.
		// Example: deny "title", then grant "title", and an empty set remains while
		// hasReadAccess(object, "title") is true again.
		Set<String> relationSet = readRestrictedAttributes.get(baseObject);

		if (hasAccess == false) {
			if (relationSet == null) {
				relationSet = new HashSet<String>();
				readRestrictedAttributes.put(baseObject, relationSet);
			}
			relationSet.add(relationName);

		} else {
			if (relationSet != null) {
				relationSet.remove(relationName);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#hasReadAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, java.lang.String)
	 */
	@Override
	public boolean hasReadAccess(MDFBaseObjectImpl baseObject, String name) {
		Set<String> relationSet = readRestrictedAttributes.get(baseObject);
		if (relationSet != null && relationSet.contains(name)) {
			return false;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setWriteAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean)
	 */
	@Override
	public void setWriteAccess(MDFBaseObjectImpl baseObject, boolean hasAccess) {
		// status flag 16: write access
		baseObject.handleFlagSetAndNotifyListener(16, hasAccess);
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#hasWriteAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl)
	 */
	@Override
	public boolean hasWriteAccess(MDFBaseObjectImpl baseObject) {
		// Reads only the object flag; attribute-level restrictions are answered by the
		// two-argument overload.
		return ObjectFlagUtil.hasFlag(baseObject.getObjectStatusFlags(), 16);
	}
	
	

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setWriteAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean, java.lang.String)
	 */
	@Override
	public void setWriteAccess(MDFBaseObjectImpl baseObject, boolean hasAccess, String relationName) {
		// Granting also lifts any temporary not-writeable mark on the same attribute, so a granted
		// attribute can report writeable. Denial leaves that mark untouched.
		Set<String> relationSet = writeRestrictedAttributes.get(baseObject);

		if (hasAccess == false) {
			if (relationSet == null) {
				relationSet = new HashSet<String>();
				writeRestrictedAttributes.put(baseObject, relationSet);
			}
			relationSet.add(relationName);
		} else {
			if (relationSet != null) {
				relationSet.remove(relationName);
			}
			
			clearTemporarilyNotWriteable(baseObject, relationName);
		}
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#hasWriteAccess(ru.jallezo.mdf.impl.MDFBaseObjectImpl, java.lang.String)
	 */
	@Override
	public boolean hasWriteAccess(MDFBaseObjectImpl baseObject, String name) {
		// The attribute is writeable only if none of the three sets names it. Example: with
		// "title" only read-denied, the result is false even though no write entry exists. The
		// object-level write flag and the explicit and not-locked grants play no part here.
		Set<String> readSet = readRestrictedAttributes.get(baseObject);
		Set<String> writeSet = writeRestrictedAttributes.get(baseObject);
		Set<String> temporarilyNotWriteableSet = temporarilyNotWriteableAttributes.get(baseObject);

		if (
				( readSet  != null && readSet.contains( name ) ) ||
				( writeSet != null && writeSet.contains( name ) ) ||
				( temporarilyNotWriteableSet != null && temporarilyNotWriteableSet.contains( name ) )
		   )
		{
			return false;
		}

		return true;
	}
	
	@Override
	public void setExplicitWriteAccess(MDFBaseObjectImpl baseObject,
			boolean hasAccess, String relationName) {
		
		// Presence means granted, so granting adds the name and revoking removes it; unknown
		// objects answer false.
		Set<String> relationSet = explicitWriteAttributes.get(baseObject);
		
		if (hasAccess) 
		{
			if (relationSet == null) 
			{				
				relationSet = new HashSet<String>();
				explicitWriteAttributes.put(baseObject, relationSet);
			}
             
			relationSet.add(relationName);			
		} else {
			if (relationSet != null) {
				relationSet.remove(relationName);
			}
		}		
	}

	@Override
	public boolean hasExplicitWriteAccess(MDFBaseObjectImpl baseObject,
			String relationName) {
		
		Set<String> relationSet = explicitWriteAttributes.get(baseObject);
		
		if ( relationSet != null && relationSet.contains( relationName ) )
		{
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setRightsManagementInitialized(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean)
	 */
	@Override
	public void setRightsManagementInitialized(MDFBaseObjectImpl baseObject, boolean isRightsManagementInitialized) {
		// The exception reaches the caller with nothing changed, neither the set nor the flag.
		if(cacheClearing.get()) {
			// clearAuthorityCaches() may be iterating the set in another thread
			throw new ConcurrentModificationException("Setting rights management initialized for object while the cache is being cleared");
		}
		
		// status flag 33554432: rights management initialized
		if (isRightsManagementInitialized) {			
			// The object is tracked before its flag is set, and touched is raised last. If a clear
			// starts after the guard check, it sees touched and walks the set a second time, which
			// resets the flag on this newly added object as well.
			rightsManagementObjects.add(baseObject);
			baseObject.setFlag(33554432, true);
			rightsManagementTouched.set(true);
		} else {
			// Removal leaves rightsManagementTouched alone; only additions trigger the second
			// pass.
			rightsManagementObjects.remove(baseObject);
			baseObject.setFlag(33554432, false);
		}
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#isRightsManagementInitialized(ru.jallezo.mdf.impl.MDFBaseObjectImpl)
	 */
	@Override
	public boolean isRightsManagementInitialized(MDFBaseObjectImpl baseObject) {
		return ObjectFlagUtil.hasFlag(baseObject.getObjectStatusFlags(), 33554432);
	}


	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setAttributeInitialized(ru.jallezo.mdf.impl.MDFBaseObjectImpl, java.lang.String, boolean)
	 */
	@Override
	public void setAttributeInitialized(MDFBaseObjectImpl baseObject, String relationName, boolean isInitialized) {
		// Only this method takes the lock; the reading and clearing methods for this map do not.
		synchronized (attributeLock) {
			Set<String> relationSet = initializedAttributes.get(baseObject);
	
			if (isInitialized == true) {
				if (relationSet == null) {
					relationSet = new HashSet<String>();
					initializedAttributes.put(baseObject, relationSet);
				}
				relationSet.add(relationName);
	
			} else {
				if (relationSet != null) {
					relationSet.remove(relationName);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#isAttributeInitialized(ru.jallezo.mdf.impl.MDFBaseObjectImpl, java.lang.String)
	 */
	@Override
	public boolean isAttributeInitialized(MDFBaseObjectImpl baseObject, String relationName) {

		// The default is not initialized: an unknown object or name answers false.
		Set<String> relationSet = initializedAttributes.get(baseObject);
		
		if (relationSet != null && relationSet.contains(relationName)) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#clearInitializedAttributes(ru.jallezo.mdf.impl.MDFBaseObjectImpl)
	 */
	@Override
	public void clearInitializedAttributes(MDFBaseObjectImpl baseObject) {
		// Drops the object's whole entry; its entries in the other maps stay.
		initializedAttributes.remove(baseObject);
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#setWriteAccessIfNotLocked(ru.jallezo.mdf.impl.MDFBaseObjectImpl, boolean, java.lang.String)
	 */
	@Override
	public void setWriteAccessIfNotLocked(MDFBaseObjectImpl baseObject,	boolean writeEnabled, String relationTitle) {
		// Disabling also lifts a temporary not-writeable mark on the attribute, which
		// setWriteAccess does on granting instead.
		Set<String> relationSet = notLockedWriteAttributes.get(baseObject);
		
		if (writeEnabled) {
			if (relationSet == null) {
				relationSet = new HashSet<String>();
				notLockedWriteAttributes.put(baseObject, relationSet);
			}
			
			relationSet.add(relationTitle);
		} else {
			if (relationSet != null) {
				relationSet.remove(relationTitle);
			}
			
			clearTemporarilyNotWriteable(baseObject, relationTitle);
		}
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#hasWriteAccessIfNotLocked(ru.jallezo.mdf.impl.MDFBaseObjectImpl, java.lang.String)
	 */
	@Override
	public boolean hasWriteAccessIfNotLocked( MDFBaseObjectImpl baseObject, String relationTitle ) {
		Set<String> relationSet = notLockedWriteAttributes.get( baseObject );
		
		if (relationSet != null && relationSet.contains( relationTitle )) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#clearAuthorityCaches()
	 */
	@Override
	public void clearAuthorityCaches() {
		
		// Null only during the constructor's first call, before any set exists.
		if (rightsManagementObjects != null) {
			try {
				// Touched is lowered before the clearing flag is raised, so only additions made
				// during this clear cause the second pass.
				rightsManagementTouched.set(false);
				cacheClearing.set(true);
				
				for (MDFBaseObjectImpl nextObject : rightsManagementObjects) {
					nextObject.setFlag(33554432, false);
				}		
				
				// if the rightsManagementObjects set has been touched, we need to invalidate the flags again
				if(rightsManagementTouched.get()) {
					for (MDFBaseObjectImpl nextObject : rightsManagementObjects) {
						nextObject.setFlag(33554432, false);
					}						
				}
			} 
			catch(ConcurrentModificationException e) {
				// A concurrent change seen during either pass is logged with a thread dump and
				// rethrown. The finally block still lowers both flags, and detachModelReferences
				// is then skipped.
				Log.dumpThreads();
				throw e;
			}
			finally {
				// Lowering the guard here keeps setRightsManagementInitialized from throwing
				// forever after a failed clear.
				cacheClearing.set(false);
				rightsManagementTouched.set(false);
			}
		}

		// Runs after the flags are reset, because it discards the tracking set that the loops
		// above walk.
		detachModelReferences();
	}

	/* (non-Javadoc)
	 * @see com.elredor.generalStore.model.authority.IAccessCacheProvider#detachModelReferences()
	 */
	@Override
	public void detachModelReferences() {
		// New maps replace the old ones instead of clearing them, so the old maps and their object
		// keys are dropped together. Whoever calls this directly also loses all attribute
		// restrictions and grants.
		readRestrictedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
		writeRestrictedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
		notLockedWriteAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
		explicitWriteAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
		initializedAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
		// A synchronized wrapper, so single add and remove calls from
		// setRightsManagementInitialized lock the set. The iteration in clearAuthorityCaches does
		// not hold that lock.
		rightsManagementObjects = Collections.synchronizedSet(new DirtyIteratingHashSet<MDFBaseObjectImpl>(MDFBaseObjectImpl.class));
		// Also reset here because this method can be called on its own, outside
		// clearAuthorityCaches.
		cacheClearing.set(false);
		rightsManagementTouched.set(false);
		resetTemporarilyNotWriteableAttributes();
	}

	/**
	 * Marks or unmarks the given attribute of the given artifact as temporarily not writeable.
	 */
	@Override
	public void setTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, boolean notWriteable, String relationTitle) {
		// Creates the map if it is absent, so marking works even before any reset.
		if(temporarilyNotWriteableAttributes == null) {
			resetTemporarilyNotWriteableAttributes();
		}
		Set<String> relationSet = temporarilyNotWriteableAttributes.get(baseObject);
		
		if (notWriteable) {
			if (relationSet == null) {
				relationSet = new HashSet<String>();
				temporarilyNotWriteableAttributes.put(baseObject, relationSet);
			}
			
			relationSet.add(relationTitle);
		} else {
			// Unmarking shares the helper that the write setters use.
			clearTemporarilyNotWriteable(baseObject, relationTitle);
		}
	}
	
	/**
	 * Checks if the given attribute of the given artifact is temporarily not writeable.
	 */
	@Override
	public boolean isTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, String relationTitle) {
		// With no map, nothing counts as marked.
		if(temporarilyNotWriteableAttributes == null) {
			return false;
		}
		Set<String> relationSet = temporarilyNotWriteableAttributes.get(baseObject);
		
		if (relationSet != null && relationSet.contains(relationTitle)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shared by setWriteAccess on grant, setWriteAccessIfNotLocked on disable and
	 * setTemporarilyNotWriteable on unmark. It does nothing when the map or the set is absent, and
	 * it leaves an emptied set in place.
	 */
	private void clearTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, String relationTitle) {
		if(temporarilyNotWriteableAttributes != null) {
			Set<String> relationSet = temporarilyNotWriteableAttributes.get(baseObject);
			
			if (relationSet != null) {
				relationSet.remove(relationTitle);
			}
		}
	}
	
	/**
	 * Clears the temporarily not writeable cache; also called by <code>detachModelReferences()</code>.
	 */
	@Override
	public void resetTemporarilyNotWriteableAttributes() {
		// Also called by read and setTemporarilyNotWriteable when the map is null.
		this.temporarilyNotWriteableAttributes = new HashMap<MDFBaseObjectImpl, Set<String>>();
	}
	
	public IAccessFilterProvider getFilterAccessProvider() {
		return accessFilterProvider;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		
		// With no marks, nothing at all is written, not even the header comment; reading such an
		// empty stream adds no entries.
		if ( ( temporarilyNotWriteableAttributes == null ) || ( temporarilyNotWriteableAttributes.isEmpty() ) )
		{
			return;
		}
		
		Set<Map.Entry<MDFBaseObjectImpl,Set<String>>> entrySet = temporarilyNotWriteableAttributes.entrySet();
		
		Properties props = new Properties();
		
		for (Map.Entry<MDFBaseObjectImpl,Set<String>> nextEntry: entrySet)
		{
			// Keys must be MDFObject instances to yield an XMI ID. Empty sets are skipped, which
			// also keeps the substring below from getting an end index of -1.
			String xmiID = ((MDFObject) nextEntry.getKey()).getXMIID();
			Set<String> featureTitles = nextEntry.getValue();
			
			if (featureTitles.isEmpty())
			{
				continue;
			}
			
			StringBuffer value = new StringBuffer();
			
			for (String nextFeatureTitle : featureTitles)
			{
				// Joins the names with commas in the set's iteration order. Example: {"a","b"}
				// builds "a,b,".
				value.append( nextFeatureTitle ).append( ',' );
			}
			
			// Trims the trailing comma, so "a,b," becomes "a,b".
			props.setProperty( xmiID, value.substring(0,value.length()-1) );
		}
		
		props.store( os, "Attributes per artifact marked as currently read only." );
	}

	@Override
	public void read(InputStream is, MDFOutermostPackage modelContext) throws IOException {
		Properties props = new Properties();
		// Entries are merged into the current map, which is not reset first, so existing marks
		// remain.
		props.load( is );
		
		Set<Map.Entry<Object, Object>> entrySet = props.entrySet();
		
		for (Map.Entry<Object, Object> nextEntry: entrySet)
		{
			String xmiID = (String) nextEntry.getKey();
			
			if ( temporarilyNotWriteableAttributes == null )
			{
				resetTemporarilyNotWriteableAttributes();
			}
			
			// IDs that do not resolve in modelContext are skipped without error.
			MDFObject artifact = modelContext.getElementByXmiId( xmiID );
			
			if ( artifact != null )
			{
				// Reuses an existing set, so names read from the stream are added to marks already
				// present.
				Set<String> featureTitles = temporarilyNotWriteableAttributes.get(artifact);
				
				if ( featureTitles == null )
				{
					featureTitles = new HashSet<String>();
					temporarilyNotWriteableAttributes.put((MDFBaseObjectImpl) artifact, featureTitles);
				}
				
				String value = (String) nextEntry.getValue();
				
				// Reverses the join done by write: "a,b" gives "a" and "b". An attribute name
				// containing a comma would come back as two names.
				String[] featureTitelNames = value.split(",");
				
				List<String> asList = Arrays.asList(featureTitelNames);
				
				featureTitles.addAll(asList);
			}
		}
	}
}
