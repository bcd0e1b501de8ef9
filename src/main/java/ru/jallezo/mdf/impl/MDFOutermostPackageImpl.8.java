package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	/**
	 * Narrows close() to throw no checked exception, so try-with-resources on it needs no catch
	 * for Exception.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
		@Override
		public void close();
	}

	/**
	 * Access checks are on by default for each thread.
	 */
	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(true);

	/**
	 * Lock-state checks are on by default for each thread.
	 */
	private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(true);

	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();

	/**
	 * Model changes are allowed by default for each thread.
	 */
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(false);

	private ThreadLocal<String> _threadUUID = new ThreadLocal<>();

	private Thread _transactionThread = null;
	private String _transactionUUID = null;

	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

	private final Object _containerTypesSync = new Object();

	/**
	 * Keyed by container type UUID and guarded by _containerTypesSync.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this,
	        new TimeSliceHashMap<>(this, String.class, MContainerType.class));

	private boolean _reusableContainerSupport = false;

	private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

	@Override
	public final void addReusableContainer(final MContainerType<?> containerType) {
		synchronized (this._containerTypesSync) {
			// Assigns a UUID if the type has none, so it can be used as the key. A type with an
			// already registered UUID replaces the earlier one silently.
			if (containerType.getUUID() == null) {
				containerType.setUUID(UUIDFactory.createUUID());
			}
			this._containerTypesObjects.put(containerType.getUUID(), containerType);
		}
	}

	@Override
	public MContainerType<?> getReusableContainerByUUID(final String uuid) {
		synchronized (this._containerTypesSync) {
			return this._containerTypesObjects.get(uuid);
		}
	}

	@Override
	public final void removeReusableContainer(final MContainerType<?> containerType) {
		synchronized (this._containerTypesSync) {
			// Removal goes by the type's current UUID, so changing the UUID after adding leaves
			// the old entry in place.
			this._containerTypesObjects.remove(containerType.getUUID());
		}
	}

	private Object _containerInstancesSync = new Object();

	/**
	 * Keyed by container instance UUID and guarded by _containerInstancesSync.
	 */
	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));

	@Override
	public final void addReusedContainer(final MContainerInstance<?> containerInstance) {
		synchronized (this._containerInstancesSync) {
			// A duplicate UUID replaces the earlier instance; the warning is the only sign of it.
			if (this._containerInstances.put(containerInstance.getUUID(), containerInstance) != null) {
				Log.warning("Duplicate reusage UUID {0}", new Object[] { containerInstance.getUUID() });
			}
		}
	}

	@Override
	public final void removeReusedContainer(final MContainerInstance<?> containerInstance) {
		synchronized (this._containerInstancesSync) {
			this._containerInstances.remove(containerInstance.getUUID());
		}
	}

	@Override
	public final MContainerInstance<?> getReusedContainerByUUID(final String uuid) {
		synchronized (this._containerInstancesSync) {
			return this._containerInstances.get(uuid);
		}
	}

	@Override
	public Collection<MContainerInstance<?>> getReusedContainers() {
		synchronized (this._containerInstancesSync) {
			return new UnmodifiableCollection<>(this._containerInstances.values());
		}
	}

	@Override
	public boolean hasReusableContainerSupport() {
		return this._reusableContainerSupport;
	}

	@Override
	public void setResuableContainerSupport(final boolean reusableContainerSupport) {
		// This only stores the flag; the add and remove methods in this class do not check it.
		this._reusableContainerSupport = reusableContainerSupport;
	}

	@Deprecated
	@Override
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(final String date) {
		// Returns the same shared dummy instance for every date.
		return _mdfContainerKnowledge;
	}

	@Deprecated
	public void mdfSetMDFContainerKnowledge(final String attr, final MDFContainerKnowledge newKnowledge) {
		// THIS IS A DUMMY.
	}

	@Deprecated
	@Override
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(final String date) {
		// Creates nothing; returns the same shared dummy as the getter.
		return _mdfContainerKnowledge;
	}

	/**
	 * Replaces the registries of reusable container types and reused container
	 * instances with empty ones.
	 */
	public void clearMDFContainer() {
		// The maps are replaced rather than cleared. Each lock is taken separately, so the two
		// replacements are not atomic together.
		synchronized (this._containerTypesSync) {
			this._containerTypesObjects = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerType.class));
		}
		synchronized (this._containerInstancesSync) {
			this._containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));
		}
	}

	/**
	 * Runs a Callable with the given run states applied around it; the first
	 * state in the list becomes the outermost one.
	 *
	 * @param callable
	 *          the callable to run
	 * @param runModes
	 *          the states for the run; the list is reversed in place
	 * @param params
	 *          additional arguments per state, e.g. the IAdaptable for
	 *          TRANSACTIONAL
	 * @return the result of the Callable
	 * @throws Exception
	 *           if an exception occurs
	 */
	@Override
	public <T_Result> T_Result runWithStates(final Callable<T_Result> callable, final List<RunStates> runModes, final Map<RunStates, Object> params) throws Exception {
		Callable<T_Result> tmpCallable = callable;

		// Reverses the caller's list in place so that, after wrapping, the first listed state is
		// outermost. Example: [TRANSACTIONAL, REPOSITORY_LOCKED] is wrapped lock-first and then
		// transaction, so the call order is transaction, then lock, then the callable. The
		// caller's list is left reversed, so passing the same list again yields the opposite
		// nesting.
		Collections.reverse(runModes);

		for (final RunStates runMode: runModes) {
			// Captures the current wrapper per iteration, so each new wrapper calls the previous
			// one rather than whatever tmpCallable holds at call time.
			final Callable<T_Result> inner = tmpCallable;
			switch (runMode) {
			case AUTHORITY_MANAGEMENT_DISABLED:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						return runAuthorityManagementDisabled(inner);
					}

				};
				break;

			case CHANGE_DOCUMENTATION_DISABLED:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						return runWithChangeDocumentationDisabled(inner);
					}

				};
				break;

			case TRANSACTIONAL:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						// The parameter is looked up only when the wrapper runs. A missing entry
						// passes null, and a value that is not an IAdaptable fails with a
						// ClassCastException at that point.
						return runTransactional(inner, (IAdaptable) params.get(RunStates.TRANSACTIONAL));
					}
				};
				break;

			case REPOSITORY_LOCKED:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runRepositoryLocked(inner);
					}
				};
				break;

			case SYNC_CONTAINERS_DISABLED:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledSyncContainers(inner);
					}

				};
				break;

			case DYNAMIC_LOAD_DISABLED:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						// The resource is closed when the callable returns or throws, which ends
						// the disabled dynamic-load state.
						try (MDFAutoCloseable autoClose = execWithDynamicLoadDisabled()) {
							return inner.call();
						}
					}

				};
				break;

			case REUSE_SEQUENCE_RECALCULATION_DISABLED:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledLocalReuseSequenceRecalculation(inner);
					}
				};

				break;

			default:
				// An unknown state is only logged and skipped, so the callable still runs without
				// it.
				Log.errorMessage("A callable for the run state {0} is not available. Please implement it.", new Object[] { runMode });
			}
		}
		return tmpCallable.call();
	}

	@Override
	public <T> T runTransactional(final Callable<T> callable, final IAdaptable information) throws Exception {
		// Started before the try, so if starting throws, stopTransaction is not called.
		startTransaction(information);

		try {
			return callable.call();
		} finally {
			stopTransaction(information);
		}
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(final ICallable<T_Result, T_Exception> callable, final IAdaptable information) throws T_Exception {
		startTransaction(information);

		try {
			return callable.call();
		} finally {
			stopTransaction(information);
		}
	}

	/**
	 * Runs the callable in a transaction unless a transaction is running in a
	 * different thread; in that case a cancel status is returned and the
	 * callable is not run.
	 */
	public <T> ResultStatus<T> runTransactionalIfPossible(final Callable<T> callable, final IAdaptable information) throws Exception {
		// The check and startTransaction share one lock, so no other thread can start a
		// transaction between them. The callable itself runs outside this lock.
		synchronized (this._transactionSync) {
			if (isTransactionRunninginDifferentThread()) {
				// Returns the cancel status without running the callable and without starting or
				// stopping a transaction.
				return new ResultStatus<>(Status.CANCEL_STATUS, null);
			}
			startTransaction(information);
		}

		try {
			return new ResultStatus<>(Status.OK_STATUS, callable.call());
		} finally {
			stopTransaction(information);
		}
	}

	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;

	private Object _deltamodelTransactionSync = new Object();

	/**
	 * Not synchronized; registration and deregistration are not guarded by any lock in this class.
	 */
	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<>();

	@Override
	public void registerDelta(final String id, final IModelChangeVisitor<Object> visitor, final boolean doNotConcurrentlyAccess) {
		Assert.isNotNull(visitor);

		synchronized (this._deltamodelTransactionSync) {
			// While a transaction is running, the registration is kept pending
			if (doNotConcurrentlyAccess && this._transactionUUID != null) {
				this._pendingDeltamodelRegistrations.put(id, visitor);
			} else {
				assertNoIterationOverModelChangeVisitorMap();

				// Registering an id that is already present replaces the old visitor without
				// calling deregistered on it.
				this._deltamodelMap.put(id, visitor);
				visitor.registered(this);
			}
		}
	}

	@Override
	public void deregisterDelta(final String id, final boolean doNotConcurrentlyAccess) {
		synchronized (this._deltamodelTransactionSync) {
			// A deferred deregistration is queued by id even if the id is not registered.
			if (doNotConcurrentlyAccess && this._transactionUUID != null) {
				this._pendingDeltamodelDeregistrations.add(id);
			} else {
				assertNoIterationOverModelChangeVisitorMap();
				final IModelChangeVisitor<Object> deregistered = this._deltamodelMap.remove(id);
				// The deregistered callback fires only when the id was actually present.
				if (deregistered != null) {
					deregistered.deregistered(this);
				}
			}
		}
	}

	@Override
	public void registerFlagChangeListener(final IFlagChangeListener listener) {
		this._flagChangeListeners.add(listener);
	}

	@Override
	public void deregisterFlagChangeListener(final IFlagChangeListener listener) {
		this._flagChangeListeners.remove(listener);
	}

	/**
	 * Set only while iterateOverModelChangeVisitors runs a callback; immediate registration and
	 * deregistration assert it is false.
	 */
	private boolean _iteratesOverDeltamodelMap;

	<T_Result, T_Exception extends Exception> T_Result iterateOverModelChangeVisitors(final CallableAdapter<T_Result, Collection<IModelChangeVisitor<Object>>, T_Exception> runnable) throws T_Exception {
		// The lock is held for the whole callback, so registrations from other threads wait until
		// the iteration ends. The same thread can still re-enter, which the iteration flag guards
		// against.
		synchronized (this._deltamodelTransactionSync) {
			boolean olditerate = false;
			T_Result returnValue = null;
			try {
				// Remember the previous flag so nested iterations restore it correctly
				olditerate = this._iteratesOverDeltamodelMap;
				this._iteratesOverDeltamodelMap = true;

				runnable.setInput(this._deltamodelMap.values());
				returnValue = runnable.call();
				return returnValue;
			} finally {
				// Restores the previous value instead of false, so a nested iteration does not
				// clear the outer one's flag.
				this._iteratesOverDeltamodelMap = olditerate;
			}

		}

	}

	boolean hasModelChangeVisitors() {
		synchronized (this._deltamodelTransactionSync) {
			return !this._deltamodelMap.isEmpty();
		}
	}

	@Override
	public IModelChangeVisitor<Object> getDelta(final String id) {
		synchronized (this._deltamodelTransactionSync) {
			return this._deltamodelMap.get(id);
		}
	}

	@Override
	public <T> T runRepositoryLocked(final Callable<T> method) throws Exception {
		return this._repositoryLock.runRepositoryLocked(method);
	}

	@Override
	public void runRepositoryLocked(final Runnable runnable) throws InterruptedException {
		this._repositoryLock.runRepositoryLocked(runnable);
	}

	public void interruptRepositoryLockThread() {
		this._repositoryLock.interruptRepositoryLockThread();
	}

	/**
	 * Each thread starts out writable.
	 */
	private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(false);

	/**
	 * Each thread starts out with undo recording enabled.
	 */
	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(true);

	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(false);

	private Object _transactionSync = new Object();

	/**
	 * Chooses per call between the per-thread cache and the shared client cache; every
	 * access-cache method below branches on it.
	 */
	protected boolean _hasThreadLocalAccessCache = false;

	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProviderLocal();

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(false);

	public void setAccessCache(final boolean isThreadLocal) {
		// Switching modes does not move entries between the shared cache and the per-thread
		// caches; lookups simply go to the other store afterwards.
		this._hasThreadLocalAccessCache = isThreadLocal;
	}

	public boolean hasReadAccessCached(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasReadAccess(object);
		}
		return this._clientAccessCacheProvider.hasReadAccess(object);
	}

	public void setReadAccessCached(final MDFBaseObjectImpl object, final boolean hasRead) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setReadAccess(object, hasRead);
		} else {
			this._clientAccessCacheProvider.setReadAccess(object, hasRead);
		}
	}

	public boolean hasWriteAccessCached(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccess(object);
		}
		return this._clientAccessCacheProvider.hasWriteAccess(object);
	}

	public void setWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccess(object, hasWrite);
		} else {
			this._clientAccessCacheProvider.setWriteAccess(object, hasWrite);
		}
	}

	public boolean hasReadAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasReadAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasReadAccess(object, feature);
	}

	public void setReadAccessCached(final MDFBaseObjectImpl object, final boolean hasRead, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setReadAccess(object, hasRead, feature);
		} else {
			this._clientAccessCacheProvider.setReadAccess(object, hasRead, feature);
		}
	}

	public void setWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccess(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setWriteAccess(object, hasWrite, feature);
		}
	}

	public boolean hasWriteAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasWriteAccess(object, feature);
	}

	public void setWriteAccessIfNoLockedCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccessIfNotLocked(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setWriteAccessIfNotLocked(object, hasWrite, feature);
		}
	}

	public void setTemporarilyNotWriteable(final MDFBaseObjectImpl object, final boolean temporarilyNotWriteable, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			// The old value is read before the change so the undo action can restore it. An undo
			// entry is enlisted even when the value does not change.
			final boolean oldValue = this._threadLocalAccessCacheProvider.get().isTemporarilyNotWriteable(object, feature);
			this._threadLocalAccessCacheProvider.get().setTemporarilyNotWriteable(object, temporarilyNotWriteable, feature);

			// Takes a fresh get() for the undo action, so it refers to the calling thread's cache.
			this.getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(this._threadLocalAccessCacheProvider.get(), object, feature, oldValue, temporarilyNotWriteable));
		} else {
			final boolean oldValue = this._clientAccessCacheProvider.isTemporarilyNotWriteable(object, feature);
			this._clientAccessCacheProvider.setTemporarilyNotWriteable(object, temporarilyNotWriteable, feature);
			this.getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(this._clientAccessCacheProvider, object, feature, oldValue, temporarilyNotWriteable));
		}
	}

	public void resetTemporarilyNotWriteableAttributes() {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().resetTemporarilyNotWriteableAttributes();
		} else {
			this._clientAccessCacheProvider.resetTemporarilyNotWriteableAttributes();
		}
	}

	public void writeAccessCaches(final OutputStream output) throws IOException {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().write(output);
		} else {
			this._clientAccessCacheProvider.write(output);
		}
	}

	public void readAccessCaches(final InputStream input, final MDFOutermostPackage mdfPackage) throws IOException {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().read(input, mdfPackage);
		} else {
			this._clientAccessCacheProvider.read(input, mdfPackage);
		}
	}

	public boolean hasWriteAccessIfNoLockedCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccessIfNotLocked(object, feature);
		}
		return this._clientAccessCacheProvider.hasWriteAccessIfNotLocked(object, feature);
	}

	public void setExplicitWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setExplicitWriteAccess(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setExplicitWriteAccess(object, hasWrite, feature);
		}
	}

	public boolean hasExplicitWriteAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasExplicitWriteAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasExplicitWriteAccess(object, feature);
	}

	public boolean isRightsManagementInitialized(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().isRightsManagementInitialized(object);
		}
		return this._clientAccessCacheProvider.isRightsManagementInitialized(object);
	}

	public void setRightsManagementInitialized(final MDFBaseObjectImpl object, final boolean isInitialized) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setRightsManagementInitialized(object, isInitialized);
		} else {
			this._clientAccessCacheProvider.setRightsManagementInitialized(object, isInitialized);
		}
	}

	public void setAttributeInitialized(final MDFBaseObjectImpl object, final String feature, final boolean isInitialized) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setAttributeInitialized(object, feature, isInitialized);
		} else {
			this._clientAccessCacheProvider.setAttributeInitialized(object, feature, isInitialized);
		}
	}

	public boolean isAttributeInitialized(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().isAttributeInitialized(object, feature);
		}
		return this._clientAccessCacheProvider.isAttributeInitialized(object, feature);
	}

	public void clearAttributesCache(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().clearInitializedAttributes(object);
		} else {
			this._clientAccessCacheProvider.clearInitializedAttributes(object);
		}
	}

	/**
	 * Resets every per-thread flag and the per-thread access cache, so a reused thread does not
	 * inherit the previous task's states.
	 */
	public void removeThreadLocals() {
		this._syncContainers.remove();
		this._checkAccesses.remove();
		this._checkLockState.remove();
		getIsRightsManagementActiveThreadLocal().remove();
		this._prohibitedModelChange.remove();
		this._readOnly.remove();
		this._runUndoable.remove();
		this._threadUUID.remove();
		this._treatAllRelationsAsInternal.remove();

		this._threadLocalAccessCacheProvider.remove();
		this._richtextDBCheckpointDisabled.remove();
	}

	public String getThreadLocalTransactionUUID() {
		// The thread running the transaction sees the shared transaction UUID; every other thread
		// sees only its own thread-local UUID.
		if (Thread.currentThread() == this._transactionThread) {
			return this._transactionUUID;
		} else {
			return this._threadUUID.get();
		}
	}

	public void clearAuthorityChaches() {
		// Both caches are cleared regardless of which one _hasThreadLocalAccessCache currently
		// selects.
		this._threadLocalAccessCacheProvider.get().clearAuthorityCaches();
		this._clientAccessCacheProvider.clearAuthorityCaches();
	}
}
