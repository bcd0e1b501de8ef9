package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	// Whether rights management is initially enabled. The per-thread authority switches
	// below only take effect while this is set.
	public boolean _isRightsManagementInitiallyEnabled = false;
	/**
	 * Shared by all threads, unlike the per-thread rights management switches.
	 */
	private boolean _isRightsManagementDisabledForAllThreads = false;

	private ReentrantLock _fullReadOnlyLock = new ReentrantLock();

	private IMDFModelBridge<?, ?, ?> _modelBridge;

	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();

	private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(false);
	/**
	 * Shared by all threads. Outside a time slice it is changed only while _fullReadOnlyLock is
	 * held.
	 */
	private boolean _fullReadOnly = false;

	private final ThreadLocal<Boolean> _visibleObjectsFilterActive = new BooleanThreadLocal(false);
	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(true);
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(false);
	/**
	 * Nesting depth of scopes that disable container sync on this thread; 0 means sync is active.
	 */
	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
	
	private final Object _containerTypesSync = new Object();
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>(this, new TimeSliceHashMap<String, MContainerType<?>>(this, String.class, MContainerType.class));

	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	/**
	 * Number of open calls not yet matched by a close on the shared result above.
	 */
	int _ignoreCheckInStatedAndLocksResultCounter = 0;

	ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(false);
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(false);

	private final ThreadLocal<Boolean> _movingOfFileOnUuidChangeDisabled = new BooleanThreadLocal(false);

	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();
		
		@Override
		public void close() {
			_ignoreDisabledReuseByBranching = null;
			artifactsRequiringBranch = null;
		}
		
		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return artifactsRequiringBranch;
		}
		
		@Override
		public void putArtifactRequiringBranch(MDFObject artifact) {
			artifactsRequiringBranch.add(artifact);
		}		
	}

	public interface MDFAutoCloseable extends AutoCloseable {
		/**
		 * {@inheritDoc}
		 * <p>
		 * Redefines this method without a checked exception.
		 * </p>
		 */
		@Override
		void close();
	}

	/**
	 * Marks rights management as initially enabled until the returned handle is closed. Only while it is set do
	 * {@link #execWithAuthorityManagementEnabled()}, {@link #execWithAuthorityManagementDisabled()} and
	 * {@link #runAuthorityManagementDisabled(Runnable)} change the rights management of the current thread.
	 */
	public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
		return new MDFAutoCloseable() {
			// The field initializer runs before the instance initializer block, so previous holds
			// the value from before this scope. The same order is relied on by the other handles
			// below.
			private Boolean previous = _isRightsManagementInitiallyEnabled;
			{
				_isRightsManagementInitiallyEnabled = true;
			};

			@Override
			public void close() {
				_isRightsManagementInitiallyEnabled = previous;
			}
		};
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		// Only the outermost call sets and resets the flag. A nested call sees it already set and
		// leaves it alone, so the inner call cannot clear it early.
		if (getOutermostPackageStates().loaded) {
			result = callable.call();
		} else {
			getOutermostPackageStates().loaded = true;
			try {
				result = callable.call();
			} finally {
				getOutermostPackageStates().loaded = false;
			}
		}
		return result;
	}

	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
		return getOutermostPackageStates().loaded;
	}

	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return _ignoreCheckInStatedAndLocksResult;
	}

	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResult != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Hides the current result from isExecWithIgnoreCheckInStatesAndLocks() while the callable
	 * runs. The nesting counter is not touched, and the result is restored even if the callable
	 * throws.
	 */
	public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(Callable<T_Result> callable) throws Exception {
		T_Result result;
		IgnoreCheckInStatesAndLocksResult origIgnoreCheckInStatesAndLocks = _ignoreCheckInStatedAndLocksResult;
		
		try {
			_ignoreCheckInStatedAndLocksResult = null;

			result = callable.call();
		} finally {
			_ignoreCheckInStatedAndLocksResult = origIgnoreCheckInStatesAndLocks;
		}
		
		return result;
	}
	
	public boolean isForceDynamicLoad() {
		return _forceDynamicLoad.get();
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
		return new IStateEntry() {
			boolean previousForceDynamicLoad = _forceDynamicLoad.get();	

			{
				_forceDynamicLoad.set(true);
			}

			@Override
			public void close() {
				_forceDynamicLoad.set(previousForceDynamicLoad);
			}
		};
	}
	
	/**
	 * Each call replaces the shared instance, and close() nulls the field whether or not this
	 * instance is still the current one. After close() the artifact collection is null, so the
	 * handle must not be used again.
	 */
	public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
		if (isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("execWithIgnoreDisabledReuseByBranching not supported for timeslice");
		}
		_ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return _ignoreDisabledReuseByBranching;
	}
	
	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		if (_ignoreDisabledReuseByBranching != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return _ignoreDisabledReuseByBranching;
	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return new IgnoreCheckInStatesAndLocksExecution(this);
	}

	/**
	 * These fields are plain fields, not thread locals, so every thread shares one result. A
	 * second open keeps the existing result and only raises the counter. Example: open, open,
	 * close leaves the counter at 1 and the result in place; the next close clears it.
	 */
	public void openIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResult != null) {
			Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
			_ignoreCheckInStatedAndLocksResultCounter++;
		} else {
			_ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult(this);
			_ignoreCheckInStatedAndLocksResultCounter = 1;
		}
	}

	/**
	 * Closing more often than opening logs a warning, and the counter is reset to 0 rather than
	 * going negative.
	 */
	public void closeIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResultCounter <= 0) {
			Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
		}
		_ignoreCheckInStatedAndLocksResultCounter--;
		if (_ignoreCheckInStatedAndLocksResultCounter < 1) {
			_ignoreCheckInStatedAndLocksResult = null;
			_ignoreCheckInStatedAndLocksResultCounter = 0;
		}
	}

	public IStateEntry execWithAutomaticallyPropagateCheckin() {
		return new CheckinStateScope();
	}

	public void addObjectToCheckin(MDFObject v) {
		// _objectsToCheckin is a plain ThreadLocal with no initial value. The current thread must
		// already have a collection set, otherwise get() returns null.
		_objectsToCheckin.get().add(v);
	}

	@SuppressWarnings("static-method")
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;
		
		// Captured before the try block, so the finally clause always restores the value from
		// before the call.
		Boolean previous = getIsRightsManagementActiveThreadLocal().get();

		try {
			if (MDFActivator.getDefault() != null) {
				IAuthorityProvider<?, ?, ?> authorityProvider = getAuthorityProvider();
				// Rights management is only switched on when an activator exists, it is initially
				// enabled and an authority provider is available. Otherwise the thread keeps its
				// current setting.
				if (_isRightsManagementInitiallyEnabled && authorityProvider != null) {
					// Only enable temporally if authority provider exists.
					getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			result = callable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(previous);
		}
		
		return result;
	}

	public void refreshAuthorityManagement() {
		// Clearing the authority caches and invalidating every object in getUUID2MDFObject() run
		// with rights management disabled for this thread.
		runAuthorityManagementDisabled(new Runnable() {
			@Override
			public void run() {
				clearAuthorityChaches();

				for (MDFObject o : getUUID2MDFObject().values()) {
					o.invalidateRightsManagementCache();
				}
			}
		});
	}

	public void runAuthorityManagementDisabled(Runnable callback) {
		// When rights management is not initially enabled, the thread local is not touched at all.
		if (!_isRightsManagementInitiallyEnabled) {
			callback.run();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);

			try {
				callback.run();
			} 
			finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
	}

	@SuppressWarnings("static-method")
	public <T> T runAuthorityManagementDisabled(Callable<T> callable) throws Exception {
		T result;
		
		if (!_isRightsManagementInitiallyEnabled) {
			result = callable.call();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				result = callable.call();
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
		return result;
	}

	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		if (!_isRightsManagementInitiallyEnabled) {
			result = callable.call();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				result = callable.call();
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
		return result;
	}

	/**
	 * Disables rights management for the current thread until the returned handle is closed.
	 * Has no effect unless rights management is initially enabled.
	 */
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return new MDFAutoCloseable() {
			// The flag is captured when the handle is created, so close() restores only what the
			// constructor changed, even if the flag has changed since.
			private boolean wasInitiallyEnabled = _isRightsManagementInitiallyEnabled;
			private Boolean previous;

			{
				if (wasInitiallyEnabled) {
					previous = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(false);
				}
			}

			@Override
			public void close() {
				if (wasInitiallyEnabled) {
					getIsRightsManagementActiveThreadLocal().set(previous);
				}
			}
		};
	}

	/**
	 * Disables rights management for all threads. Use with care and only with defined beginning and end of scopes!
	 */
	public MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {
		if (isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("Not supported for time slice");
		}

		return new MDFAutoCloseable() {
			// Not thread local: this switch affects all threads. Restoring previous lets nested
			// scopes unwind correctly, but only if they are closed in reverse order.
			private Boolean previous = _isRightsManagementDisabledForAllThreads;

			{
				_isRightsManagementDisabledForAllThreads = true;
			}

			@Override
			public void close() {
				_isRightsManagementDisabledForAllThreads = previous;
			}
		};
	}

	/**
	 * Enables rights management for the current thread until the returned handle is closed.
	 * Has no effect unless rights management is initially enabled.
	 */
	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return new MDFAutoCloseable() {
			private boolean wasInitiallyEnabled = _isRightsManagementInitiallyEnabled;
			private Boolean previous;

			{
				if (wasInitiallyEnabled) {
					previous = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			@Override
			public void close() {
				if (wasInitiallyEnabled) {
					getIsRightsManagementActiveThreadLocal().set(previous);
				}
			}
		};
	}

	public boolean isRichtextDBCheckpointDisabled() {
		return _richtextDBCheckpointDisabled.get();
	}
	
	public AutoCloseable execRichTextCheckPointDisabled() {
		return new AutoCloseable() {
			private Boolean previous = isRichtextDBCheckpointDisabled();
			{
				_richtextDBCheckpointDisabled.set(true);
			}

			@Override
			public void close() throws SQLException {
				_richtextDBCheckpointDisabled.set(previous);
				// The flag is restored before the checkpoint runs, so the checkpoint sees the
				// previous state. A failing checkpoint surfaces as an SQLException from close().
				MDFRichTextLocalDataBaseManager.checkPoint(MDFOutermostPackageImpl.this);
			}
		};
	}

	public boolean isMovingOfFileOnUuidChangeDisabled() {
		return _movingOfFileOnUuidChangeDisabled.get();
	}
	
	public MDFAutoCloseable execWithDisabledMovingOfFileOnUuidChange() {
		return new MDFAutoCloseable() {
			private Boolean previous = isMovingOfFileOnUuidChangeDisabled();
			{
				_movingOfFileOnUuidChangeDisabled.set(true);
			}

			@Override
			public void close() {
				_movingOfFileOnUuidChangeDisabled.set(previous);
			}
		};		
	}

	/**
	 * Enables the cleanup state until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithEnabledCleanupState() {
		return new MDFAutoCloseable() {
			// The cleanup state is kept in the readOnly field of getOutermostPackageStates().
			private boolean previousCleanupEnabled = getOutermostPackageStates().readOnly;
			{
				// Set cleanup state.
				getOutermostPackageStates().readOnly = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().readOnly = previousCleanupEnabled;
			}
		};
	}

	/**
	 * Runs in full read only mode until the returned handle is closed. The first call takes the full read only lock,
	 * disables dynamic loading and sets the full read only state; a second thread trying to enter meanwhile gets a
	 * {@link ConcurrentModificationException}. Nested calls from the transaction thread while the mode is active change nothing.<br/>
	 * <b>Example:</b><br/>
	 * <code>
	 * try (MDFAutoCloseable enabled = this.execWithFullReadOnlyMode()) {
	 *   // use the mdf api
	 * }
	 * </code>
	 * <p>
	 * Within a time slice, an open write transaction gets the thread local read only mode and an open read transaction
	 * a handle that does nothing; without an open transaction an exception is thrown.
	 */
	public MDFAutoCloseable execWithFullReadOnlyMode() {
		if (isTimeSliceActive()) {
			if (hasOpenTimeSliceWriteTransaction()) {
				// A time slice write transaction gets the thread local read only mode, so no lock
				// is taken and _fullReadOnly is not set.
				return execWithThreadLocalReadOnlyMode();
			} else if (hasOpenTimeSliceReadTransaction()) {
				return new MDFAutoCloseable() {
					@Override
					public void close() {
					}
				};
			} else {
				throw new MDFRuntimeException("Illegal state exec with full read only called outside of a time slice transaction");
			}
		} else {
			return new MDFAutoCloseable() {
				private Boolean previous;
				private MDFAutoCloseable dynamicLoadScope;
				{
					// Only the first entry takes the lock and sets the flags. A nested call from
					// the transaction thread while full read only is active leaves previous null,
					// so its close() does nothing. tryLock() does not wait: a second thread
					// entering meanwhile dumps all threads and gets a
					// ConcurrentModificationException.
					if (!currentThreadBelongsToTransactionThread() || !_fullReadOnly) {
						if (!_fullReadOnlyLock.tryLock()) {
							Log.dumpThreads();
							throw new ConcurrentModificationException("Two threads tried to concurrently run in a protected mode. One thread shoud defer its execution after one thread finishes execution of this mode." + getMetaModelName() + ":" + getMetaModelVersion());
						}

						this.dynamicLoadScope = execWithDynamicLoadDisabled();
						this.previous = _fullReadOnly;
						_fullReadOnly = true;
					}
				}

				@Override
				public void close() {
					// previous is non-null only when this handle took the lock. The lock is
					// released last, so another thread can only enter after dynamic loading and
					// the flag have been restored.
					if (this.previous != null) {
						dynamicLoadScope.close();
						_fullReadOnly = previous;
						_fullReadOnlyLock.unlock();
					}
				}
			};
		}
	}

	/**
	 * Sets the current thread read only until the returned handle is closed.
	 * <p>
	 * In most cases {@link #execWithFullReadOnlyMode()} is the one to use.
	 */
	public MDFAutoCloseable execWithThreadLocalReadOnlyMode() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = _readOnly.get();
				_readOnly.set(true);
			}

			@Override
			public void close() {
				// A null previous means the thread had no value, so the entry is removed instead
				// of being set to null.
				if (this.previous != null) {
					_readOnly.set(previous);
				} else {
					_readOnly.remove();
				}
			}
		};
	}

	/**
	 * Runs the callable in full read only mode, see {@link #execWithFullReadOnlyMode()}.
	 */
	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(ICallable<T_Result, T_Exception> callable) throws T_Exception {
		try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode()) {
			return callable.call();
		}
	}

	/**
	 * Activates the visible objects filter for the current thread until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithVisibleObjectsFilter() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = _visibleObjectsFilterActive.get();
				_visibleObjectsFilterActive.set(true);
			}

			@Override
			public void close() {
				_visibleObjectsFilterActive.set(this.previous);
			}
		};
	}

	public boolean isVisibleObjectsFilterActive() {
		return _visibleObjectsFilterActive.get();
	}

	public MDFAutoCloseable execWithDisabledStructuredCheckException() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = getOutermostPackageStates().structuredCheckExceptionDisabled;
				getOutermostPackageStates().structuredCheckExceptionDisabled = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().structuredCheckExceptionDisabled = previous;
			}
		};
	}

	public boolean isStructuredCheckExceptionDisabled() {
		return getOutermostPackageStates().structuredCheckExceptionDisabled;
	}

	/**
	 * Read only if either the shared full read only flag or the current thread's flag is set.
	 */
	public boolean isReadOnly() {
		if (_fullReadOnly || _readOnly.get()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFullReadOnly() {
		return _fullReadOnly;
	}

	@Override
	public boolean isUndoable() {
		return _runUndoable.get();
	}

	public void setReadOnly(boolean status) {
		_readOnly.set(status);
	}

	@Override
	public void setUndoable(boolean status) {
		_runUndoable.set(status);
	}

	public boolean isTreatAllRelationsAsInternal() {
		return _treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal(boolean status) {
		_treatAllRelationsAsInternal.set(status);
	}

	public <T_Result> T_Result runDisabledSyncContainers(Callable<T_Result> callable) throws Exception {
		T_Result result;

		try {
			// A counter rather than a flag, so nested scopes work. Example: two nested scopes give
			// 2, and after the inner one closes it is 1, so isSyncContainers() is still false.
			// Container sync resumes only at 0.
			_syncContainers.set(_syncContainers.get() + 1);

			result = callable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}

		return result;
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledSyncContainers(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		try {
			_syncContainers.set(_syncContainers.get() + 1);

			result = callable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}
		
		return result;
	}

	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return new MDFAutoCloseable() {
			{
				_syncContainers.set(_syncContainers.get() + 1);
			}

			@Override
			public void close() {
				_syncContainers.set(_syncContainers.get() - 1);
			}
		};
	}

	@Override
	public boolean isSyncContainers() {
		if (_syncContainers.get() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IModelBridge<MDFObject, ?, ?, ?> getModelBridge() {
		return _modelBridge;
	}

	@SuppressWarnings("unchecked")
	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> bridge) {
		_modelBridge = (IMDFModelBridge<?, ?, ?>) bridge;
	}

	@Override
	public String getMetaModelName() {
		return mdfGetModelName();
	}

	@Override
	public String getMetaModelVersion() {
		return mdfGetModelVersion();
	}

	@Override
	public final Collection<MContainerType<?>> getReusableContainer() {
		// The wrapper is built while holding _containerTypesSync, which guards
		// _containerTypesObjects.
		synchronized (this._containerTypesSync) {
			return new UnmodifiableCollection<MContainerType<?>>(this._containerTypesObjects.values());
		}
	}
}
