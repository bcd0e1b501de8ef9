package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.IMDFScopeHandler.MDFScopeState;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.reflect.RefClass;

import almeRel.CheckedOutInDatabaseState;
import almeRel.FilteredMap;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
 * Outermost package holding the UUID and XMIID registries, the numeric ID counter and state
 * switches, with helpers that run code under temporarily changed states and restore them
 * afterwards.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	/**
	 * An {@link AutoCloseable} whose close() throws no checked exception.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
		/**
		 * Narrows close() so try-with-resources needs no catch for a checked exception.
		 */
		@Override
		void close();
	}


	/**
	 * Replaces the directory outright when old files may be removed, no usable workspace is
	 * assigned, or it is the same directory. Otherwise the current directory stays assigned: a
	 * null or missing new directory is ignored, and an existing one is only merged in when merging
	 * is enabled.
	 */
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean removeOldFiles) {

		// Check whether a workspace is already assigned
		if (removeOldFiles || _richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists()
				|| _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			return;
		}

		if (richTextWorkspaceDirectory == null || !richTextWorkspaceDirectory.exists()) {
			return;
		}

		if (isMergeOfRichTextDataBasesEnabled()) {
			try {
				MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}

	}

	/**
	 * With a list of missing rich texts, only their UUIDs are copied from the new directory and
	 * the field keeps the current one. A null list falls back to the single-argument overload.
	 */
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> missingRichTexts) {
		// Check whether a workspace is already assigned
		if (missingRichTexts == null) {
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		} else if (_richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists()
				|| _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			return;
		} else if (!richTextWorkspaceDirectory.exists()) {
			return;
		} else {
			try {
				Set<String> rt = new HashSet<>();
				for (MDFRichText richText : missingRichTexts) {
					rt.add(richText.getUUID());
				}
				MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, rt);
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}

	}

	/**
	 * Values are Object because entries are either loaded MDFObjects or AbstractMDFObjectProxy
	 * placeholders; reads pass through the access filter.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
			String.class, Object.class, new MDFObjectAccessFilter(this), this));
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
			String.class, Object.class, new MDFObjectAccessFilter(this), this));

	/**
	 * Last thread that entered change-documentation-disabled mode; cleared when the outermost
	 * disabling is closed.
	 */
	private Thread _oldThread = null;

	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

	/**
	 * Per-thread flags; access checks default to on, revision-branch fixing to off.
	 */
	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(true);

	private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(false);


	/**
	 * Per-thread nesting counters raised and lowered by runWithNecessaryStatesForModelLoading.
	 */
	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCounterThreadLocal();

	private boolean _disableUUIDs = false;

	private IMDFScopeHandler _mdfScopeHandler;
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<>();
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();;

	private long _nextFreeNumericID = 1L;

	private Object _containerInstancesSync = new Object();
	private File _richTextWorkspaceDirectory;
	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<>();

	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

	/**
	 * Rights management is switched off only for the current thread, and the previous value is
	 * restored in finally so an enclosing caller keeps its state.
	 */
	private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
		Boolean previousRightsManagementActive = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			map.remove(key);
		} finally {
			getIsRightsManagementActiveThreadLocal().set(previousRightsManagementActive);
		}
	}

	/**
	 * Synchronizes on the map itself so concurrent registrations into the same map do not
	 * interleave.
	 */
	private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject element) {
		synchronized (map) {
			Boolean previousRightsManagementActive = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				map.put(key, element);
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previousRightsManagementActive);
			}
		}
	}

	/**
	 * Disables cacheEnabled for the call and restores the prior value even on exception, so nested
	 * calls do not re-enable it early.
	 */
	public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(Callable<T_Result> callable) throws Exception {
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		try {
			getOutermostPackageStates().cacheEnabled = false;
			return callable.call();
		} finally {
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		try {
			getOutermostPackageStates().cacheEnabled = false;
			return callable.call();
		} finally {
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
		}
	}

	public boolean isRecalculateLocalReuseSequences() {
		return getOutermostPackageStates().cacheEnabled;
	}

	public boolean isFixingRevisionBranch4NonVersionObjects() {
		return _fixingRevisionBranch4NonVersionObjects.get().booleanValue();
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		Boolean oldFixingState = _fixingRevisionBranch4NonVersionObjects.get();
		_fixingRevisionBranch4NonVersionObjects.set(true);
		try {
			return callable.call();
		} finally {
			_fixingRevisionBranch4NonVersionObjects.set(oldFixingState);
		}
	}

	/**
	 * Lookup and registration run under _containerInstancesSync, so two callers of this method
	 * cannot both find nothing and both register.
	 */
	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String uuid) {
		MContainerInstance container;
		synchronized (_containerInstancesSync) {
			MContainerInstance reusedContainer = mdfGetOutermostPackage().getReusedContainerByUUID(uuid);
			if (reusedContainer == null) {
				reusedContainer = new MContainerInstanceImpl<>(MDFObject.class, mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(reusedContainer);
			}
			container = reusedContainer;
		}
		return container;
	}

	public void notifyGMDObjectFlagChanged(CheckedOutInDatabaseState gmdObject, int flag, boolean value,
			boolean oldValue) {
		for (IFlagChangeListener listener : _flagChangeListeners) {
			listener.notifyFlagSet(gmdObject, flag, value, oldValue);
		}
	}

	/**
	 * Returns null when nothing is cached for the unit, which callers must treat as unknown rather
	 * than false.
	 */
	public Boolean getCachedIsNewestRevision(MDFReuseUnit reuseUnit) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return _cachedIsNewestRevisionOfReuseUnit.get(reuseUnit);
			}
			return null;
		}
	}

	/**
	 * Returns the argument so a caller can store and return the computed value in one expression.
	 */
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnit, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<>();
			}
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnit, isNewestRevision);
		}
		return isNewestRevision;
	}

	/**
	 * Drops the whole cache; the next set call recreates it.
	 */
	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				_cachedIsNewestRevisionOfReuseUnit = null;
			}
		}
	}

	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		return Collections.emptyList();
	}

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;


	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}

	/**
	 * The previous handler is cleaned up before replacement, even when the same instance is set
	 * again.
	 */
	@Override
	public void setMdfScopeHandler(IMDFScopeHandler handler) {
		if (_mdfScopeHandler != null) {
			_mdfScopeHandler.cleanup();
		}
		_mdfScopeHandler = handler;
	}

	public boolean isChangeDocumentaionEnabled() {
		return getOutermostPackageStates().active;
	}

	public <T_Result> T_Result runWithChangeDocumentationDisabled(final Callable<T_Result> callable) throws Exception {
		return runWithChangeDocumentationDisabled(new ICallable<T_Result, Exception>() {

			@Override
			public T_Result call() throws Exception {
				return callable.call();
			}
		});
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// try-with-resources restores change documentation even when the callable throws.
		try (MDFAutoCloseable cl = execWithChangeDocumentationDisabled()) {
			return callable.call();
		}

	}

	/**
	 * Captures the current delayed-checkout flag at creation; close must be called, in reverse
	 * order of creation, for nested uses to restore correctly.
	 */
	public MDFAutoCloseable execWithDisabledDelayedCheckout() {
		return new MDFAutoCloseable() {

			private boolean previousDelayedCheckout;

			{
				previousDelayedCheckout = getOutermostPackageStates().delayedCheckout;
				getOutermostPackageStates().delayedCheckout = false;
			}

			@Override
			public void close() {
				getOutermostPackageStates().delayedCheckout = previousDelayedCheckout;
			}
		};
	}

	/**
	 * Instance initializer runs on creation, so disabling starts when this is obtained; close
	 * restores the saved flag. If documentation was already disabled by a different thread that is
	 * not part of the transaction thread, the state and threads are logged, but disabling still
	 * proceeds.
	 */
	public MDFAutoCloseable execWithChangeDocumentationDisabled() {
		return new MDFAutoCloseable() {

			boolean previousActive;

			{
				previousActive = getOutermostPackageStates().active;

				if (!previousActive && _oldThread != null && Thread.currentThread() != _oldThread
						&& !currentThreadBelongsToTransactionThread()) {
					Log.errorMessageWithStacktrace(true,
							"Threads {0} and {1} tried to concurrently run in a documentation disable mode. Changing State _changeDocumentationEnabled from false to false!",
							_oldThread, Thread.currentThread());
					Log.dumpThreads();
				}

				_oldThread = Thread.currentThread();
				getOutermostPackageStates().active = false;
			}

			@Override
			public void close() {

				// The flag differs only when this instance did the disabling, i.e. the outermost
				// one; nested instances keep _oldThread so the concurrency check stays armed.
				if (previousActive != getOutermostPackageStates().active) {
					_oldThread = null;
				}
				getOutermostPackageStates().active = previousActive;
			}

		};
	}

	/**
	 * Creates the nested attribute, class and value maps lazily; the leaf map is time-slice
	 * sensitive. No lock is taken here.
	 */
	public Map<Object, MDFObject> getLinkedWithCache(RefClass clazz, String attributeName) {

		if (_linkedWithCacheByAttribute == null) {
			_linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();
		}

		Map<RefClass, Map<Object, MDFObject>> map = _linkedWithCacheByAttribute.get(attributeName);
		if (map == null) {
			map = new HashMap<RefClass, Map<Object, MDFObject>>();
			_linkedWithCacheByAttribute.put(attributeName, map);
		}

		Map<Object, MDFObject> result = map.get(clazz);

		if (result == null) {
			result = new TimeSliceSensitiveMap<Object, MDFObject>(this,
					new TimeSliceHashMap<Object, MDFObject>(this, Object.class, MDFObject.class));
			map.put(clazz, result);
		}

		return result;

	}

	/**
	 * Unlike enlistArtifact, no duplicate check is made, so a proxy silently takes the slot of an
	 * existing entry.
	 */
	public void addProxyToMaps(AbstractMDFObjectProxy proxy) {
		// add proxy to uuid2element map to permit resolve in cache
		_uuid2element.put(proxy.getUuid(), proxy);
		// add proxy to XMIID map to permit resolve in cache
		_xmiid2element.put(proxy.getXmiid(), proxy);
	}

	/**
	 * This method is doing two things:
	 * <ul>
	 * 	<li>Registers the artifact in <code>_uuid2element</code> and  <code>_xmiid2element</code>.</li>
	 * 	<li>Checks whether an identifier has been used twice for objects.</li>
	 * </ul>
	 */
	void enlistArtifact(String uuid, String xmiid, MDFObject element) {

		// The UUID check runs first, so on a duplicate UUID the XMIID is never registered. With
		// _disableUUIDs set, UUIDs are neither registered nor checked for duplicates.
		if (!_disableUUIDs && _uuid2element.put(uuid, element) != null) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
		}
		if (_xmiid2element.put(xmiid, element) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid + " already exists in the repository");
		}
	}

	
	/**
	 * Delivers an unmodifiable map of all loaded UUIDs and their instances.
	 */
	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		// Wrapped so callers cannot modify the registry through the returned map.
		return new UnmodifableMap<>(_uuid2element.getLoadedMap());
	}
	
	/**
	 * Delivers all UUIDs and their XMIIds as a collection with triple elements. For MDFObjects, the return value is extended to include a flag indicating whether read access is allowed.
	 * 
	 */
	public Collection<Triple<String, String, Boolean>> getArtifactsUuidToXmiId() {
		Collection<Triple<String, String, Boolean>> result = new ArrayList<>();
		// The inner map also holds proxies. Read access on loaded objects is evaluated with
		// authority temporarily enabled; proxies are always reported as readable.
		for (Entry<String, Object> entry : _uuid2element.getInnerMap().entrySet()) {
			if(entry.getValue() instanceof MDFObject) {
				final MDFObject mdfObject = (MDFObject) entry.getValue();
				
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {
										
					@Override
					public Object call() {
						result.add(new Triple<String, String, Boolean>(mdfObject.getUUID(), mdfObject.getXMIID(), mdfObject.hasReadAccess()));
						return null;
					}
				});
				
				
			}
			else if(entry.getValue() instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy mdfObject = (AbstractMDFObjectProxy) entry.getValue();
				result.add(new Triple<String, String, Boolean>(mdfObject.getUuid(), mdfObject.getXmiid(), true));
			}
				
		}
		return result;
	}


	/**
	 * Delivers a <strong>live</strong> map of all XMIIds and their instances, which have been registered, but not
	 * necessarily all XMIIds.
	 */
	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		// Returned live: later registrations become visible and changes affect the registry.
		return _xmiid2element.getLoadedMap();
	}

	@Override
	public IStatus renameBranch(MDFObject context, String branchName) {
		String mdfSourceBranchId = context.mdfGetBranch();

		if (mdfSourceBranchId == null || mdfSourceBranchId.length() == 0)
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));

		if (branchName == null || branchName.length() == 0)
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));

		if (!MDFObjectUtil.isRenameOfBranchAllowed(context))
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));

		// The name is written and then read back; a mismatch after writing is reported as a failed
		// action rather than thrown.
		this.addBranchUuid2Name(mdfSourceBranchId, branchName);

		Map<String, String> newBranchInfo = getBranchesUuid2NameMap();
		String newBranchName = newBranchInfo.get(mdfSourceBranchId);

		if (!branchName.equals(newBranchName)) {
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean isInTrustworthyMode() {
		return false;
	}

	/**
	 * Runs the given callable in a defined state for model loading: inside an operation and a transaction, without
	 * access checks, and with change documentation, marker attribute setting, default value services and scope
	 * handling disabled.
	 * 
	 * @return return value of the callable
	 */
	public <T_Result, T_Exception extends Exception> T_Result runWithNecessaryStatesForModelLoading(
			final ICallable<T_Result, T_Exception> callable) throws T_Exception {
		// Each state is saved before it is changed and restored in the finally block, so nested
		// loads stack. The counters are incremented on entry and decremented on exit. A scope
		// handler must be set, since getMdfScopeHandler() is dereferenced without a check.
		operationStarted();

		boolean oldAccessState = _checkAccesses.get();
		setCheckAccess(false);
		_syncContainers.set(_syncContainers.get() + 1);
		boolean oldRightsCheckState = getOutermostPackageStates().rightsChecked;
		getOutermostPackageStates().rightsChecked = true;
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		getOutermostPackageStates().cacheEnabled = false;

		startTransaction((IAdaptable) null);
		_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
		try (MDFAutoCloseable asCl = execWithDisabledMarkerAttributeSetting();
				MDFAutoCloseable ameCl = execWithAllowedReadOnlyChange();
				MDFAutoCloseable dvsCl = execWithDisabledDefaultValueServices()) {
			return this.runWithChangeDocumentationDisabled(new ICallable<T_Result, T_Exception>() {

				@Override
				public T_Result call() throws T_Exception {

					return getMdfScopeHandler().runWithScopeStates(
							EnumSet.of(MDFScopeState.DISABLED, MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
							callable);

				}

			});
		} finally {
			operationFinished();
			stopTransaction((IAdaptable) null);
			setCheckAccess(oldAccessState);
			_syncContainers.set(_syncContainers.get() - 1);
			getOutermostPackageStates().rightsChecked = oldRightsCheckState;
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}

	}

	/**
	 * Registers an artifact that only exists in the sync context.
	 */
	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}
	
	public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> artifact) {
		_artifactsMovedInContext.add(artifact);
	}

	@Override
	public synchronized void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncListener) {
		if (_syncContextOnlyListeners == null) {
			_syncContextOnlyListeners = new ArrayList<>();
		}
		_syncContextOnlyListeners.add(syncListener);

	}

	@Override
	public synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncListener) {
		if (_syncContextOnlyListeners != null) {
			_syncContextOnlyListeners.remove(syncListener);
		}

	}

	@Override
	public long getNextFreeNumericID() {
		return _nextFreeNumericID;
	}

	@Override
	public long getAndIncrementNextFreeNumericID() {
		// Returns the current value before incrementing; the first call on a fresh package returns
		// 1.
		return _nextFreeNumericID++;
	}

	/**
	 * Sets the counter unconditionally, which may lower it, unlike updateNextFreeNumericID.
	 */
	public void setNextFreeNumericID(long id) {
		_nextFreeNumericID = id;
	}

	/**
	 * Never lowers the counter: with 5 stored, updating with 3 keeps 5 and updating with 9 sets 9.
	 */
	public void updateNextFreeNumericID(long id) {
		_nextFreeNumericID = Math.max(_nextFreeNumericID, id);

	}
}
