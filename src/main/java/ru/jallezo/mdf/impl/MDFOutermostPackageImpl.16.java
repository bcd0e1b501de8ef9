package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IReadModelListener;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	public interface MDFAutoCloseable extends AutoCloseable {
		@Override
		void close();
	}

	public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
		@Override
		void close();

		void commit() throws MDFCommitTimeSliceException;

		void commit(int timeSliceNumber) throws MDFCommitTimeSliceException;
	}

	/**
	 * Each thread gets its own access cache provider, created on its first get().
	 */
	final class AccessCacheProviderLocal extends ThreadLocal {

		private AccessCacheProviderLocal() {
		}

		@Override
		protected Object initialValue() {
			return createAccessCacheProvider();
		}

		protected IAccessCacheProvider createAccessCacheProvider() {
			return createInitialAccessCacheProvider();
		}
	}

	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;

	static final class FlagChangeUndoAction implements MDFUndoableAction {

		private final int flagIndex;
		private final almeRel.CheckedOutInDatabaseState target;
		private final boolean newValue;
		private final boolean oldValue;
		private boolean checkAccess;
		private boolean _causedByMerging;

		public FlagChangeUndoAction(almeRel.CheckedOutInDatabaseState target, int flagIndex, boolean oldValue, boolean newValue, boolean checkAccess, boolean causedByMerging) {
			super();
			this.flagIndex = flagIndex;
			this.target = target;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.checkAccess = checkAccess;
			_causedByMerging = causedByMerging;
		}

		@Override
		public void undo() {
			// Undo writes the old value directly, without switching check-access or merging mode.
			target.setFlag(flagIndex, oldValue);
		}

		@Override
		public void redo() {
			// Redo re-applies the flag under the check-access and merging settings of the original
			// change, then restores the caller's check-access setting in finally.
			MDFOutermostPackageImpl mdfOutermostPackage = (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
			boolean b = mdfOutermostPackage.isCheckAccess();
			// Closing the resource ends the merging scope before the finally block runs.
			try (MDFAutoCloseable c = mdfOutermostPackage.execWithIsMerging(_causedByMerging)) {
				mdfOutermostPackage.setCheckAccess(checkAccess);
				target.setFlag(flagIndex, newValue);
			} finally {
				mdfOutermostPackage.setCheckAccess(b);
			}
		}

	}

	/**
	 * Each thread starts at 0 independently of other threads.
	 */
	static final class IntegerThreadLocal extends ThreadLocal<Integer> {
		private IntegerThreadLocal() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	/**
	 * Each thread starts at 0 independently of other threads.
	 */
	static final class CounterThreadLocal extends ThreadLocal<Integer> {
		private CounterThreadLocal() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	public static class SerializationEnvironment {

		private String modelUUID;
		private boolean dynamicLoadActive = false;
		private boolean saveOnlyDefaultStatusFlags = false;
		private boolean generateProxiesForMissingArtifacts = false;
		private String deltaId;
		private boolean mergeModel;
		/**
		 * Proxies are serialized unless this is switched off explicitly.
		 */
		private boolean serializeProxies = true;

		public SerializationEnvironment() {}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive) {
			this.modelUUID = modelUUID;
			this.dynamicLoadActive = dynamicLoadActive;
		}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, boolean saveOnlyDefaultStatusFlags) {
			this(modelUUID, dynamicLoadActive);
			this.saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
		}

		/**
		 * objectFlagsToIgnore can only be set through this constructor; the others leave it at 0.
		 */
		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, boolean saveOnlyDefaultStatusFlags, boolean generateProxiesForMissingArtifacts, int objectFlagsToIgnore) {
			this(modelUUID, dynamicLoadActive, saveOnlyDefaultStatusFlags);
			this.generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
			this.objectFlagsToIgnore = objectFlagsToIgnore;
		}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, String deltaId) {
			this(modelUUID, dynamicLoadActive);
			this.deltaId = deltaId;
		}

		public String getModelUUID() {
			return modelUUID;
		}

		public boolean isDynamicLoadActive() {
			return dynamicLoadActive;
		}

		public String getDeltaId() {
			return deltaId;
		}

		public boolean isSaveOnlyDefaultStatusFlags() {
			return saveOnlyDefaultStatusFlags;
		}

		private TObjectIntHashMap<Object> objectIds = new TObjectIntHashMap<>();
		private TIntObjectHashMap<Object> objectsById = new TIntObjectHashMap<>();
		private TObjectIntHashMap<MContainer<?>> containerIds = new TObjectIntHashMap<>();
		private TIntObjectHashMap<MContainer<?>> containersById = new TIntObjectHashMap<>();
		public static final int STRING_NOT_REGISTERED = -1;
		/**
		 * The map is built with STRING_NOT_REGISTERED as its no-entry value, so a lookup of an
		 * unknown string yields -1 instead of 0.
		 */
		private TObjectIntHashMap<String> stringIds = new TObjectIntHashMap<>(10, 0.5f, STRING_NOT_REGISTERED);
		private TIntObjectHashMap<String> stringsById = new TIntObjectHashMap<>();

		public int getObjectID(Object object) {
			// This map uses Trove's default no-entry value of 0, so an unregistered object reads
			// as id 0. Use containsObjectID to tell the two apart.
			return objectIds.get(object);
		}

		public boolean containsObjectID(Object object) {
			return objectIds.contains(object);
		}

		public int registerObjectAndGenerateID(Object object) {
			// Ids stay dense (0..n-1) only if each object is registered once. Re-registering a
			// known object writes the current size as its id without growing the map.
			int id = objectIds.size();
			objectIds.put(object, id);
			return id;
		}

		public void registerArtifactWithID(int id, Object object) {
			objectsById.put(id, object);
		}

		public Object getObjectForID(int id) {
			return objectsById.get(id);
		}

		public int registerContainerAndGetID(MContainer<?> container) {
			// Same scheme as object ids: the id is the size before insertion, so each container
			// must be registered only once.
			int id = containerIds.size();
			containerIds.put(container, id);
			return id;
		}

		public int getContainerID(MContainer<?> container) {
			return containerIds.get(container);
		}

		public void registerContainerWithID(int id, MContainer<?> container) {
			containersById.put(id, container);
		}

		public MContainer<?> getContainerForID(int id) {
			return containersById.get(id);
		}

		public Object[] getRegisteredObjects() {
			// This holds the objects registered by id through registerArtifactWithID, not those in
			// the object-to-id map.
			return objectsById.values();
		}

		/**
		 * Registers a string and gets an id for this string. If the string is
		 * already registered, its id will be returned.
		 *
		 * @return the id for the string. {@link #STRING_NOT_REGISTERED} if not
		 *         present.
		 */
		public int registerStringAndGetID(String stringValue) {
			int stringId = stringIds.get(stringValue);
			if (stringId != STRING_NOT_REGISTERED) {
				return stringId;
			}

			// The new id is the map size before insertion, but the first call returns
			// STRING_NOT_REGISTERED rather than that id. Only a repeat call returns the id.
			// Example: registering "a" then "b" stores 0 and 1 and returns -1 twice; registering
			// "a" again returns 0. Callers derive the new id from the registration order.
			stringIds.put(stringValue, stringIds.size());
			return STRING_NOT_REGISTERED;
		}

		public void registerString(String stringValue) {
			// Ids come from the insertion order (0, 1, 2, ...), so strings must be registered here
			// in the same order as registerStringAndGetID assigned them, or ids will map to the
			// wrong strings.
			stringsById.put(stringsById.size(), stringValue);
		}

		/**
		 * Gets the registered string for an id.
		 *
		 * @return the string or null if not registered.
		 */
		public String getStringForID(int id) {
			return stringsById.get(id);
		}

		Map<MDFClass, Set<MDFObject>> artifactsToSave = new HashMap<>();
		private Map<String, MContainerType<?>> containerTypesToSave = new HashMap<>();
		private Set<MContainerInstance<?>> containerInstancesToSave = new HashSet<>();
		private Map<String, String> branchUuid2NameToSave = new HashMap<>();
		private List<IReadModelListener> readModelListeners = new ArrayList<>();

		private int objectFlagsToIgnore;
		private ISerializationObjectFlagProvider serializationObjectFlagProvider;
		private ISerializationProxyTypeProvider proxyTypeProvider;
		private boolean restoreLastActiveScopeUUID = false;

		/**
		 * Artifacts are grouped by their meta class. Container types are keyed by UUID, so several
		 * artifacts in one container type store it once.
		 */
		public void addArtifactsToSave(Collection<MDFObject> objects) {
			for (MDFObject object : objects) {
				MDFClass type = object.mdfGetClass();
				Set<MDFObject> artifacts = artifactsToSave.get(type);
				if (artifacts == null) {
					artifacts = new HashSet<>();
					artifactsToSave.put(type, artifacts);
				}
				artifacts.add(object);
				// Container data is collected only when the owning package supports reusable
				// containers.
				if (object.mdfGetOutermostPackage().hasReusableContainerSupport()) {
					MContainer<?> container = object.mdfGetMDFContainer();
					MContainerType<MDFObject> containerType = (MContainerType<MDFObject>) container.mdfGetContainerType();
					containerTypesToSave.put(containerType.getUUID(), containerType);
					if (container instanceof MContainerInstance<?>) {
						containerInstancesToSave.add((MContainerInstance<MDFObject>) container);
					}
				}
				String branch = object.mdfGetBranch();

				// Artifacts without a branch add no entry. For a shared branch UUID, the display
				// name of the last artifact processed wins.
				if (null != branch) {
					String branchName = object.mdfGetBranchDisplayName();
					branchUuid2NameToSave.put(branch, branchName);
				}

			}
		}

		public void addReadModelListener(IReadModelListener listener) {
			readModelListeners.add(listener);
		}

		protected void fireRelationCreated(String sourceXMIID, String relation, String destinationXMIID, int position) {
			// Listeners are notified in the order they were added.
			for (IReadModelListener listener : readModelListeners) {
				listener.relationCreated(sourceXMIID, relation, destinationXMIID, position);
			}
		}

		public void fireArtifactCreated(MDFObject artifact) {
			for (IReadModelListener listener : readModelListeners) {
				listener.artifactCreated(artifact);
			}
		}

		public Map<MDFClass, Set<MDFObject>> getArtifactsToSave() {
			return artifactsToSave;
		}

		public Map<String, MContainerType<?>> getContainerTypesToSave() {
			return containerTypesToSave;
		}

		public Set<MContainerInstance<?>> getContainerInstancesToSave() {
			return containerInstancesToSave;
		}

		public Map<String, String> getBranchUuid2NameToSave() {
			return branchUuid2NameToSave;
		}

		public boolean isGenerateProxiesForMissingArtifacts() {
			return generateProxiesForMissingArtifacts;
		}

		public boolean isMergeModel() {
			return mergeModel;
		}

		public int getObjectFlagsToIgnore() {
			return objectFlagsToIgnore;
		}

		/**
		 * This flag indicates that the model is to be merged into an existing
		 * model.
		 */
		public void setMergeModel(boolean mergeModel) {
			this.mergeModel = mergeModel;
		}

		public boolean isRestoreLastActiveScopeUUID() {
			return restoreLastActiveScopeUUID;
		}

		public boolean isSerializeProxies() {
			return serializeProxies;
		}

		public void setRestoreLastActiveScopeUUID(boolean restoreLastActiveScopeUUID) {
			this.restoreLastActiveScopeUUID = restoreLastActiveScopeUUID;
		}

		public void setSerializeProxies(boolean serializeProxies) {
			this.serializeProxies = serializeProxies;
		}

		public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {
			return serializationObjectFlagProvider;
		}

		public void setSerializationObjectFlagProvider(ISerializationObjectFlagProvider serializationObjectFlagProvider) {
			this.serializationObjectFlagProvider = serializationObjectFlagProvider;
		}

		public ISerializationProxyTypeProvider getProxyTypeProvider() {
			// The default provider is created lazily once and then cached, so later calls return
			// the same instance until setProxyTypeProvider replaces it.
			if (null != proxyTypeProvider) {
				return proxyTypeProvider;
			}
			proxyTypeProvider = new ISerializationProxyTypeProvider() {
				@Override
				public short getProxyType(MDFObject object) {
					return 2;
				}
			};

			return proxyTypeProvider;
		}

		/**
		 * sets the {@link ISerializationProxyTypeProvider}.
		 *
		 * If not set, a default provider returning proxy type 2 for every
		 * artifact is used.
		 */
		public void setProxyTypeProvider(ISerializationProxyTypeProvider proxyTypeProvider) {
			this.proxyTypeProvider = proxyTypeProvider;
		}
	}

	static final class MDFUndoableMethodInvocation implements MDFUndoableAction {
		private Object target;
		private Method undoMethod;
		private Object[] undoArgs;
		private Method redoMethod;
		private Object[] redoArgs;
		short flags = 0;
		private static final short CHECK_ACCESS_FLAG = 0x1;
		private static final short MERGING_FLAG = 0x2;
		private static final short UNDO_REMOVED_CHECK_FLAG = 0x4;
		private static final short REDO_REMOVED_CHECK_FLAG = 0x8;

		MDFUndoableMethodInvocation(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs,
				boolean undoRemovedCheck, boolean redoRemovedCheck, boolean checkAccess, boolean merging) {
			super();
			this.target = obj;
			this.undoMethod = undoMethod;
			this.undoArgs = undoArgs;
			this.redoMethod = redoMethod;
			this.redoArgs = redoArgs;

			flags = computeFlags(undoRemovedCheck, redoRemovedCheck, checkAccess, merging);
		}

		MDFUndoableMethodInvocation(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs, boolean checkAccess, boolean merging) {
			this(obj, undoMethod, undoArgs, redoMethod, redoArgs, false, false, checkAccess, merging);
		}

		private short computeFlags(boolean undoRemovedCheck, boolean redoRemovedCheck, boolean checkAccess, boolean merging) {
			short flags = 0;
			if (undoRemovedCheck) {
				flags |= UNDO_REMOVED_CHECK_FLAG;
			}
			if (redoRemovedCheck) {
				flags |= REDO_REMOVED_CHECK_FLAG;
			}
			if (checkAccess) {
				flags |= CHECK_ACCESS_FLAG;
			}
			if (merging) {
				flags |= MERGING_FLAG;
			}
			return flags;
		}

		public boolean isFlagSet(short f) {
			// All bits of f must be set, not just one. Example: with flags 0x5 (undo check and
			// check access), isFlagSet(0x4) is true but isFlagSet(0x6) is false.
			if ((f & flags) == f) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			// The identity hash tells targets apart without calling their own toString.
			return System.identityHashCode(target) + " Undo " + undoMethod.getName() + " <- " + (undoArgs != null ? Arrays.toString(undoArgs)
					: "no undoArgs") + " |-| Redo " + redoMethod.getName() + " -> " + (redoArgs != null ? Arrays.toString(redoArgs) : "no redoArgs");
		}

		@Override
		public void undo() {
			// When the target object was removed and its package is known, listeners are told and
			// the action is skipped without an exception.
			if (isFlagSet(UNDO_REMOVED_CHECK_FLAG)) {
				RemovedSourceInfo removalInfo = getRemovalInfo();
				if (removalInfo.isRemoved() && (removalInfo.getOutermostPackage() != null)) {
					removalInfo.getOutermostPackage().fireInvalidUndoRedoAction(removalInfo.getSource(), removalInfo.getErrorType());
					return;
				}
			}

			try {
				// Reflection failures, including exceptions thrown by the invoked method, are
				// logged and then rethrown as IllegalStateException.
				undoMethod.invoke(target, undoArgs);
			} catch (Exception e) {
				Log.errorMessage("undoMethod = " + undoMethod);
				Log.errorMessage("obj = " + target);
				Log.errorMessage("undoArgs = " + Arrays.toString(undoArgs));
				throw new IllegalStateException("invalid undo object", e);
			}
		}

		@Override
		public void redo() {
			if (isFlagSet(REDO_REMOVED_CHECK_FLAG)) {
				RemovedSourceInfo removalInfo = getRemovalInfo();
				if (removalInfo.isRemoved() && (removalInfo.getOutermostPackage() != null)) {
					removalInfo.getOutermostPackage().fireInvalidUndoRedoAction(removalInfo.getSource(), removalInfo.getErrorType());
					return;
				}
			}

			// The package is resolved from the target field; the argument passed to
			// findOutermostPackage is not used.
			MDFOutermostPackage outermostPackage = findOutermostPackage(target);
			boolean previousCheckAccess = outermostPackage.isCheckAccess();
			// The redo runs with the merging mode and check-access setting captured when the
			// change was made. The resource closes before the finally block restores the caller's
			// check-access setting.
			try (MDFAutoCloseable c = ((MDFOutermostPackageImpl) outermostPackage).execWithIsMerging(isFlagSet(MERGING_FLAG))) {
				outermostPackage.setCheckAccess(isFlagSet(CHECK_ACCESS_FLAG));
				redoMethod.invoke(target, redoArgs);
			} catch (Exception e) {
				throw new IllegalStateException("invalid undo object", e);
			} finally {
				outermostPackage.setCheckAccess(previousCheckAccess);
			}
		}

		private MDFOutermostPackageImpl findOutermostPackage(Object mdfOp) {
			if (target instanceof MDFObject) {
				return (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
			} else if (target instanceof MDFListImpl) {
				return (MDFOutermostPackageImpl) ((MDFListImpl) target)._owner.mdfGetOutermostPackage();
			} else if (target instanceof MDFOutermostPackageImpl) {
				return (MDFOutermostPackageImpl) target;
			}
			return null;
		}

		private RemovedSourceInfo getRemovalInfo() {
			RemovedSourceInfo removalInfo = new RemovedSourceInfo(false, null, null, null);
			// Only MDFObjectImpl targets and MDFRestrictedFeatureListWrapper owners are detected
			// as removed; any other target is reported as not removed.
			if (target instanceof MDFObjectImpl) {
				MDFObjectImpl targetAsMDFObjectImpl = (MDFObjectImpl) target;
				if (targetAsMDFObjectImpl.refIsRemoved()) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) targetAsMDFObjectImpl.mdfGetOutermostPackage();
					removalInfo = new RemovedSourceInfo(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, targetAsMDFObjectImpl);
				}
			} else if (target instanceof MDFRestrictedFeatureListWrapper) {
				MDFRestrictedFeatureListWrapper mdfRestrictedFeatureListWrapper = (MDFRestrictedFeatureListWrapper) target;
				if (mdfRestrictedFeatureListWrapper._owner.refIsRemoved()) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfRestrictedFeatureListWrapper._owner.mdfGetOutermostPackage();
					removalInfo = new RemovedSourceInfo(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, mdfRestrictedFeatureListWrapper._owner);
				}
			}
			return removalInfo;

		}

		static class RemovedSourceInfo {

			private final MDFOutermostPackageImpl _outermostPackage;
			private final IMDFInvalidUndoRedoActionListener.ErrorType errorType;
			private final boolean removed;
			private final MDFObject _source;

			public RemovedSourceInfo(boolean removed, IMDFInvalidUndoRedoActionListener.ErrorType errorType, MDFOutermostPackageImpl outermostPackage, MDFObject source) {
				super();
				this.removed = removed;
				this.errorType = errorType;
				_outermostPackage = outermostPackage;
				_source = source;

			}

			public MDFOutermostPackageImpl getOutermostPackage() {
				return _outermostPackage;
			}

			public IMDFInvalidUndoRedoActionListener.ErrorType getErrorType() {
				return errorType;
			}

			public boolean isRemoved() {
				return removed;
			}

			public MDFObject getSource() {
				return _source;
			}

		}
	}

	public static class DeSerializationClassCount {
		private final MDFClassImpl mdfClass;
		private final int _count;

		public DeSerializationClassCount(MDFClassImpl mdfClass, int count) {
			super();
			this.mdfClass = mdfClass;
			_count = count;
		}

		public MDFClassImpl getMdfClass() {
			return mdfClass;
		}

		public int getCount() {
			return _count;
		}

	}

	static final class BranchNameUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _key;
		private final String _value;

		public BranchNameUndoAction(MDFOutermostPackageImpl outermostPackage, String key, String value) {
			super();
			_outermostPackage = outermostPackage;
			_key = key;
			_value = value;
		}

		@Override
		public void undo() {
			// Undo removes the entry outright, so it restores the prior state only when the key
			// had no name before this change.
			_outermostPackage._branchesUuid2name.remove(_key);

		}

		@Override
		public void redo() {
			_outermostPackage._branchesUuid2name.put(_key, _value);

		}

	}

	class IgnoreCheckInStatesAndLocksExecution extends IgnoreCheckInStatesAndLocksResult implements IExecutionWithIgnoreCheckInStatesAndLocks {

		public IgnoreCheckInStatesAndLocksExecution(MDFOutermostPackage mdfOutermostPackage) {
			super(mdfOutermostPackage);
			// Opening happens in the constructor, so every instance must be closed exactly once,
			// e.g. with try-with-resources.
			openIgnoreCheckInStatesAndLocks();
		}

		@Override
		public void close() {
			closeIgnoreCheckInStatesAndLocks();
		}

		@Override
		public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
			// The getters read the package-wide result held in _ignoreCheckInStatedAndLocksResult,
			// not state of this instance, so nested executions all see the same shared result.
			return _ignoreCheckInStatedAndLocksResult.getChangeAttributes();
		}

		@Override
		public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations() {
			return _ignoreCheckInStatedAndLocksResult.getChangeRelations();
		}

		@Override
		public MissingArtifactsStates getMissingArtefactsStates() {
			return _ignoreCheckInStatedAndLocksResult.getMissingArtefactsStates();
		}

		@Override
		public Set<MDFObjectWrapper> getReusedArtefactSet() {
			return _ignoreCheckInStatedAndLocksResult.getReusedArtefactSet();
		}

		@Override
		public Map<String, String> getChangedUUIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedUUIDMap();
		}

		@Override
		public Map<String, String> getChangedXMIIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedXMIIDMap();
		}

		@Override
		public String toString() {
			return _ignoreCheckInStatedAndLocksResult.toString();
		}

		@Override
		public MDFObjectWrapper getMDFObjectWrapper(String name) {
			return _ignoreCheckInStatedAndLocksResult.getMDFObjectWrapper(name);
		}

		@Override
		public boolean isNestedExecution() {
			// a counter above one means an enclosing execution is still open
			if (_ignoreCheckInStatedAndLocksResultCounter > 1) {
				return true;
			}
			return false;
		}

		@Override
		public void validateMissingStates() {
			_ignoreCheckInStatedAndLocksResult.validateMissingStates();
		}
	}

	/**
	 * This counts the currently open ignore-check executions; isNestedExecution relies on it being
	 * above one when executions are stacked.
	 */
	int _ignoreCheckInStatedAndLocksResultCounter = 0;

	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();

		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return artifactsRequiringBranch;
		}

		@Override
		public void putArtifactRequiringBranch(MDFObject artifact) {
			artifactsRequiringBranch.add(artifact);
		}

		@Override
		public void close() {
			// After close the collection is null, so putArtifactRequiringBranch on a closed
			// instance throws NullPointerException.
			_ignoreDisabledReuseByBranching = null;
			artifactsRequiringBranch = null;
		}
	}

	static class ModelInfo {
		protected String _modelName;
		protected String modelVersion;
		protected String modelUUID;
		protected boolean dynamicLoadActive;
		protected String deltaId;
		protected long nextFreeNumericID;
		protected boolean disableUUIDs;
		public HashSet<String> activeScopeRootXMIIDs;

		/**
		 * Instances can only be created inside the enclosing class.
		 */
		private ModelInfo() {
		}
	}
}
