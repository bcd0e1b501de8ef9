package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.utilities.collections.HashSet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.jmi.reflect.RefEnum;

import almeRel.CheckedOutInDatabaseState;
import almeRel.FilteredMap;
import almeRel.NullProgressMonitor2;
import almeRel.ObjectFlagUtil;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation,
        MDFOutermostPackage, IModelSequenceProvider {

    public int _operationDepthCount = 0;
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<>();
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<>();
    /**
     * Guarded by _rootsSync. The field is reassigned when removeRoot rebuilds the set, so it must
     * not be cached outside that lock.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>(this, new HashSet<MDFObject>());
    private final Object _rootsSync = new Object();

    private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<MDFObject, LastParentInfo>(this, MDFObject.class,
            LastParentInfo.class));
    private final Object _tempLastParentObjectSyncer = new Object();

    /**
     * Counts successful root additions and is only lowered while the set holds fewer than 8 roots.
     * It decides when removeRoot rebuilds the set.
     */
    private int _temporaryMaxRootCount = 0;
    /**
     * Lookup maps from UUID and xmi id. Every access goes through MDFObjectAccessFilter, so reads
     * and writes that must bypass it use the authority-disabled helpers.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));

    private MDFMemoryHighWatermark _memoryHighWatermark = null;

    /**
     * Per-thread UUID that lets a thread other than _transactionThread act as part of a
     * transaction or collecting transaction.
     */
    private ThreadLocal<String> _threadUUID = new ThreadLocal<>();
    private Thread _transactionThread = null;
    private String _transactionUUID = null;
    private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;
    private NullProgressMonitor2 defaultNullProgressMonitor;
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<>();

    private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();

    private int _objectStatusFlagConsideredForUndo = 2;

    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

    private Boolean _disableAuthorityInvalidation = false;

    private Object _transactionUUIDsync = new Object();

    private String _collectingTransactionUUID;

    private Boolean _singleThreaded = false;

    /**
     * close() declares no checked exception, so try-with-resources on these handles needs no catch
     * clause.
     */
    public interface MDFAutoCloseable extends AutoCloseable {
        @Override
        public void close();
    }

    /**
     * Each refusal event is created only if at least one listener is registered, and is then
     * delivered to a snapshot of the listeners.
     */
    protected void fireRefuseActionAlreadyDeleted(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedAlreadyDeletedAction event = new MDFRefusedAlreadyDeletedAction(object);
            for (IMDFRefusedActionListener item : closureList) {
                item.refusedDueAlreadyDeleted(event);
            }
        }
    }

    protected void fireRefuseActionMetaClassAccess(MDFFeatured metaClass) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedMetaClassAccessAction event = new MDFRefusedMetaClassAccessAction(metaClass);
            for (IMDFRefusedActionListener item : closureList) {
                item.refusedMetaClassAccess(event);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectAccessAction event = new MDFRefusedObjectAccessAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectAccess(event);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectProxyAccessAction event = new MDFRefusedObjectProxyAccessAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectAccess(event);
            }
        }
    }

    protected void fireRefuseActionMetaClassChange(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedMetaClassChangeAction event = new MDFRefusedMetaClassChangeAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedMetaClassChange(event);
            }
        }
    }

    protected void fireRefuseActionObjectChange(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectChangeAction event = new MDFRefusedObjectChangeAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectChange(event);
            }
        }
    }

    protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();

        if (closureList.length > 0) {
            MDFRefusedNoDynamicLoadInOfflineAction event = new MDFRefusedNoDynamicLoadInOfflineAction(object);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueNoDynamicLoadInOffline(event);
            }
        }
    }

    protected void fireRefusedDueToDisabledDynamicLoad(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();

        if (closureList.length > 0) {
            MDFRefusedDisabledDynamicLoadAction event = new MDFRefusedDisabledDynamicLoadAction(object);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueToDisabledDynamicLoad(event);
            }
        }
    }

    /**
     * Takes a snapshot under the list's monitor, so listeners are called without holding it and
     * may add or remove listeners during dispatch without a ConcurrentModificationException.
     */
    private IMDFRefusedActionListener[] createListenerCopy() {
        IMDFRefusedActionListener[] result;
        synchronized (_mdfRefusedActionListener) {
            result = _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
        }
        return result;
    }

    protected void fireRefuseActionCreationAccess(MDFClass metaClass) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedCreationAccessAction event = new MDFRefusedCreationAccessAction(metaClass);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedCreationAccess(event);
            }
        }
    }

    @Override
    public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.add(listener);
        }
    }

    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }

    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

    protected void fireInvalidUndoRedoAction(MDFObject object, IMDFInvalidUndoRedoActionListener.ErrorType errorType) {

        for (IMDFInvalidUndoRedoActionListener listener : createInvalidUndoRedoListenerCopy()) {
            listener.invalidUndoRedoAction(object, errorType);

        }
    }

    private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy() {
        IMDFInvalidUndoRedoActionListener[] result;
        synchronized (_mdfUndoRedoActionListener) {
            result = _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener
                    .size()]);
        }
        return result;
    }

    /**
     * The plain listener list is replaced by a copy before removal, so a list handed out earlier
     * or being iterated is not changed underneath. Summarizable listeners are removed in place.
     */
    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
        if (listener instanceof MDFSummarizableFeatureListener) {
            _summarizableListener.remove(listener);
        } else {
            _listeners = new ArrayList<>(_listeners);
            _listeners.remove(listener);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public RefEnum forNameOld(String packageName, String enumName) {
        // Always throws. Callers must use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    /**
     * Lets callers skip building feature events when nobody listens.
     */
    protected final boolean needEvent() {
        if ((this._listeners.size() > 0) || (this._summarizableListener.size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * registers the element, so that it can be accessed through it's UUID
     */
    final void enlistElementWithUUID(MDFObject element) {
        // Elements without a UUID are not registered and cannot be found by UUID.
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            addToMapAuthorityDisabled(_uuid2element, uuid, element);
        }
    }

    /**
     * The entry is removed only when it maps to a loaded MDFObject. Other values, such as proxies,
     * stay in the map. The type check runs with authority management disabled so the access filter
     * does not hide the entry.
     */
    final void delistElementWithUUID(MDFObject element) {
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            try (MDFAutoCloseable closable = execWithAuthorityManagementDisabled()) {
                Object l = _uuid2element.getInnerMap().get(uuid);
                // only remove the entry when it maps to a loaded object
                if (!(l instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_uuid2element, uuid);
        }
    }

    /**
     * If a proxy is already registered under this xmi id, an undo entry for its replacement is
     * enlisted before the loaded instance overwrites the map entry, so undo can bring the proxy
     * back. Instances without an xmi id are not registered.
     */
    final void enlistElementWithXmiId(MDFObjectImpl instance) {
        String xmiId = instance.mdfGenXmiId();
        if (xmiId == null) {
            return;
        }
        AbstractMDFObjectProxy proxy = getProxy(xmiId);
        if (proxy != null) {
            enlistUndoProxyReplaced(proxy);
        }
        addToMapAuthorityDisabled(_xmiid2element, xmiId, instance);
    }

    final void delistElementWithXmiId(MDFObjectImpl instance) {
        if (instance.mdfGenXmiId() != null) {
            String xmiId = instance.mdfGenXmiId();
            try (MDFAutoCloseable closable = execWithAuthorityManagementDisabled()) {
                if (!(_xmiid2element.getInnerMap().get(xmiId) instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_xmiid2element, xmiId);
        }
    }

    /**
     * A removed object keeps its rights cache. Invalidation is also skipped while
     * _disableAuthorityInvalidation is set.
     */
    final void containerChanged(MDFObject changedObject) {
        if (!changedObject.refIsRemoved()) {
            if (!_disableAuthorityInvalidation)
                changedObject.invalidateRightsManagementCache();
        }
    }

    /**
     * Returns an unmodifiable copy, so callers never see later additions or removals.
     */
    public final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        if (_listeners == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(new ArrayList<>(_listeners));
        }
    }

    final void addRoot(MDFObject object) {
        synchronized (_rootsSync) {

            if (_roots.add(object)) {
                _temporaryMaxRootCount += 1;
            }
        }
    }

    /**
     * Removing a root only counts if the object was present. Once the set drops below 8 after the
     * counter reached 8 or more, the roots are copied into a fresh set (only while no time slice
     * is active) and the counter is reset to the current size. For example, with a counter of 20
     * and 7 roots left, the counter becomes 7. Below 8 otherwise, the counter is just decremented.
     */
    final void removeRoot(MDFObject object) {
        synchronized (_rootsSync) {

            if (_roots.remove(object)) {
                if (_roots.size() < 8) {
                    if (_temporaryMaxRootCount >= 8) {
                        if (!isTimeSliceActive()) {
                            Set<MDFObject> heap = new TimeSliceSensitiveSet<>(this, new HashSet<MDFObject>());
                            heap.addAll(_roots);
                            _roots = heap;
                        }
                        _temporaryMaxRootCount = _roots.size();
                    } else {
                        _temporaryMaxRootCount -= 1;
                    }
                }
            }
        }
    }

    /**
     * The last parent and its immediate composite attribute are recorded per contained object. If
     * an entry already exists, an error is logged and the new value still replaces the old one, as
     * Map.put does.
     */
    public void storeLastParentObject(MDFObject contained, MDFFeatured lastParent) {
        synchronized (_tempLastParentObjectSyncer) {
            if (_tempLastParentObject
                    .put(contained, new LastParentInfo(lastParent, contained.mdfGetImmediateCompositeAttribute()))
                    != null) {
                Log.errorMessage("parent already stored!");
            }
        }
    }

    public LastParentInfo getLastParentObject(MDFObject contained) {
        synchronized (_tempLastParentObjectSyncer) {
            LastParentInfo info = _tempLastParentObject.get(contained);
            return info;
        }
    }

    public void removeLastParentObject(MDFObject contained) {
        synchronized (_tempLastParentObjectSyncer) {
            _tempLastParentObject.remove(contained);
        }
    }

    final void enlistUndo(MDFFeatured object, Method simpleUndoMethod,
            Object[] undoData, Method simpleRedoMethod, Object[] redoData) {

        // The current access-check and merging settings are captured when the undo entry is
        // created, not when it is replayed.
        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(object, simpleUndoMethod, undoData, simpleRedoMethod, redoData,
                        isCheckAccess(), isMerging()));
    }

    /**
     * Does nothing when no undo manager is present.
     */
    public final void enlistUndo(MDFUndoableAction action) {
        if (getUndoManager() != null) {
            getUndoManager().enlistUndo(action);
        }
    }

    final void enlistUndo(MDFFeatured object, MDFListImpl<?> list, Method simpleUndoMethod, Object[] undoData,
            Method simpleRedoMethod, Object[] redoData) {

        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(list, simpleUndoMethod, undoData, simpleRedoMethod, redoData,
                        isCheckAccess(), isMerging()));
    }

    /**
     * An undo entry is recorded only for an MDFObject, with an undo manager present, while
     * undoable, when the flag actually changed, and only for flags contained in
     * _objectStatusFlagConsideredForUndo.
     */
    final void enlistObjectStatusFlagUndo(final CheckedOutInDatabaseState object, final int statusFlag,
            final boolean before, final boolean after) {
        MDFUndoManager manager = getUndoManager();
        if ((object instanceof MDFObject) && (manager != null) && isUndoable() && (before != after)
                && ObjectFlagUtil.hasFlag(_objectStatusFlagConsideredForUndo, statusFlag)) {
            manager.enlistUndo(new FlagChangeUndoAction(object, statusFlag, before, after, isCheckAccess(), isMerging()));
        }
    }

    final void enlistUndoProxyReplaced(AbstractMDFObjectProxy proxy) {
        MDFUndoManager manager = getUndoManager();
        if (manager != null) {
            manager.enlistUndo(new MDFUndoProxyReplacedInOutermost(this, proxy));
        }
    }

    public void enlistUndoProxyReplaced(MDFFeatured re, String reName, AbstractMDFObjectProxy co, int index) {
        MDFUndoManager manager = getUndoManager();
        if (manager != null) {
            manager.enlistUndo(new MDFUndoProxyReplaced(re, reName, co, index)
            );
        }
    }

    public void enlistUndo(MDFFeatured object, Method simpleUndoMethod, Object[] undoData, Method simpleRedoMethod,
            Object[] redoData, final boolean before, final boolean after) {
        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(object, simpleUndoMethod, undoData, simpleRedoMethod, redoData, before,
                        after, isCheckAccess(), isMerging()));
    }

    /**
     * Meant for try-with-resources, so every operationStarted is matched by operationFinished even
     * when the body throws.
     */
    public final MDFAutoCloseable operation() {
        operationStarted();
        return new MDFAutoCloseable() {
            @Override
            public void close() {
                MDFOutermostPackageImpl.this.operationFinished();
            }
        };
    }

    /**
     * operationStarted and operationFinished must be called in pairs, one
     * variable (_operationDepthCount) maintains the balance
     */
    public final void operationStarted() {
        // Threads other than the transaction thread, a thread carrying the collecting UUID, or the
        // modal-context thread of the lock holder must get the repository lock within 1 second.
        // The lock is released again in the finally block, so it only gates the start of an
        // operation and is never held across it. With _singleThreaded set, no locking happens at
        // all.
        boolean locked = false;
        try {

            if (!_singleThreaded) {
                if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()
                        && !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
                    locked = _repositoryLock._lock.tryLock(1L, TimeUnit.SECONDS);
                    if (!locked) {
                        // If the first wait fails on the sync-exec modal-context thread, its sync
                        // queue is run, and if that returns true the lock is tried once more for
                        // up to 1 second. Any other thread fails after the first second.
                        IModalContextSynchronizer synchronizer = modalContextTracker.getService();
                        if (synchronizer != null && synchronizer
                                .isSyncExecModalContextThread(Thread.currentThread())) {
                            // try to execute sync queue
                            if (synchronizer.executeSyncQueue()) {
                                locked = _repositoryLock._lock.tryLock(1L, TimeUnit.SECONDS);
                            }
                        }
                        if (!locked) {
                            // The thread dump is written before the exception so the holder of the
                            // lock can be identified.
                            Log.dumpThreads();
                            throw new RepositoryLockedException(
                                    "Repository was locked more than 1 second. Aborting operationStarted(). "
                                            + "Details: transaction-uuid ="
                                            + _transactionUUID + ", collecting-uuid = "
                                            + _collectingTransactionUUID
                                            + ", threads' uuid = " + _threadUUID.get(), this);
                        }
                    }
                }
                if (_transactionThread != null) {
                    Thread.currentThread();
                }
            }

            // Only the outermost start, when the depth goes from 0 to 1, notifies the delta, takes
            // the memory high watermark and calls the started listeners. Nested starts only raise
            // the count.
            int opDepth = _operationDepthCount;
            _operationDepthCount++;
            if (opDepth == 0) {
                notifyDeltaOperationStarted();

                _memoryHighWatermark = MDFMemoryHighWatermark.getInstance(this);

                if (_operationStartedFinishedListener != null) {
                    for (IMDFOperationStartedFinishedListener listener : _operationStartedFinishedListener) {
                        listener.operationStarted();
                    }
                }

            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as a RepositoryLockedException with the
            // interruption as cause, so callers see one failure type.
            throw new RepositoryLockedException(
                    "Interruption during wait for repository lock. Aborting operationStarted()", this, e);
        } finally {
            if (!_singleThreaded && locked) {
                _repositoryLock._lock.unlock();
            }
        }
    }

    /**
     * Without a model access from getDB() the notification is skipped. The same holds for the
     * finished and reset notifications below.
     */
    protected void notifyDeltaOperationStarted() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationStarted();
    }

    protected void notifyDeltaOperationFinished() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationFinished();
    }

    protected void notifyDeltaOperationCountReset() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationCountReset();
    }

    public final void operationFinished() {
        operationFinished(defaultNullProgressMonitor);
    }

    /**
     * Throws NullPointerException if _transactionThread is null. The only caller shown reaches
     * this only while _transactionUUID is set.
     */
    private boolean transactingIsCurrentThread() {
        return (_transactionThread.equals(Thread.currentThread()));
    }

    public boolean currentThreadIsRegistered() {
        // A thread counts as registered when its thread-local UUID equals the collecting
        // transaction UUID. With no collecting transaction this is always false.
        if ((_collectingTransactionUUID != null) && _collectingTransactionUUID.equals(_threadUUID.get())) {
            return true;
        }
        return false;
    }

    /**
     * True if a transaction is running and the current thread either is the transaction thread or
     * carries the transaction UUID in its thread-local. Checked under _transactionUUIDsync so the
     * UUID cannot change between the null check and the comparison.
     */
    public boolean currentThreadBelongsToTransactionThread() {
        synchronized (_transactionUUIDsync) {
            if (_transactionUUID != null) {
                if (transactingIsCurrentThread() || _transactionUUID.equals(_threadUUID.get()))
                    return true;
            }
            return false;
        }
    }
}
