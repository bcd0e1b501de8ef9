package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.AbstractDeltaModel;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.log.Log;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFDeltamodel extends AbstractDeltaModel implements IDeltaModel, IDeltaModelVerifier, Serializable, Cloneable {

	private static final long serialVersionUID = -4783760979264053476L;

	private boolean _locked = false;

	protected Object _lockSync = new Object();
	private Thread _lockingThread = null;

	private Map<MDFObject, ObjectData> _createdObjectsToObjectDataMap = new HashMap<MDFObject, ObjectData>();
	private Map<String, ObjectData> _uuidToDeletedObjectData = new HashMap<String, ObjectData>();
	private Set<String> _uuidOfChangedObjects = new HashSet<String>();
	private Set<String> _uuidOfCreatedObjects = new LinkedHashSet<String>();
	private Set<String> _uuidOfImplicitCheckedInObjects = new HashSet<String>();
	private Map<String, String> _mapOfOldUUIDToNewUUID = new HashMap<String, String>();
	private Map<String, String> _mapOfNewUUIDToOldUUID = new HashMap<String, String>();
	private Map<String, String> _mapOfChangedVariantsUuid2Name = new HashMap<String, String>();
	private AbstractMultiValueMap<String, String, Set<String>> _mapOfContextUUIDToReplacement = new MultiValueSetMap<String, String>();
	private boolean _cleared;

	private MDFDeltamodel _successor = null;

	private boolean _autosaveNeeded = true;

	/**
	 * This lock is not reentrant: the thread that holds it blocks forever if it calls this method
	 * again.
	 */
	private void lockDeltaModel() throws InterruptedException {
		synchronized (_lockSync) {
			while (_locked) {
				Log.warning("blocking Thread " + Thread.currentThread() //$NON-NLS-1$
						+ " due to locking of delta-model by Thread " + _lockingThread); //$NON-NLS-1$
				_lockSync.wait();
			}
			_locked = true;
			_lockingThread = Thread.currentThread();
		}
	}

	private void unlockDeltaModel() {
		synchronized (_lockSync) {
			_locked = false;
			_lockingThread = null;
			_lockSync.notifyAll();
		}
	}

	/**
	 * The lock is released in finally, also when the callable throws. The lock is taken before
	 * try, so an interrupted lockDeltaModel releases nothing.
	 */
	public <T_Result> T_Result runWithLockedDeltaModel(Callable<T_Result> callable) throws Exception {
		lockDeltaModel();
		try {
			return callable.call();
		}
		finally {
			unlockDeltaModel();
		}
		
	}

	/**
	 * Waits until no other thread holds the lock, and lets the thread that holds it through. It
	 * must be called while synchronized on _lockSync. Interrupts are logged and the wait goes on.
	 */
	protected void handleLock() {
		while (_locked && _lockingThread != Thread.currentThread()) {
			Log.warning("blocking Thread " + Thread.currentThread() //$NON-NLS-1$
					+ " due to locking of delta-model by Thread " + _lockingThread); //$NON-NLS-1$
			
			try {
				_lockSync.wait();
			}
			catch (InterruptedException exc) {
				Log.logException("unexpected interruption while waiting to unlock DeltaModel", exc); //$NON-NLS-1$
			}
		}
	}

	public void addToDeletedObjects(ObjectData objectData) {
		if (objectData != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidToDeletedObjectData.put(objectData.getUuid(), objectData);
			}
		}
	}
	
	public Map<String, ObjectData> getUUIDToRemovedObjectData() {
		synchronized (_lockSync){
			handleLock();
			return Collections.unmodifiableMap(_uuidToDeletedObjectData);
		}
	}
	
	public boolean uuidToRemovedObjectDataContainsKey(Object uuid) {
		synchronized (_lockSync){
			handleLock();
			return _uuidToDeletedObjectData.containsKey(uuid);
		}
	}
	
	public ObjectData getObjectDataForRemovedObject(String uuid) {
		synchronized (_lockSync){
			handleLock();
			return _uuidToDeletedObjectData.get(uuid);
		}
	}

	public Map<String, String> getChangedVariantsUuid2Name() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(_mapOfChangedVariantsUuid2Name);
		}
	}

	public void addToChangedVariants(String branchUUID, String branchXMIID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_mapOfChangedVariantsUuid2Name.put(branchUUID, branchXMIID);
		}
	}

	public void addToChangedVariants(Map<String, String> changedVariantsUuid2NameMap) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_mapOfChangedVariantsUuid2Name.putAll(changedVariantsUuid2NameMap);
		}
	}

	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDToReplacements() {
		synchronized (_lockSync) {
			handleLock();
			return _mapOfContextUUIDToReplacement.toUnmodifiable();
		}
	}

	public void addToContextUUIDToReplacements(String contextUUID, String replacementUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_mapOfContextUUIDToReplacement.put(contextUUID, replacementUUID);
		}
	}

	public void addToContextUUIDToReplacement(AbstractMultiValueMap<String, String, Set<String>> contextUUIDToReplacement) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			for (Entry<String, Set<String>> entry : contextUUIDToReplacement.entrySet())
				_mapOfContextUUIDToReplacement.putAll(entry.getKey(), entry.getValue());
		}
	}

	public void removeFromContextUUIDToReplacements(String contextUUID, String uuid) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_mapOfContextUUIDToReplacement.remove(contextUUID, uuid);
		}
	}

	public void addToChangedObjectsCollection(String objectOID) {

		if (objectOID != null) {
			synchronized (_lockSync) {
				// Like handleLock, this loop lets the thread that holds the lock through.
				while (_locked && _lockingThread != Thread.currentThread()) {
					Log.warning("blocking Thread " + Thread.currentThread() //$NON-NLS-1$
							+ " due to locking of delta-model by Thread " + _lockingThread); //$NON-NLS-1$
					try {
						_lockSync.wait();
					} catch (InterruptedException e) {
						Log.logException("unexpected interruption while waiting to unlock DeltaModel", e); //$NON-NLS-1$
					}
				}
				// Deleted and then changed means the object is alive again. An object that is
				// already created is never also recorded as changed.
				activateAutosave();
				// if object to be changed was already deleted, remove it from
				// deleted objects!
				if (_uuidToDeletedObjectData.containsKey(objectOID)) {
					_uuidToDeletedObjectData.remove(objectOID);
				}

				if (_uuidOfCreatedObjects.contains(objectOID)) {
					return;
				}

				if (!_uuidOfChangedObjects.contains(objectOID)) {
					_uuidOfChangedObjects.add(objectOID);
				}
			}
		}
	}

	@Override
	public Set<String> getUUIDsOfChangedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(_uuidOfChangedObjects);
		}
	}

	public Set<String> getUUIDsOfImlicitCheckedInObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(_uuidOfImplicitCheckedInObjects);
		}
	}

	public boolean uuidsOfChangedObjectsContainsKey(String objectOID) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidOfChangedObjects.contains(objectOID);
		}
	}

	/**
	 * Adds the uuid to the created objects. Calls
	 * {@link #markAsCreated(String)} internally.
	 * 
	 * @param objectOID
	 */
	public void addToCreatedObjectsCollection(String objectOID) {
		if (objectOID != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				markAsCreated(objectOID);
			}
		}
	}

	public void addToImplicitCheckedInObjects(String objectUUID) {
		if (objectUUID != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfImplicitCheckedInObjects.add(objectUUID);
			}
		}
	}
	
	private void addAllToImplicitCheckedInObjects(final Set<String> objectUUIDs) {
		if (objectUUIDs != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfImplicitCheckedInObjects.addAll(objectUUIDs);
			}
		}
	}

	/**
	 * <strong>CAUTION:</strong>
	 * <li>If the given uuid is present in <i>{@link #_uuidToDeletedObjectData}</i>,
	 * 		it is removed.</li>
	 * <li>If the given uuid is present in <i>{@link #_uuidOfChangedObjects}</i>,
	 * 		it is removed from there.</li>
	 * <li>The given uuid is added to <i>{@link #_uuidOfCreatedObjects}</i>.</li>
	 * 
	 * @param objectOID
	 */
	private void markAsCreated(String objectOID) {
		// added object was, maybe, deleted before! Remove data due to deleted
		// objects!
		if (_uuidToDeletedObjectData.containsKey(objectOID)) {
			_uuidToDeletedObjectData.remove(objectOID);
		}
		// added objects were, maybe, also 'changed at this point of time'! Remove them from changed objects
		// They can have no changes so far!
		if(_uuidOfChangedObjects.contains(objectOID)){
			_uuidOfChangedObjects.remove(objectOID);
		}
		// adding to collection does not need to care about contained. is a set,
		// only contains once.
		_uuidOfCreatedObjects.add(objectOID);
		activateAutosave();
	}

	/**
	 * createdObject must not be null. Removed objects are ignored, although autosave is still
	 * flagged.
	 */
	public void addToCreatedObjectsCollection(final MDFObject createdObject) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			if (!createdObject.refIsRemoved()) {
				String objectUUID = createdObject.getUUID();
				String xmiID = ((MDFObjectImpl) createdObject).mdfGetXMIID();
				_createdObjectsToObjectDataMap.put(createdObject, new ObjectData(objectUUID, xmiID));
				markAsCreated(objectUUID);
			}
		}
	}

	/**
	 * The given map is kept as it is, not copied, and no lock is taken.
	 */
	public void setCreatedObjectsToObjectDataMap(Map<MDFObject, ObjectData> createdObjectsToObjectDataMap) {
		activateAutosave();
		this._createdObjectsToObjectDataMap = createdObjectsToObjectDataMap;
	}

	@Override
	public Set<String> getUUIDsOfCreatedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(_uuidOfCreatedObjects);
		}
	}

	public boolean uuidsOfCreatedObjectsContainsKey(String objectOID) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidOfCreatedObjects.contains(objectOID);
		}
	}
	
	/**
	 * Counts as created if created directly or if the uuid is the target of a rename.
	 */
	public boolean containsCreated(String uuid) {
		if (uuidsOfCreatedObjectsContainsKey(uuid))
			return true;
		if (getChangedUUIDMapNewToOld().containsKey(uuid))
			return true;
		return false;
	}

	public Map<MDFObject, ObjectData> getCreatedObjectsToObjectDataMap() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(_createdObjectsToObjectDataMap);
		}
	}

	public boolean createdObjectsToObjectDataContainsKey(Object mdfObject) {
		synchronized (_lockSync) {
			handleLock();
			return _createdObjectsToObjectDataMap.containsKey(mdfObject);
		}
	}

	public ObjectData getObjectDataForCreatedObject(MDFObject mdfObject) {
		synchronized (_lockSync) {
			handleLock();
			return _createdObjectsToObjectDataMap.get(mdfObject);
		}
	}

	public Set<String> collectUUIDsOfAddedAndChangedObject() {
		synchronized (_lockSync) {
			handleLock();
			final Set<String> result = new HashSet<String>();
			// Collect all changed and added objects
			result.addAll(_uuidOfCreatedObjects);
			result.addAll(_uuidOfChangedObjects);
			return result;
		}
	}

	/**
	 * Resets all collections. The autosave flag stays set, so the cleared state is saved too.
	 */
	public void clear() {
		synchronized (_lockSync) {
			this.handleLock();
			activateAutosave();
			_uuidOfCreatedObjects.clear();
			_uuidToDeletedObjectData.clear();
			_uuidOfChangedObjects.clear();
			_uuidOfImplicitCheckedInObjects.clear();
			_createdObjectsToObjectDataMap.clear();
			_mapOfOldUUIDToNewUUID.clear();
			_mapOfNewUUIDToOldUUID.clear();
			_mapOfChangedVariantsUuid2Name.clear();
			_mapOfContextUUIDToReplacement.clear();
		}
	}
	public void verifyWithCacheModelWithAuthorityManagementDisabled(final MDFOutermostPackage mdfop) {
		((MDFOutermostPackageImpl) mdfop).runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				verifyWithCacheModel(mdfop);
			}
		});
		
	}
	
	public void verifyWithCacheModelWithAuthorityManagementDisabled(final MDFOutermostPackage mdfop, final boolean retainChangesOfContainedNonCreatedObjects) {
		((MDFOutermostPackageImpl) mdfop).runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				verifyWithCacheModel(mdfop, retainChangesOfContainedNonCreatedObjects);
			}
		});
	}

	/**
	 * Assumes every XMI id resolves; a missing element throws NullPointerException. No lock is
	 * taken.
	 */
	public void verifyForTypeChanges(MDFOutermostPackage mdfop, Set<String> uuidsForTypeChanged) {

		// Drops the rename pair of each type-changed element, together with its created and
		// changed entries.
		for (String xmiId : uuidsForTypeChanged) {
			MDFObject newElement = mdfop.getElementByXmiId(xmiId);
			_uuidToDeletedObjectData.remove(newElement.getUUID());

			String uuidOfElementWithOldType = newElement.getUUID();
			String uuidOfRemovedElement = _mapOfNewUUIDToOldUUID.get(uuidOfElementWithOldType);
			_mapOfOldUUIDToNewUUID.remove(uuidOfRemovedElement);
			_uuidOfCreatedObjects.remove(uuidOfRemovedElement);
			Set<String> uuidsToRemove = new HashSet<String>();
			for (Entry<String, String> entry : _mapOfNewUUIDToOldUUID.entrySet()) {
				if (entry.getValue().equals(uuidOfRemovedElement)) {
					uuidsToRemove.add(entry.getKey());
				}
			}
			for (String uuid : uuidsToRemove) {
				_mapOfNewUUIDToOldUUID.remove(uuid);
				_uuidOfChangedObjects.remove(uuid);
			}

		}
	}

	@Override
	public void verifyWithCacheModel(MDFOutermostPackage mdfop) {
		verifyWithCacheModel(mdfop, false);
	}
	
	/**
	 * Reconciles every collection with the model in mdfop. Dynamic loading and scope are disabled
	 * so that lookups see only what is already loaded. The phases run in this order: drop deleted
	 * entries that still resolve; extend the old-to-new mapping; prune mappings; swap created
	 * uuids back to their old uuids; drop unresolvable created and changed uuids; prune variants
	 * and context replacements by the uuids that remain. Any exception is logged and swallowed,
	 * which can leave the model partly reconciled.
	 */
	public void verifyWithCacheModel(final MDFOutermostPackage mdfop, final boolean retainChangesOfContainedNonCreatedObjects) {
		try (MDFOutermostPackageImpl.MDFAutoCloseable ac = ((MDFOutermostPackageImpl) mdfop).execWithDynamicLoadDisabled();) {
			
			synchronized (_lockSync) {
				mdfop.getMdfScopeHandler().runScopeDisabled(new ICallable<Void, Exception>() {
					
					@Override
					public Void call() throws Exception {
						// handleLock runs inside the synchronized block that owns _lockSync, which
						// its wait() requires.
						handleLock();
						activateAutosave();
						Set<String> unknownUUIDSToCheckedIn = new HashSet<String>();
						// Removals are collected and applied after the loop, because removing
						// during iteration of values() would throw
						// ConcurrentModificationException. The same set is reused across phases
						// and cleared between them.
						for (ObjectData objectData : _uuidToDeletedObjectData.values()) {
							/*
							 * If both the UUID and the XMI ID still resolve,
							 * the object is not deleted
							 */
							if(mdfop.getElementByUUID(objectData.getUuid()) == null
									|| mdfop.getElementByXmiId(objectData.getXmiid()) == null) {
								
								//Deleted object is a object that was created in the current delta model, then it should be removed in the delta model 
								boolean notVerifiableDeletedObject = mdfop.getDB().isNewObject(objectData.getXmiid());
								
								if (_uuidOfCreatedObjects.contains(objectData.getUuid()) && notVerifiableDeletedObject) {
									unknownUUIDSToCheckedIn.add(objectData.getUuid());
								}
								
								//The object - object data in the not found removed object is unknown, then the deleted object is should be removed in the delta model (non verifiable deleted object)
								String uuid = objectData.getUuid();
								String uuidOfRemovedElementForNewUUID = _mapOfNewUUIDToOldUUID.get(uuid);
								if (notVerifiableDeletedObject && uuidOfRemovedElementForNewUUID != null) {
									if (_uuidOfCreatedObjects.contains(uuidOfRemovedElementForNewUUID)) {
										unknownUUIDSToCheckedIn.add(uuid);
									}
								}
							} else {
								unknownUUIDSToCheckedIn.add(objectData.getUuid());
							}
						}
						
						
						for (String unknownUUID : unknownUUIDSToCheckedIn) {
							_uuidToDeletedObjectData.remove(unknownUUID);
						}

						unknownUUIDSToCheckedIn.clear();

						// The old-to-new map can be written while iterating the new-to-old map,
						// because they are different HashMaps. This adds a mapping from a sibling
						// key whose uuid differs only in LRS, or whose root changed, but only if
						// the target exists and is not new.
						for (Entry<String, String> newToOldEntry : _mapOfNewUUIDToOldUUID.entrySet()) {
							String newToOldEntryOldID = newToOldEntry.getValue();
							//If a created object exists for this entry entry value
							if (_uuidOfCreatedObjects.contains(newToOldEntryOldID)) {
								
								String oldToNewMapValue = _mapOfOldUUIDToNewUUID.get(newToOldEntryOldID);
								//And there is connection in the old to new map for the created object in the new to old element (currentvalue)
								if (oldToNewMapValue != null) {
									//If the key of the entry ist just a different LRS to the value from the old to new element
									ComposedUUID newToOldEntryKey = ComposedUUIDParser.parseComposedUUID(newToOldEntry.getKey());
									ComposedUUID newToOldEntryNewID = ComposedUUIDParser.parseComposedUUID(oldToNewMapValue);
									if (ComposedUUIDUtil.isJustLRSDiffers(newToOldEntryKey, newToOldEntryNewID)) {
										
										MDFObject newObjFound = mdfop.getElementByUUID(oldToNewMapValue);
										//If we found an object with the new UUID
										if (newObjFound != null) {
											//and the found object is not just created
											if (!newObjFound.refIsNewObject()) {
												//Connect the key of the entry with the new UUID in the old to new map
												_mapOfOldUUIDToNewUUID.put(newToOldEntry.getKey(), oldToNewMapValue);
											}
										}
									}
									
									if (ComposedUUIDUtil.isRootChanged(newToOldEntry.getKey(), oldToNewMapValue)) {
										MDFObject existingPersistedObject = mdfop.getElementByUUID(oldToNewMapValue);
										if (existingPersistedObject != null) {
											if (!existingPersistedObject.refIsNewObject()) {
												_mapOfOldUUIDToNewUUID.put(newToOldEntry.getKey(), oldToNewMapValue);
											}
										}
									}
								}
							}
						}
						/*
						 * Test if the old to new mapping entries are still needed
						 */
						for (Entry<String, String> oldToNewEntry : _mapOfOldUUIDToNewUUID.entrySet()) {
							
							final String oldUUID = oldToNewEntry.getKey();
							final String currentNewUUID = oldToNewEntry.getValue();
							//If something exists with the current uuid, then the status should be changed because elements are not indendet to be verified with the inmemory application model
							if (mdfop.getElementByUUID(oldUUID) != null) {
								unknownUUIDSToCheckedIn.add(oldUUID);
							}
							//If there is no element with the new uuid, then this map entry can be also be removed
							if(mdfop.getElementByUUID(currentNewUUID) == null) {
								//Postpone removal of the map entry in order to prevent concurrent modification exception
								unknownUUIDSToCheckedIn.add(oldUUID);
								
							}
							
							
							final ComposedUUID oldUUIDComposed = ComposedUUIDParser.parseComposedUUID(oldUUID);
							final ComposedUUID newUUIDComposed = ComposedUUIDParser.parseComposedUUID(currentNewUUID);
							//If the old or the new uuid has no object id
							if (oldUUIDComposed != null && (oldUUIDComposed.getObjectUUID() == null || oldUUIDComposed.getObjectUUID().length() == 0)) {
								Log.warning(Messages.getString("MDFDeltamodel.warning.noObjectIdSet"), oldUUID,
										currentNewUUID);
								unknownUUIDSToCheckedIn.add(oldUUID);
							}
							if (newUUIDComposed != null && (newUUIDComposed.getObjectUUID() == null || newUUIDComposed
									.getObjectUUID().length() == 0)) {
								Log.warning(Messages.getString("MDFDeltamodel.warning.noObjectIdSet"), oldUUID,
										currentNewUUID);
								unknownUUIDSToCheckedIn.add(oldUUID);
							}

							// The uuids are parsed again without a null check, unlike the checks
							// above, so an unparsable uuid throws here.
							if (ComposedUUIDParser.parseComposedUUID(oldUUID).isRelativeRevision() && !ComposedUUIDParser.parseComposedUUID(currentNewUUID).isRelativeRevision()) {
								unknownUUIDSToCheckedIn.add(oldUUID);
							}
						}

						for (String uuidToRemove : unknownUUIDSToCheckedIn) {
							// Both directions are removed so that the two maps stay inverse to
							// each other.
							String newUUID = _mapOfOldUUIDToNewUUID.get(uuidToRemove);
							_mapOfOldUUIDToNewUUID.remove(uuidToRemove);
							_mapOfNewUUIDToOldUUID.remove(newUUID);
						}

						unknownUUIDSToCheckedIn.clear();

						final Set<String> updatedCreated = new HashSet<String>();
						// Despite the variable name, the lookup uses the old-to-new map, so
						// newUUID is treated as an old key here. The uuids replacing it are
						// collected in updatedCreated and added after the loop, which avoids
						// modifying _uuidOfCreatedObjects while iterating it.
						for (String newUUID : _uuidOfCreatedObjects) {
							/*
							 * If object could not be found in current project,
							 * created uuid have to exchanged with the old
							 * uuid
							 * check, if an old entry for the new uuid exists, otherwise it is already in the correct state
							 */
							if (!_mapOfOldUUIDToNewUUID.containsKey(newUUID)) {
								continue;
							}
							
							
							String oldUUID = _mapOfOldUUIDToNewUUID.get(newUUID);
							
							// The first half repeats the check before it and is always false; only
							// the second half filters.
							if (!_mapOfOldUUIDToNewUUID.containsKey(newUUID) || _uuidOfCreatedObjects.contains(oldUUID)) {
								continue;
							}
							
							unknownUUIDSToCheckedIn.add(newUUID);
							updatedCreated.add(oldUUID);
							
							//Neither uuid is kept as changed
							_uuidOfChangedObjects.remove(newUUID);
							_uuidOfChangedObjects.remove(oldUUID);
							
							//Without a revision in the uuid on a database with revision support, the mapping is dropped
							if (ComposedUUIDParser.parseComposedUUID(newUUID).getRevision() == null
									&& mdfop.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
								_mapOfOldUUIDToNewUUID.remove(newUUID);
								_mapOfNewUUIDToOldUUID.remove(oldUUID);

							}
						}
						_uuidOfCreatedObjects.addAll(updatedCreated);
						
						//Remove the not found
						for (final String uuid : _uuidOfCreatedObjects) {
							if (mdfop.getElementByUUID(uuid) == null) {
								unknownUUIDSToCheckedIn.add(uuid);
							}
						}
						//Remove created objects not found in uuids
						_uuidOfCreatedObjects.removeAll(unknownUUIDSToCheckedIn);
						
						//Re-add the uuids of created objects that are neither removed nor dropped above
						for (Entry<MDFObject, ObjectData> createdEntry : _createdObjectsToObjectDataMap.entrySet()) {
							if (createdEntry.getKey().refIsRemoved()) {
								continue;
							}
							String uuid = createdEntry.getKey().getUUID();
							if (!unknownUUIDSToCheckedIn.contains(uuid) && !_uuidOfCreatedObjects.contains(uuid)) {
								_uuidOfCreatedObjects.add(uuid);
							}
						}
						
						unknownUUIDSToCheckedIn.clear();

						final Set<String> uuidsOfChangedObjectsToRemove = new HashSet<String>();
						
						Set<String> changedAndContainedAfterMapping = new HashSet<String>();
						
						//Remove uuids from changed, if object is no longer here
						for (final String changedUUID : _uuidOfChangedObjects) {
							if (mdfop.getElementByUUID(changedUUID) == null) {
								// With the flag set, a changed uuid that vanished is carried over
								// to its mapped uuid when that uuid resolves. Without the flag it
								// is simply dropped.
								if (retainChangesOfContainedNonCreatedObjects) {
									String newUUIDAfterMapping = _mapOfOldUUIDToNewUUID.get(changedUUID);
									if(newUUIDAfterMapping != null && mdfop.getElementByUUID(newUUIDAfterMapping) != null) {
										changedAndContainedAfterMapping.add(newUUIDAfterMapping);
									}
								}
								
								uuidsOfChangedObjectsToRemove.add(changedUUID);
							}
						}
						_uuidOfChangedObjects.removeAll(uuidsOfChangedObjectsToRemove);
						//Add contained elements after mapping again to the change list
						_uuidOfChangedObjects.addAll(changedAndContainedAfterMapping);

						uuidsOfChangedObjectsToRemove.clear();
						//Collect the branch UUIDs of all changed, created and mapped objects
						Set<String> branchUUIDs = new vellavex.utilities.collections.HashSet<String>();
						for (Iterator iterator = _uuidOfChangedObjects.iterator(); iterator.hasNext();) {
							String uuidOfChangedObject = (String) iterator.next();
							// Collect branch
							branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(uuidOfChangedObject));
						}

						for (Iterator iterator = _uuidOfCreatedObjects.iterator(); iterator.hasNext();) {
							String uuidOfChangedObject = (String) iterator.next();
							// Collect branch
							branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(uuidOfChangedObject));
						}
						
						for(Iterator iterator = _mapOfNewUUIDToOldUUID.keySet().iterator(); iterator.hasNext();){
							String uuidOfChangedObject = (String)iterator.next();
							//Collect branch
							branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(uuidOfChangedObject));
						}
						
						for(Iterator iterator = _mapOfOldUUIDToNewUUID.values().iterator(); iterator.hasNext();){
							String uuidOfChangedObject = (String)iterator.next();
							//Collect branch
							branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(uuidOfChangedObject));
						}

						uuidsOfChangedObjectsToRemove.clear();
						for (Iterator<Entry<String, String>> iterator = _mapOfChangedVariantsUuid2Name.entrySet().iterator(); iterator
								.hasNext();) {
							Entry<String, String> changedVariantEntry = iterator.next();
							//If the changed variant is not among the collected branches
							if (!branchUUIDs.contains(changedVariantEntry.getKey())) {
								iterator.remove();
							}
						}

						uuidsOfChangedObjectsToRemove.clear();
						
						//Remove dead context uuids
						Collection<String> uuidsOfCreatedObjectsContextUUIDs = new HashSet<String>();
						for (Iterator<String> iterator = _uuidOfCreatedObjects.iterator(); iterator.hasNext();) {
							String createdUUID = iterator.next();
							//Extract the context uuid
							uuidsOfCreatedObjectsContextUUIDs.add(ComposedUUIDParser.extractContextUUID(createdUUID));
						}
						
						for (String contextUUID : _mapOfContextUUIDToReplacement.keySet()) {
							if(!uuidsOfCreatedObjectsContextUUIDs.contains(contextUUID)){
								uuidsOfChangedObjectsToRemove.add(contextUUID);
							}
						}
						
						for (String contextUUID : uuidsOfChangedObjectsToRemove) {
							_mapOfContextUUIDToReplacement.remove(contextUUID);
						}
						
						uuidsOfChangedObjectsToRemove.clear();
						
						// Drops a mapping when its created target has a context uuid and its
						// source has none.
						for (Entry<String, String> entry : _mapOfOldUUIDToNewUUID.entrySet()) {
							String oldUUID = entry.getKey();
							String newUUID = entry.getValue();
							//If the created new uuid has a context uuid and the old one has none
							if(_uuidOfCreatedObjects.contains(newUUID) && ComposedUUIDParser.extractContextUUID(oldUUID) == null && ComposedUUIDParser.extractContextUUID(newUUID) != null){
								uuidsOfChangedObjectsToRemove.add(oldUUID);
							}
						}
						
						for (String uuid : uuidsOfChangedObjectsToRemove) {
							String mappedValue = _mapOfOldUUIDToNewUUID.get(uuid);
							_mapOfOldUUIDToNewUUID.remove(uuid);
							_mapOfNewUUIDToOldUUID.remove(mappedValue);
						}
					
						return null;
					}
				});
			}
		}
		catch (Exception exc) {
			Log.logException("Failed to run disabled dynamic load", exc); //$NON-NLS-1$
		}
	}

	/**
	 * Variants and context replacements alone do not count as content.
	 */
	public boolean existContent() {
		synchronized (_lockSync) {
			handleLock();
			return !_uuidOfChangedObjects.isEmpty() || //
					!_uuidOfCreatedObjects.isEmpty() || //
					!_uuidToDeletedObjectData.isEmpty() || //
					!_mapOfOldUUIDToNewUUID.isEmpty() || //
					!_uuidOfImplicitCheckedInObjects.isEmpty(); //
		}
	}

	/**
	 * This will add to removed objects directly, it will not ensure, that the
	 * created/removed sets remain consistent.
	 * 
	 * @param uuidsOfRemovedObjects
	 */
	public void addUUIDsOfRemovedObjects(Map<String, ObjectData> uuidsOfRemovedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidToDeletedObjectData.putAll(uuidsOfRemovedObjects);
		}
	}

	/**
	 * This will add to changed objects directly, it will not ensure, that the
	 * created/changed sets remain consistent.
	 * 
	 * @param uuidsOfChangedObjects
	 */
	public void addUUIDsOfChangedObjects(Set<String> uuidsOfChangedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfChangedObjects.addAll(uuidsOfChangedObjects);
		}
	}

	/**
	 * Adds a mapping to the changed UUID map. It will not ensure, that the
	 * created/changed sets remain consistent. Equal uuids and changes back to
	 * a created uuid remove the existing mapping instead.
	 * 
	 * @param oldUUID
	 * @param newUUID
	 */

	public void addChangedUUIDMap(String oldUUID, String newUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			
			// If oldUUID is itself the result of an earlier rename, the chain is collapsed to its
			// first uuid, so A->B followed by B->C stores A->C.
			String orign = _mapOfNewUUIDToOldUUID.get(oldUUID);
			if (orign == null) {
				// With no earlier rename, the given uuid is its own origin.
				orign = oldUUID;
			}

			// Do not add equal uuids to changed uuid map, this can happen
			// due to back changes!
			if (!orign.equals(newUUID) && (!_uuidOfChangedObjects.contains(newUUID) || !_uuidOfCreatedObjects.contains(orign))) {
				_mapOfOldUUIDToNewUUID.put(orign, newUUID);
				_mapOfNewUUIDToOldUUID.remove(oldUUID);
				_mapOfNewUUIDToOldUUID.put(newUUID, orign);
			} else {
				_mapOfOldUUIDToNewUUID.remove(orign);
				_mapOfNewUUIDToOldUUID.remove(oldUUID);
			}

		}
	}

	/**
	 * Adds a changedUUIDMap to the delta model. This will add to changed
	 * UUID map directly! It will not ensure, that the created/changed sets
	 * remain consistent. Generally you do not want to use this method! Use the
	 * method {@link #addToChangedObjectsCollection(String)} instead.
	 * 
	 * @param changedUUIDMap
	 */
	public void addChangedUUIDMap(Map<String, String> changedUUIDMap) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			for (Entry<String, String> entry : changedUUIDMap.entrySet()) {
				_mapOfOldUUIDToNewUUID.put(entry.getKey(), entry.getValue());
				_mapOfNewUUIDToOldUUID.put(entry.getValue(), entry.getKey());
			}
		}
	}

	/**
	 * Adds new uuids for created object to the delta model. This will
	 * add to created objects directly! And, this method will not ensure, that
	 * the created/removed sets remain consistent. The simple reason is, that it
	 * will just do <code>addAll(uuids)</code> to the relevant set. Generally,
	 * you want to use the method {@link #addToCreatedObjectsCollection(String)}
	 * or {@link #addChangedUUIDMap(Map)} instead.
	 * 
	 * @param uuids
	 */
	public void addUUIDsOfCreatedObjects(Collection<String> uuids) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfCreatedObjects.addAll(uuids);
		}
	}

	public void cleanupChangedUUIDs() {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfChangedObjects.removeAll(_uuidToDeletedObjectData.keySet());
			_uuidOfChangedObjects.removeAll(_uuidOfCreatedObjects);
		}
	}

	/**
	 * Removes uuids for removed object from the delta model. This will
	 * changed directly! And, this method will not ensure, that the
	 * created/removed sets remain consistent. Generally, you want to use
	 * another method instead.
	 * 
	 * @param uuids
	 */
	public void removeUUIDsOfRemovedObjects(Set<String> uuids) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			for (String entry : uuids) {
				_uuidToDeletedObjectData.remove(entry);
			}
		}
	}

	/**
	 * Removes uuids for created object from the delta model. This will
	 * changed directly! And, this method will not ensure, that the
	 * created/removed sets remain consistent. Generally, you want to use
	 * another method instead.
	 * 
	 * @param uuids
	 */
	public void removeUUIDsOfCreatedObjects(Set<String> uuids) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfCreatedObjects.removeAll(uuids);
		}
	}

	/**
	 * Removes uuids for changed objects from the delta model. This will
	 * changed directly! And, this method will not ensure, that the
	 * created/changed sets remain consistent. Generally, you want to use
	 * another method instead.
	 * 
	 * @param setOfUUIDsToRemove
	 */
	public void removeUUIDsOfChangedObjects(Set<String> setOfUUIDsToRemove) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfChangedObjects.removeAll(setOfUUIDsToRemove);
		}
	}
	
	public void removeUUIDOfChangedObjects(String uuid) {
		if (uuid != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				 _uuidOfChangedObjects.remove(uuid);
			}
		}
	}
	
	public void removeUUIDOfCreatedObjects(String uuid) {
		if (uuid != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				 _uuidOfCreatedObjects.remove(uuid);
			}
		}
	}

	public Map<String, String> getChangedUUIDMap() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(_mapOfOldUUIDToNewUUID);
		}
	}

	public Map<String, String> getChangedUUIDMapNewToOld() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(_mapOfNewUUIDToOldUUID);
		}
	}

	/**
	 * Does a complete initializing copy of the content, but no reference to the
	 * original object is retained or used. A new object is created.
	 * 
	 * @return
	 */
	public MDFDeltamodel clone_2() {
		return copyContentTo(new MDFDeltamodel());
	}

	/**
	 * Copies the content of this instance to the given instance - the given
	 * instance will be changed. The given instance is also returned. So that
	 * method chaining is possible. The data is literally copied, there is no
	 * reference to this instance afterwards.
	 * 
	 * @param copyTarget
	 * @return
	 */
	public MDFDeltamodel copyContentTo(MDFDeltamodel copyTarget) {
		// This works only because the target is another instance with its own _lockSync, which its
		// add methods take. Copying into this same instance while another thread holds its lock
		// would wait forever.
		synchronized (_lockSync) {
			handleLock();
			copyTarget.addUUIDsOfCreatedObjects(_uuidOfCreatedObjects);
			copyTarget.addUUIDsOfChangedObjects(_uuidOfChangedObjects);
			copyTarget.addUUIDsOfRemovedObjects(_uuidToDeletedObjectData);
			copyTarget.addChangedUUIDMap(_mapOfOldUUIDToNewUUID);
			copyTarget.addToChangedVariants(_mapOfChangedVariantsUuid2Name);
			copyTarget.addToContextUUIDToReplacement(_mapOfContextUUIDToReplacement);
			copyTarget.addAllToImplicitCheckedInObjects(_uuidOfImplicitCheckedInObjects);

			// No references remain.
			copyTarget.setCreatedObjectsToObjectDataMap(new HashMap<MDFObject, ObjectData>(
					_createdObjectsToObjectDataMap));

			return copyTarget;
		}
	}

	/**
	 * Unify all UUIDs in the Deltamodel to one single (minimal LRS) if they are
	 * relative revisions.
	 * 
	 * @param mdfop
	 */
	public void consolidateRelativeRevisions(final MDFOutermostPackage mdfop) {
		// The maps are replaced before the sets, so objects renamed through the maps are already
		// excluded from the set pass by the new-to-old check.
		synchronized (_lockSync) {
			handleLock();
			Set<String> uuids = new HashSet<String>();

			// Collect created UUIDs
			uuids.addAll(_uuidOfCreatedObjects);

			// Collect changed UUIDs
			uuids.addAll(_uuidOfChangedObjects);

			// Collect changedUUIDMap values
			uuids.addAll(_mapOfNewUUIDToOldUUID.keySet());

			// Collect changedUUIDMap keys
			uuids.addAll(_mapOfOldUUIDToNewUUID.keySet());

			// Nothing to consolidate when all collections are empty.
			if (uuids.size() == 0) {
				return;
			}

			List<Pair<ComposedUUID, ComposedUUID>> revisionPairs = buildRevisionPairs(filterRelativeRevisions(uuids));

			replaceUuidsInMaps(revisionPairs, //
					_mapOfOldUUIDToNewUUID, //
					_mapOfNewUUIDToOldUUID, //
					mdfop);
			replaceUuidsInMaps(revisionPairs, //
					_mapOfNewUUIDToOldUUID, //
					_mapOfOldUUIDToNewUUID, //
					mdfop);
			replaceUuidsInSet(revisionPairs, _uuidOfChangedObjects, mdfop);
			replaceUuidsInSet(revisionPairs, _uuidOfCreatedObjects, mdfop);
		}
	}

	private void replaceUuidsInSet(List<Pair<ComposedUUID, ComposedUUID>> revisionPairs, Set<String> setToChange,
			MDFOutermostPackage mdfop) {
		for (Pair<ComposedUUID, ComposedUUID> pair : revisionPairs) {
			String uuidToReplace = pair.getValue1().toString();

			if (setToChange.contains(uuidToReplace)) {
				String newUUID = pair.getValue2().toString();

				setToChange.remove(uuidToReplace);
				setToChange.add(newUUID);

				// Objects that are keys of the new-to-old map were already renamed during the map
				// pass, so they are skipped here to avoid looking them up a second time.
				if (!_mapOfNewUUIDToOldUUID.containsKey(uuidToReplace)) {
					MDFObjectImpl toRenameMdfobject = (MDFObjectImpl) mdfop.getElementByUUID(uuidToReplace);

					// If fe resource switches after isl mapping we cannot find
					// new uuid here
					if (toRenameMdfobject != null) {
						toRenameMdfobject.mdfInternalSetUUID(newUUID);
						if (_createdObjectsToObjectDataMap.containsKey(toRenameMdfobject)) {
							activateAutosave();
							_createdObjectsToObjectDataMap.remove(toRenameMdfobject);
							_createdObjectsToObjectDataMap.put(toRenameMdfobject, new ObjectData(newUUID,
									toRenameMdfobject.getXMIID()));
						}
					}
				}
			}
		}

	}

	/**
	 * Renames keys of map1 and writes the reversed pair into map2. It is called twice with the
	 * maps swapped, so both directions are renamed. The stale reverse entry of map2 that points to
	 * the old key is not removed by this call; the second call handles it only if its old key is
	 * itself in the pair list.
	 */
	private void replaceUuidsInMaps(List<Pair<ComposedUUID, ComposedUUID>> revisionPairs, //
			Map<String, String> map1, //
			Map<String, String> map2, //
			MDFOutermostPackage mdfop) {
		for (Pair<ComposedUUID, ComposedUUID> pair : revisionPairs) {
			String uuidToReplace = pair.getValue1().toString();

			if (map1.containsKey(uuidToReplace)) {
				String newUUID = pair.getValue2().toString();

				String oldUUID = map1.get(uuidToReplace);
				map1.remove(uuidToReplace);
				map1.put(newUUID, oldUUID);
				map2.put(oldUUID, newUUID);

				// The model object is renamed so that its uuid matches the consolidated uuid. The
				// created-object entry is re-put because its ObjectData still carries the old
				// uuid.
				MDFObjectImpl toRenameMdfobject = (MDFObjectImpl) mdfop.getElementByUUID(uuidToReplace);

				// If fe resource switches after isl mapping we cannot find new
				// uuid here
				if (toRenameMdfobject != null) {
					toRenameMdfobject.mdfInternalSetUUID(newUUID);
					if (_createdObjectsToObjectDataMap.containsKey(toRenameMdfobject)) {
						activateAutosave();
						_createdObjectsToObjectDataMap.remove(toRenameMdfobject);
						_createdObjectsToObjectDataMap.put(toRenameMdfobject, new ObjectData(newUUID, toRenameMdfobject
								.getXMIID()));
					}
				}
			}

		}
	}

	private Set<ComposedUUID> filterRelativeRevisions(Collection<String> uuids) {
		Set<ComposedUUID> result = new vellavex.utilities.collections.HashSet<ComposedUUID>();
		for (String uuid : uuids) {
			ComposedUUID cUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			// Assumes every uuid parses; a null result from the parser would throw here.
			if (cUUID.isRelativeRevision()) {
				result.add(cUUID);
			}
		}
		return result;
	}

	/**
	 * Renumbers relative revisions per object uuid so that they run 1, 2, 3 without gaps, keeping
	 * their order. For example, revisions {2, 5, 9} of one object become pairs 2->1, 5->2, 9->3.
	 * Revisions already in place, such as 1 in {1, 4}, yield no pair.
	 */
	private List<Pair<ComposedUUID, ComposedUUID>> buildRevisionPairs(Set<ComposedUUID> revisions) {
		List<Pair<ComposedUUID, ComposedUUID>> result = new ArrayList<Pair<ComposedUUID, ComposedUUID>>();

		Map<String, TreeMap<Long, Set<ComposedUUID>>> uuidToBranchMap = new HashMap<String, TreeMap<Long, Set<ComposedUUID>>>();
		for (ComposedUUID uuid : revisions) {

			TreeMap<Long, Set<ComposedUUID>> revisionMap = uuidToBranchMap.get(uuid.getObjectUUID());
			if (revisionMap == null) {
				revisionMap = new TreeMap<Long, Set<ComposedUUID>>();
				uuidToBranchMap.put(uuid.getObjectUUID(), revisionMap);
			}

			Long rev = uuid.getRelativeRevision();

			Set<ComposedUUID> revSet = revisionMap.get(rev);
			if (revSet == null) {
				revSet = new HashSet<ComposedUUID>();
				revisionMap.put(rev, revSet);
			}

			revSet.add(uuid);
		}

		for (Entry<String, TreeMap<Long, Set<ComposedUUID>>> entry : uuidToBranchMap.entrySet()) {
			// count is the target revision for the n-th smallest revision. TreeMap iterates keys
			// in ascending order, which keeps the original ordering of the revisions.
			long count = 1L;
			for (Entry<Long, Set<ComposedUUID>> revisionEntry : entry.getValue().entrySet()) {
				// Long is compared with long here, so the key is unboxed; a null relative revision
				// would throw at this point.
				if (count != revisionEntry.getKey()) {
					for (ComposedUUID composedUUID : revisionEntry.getValue()) {
						ComposedUUID newUUID = composedUUID.clone();
						newUUID.setRelativeRevision(count);
						result.add(new Pair<ComposedUUID, ComposedUUID>(composedUUID, newUUID));
					}
				}
				count++;
			}
		}

		return result;
	}

	protected void activateAutosave() {
		_autosaveNeeded = true;
	}

	public boolean isAutosaveNeeded() {
		return _autosaveNeeded;
	}
	

	public void setAutosaveNeeded(boolean value) {
		_autosaveNeeded = value;
	}

	/**
	 * Replaces the uuid of a changed object by the new uuid. The new uuid is
	 * added even if the old one was not contained.
	 * 
	 * @param uuid
	 * @param newUuid
	 */
	public void replaceUUIDOfChangedAndAddedObjectIfExist(String uuid, String newUuid) {
		_uuidOfChangedObjects.remove(uuid);
		_uuidOfChangedObjects.add(newUuid);
	}
	
	
	/**
	 * Replace the uuid of implicit checked in object, if the uuid exists
	 */
	public void replaceUUIDOfImplicitCheckedInObjectIfExist(String uuid, String newUuid) {
		if (_uuidOfImplicitCheckedInObjects.remove(uuid)) {
			_uuidOfImplicitCheckedInObjects.add(newUuid);
		}
	}

	/**
	 * Only six structures are written, in this fixed order; readObject must read them in the same
	 * order. The new-to-old map is rebuilt from the old-to-new map, and the context replacements
	 * and created-object map are not written, so they come back empty.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(_uuidOfCreatedObjects);
		out.writeObject(_uuidOfChangedObjects);
		out.writeObject(_uuidOfImplicitCheckedInObjects);
		out.writeObject(_uuidToDeletedObjectData);
		out.writeObject(_mapOfOldUUIDToNewUUID);
		out.writeObject(_mapOfChangedVariantsUuid2Name);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_uuidOfCreatedObjects = (Set<String>) in.readObject();
		_uuidOfChangedObjects = (Set<String>) in.readObject();
		_uuidOfImplicitCheckedInObjects = (Set<String>) in.readObject();
		_uuidToDeletedObjectData = (HashMap<String, ObjectData>) in.readObject();
		_mapOfOldUUIDToNewUUID = (HashMap<String, String>) in.readObject();

		// The reverse map is rebuilt by inverting old-to-new. If two old uuids map to the same new
		// uuid, only one of them survives as its value.
		Set<java.util.Map.Entry<String, String>> entrySet = _mapOfOldUUIDToNewUUID.entrySet();
		_mapOfNewUUIDToOldUUID = new HashMap<String, String>();
		for (java.util.Map.Entry<String, String> entry : entrySet) {
			_mapOfNewUUIDToOldUUID.put(entry.getValue(), entry.getKey());
		}
		_mapOfChangedVariantsUuid2Name = (HashMap<String, String>) in.readObject();

		// A fresh lock object is needed because _lockSync is never written; after deserialization
		// it would otherwise be null and every synchronized block would fail.
		_lockSync = new Object();
		_mapOfContextUUIDToReplacement = new MultiValueSetMap<String, String>();
		_createdObjectsToObjectDataMap = new HashMap<MDFObject, ObjectData>();
	}

	public void addUndoSavePoint(String uuid, String description) {
		
	}

	public void undoTillSavePoint(String uuid, boolean ignoreUUIDOfChangedRelatedSets) {
		
	}

	public void clearUndoSavePoints() {
		
	}

	/**
	 * Does nothing.
	 */
	public void undoTillSavePointForRunUnlogged(String uuid) {
	}

	/**
	 * Does nothing.
	 */
	public void finishSavePoint(String uuid) {
	}

	/**
	 * Does nothing.
	 */
	public void finishSavePointForRunUnlogged(String uuid) {
	}

	public void redoSavePoint(String uuid) {
		
	}

	/**
	 * Always returns a new empty string, never null.
	 */
	public String getDeltaId() {
		return new String();
	}

	public void checkForIllegalModelChanges(int comingUndo) {
	}

	public IResultStatus<Collection<IBinaryModelWrapper>> convertToBinaryModelWrapper(IOutermostPackage<?> op) {
		MDFDeltaModelBinaryTransformation transformer = new MDFDeltaModelBinaryTransformation();
		BinaryModelWrapper wrapper = new BinaryModelWrapper();
		return ResultStatus.createResultStatus(transformer.convert(this, op, wrapper),
				Collections.<IBinaryModelWrapper>singletonList(wrapper));
	}

	@Override
	public IDeltaModel clone() throws CloneNotSupportedException {
		return clone_2();
	}
}
