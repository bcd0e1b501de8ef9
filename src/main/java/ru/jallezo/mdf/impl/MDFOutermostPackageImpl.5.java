package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import almeRel.ModelMetadataIndex;
import org.eclipse.core.runtime.IAdaptable;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Represents the outermost package of a MDF-model. It implements the basic behavior which is common for all
 * model-implementations, such as transaction and event-handling.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation,
															  MDFOutermostPackage, IModelSequenceProvider {

	/**
	 * Only IMMEDIATE makes this class flush events.
	 */
	protected EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

	/**
	 * Narrows close() to throw no checked exception, so try-with-resources needs no catch.
	 */
	public static interface MDFAutoCloseable extends AutoCloseable {
		@Override
		public void close();
	}

	/**
	 * Depth of operations that uses the model. The model will gather all distributed changes und send out the
	 * gathered events after all operations have been ended
	 */
	public int _operationDepthCount = 0;

	/**
	 * Queue of changes.
	 */
	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

	/**
	 * Stamped onto scheduled events, and also required for handing events over to the UI clamp.
	 */
	private boolean _duringDynamicReload;

	private boolean _duringDynamicUnload;

	/**
	 * Store for memory statistics. While an operation is running the memory high watermark is stored
	 */
	private MDFMemoryHighWatermark _memoryHighWatermark = null;

	/**
	 * Reference to the master repository, if one is set.
	 */
	private IXMIIDGenerator _idMasterRepository = null;

	/**
	 * Back reference to the model bridge.
	 */
	private IMDFModelBridge<?, ?, ?> _modelBridge;

	/**
	 * Simple thread local field to check for prohibited model changes
	 */
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * Thread that is associated with an transaction
	 */
	private Thread _transactionThread = null;

	/**
	 * UUID of the currently running transaction
	 */
	private String _transactionUUID = null;

	/**
	 * Internal counter that takes care that nested transactions are handled correctly
	 */
	private int _transactionRecursionCount = 0;

	/**
	 * A {@link MDFRepositoryLock} to provide synchronized access to the model
	 */
	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

	/**
	 * The model-access object.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

	/**
	 * May be null; callers check before iterating.
	 */
	private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

	/**
	 * Map of rich texts that where marked as deletion candidates in the RDB during this operation. Is only used to bulk
	 * mark rich texts as deletion candidates
	 */
	private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;

	/**
	 * Whether this model uses the RDB (and therefore flushes RichText). Can be null if not yet known
	 */
	private Boolean _richtextDBActivity = null;

	/**
	 * Instances that lost their types during the current operation
	 */
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	/**
	 * Keeps track of artifacts that are to be checked for structured sync
	 */
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();

	/**
	 * Structured sync checkers by key of the artifact sets they check
	 */
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	/**
	 * {@link ServiceTracker} for {@link IModalContextSynchronizer}s
	 */
	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

	/**
	 * Sync-variable for transaction handling
	 */
	private Object _transactionSync = new Object();

	/**
	 * Sync-variable for getting _transactionUUID
	 */
	private Object _transactionUUIDsync = new Object();

	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;

	/**
	 * Applied and cleared when the outermost transaction stops.
	 */
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;

	private List<String> _pendingDeltamodelDeregistrations;

	private Object _deltamodelTransactionSync = new Object();

	/**
	 * Checked before the visitor map is changed. If it is set, the change is rejected.
	 */
	private boolean _iteratesOverDeltamodelMap;

	/**
	 * if true, operationFinished does not try to acquire the repository lock
	 */
	private Boolean _singleThreaded = false;

	/**
	 * Checks if the given {@link Thread} is the modal context thread of the {@link Thread} that holds the
	 * lock.
	 * 
	 * @param currentThread
	 *        thread to check
	 * @return true if this is an MC Thread
	 */
	public boolean currentThreadIsMCThreadOfHoldingLockThread(Thread currentThread) {
		// With no lock holder there is no modal-context relation to find.
		if (_repositoryLock._lockHoldingThread == null) {
			return false;
		}

		IModalContextSynchronizer instance = modalContextTracker.getService();

		if (instance != null) {
			if (instance.isSyncExecModalContextThread(currentThread)
					&& currentThread.equals(_repositoryLock._lockHoldingThread)) {
				return true;
			}

			// Follows the chain of modal-context calling threads recursively until it reaches the
			// lock holder or a thread with no calling thread.
			Thread callingThread = instance.getModalContextCallingThread(currentThread);
			if (callingThread != null) {
				return callingThread.equals(_repositoryLock._lockHoldingThread) ? true
						: currentThreadIsMCThreadOfHoldingLockThread(callingThread);
			}
		}

		return false;
	}

	private String startTransaction(IAdaptable mSession) {
		return startTransaction(mSession, null);
	}

	private String startTransaction(IAdaptable mSession, String deleteRepositoryonstartup) {
		synchronized (_transactionSync) {

			// This only logs. Whether the caller joins the transaction is decided below.
			if (_transactionThread != null
					&& !transactingIsCurrentThread()
					&& !currentThreadIsRegistered()
					&& !currentThreadBelongsToTransactionThread()
					&& !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
				Log.warning(
						"Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",
						_transactionThread, Thread.currentThread().getName(), _transactionSync, getClass()
								.getSimpleName());
			}

			// The first entry records the owner, takes the given id or a fresh UUID, and sets the
			// depth to 1. A thread other than the owner gets null.
			if (_transactionThread == null) {

				_transactionThread = Thread.currentThread();
				synchronized (_transactionUUIDsync) {
					// A non-null second argument is used as the transaction UUID instead of a
					// generated one.
					if (deleteRepositoryonstartup != null) {
						_transactionUUID = deleteRepositoryonstartup;
					} else {
						_transactionUUID = UUIDFactory.createUUID();
					}
				}
				_transactionRecursionCount = 1;
				return _transactionUUID;

			} else if (_transactionThread == Thread.currentThread()) {
				// Re-entry by the owning thread nests and returns the same UUID.
				_transactionRecursionCount++;
				return _transactionUUID;
			} else {
				// transaction running in diff thread
				return null;
			}

		}
	}

	/**
	 * Unlike the warning in startTransaction, modal-context threads of the lock holder count as
	 * different here.
	 */
	private boolean isTransactionRunninginDifferentThread() {

		synchronized (_transactionSync) {

			if (_transactionThread != null
					&& !transactingIsCurrentThread()
					&& !currentThreadIsRegistered()
					&& !currentThreadBelongsToTransactionThread()) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void stopTransaction(IAdaptable mSession) {

		synchronized (_transactionSync) {
			Thread currentThread = _transactionThread != null ? Thread.currentThread() : null;
			// Only the owning thread can unwind. Calls from other threads are ignored.
			if (_transactionThread != null && _transactionThread == Thread.currentThread()) {
				_transactionRecursionCount--;
				if (_transactionRecursionCount == 0) {

					// Clearing the owner and applying pending registrations happen under one lock,
					// so no registration can slip in between.
					synchronized (_deltamodelTransactionSync) {
						_transactionThread = null;
						synchronized (_transactionUUIDsync) {
							_transactionUUID = null;
						}

						// There must not be an iteration over _deltamodelMap,
						// because we now just put some new objects into the
						// map.
						assertNoIterationOverModelChangeVisitorMap();

						// Registrations are applied before deregistrations, so a key both
						// registered and deregistered in one transaction ends up removed, with
						// registered() and then deregistered() called on its visitor.
						_deltamodelMap.putAll(_pendingDeltamodelRegistrations);

						// Visitor callbacks run in full read-only mode, so they cannot change the
						// model while pending maps are being applied.
						try (MDFAutoCloseable closeable = execWithFullReadOnlyMode()) {
							for (IModelChangeVisitor<Object> deltaModelVisitor : _pendingDeltamodelRegistrations
									.values()) {
								deltaModelVisitor.registered(this);
							}
						}
						_pendingDeltamodelRegistrations.clear();

						for (String deltaModelKey : _pendingDeltamodelDeregistrations) {
							IModelChangeVisitor<Object> visitor = _deltamodelMap.remove(deltaModelKey);
							if (visitor != null) {
								visitor.deregistered(this);
							}
						}
						_pendingDeltamodelDeregistrations.clear();
					}
				}
			}
		}

	}

	/**
	 * Fails fast instead of risking a ConcurrentModificationException in the iterating code.
	 */
	private void assertNoIterationOverModelChangeVisitorMap() {
		if (_iteratesOverDeltamodelMap) {
			throw new UnsupportedOperationException(new StringBuilder().append(
					"Change of model-change-visitor-map during iteration. This may lead into ").append(
					ConcurrentModificationException.class.getCanonicalName()).append(". Caller stack-trace:")
					.toString());
		}
	}

	/**
	 * Operation is finalized. The last unnested operation of the package will result in a process of all gathered
	 * events
	 */
	public final void operationFinished(GProgressMonitor gProgMon) {
		// True only if this call acquired the repository lock. It then must unlock in the finally
		// block.
		boolean doUnLock = false;
		try {

			if (!_singleThreaded) {
				// Threads already belonging to the transaction, registered threads, or
				// modal-context threads of the holder proceed without locking. All other threads
				// wait up to 1 second.
				if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()
						&& !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
					doUnLock = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);

					if (!doUnLock) {
						Log.dumpThreads();
						_operationDepthCount--;
						RepositoryLockedException ex = new RepositoryLockedException(
								"Repository was locked more than 1 second. Aborting operationFinished()", this);
						Log.errorMessageWithStacktrace(false, "Locked more than one Second", ex);
					}
				}
			}

			// Depth 0 or less means a finish without a matching start. Depth is reset to 0 and no
			// flush happens.
			if (_operationDepthCount <= 0) {
				String contextId = "<none>";
				if (_database != null && _database.getContext() != null) {
					contextId = _database.getContext().getId();
				}
				Log.errorMessage(
						"Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0. Metamodel : {1} Context Id: {2}",
						_operationDepthCount, _modelBridge.getMetamodelIdentifier(), contextId);
				_operationDepthCount = 0;
			} else {
				// Only the finish that takes the depth from 1 to 0 runs end-of-operation
				// processing. For example, depth 3 becomes 2 and nothing is flushed.
				int newDepths = _operationDepthCount - 1;

				// operation depth is back to 0, let's flush out pending events.
				if (newDepths == 0) {

					// set all attributes, that will be evaluated by an automatic value follower
					processAutoValues();

					// handle instances that lost their types during the operation
					MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> tempInstancesWithLostTypes = _instancesWithLostTypesDuringOperation;
					// The map is swapped out before iterating, so lost types recorded during this
					// handling go to the next operation.
					_instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

					for (final MDFObjectWrapper missingArtefat : tempInstancesWithLostTypes.keySet()) {

						// Without a result collector, a lost type is an error. With one, the
						// instance is recorded as CHECKED_OUT unless storage check-in states are
						// ignored.
						if (repository._ignoreCheckInStatedAndLocksResult == null) {
							throw new GIllegalOppositeObjectAccessException("Object is not checked-out.",
									missingArtefat.getArtifact());
						} else {
							if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
								repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
										missingArtefat, ModifiableState.CHECKED_OUT);
							}
						}
					}

					analyzeChangedFiles();

					try {
						// Two units of work: flushAndResetMarkerAttributes takes two sub-monitors
						// of 1 each, one per event flush.
						gProgMon.beginTask(2);

						// Structural model checking
						checkForInvalidContainerTypes();

						// Cancellation skips only the structured-sync check. Listeners, events and
						// rich text still run.
						if (!gProgMon.isCanceled()) {
							mdfImmediateCheckStructuredTypeOf();
						}

						if (_operationStartedFinishedListener != null) {
							for (IMDFOperationStartedFinishedListener listener : _operationStartedFinishedListener) {
								listener.operationFinished();
							}
						}

						// event handling
						flushOrDeferEvents(gProgMon);

						// flush out all richtext updates, but only after we process events
						flushBendingRichtextToDB();

					} finally {
						// Depth is forced to 0 even when processing throws, so a failed flush does
						// not leave the model inside an operation.
						gProgMon.done();

						_operationDepthCount = 0;

						// signal that no operation is executed anymore (regardless of the success):

						notifyDeltaOperationFinished();

						if (_memoryHighWatermark != null) {
							// Stop memory monitoring
							_memoryHighWatermark.close();
							_memoryHighWatermark = null;
						}
					}

				} else {
					// just assign the new operation depth
					_operationDepthCount = newDepths;
				}
			}
		} catch (InterruptedException ex) {
			// The interrupt is rethrown as a RepositoryLockedException. The finally block still
			// signals and unlocks.
			RepositoryLockedException rlEx = new RepositoryLockedException(
					"Interruption during wait for repository lock. Abording operationFinished()", this, ex);
			throw rlEx;
		} finally {
			if (_operationDepthCount == 0) {
				// Inform potential waiting thread. This can only be done if
				// the current thread holds the lock. Otherwise we get an
				// illegal monitor state exception
				boolean isHeldByCurrentThread = _repositoryLock._lock.isHeldByCurrentThread();
				if (isHeldByCurrentThread) {
					_repositoryLock.signalOperationCountIs0();
				} else {
					// Tries once without waiting. If this succeeds, doUnLock makes the finally
					// release it below.
					doUnLock = _repositoryLock._lock.tryLock();
					if (doUnLock) {
						_repositoryLock.signalOperationCountIs0();
					} else {
						Log.errorMessage(new StringBuilder().append(
								"Could not get lock and thus not signal potential waiting threads for "
										+ "operation count 0. Lock holding thread is:").append(
								_repositoryLock._lockHoldingThread).toString());
					}

				}

			}

			if (doUnLock) {
				_repositoryLock._lock.unlock();
			}
		}
	}

	private void flushBendingRichtextToDB() {
		// Returning here skips the finally block below, so the marked map and _richtextDBActivity
		// keep their values until a later flush runs.
		if (isFlushingOfBendingRichtextsDisabled()) {
			return;
		}

		try {

			if (_allMarkedRichTextAsDeletionCandidateMap != null) {
				boolean empty = _allMarkedRichTextAsDeletionCandidateMap.isEmpty();
				if (!empty) {
					MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this,
							_allMarkedRichTextAsDeletionCandidateMap);
				}
				// _richtextDBActivity could be null when the model is loaded the
				// first
				// time and no rich text is loaded and no richtexts have changed
				if (_richtextDBActivity != null || !empty) {
					MDFRichTextLocalDataBaseManager.checkPoint(this);
				}
			}
		} catch (SQLException ex) {
			throw new MDFRuntimeException(ex);
		} finally {
			// Runs even when the batch or checkpoint fails. From the next operation on, a
			// checkpoint is taken whenever the map is non-null, even if it is empty.
			_allMarkedRichTextAsDeletionCandidateMap = null;
			_richtextDBActivity = true;
		}
	}

	/**
	 * Flushes out events immediately, or defer them to a later point in time, when the model is used (and an event
	 * queue is present).
	 * 
	 * @param gProgMon
	 *        progress monitor
	 */
	public void flushOrDeferEvents(GProgressMonitor gProgMon) {
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {

			// immediately flush events, if an event queue is present, just
			// enqueue them for later flush out.
			try {

					try ( OSGiServiceUse<IOperationService> opService = new OptionalOSGiServiceUse<IOperationService>(getClass(),
							 IOperationService.class);
									 OSGiServiceUse<IUIEventClamp> uiClamp = new OptionalOSGiServiceUse<IUIEventClamp>(
													 getClass(), IUIEventClamp.class); OSGiServiceUse<IDynamicLoadService> dl = new OptionalOSGiServiceUse<
							IDynamicLoadService>(getClass(), IDynamicLoadService.class)) {
					
													 IOperationService iopService = opService.getService();
													 IUIEventClamp clamp = uiClamp.getService();
													 IDynamicLoadService dyn = dl.getService();

					// All three optional services must be present. Deferral happens only outside
					// an operation, while the clamp processes an event, during dynamic reload, and
					// when called from the UI.
					if (clamp != null && iopService != null && dyn != null) {
						// check first, if we are currently in an appropriate operation, then check, 
						// if a ui-clamp is processing events and dynamic-load is in progress.
						if (!iopService.isOperationRunning(this) && clamp.isProcessingEvent()
								&& _duringDynamicReload && dyn.isCalledFromUI()) {
							// model is in processing of model events and dynamic load is in progress:
							// do not flush events immediately but hand-over to UI-clamp.
							clamp.enqueue(this);
							// Returning also skips the marker reset in
							// flushAndResetMarkerAttributes. The clamp gets this package so it can
							// flush later.
							return;
						}
					}
				}
			} catch (final Exception ex) {
				// A failure while looking up the services is logged, and events are then flushed
				// immediately.
				Log.logException("Could not execute Services", ex);
			}
		}
		flushAndResetMarkerAttributes(gProgMon);
	}

	/**
	 * Flushes out events immediately.
	 * 
	 * @param gProgMon
	 *        progress monitor
	 */
	public void flushAndResetMarkerAttributes(GProgressMonitor gProgMon) {

		// Events are flushed before new-artifact markers are reset, so listeners still see new
		// artifacts as new. The second flush sends events caused by the reset itself, in read-only
		// mode. Under any other policy only the markers are reset and events stay queued.
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {

			flushEvents(gProgMon.createSubProgressMonitor(1));

		}
		//
		// mark all new artifacts as "not new" after operation finished
		//
		resetMarkerAttributesForNewArtifacts();

		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {
			try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode();) {
				flushEvents(gProgMon.createSubProgressMonitor(1));
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf() {
		return mdfImmediateCheckStructuredTypeOf((ErrorRelevantArtifacts) null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(boolean clear) {
		return mdfImmediateCheckStructuredTypeOf((ErrorRelevantArtifacts) null, clear);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(
			ErrorRelevantArtifacts errorRelevantArtifacts) {
		return mdfImmediateCheckStructuredTypeOf(errorRelevantArtifacts, true);
	}

	private IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(
			ErrorRelevantArtifacts errorRelevantArtifacts, boolean clear) {

		// Returns an empty status when nothing is checked.
		MultiResultStatus indexStatus = MultiResultStatus.create("", null);

		if (isStructuredSyncChecking()) {
			if (!_structuredSyncArtifactsToCheck.isEmpty()) {
				// Historic versions are not checked, and their queued artifact sets stay queued.
				if (getDB() == null || !getDB().isHistoricVersion()) {
					ensureStructuredSyncServices();

					Map<String, IMDFStructuredSyncCheckerArtifactSet> toCheck = _structuredSyncArtifactsToCheck;
					// With clear false, the queue is kept so the same sets can be checked again.
					if (clear) {
						_structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
					}

					for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> e : toCheck.entrySet()) {

						IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(e.getKey());

						// Artifact sets with no checker for their key are skipped. With clear true
						// they are dropped.
						if (checker != null) {
							IResultStatus<ModelMetadataIndex> resultStatus = checker.checkArtifactSet(e.getValue(),
									errorRelevantArtifacts, getOutermostPackageStates().locked);

							if (resultStatus != null) {
								indexStatus.add(resultStatus);
							}
						}
					}

				}
			}
		}

		return indexStatus;
	}

	/**
	 * Registers a feature event to the model. Will enhance the feature event with transactional information.
	 * 
	 * @param modelChangeEvent
	 *        Event to register
	 */
	final void scheduleEvent(MDFFeatureEvent modelChangeEvent) {

		// Undo, redo, merge, reload and unload state is stamped at scheduling time, because it may
		// have changed by the time events are flushed.
		if (_prohibitedModelChange.get()) {
			modelChangeEvent.setProhibitedModelChange(true);
		}

		MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			modelChangeEvent.setCausedByUndo(undoManager.isUndoing());
			modelChangeEvent.setCausedByRedo(undoManager.isRedoing());
		}

		modelChangeEvent.setCausedByMerging(isMerging());
		modelChangeEvent.setCausedByReload(_duringDynamicReload);
		modelChangeEvent.setCausedByUnload(_duringDynamicUnload);

		_events.add(modelChangeEvent);
	}

	public void setIdMasterRepository(IXMIIDGenerator masterRepo) {
		_idMasterRepository = masterRepo;
		if (_idMasterRepository != null) {
			for (MDFObject root : getRoots()) {
				root.mdfDeleteInContext();
			}
			return;
		}
	}

}
