package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefPackage;
import almeRel.ObjectFlagUtil;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl 
implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	/**
	 * Dynamic loading needs both the global flag and this per-thread flag to be true.
	 */
	private final ThreadLocal<Boolean> _dynamicLoadEnabledThreadLocal = new BooleanThreadLocal(Boolean.TRUE);
	private boolean _dynamicLoadEnabled = true;
	private boolean _duringDynamicReload = false;
	private boolean _duringDynamicUnload = false;
	private Object _extendedMoveSync = new Object();
	private Map<String, String> _branchesUuid2name = new HashMap<>();
	
	/**
	 * original uuid to replacement uuid
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
	
	/**
	 * replacement uuid to original uuid
	 */
	private Map<String, String> _contextReplacementToUUID = new HashMap<>();
	
	/**
	 * setSyncContainers only adjusts this per-thread counter when the requested state differs from
	 * isSyncContainers(). Enabling decrements it and disabling increments it.
	 */
	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);	

	private ThreadLocal<String> _threadUUID = new ThreadLocal<>();
	private String _transactionUUID = null;
	private IMDFModelAccess<?,?> _database = new DefaultMDFModelAccess<>();
	/**
	 * A LinkedHashSet keeps registration order and ignores duplicate registrations.
	 */
	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();
	/**
	 * Unlike the branch listeners, this is a list: a listener added twice is notified twice.
	 */
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();
	/**
	 * Each thread keeps its own access-cache provider.
	 */
	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProviderThreadLocal();
	
	private Set<MDFObject> _readOnlyArtifacts = new HashSet<MDFObject>();
	
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>(); 

	private int _objectStatusFlagConsideredForUndo = 2;
	
	
	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();
	private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<>();
	
	private String _collectingTransactionUUID;
	private File _richTextWorkspaceDirectory;
	
	/**
	 * Undo removes the whole entry rather than restoring an earlier name. That only fits branches
	 * that were newly added, which is the only place this action is enlisted.
	 */
	static final class BranchNameUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _value;
		private final String _key;

		public BranchNameUndoAction(MDFOutermostPackageImpl outermostPackage,
				String key, String value) {
			super();
			_outermostPackage = outermostPackage;
			_key = key;
			_value = value;
		}

		public void undo() {
			_outermostPackage._branchesUuid2name.remove(_key);
		}

		public void redo() {
			_outermostPackage._branchesUuid2name.put(_key, _value);
		}
		
	}

    /**
     * Narrows close() so try-with-resources blocks need no catch clause.
     */
    public interface MDFAutoCloseable extends AutoCloseable {
    	/* close() without a checked exception */
    	@Override void close();
    }
    
	public void addMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			_mdfBranchChangedListener.add(listener);
		}
	}
	
	public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			_mdfBranchChangedListener.remove(listener);
		}
	}
	
	public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			return _mdfBranchChangedListener.contains(listener);
		}
	}
	
	protected void fireBranchChangedChanged(MDFBranchEvent event) {
		for(IMDFBranchChangedListener listener: createBranchChangedListenerCopy()) {
			listener.branchChanged(event);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it. A listener may therefore add or
	 * remove listeners while being notified, and no lock is held during the callbacks.
	 */
	private IMDFBranchChangedListener[] createBranchChangedListenerCopy() {
		synchronized (_mdfBranchChangedListener) {
			return _mdfBranchChangedListener.toArray(
					new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
		}
	}

	public void setBranchesUuid2NameMap(Map<String, String> map) {
		_branchesUuid2name = map;
	}

	public void addBranchUuid2Name(String branchUUID, String branchName) {
		// Branch names are interned so repeated names share one String instance.
		String internedName = null;
		if(branchName!=null) {
			internedName = branchName.intern();
		}
		String oldName = _branchesUuid2name.get(branchUUID);
		String previousName = _branchesUuid2name.put(branchUUID, internedName);
		MDFBranchChange change = new MDFBranchChange<>();
		change._branchName = internedName;
		change._branchUUID = branchUUID;
		change._causedByMerging = isMerging();
		MDFUndoManager undoManager = getUndoManager();
		if(undoManager!=null) {
			change._causedByOutOfTimelineChange = undoManager.isProbabalyOutOfTimelineChange();
			// The undo and redo flags are only set inside a trusted model change; otherwise they
			// stay at their defaults.
			if(isInTrustedModelChange()) {
				change._causedByUndo = undoManager.isUndoing();
				change._causedByRedo = undoManager.isRedoing();
			}
		}
		// Re-adding the same name does nothing. A changed name, including a change to null, fires
		// a branch event. A first-time name enlists an undo step instead. Visitors are informed in
		// both of those cases, but renames are not enlisted for undo.
		if(previousName!=null && !previousName.equals(internedName)) {
			fireBranchChangedChanged(new MDFBranchEvent(this, internedName, branchUUID, oldName));
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
		}else if(previousName==null) {
			enlistAddedBranchUUID(branchUUID, internedName);
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
		}
	}

	private CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException> getModelChangeVisitorIteratorCallable(
			final AbstractMDFModelChange<Object> change) {
		return new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>() {
			@Override
			public Void call() {
				for(IModelChangeVisitor<Object> visitor : _input) {
					try {
						change.accept(MDFOutermostPackageImpl.this, visitor);
					} catch (Throwable e) {
						// a failing visitor must not keep the others from being informed
						Log.logException("Unexpected error while informing visitor {1} about model-change {0}", e, change, visitor); //$NON-NLS-1$
					}
				}
				return null;
			}
		};
	}

	void enlistAddedBranchUUID(String branchUUID, String branchName) {
		MDFUndoManager mdfUndoManager = getUndoManager();
		if(mdfUndoManager!=null)
			mdfUndoManager.enlistUndo(new BranchNameUndoAction(this, branchUUID, branchName));
	}
	
	public Map<String, String> getBranchesUuid2NameMap() {
		return new UnmodifableMap<String, String>(_branchesUuid2name);
	}
	
	public String getBranchName(String branchUUID) {
		return _branchesUuid2name.get(branchUUID);
	}

	public Collection<String> getOriginalContextUUIDsHavingReplacements() {
		return _contextUUIDToReplacement.keySet();
	}

	public Collection<String> getContextUUIDReplacements(String originalUUID) {
		return _contextUUIDToReplacement.get(originalUUID);
	}

	public String getContextReplacementUUID(String replacementUUID) {
		return _contextReplacementToUUID.get(replacementUUID);
	}

	/**
	 * Each replacement UUID belongs to exactly one original. Mapping it to a different original
	 * throws. Re-adding an identical pair fires no event and enlists no undo step.
	 */
	public void addContextUUIDReplacementFor(String originalContextUUID,	String replacementUUID) {
		String originalUUID2 = _contextReplacementToUUID.put(replacementUUID, originalContextUUID);
		if(originalUUID2!=null && !originalUUID2.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), replacementUUID, originalContextUUID,originalUUID2)); //$NON-NLS-1$
		}
		_contextUUIDToReplacement.put(originalContextUUID, replacementUUID);
		
		if(originalUUID2==null) {
			fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, replacementUUID, true));
			enlistChangedContextMapping(originalContextUUID, replacementUUID, true);
		}
	}

	/**
	 * Enlists two undo steps in order: removal of the old replacement, then addition of the new
	 * one.
	 */
	public void replaceContextUUIDReplacementFor(String originalContextUUID, String oldReplacementUUID, String newReplacementUUID) {
		_contextReplacementToUUID.remove(oldReplacementUUID);
		
		String originalUUID2 = _contextReplacementToUUID.put(newReplacementUUID, originalContextUUID);
		if(originalUUID2!=null && !originalUUID2.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), newReplacementUUID, originalContextUUID,originalUUID2)); //$NON-NLS-1$
		}
		
		this._contextUUIDToReplacement.remove(originalContextUUID, oldReplacementUUID);
		_contextUUIDToReplacement.put(originalContextUUID, newReplacementUUID);
		
		fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, oldReplacementUUID, true));
		enlistChangedContextMapping(originalContextUUID, oldReplacementUUID, false);
		enlistChangedContextMapping(originalContextUUID, newReplacementUUID, true);
	}
	
	public void addMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {
		synchronized (this._mdfContextMappingChangedListener) {
			this._mdfContextMappingChangedListener.add(listener);
		}
	}

	public void removeMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {
		synchronized (this._mdfContextMappingChangedListener) {
			this._mdfContextMappingChangedListener.remove(listener);
		}
	}

	protected void fireContextMappingChanged(MDFContextMappingEvent event) {
		for (IMDFContextMappingChangedListener listener : createContextMappingChangedListener()) {
			listener.contextMappingChanged(event);
		}
	}

	private IMDFContextMappingChangedListener[] createContextMappingChangedListener() {
		synchronized (this._mdfContextMappingChangedListener) {
			return _mdfContextMappingChangedListener
					.toArray(new IMDFContextMappingChangedListener[this._mdfContextMappingChangedListener.size()]);
		}
	}

	void enlistChangedContextMapping(String originalContextUUID,
			String replacementUUID, boolean add) {
		MDFUndoManager mdfUndoManager = getUndoManager();
		if(mdfUndoManager!=null)
			mdfUndoManager.enlistUndo(new ContextMappingUndoAction(this,originalContextUUID, replacementUUID,add));
	}

	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
		return _contextUUIDToReplacement.toUnmodifiable();
	}

	public Map<String, String> getContextReplacementsUUIDMap() {
		return new UnmodifableMap<String, String>(_contextReplacementToUUID);
	}


	public void addIllegalReusageUUID(String illegalUUID, ComposedUUID oldVersionObjectUUID) {
		this._illegalReusageUUIDs2OldVersionObjectUUID.put(illegalUUID, oldVersionObjectUUID);
	}

	


	public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String illegalUUID) {
		return this._illegalReusageUUIDs2OldVersionObjectUUID.get(illegalUUID);
	}


	public void registerMorphedUUIDForNewVersionObject(
			String newUUIDofMorphedObjectWithNewVersionObject,
			String newUUIDForNewVersionObject) {
		
			this._morphedUUIDsForNewVersionObjects.put(newUUIDofMorphedObjectWithNewVersionObject, newUUIDForNewVersionObject);
		
	}
	
	
	/**
	 * Returns the field itself, so callers' changes go straight into this map.
	 */
	public Map<String, String> getMorphedUUIDsForNewVersionObjects() {
		return this._morphedUUIDsForNewVersionObjects;
	}

	public void mdfAddToReadOnlyArtifacts(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.add(arg);
		}
	}

	public void mdfClearReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.clear();
		}
	}

	public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.remove(arg);
		}
	}

	public boolean mdfIsReadOnlyArtifact(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.contains(arg);
		}
	}

	public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			return new UnmodifiableCollection<MDFObject>(_readOnlyArtifacts);
		}
	}

	/**
	 * Per-thread flag, false for threads that never set it.
	 */
	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange.get();
	}

	public void setProhibitedModelChange(boolean illegalModelChange) {
		_prohibitedModelChange.set(illegalModelChange);
	}

	/**
	 * Yields null when no model access is set.
	 */
	public IMDFFileManager getFileManager() {
		if (this._database == null) {
			return null;
		}
		return this._database.getFileManager();
	}

	/**
	 * Returns true when the current thread already carries this UUID, meaning a nested call.
	 * Returns false after setting it for the thread. Unregistering clears the thread's UUID
	 * whatever argument is passed.
	 */
	public boolean registerTransactionUUIDForOperation(String transactionUUID) {
		if(ObjectUtils.equalsSafely(transactionUUID, this._threadUUID.get())) {
			return true;
		}else {
			this._threadUUID.set(transactionUUID);
			return false;
		}
	}
	
	public void unregisterTransactionUUIDForOperation(String transactionUUID) {
		this._threadUUID.remove();
	}
	
	/**
	 * Starts a transaction under the given UUID and also binds that UUID to the calling thread. A
	 * different UUID returned by startTransaction is only logged.
	 */
	public void registerMainOperationTransactionUUID(String transactionUUID) {
		if(transactionUUID!=null) {
			String transactionUUID2 = this.startTransaction(null, transactionUUID);
			if(transactionUUID2!=null && !transactionUUID2.equals(transactionUUID)) {
				Log.errorMessage("Registering main transaction generates different transactionUUID as expected!"); //$NON-NLS-1$
			}
			this._collectingTransactionUUID=transactionUUID;
			this.registerTransactionUUIDForOperation(transactionUUID);
		}else {
			Log.warning("A null transactionUUID is not a valid UUID"); //$NON-NLS-1$
		}
	}
	
	/**
	 * A UUID that does not match the collecting one only logs a warning; no transaction is
	 * stopped.
	 */
	public void deregisterMainOperationTransactionUUID(String collectingTransactionUUID) {
		if(ObjectUtils.equalsSafely(this._collectingTransactionUUID, collectingTransactionUUID)) {
			this._collectingTransactionUUID = null;
			this.stopTransaction(null);
			this.unregisterTransactionUUIDForOperation(collectingTransactionUUID);
		}else {
			Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. " //$NON-NLS-1$
					+ "The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!", collectingTransactionUUID, this._collectingTransactionUUID); //$NON-NLS-1$
		}
	}
	

	/**
	 * Meant for try-with-resources. close() restores the saved value rather than true, so nested
	 * handles unwind correctly. For example, an inner handle closing inside an outer one leaves
	 * loading disabled until the outer one closes.
	 */
	public MDFAutoCloseable execWithDynamicLoadDisabled() {
	    return new MDFAutoCloseable() {
	        boolean savedDynamicLoadEnabled;
	        {
	            savedDynamicLoadEnabled = _dynamicLoadEnabledThreadLocal.get();
	            _dynamicLoadEnabledThreadLocal.set(false);
	        }
	        @Override
	        public void close() {
	        	_dynamicLoadEnabledThreadLocal.set(savedDynamicLoadEnabled);
	        }
	    };
	}

	
	public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads() {
	    return new MDFAutoCloseable() {
	        boolean savedDynamicLoadEnabledGlobal;
	        {
	            savedDynamicLoadEnabledGlobal = _dynamicLoadEnabled;
	            _dynamicLoadEnabled= false;
	        }
	        @Override
	        public void close() {
	        	_dynamicLoadEnabled = savedDynamicLoadEnabledGlobal;
	        }
	    };
	}

	public boolean isDynamicLoadEnabled() {
		return _dynamicLoadEnabled && _dynamicLoadEnabledThreadLocal.get();
	}
	
	/**
	 * Extended move counts as disabled while rightsChecked is true. Callers holding
	 * _extendedMoveSync run one at a time. The previous value is restored in finally, even when
	 * the callable throws.
	 */
	public <T_Result, T_CallException extends Exception>
	T_Result runWithDisabledExtendedMove(ICallable<T_Result, T_CallException> callable)
			throws T_CallException 
	{
		synchronized (this._extendedMoveSync) {
			// remember the previous state:
			boolean rightsChecked = getOutermostPackageStates().rightsChecked;
			try {
				getOutermostPackageStates().rightsChecked = true;
				return callable.call();
			}finally {
				getOutermostPackageStates().rightsChecked = rightsChecked;
			}
		}		
	}
	
	public MDFAutoCloseable execAsReload() {
		return new MDFAutoCloseable() {
			private boolean savedDuringDynamicReload;
			{
				this.savedDuringDynamicReload = _duringDynamicReload;
				_duringDynamicReload = true;
			}
	        @Override 
	        public void close() { 
	        	_duringDynamicReload=this.savedDuringDynamicReload;
	        }
	    };
	}
	
	public MDFAutoCloseable execAsUnload() {
		return new MDFAutoCloseable() {
			private boolean savedDuringDynamicUnload;
			{
				this.savedDuringDynamicUnload = _duringDynamicUnload;
				_duringDynamicUnload = true;
			}
	        @Override 
	        public void close() { 
	        	_duringDynamicUnload=this.savedDuringDynamicUnload;
	        }
	    };
	}

	public boolean isInReload() {
		return this._duringDynamicReload;
	}

	public boolean isInUnload() {
		return this._duringDynamicUnload;
	}

	
	/**
	 * Disables the extended move until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithDisabledExtendedMove() {
		return new MDFAutoCloseable() {
			
			private boolean savedRightsChecked;

			{
				this.savedRightsChecked = getOutermostPackageStates().rightsChecked;
				getOutermostPackageStates().rightsChecked = true;
			}

	        @Override 
	        public void close() { 
	        	getOutermostPackageStates().rightsChecked=this.savedRightsChecked;
	        }
		};
        
	}

	/**
	 * Sets cacheEnabled to false until the handle is closed, then restores the previous value.
	 */
	public MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation() {
		return new MDFAutoCloseable() {
			
			private boolean savedCacheEnabled;

			{
				this.savedCacheEnabled = getOutermostPackageStates().cacheEnabled;
				getOutermostPackageStates().cacheEnabled = false;
			}

	        @Override 
	        public void close() { 
	        	getOutermostPackageStates().cacheEnabled = this.savedCacheEnabled;
	        }
		};
        
	}
	
	/**
	 * A true rightsChecked state means extended move is disabled.
	 */
	public boolean isExtendedMoveDisabled() {
		return getOutermostPackageStates().rightsChecked;
	}
	@Override
	public Class<?> mdfGetInterfaceClass() {
		return null;
	}

	@Override
	public RefPackage refImmediatePackage() {
		return null;
	}

	@Override
	public RefPackage refOutermostPackage() {
		return null;
	}

	public String getTransactionUUID() {
		return _transactionUUID;
	}

	public String getCollectingTransactionUUID() {
		return this._collectingTransactionUUID;
	}

	
	public void setAccessCacheProvider(IAccessCacheProvider accessCacheProvider) {
		_threadLocalAccessCacheProvider.set(accessCacheProvider);		
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without further locking.
	 */
	public MDFRefusedActionEvent[] getLastActionRefusedEvents() {
		synchronized (_lastActionRefusedEvents) {
			return _lastActionRefusedEvents.toArray(
					new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
		}
	}

	public void setSyncContainers(boolean syncContainers) {
		if(this.isSyncContainers()!=syncContainers) {
			if(syncContainers) {
				this._syncContainers.set(this._syncContainers.get()-1);
			}else {
				this._syncContainers.set(this._syncContainers.get()+1);
			}			
		}
	}

	/**
	 * Adds flags to the current set via combineFlags, starting from the initial value 2.
	 */
	public void addObjectStatusFlagConsideredForUndo(int objectStatusFlagConsideredForUndo) {
		_objectStatusFlagConsideredForUndo = ObjectFlagUtil.combineFlags(
				this._objectStatusFlagConsideredForUndo, objectStatusFlagConsideredForUndo);
	}
	
	public int getObjectStatusFlagConsideredForUndo() {
		return _objectStatusFlagConsideredForUndo;
	}
	
	/**
	 * Replaces the current flags: they are combined with 0, not with the previous value.
	 */
	public void setObjectStatusFlagConsideredForUndo(int objectStatusFlagConsideredForUndo) {
		_objectStatusFlagConsideredForUndo = ObjectFlagUtil.combineFlags(
				0, objectStatusFlagConsideredForUndo);
	}

	public void clearBranchesUuid2NameMap() {
		this._branchesUuid2name.clear();
	}
	

	/**
	 * Created lazily in a new UUID-named subfolder, so each instance gets its own directory.
	 */
	public File getRichTextWorkspaceDirectory() {
		if(this._richTextWorkspaceDirectory==null) {
			this._richTextWorkspaceDirectory = WorkBenchWorkspaceHelper
					.getWorkspaceFolderAsFile("richtexts/"+UUIDFactory.createUUID(), false); //$NON-NLS-1$
		}
		return _richTextWorkspaceDirectory;
	}
	
	/**
	 * Closes the database connection of the current directory only when it exists and differs from
	 * the new one. The field is switched before any copy or merge, so a failure below still leaves
	 * the new directory set. Copy errors are rethrown wrapped in MDFRuntimeException.
	 */
	public void forceSetRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean copyExistingData) {
		if(this._richTextWorkspaceDirectory!=null && this._richTextWorkspaceDirectory.exists()
				&& !this._richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)){
			MDFRichTextLocalDataBaseManager.closeConnection(_richTextWorkspaceDirectory);
		}
		File old = this._richTextWorkspaceDirectory;
		this._richTextWorkspaceDirectory = richTextWorkspaceDirectory;
		if(copyExistingData 
				&& old!=null && old.exists()
				&& MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(old)) {

			try {
				// A missing target is created and filled with a full copy. A target that already
				// holds a rich-text database is merged instead of overwritten. Any other existing
				// target gets the copy on top of its content.
				if(!richTextWorkspaceDirectory.exists()) {
					richTextWorkspaceDirectory.mkdirs();
					FileUtil.copyDir(old, richTextWorkspaceDirectory, true);
				}else {
					if(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(richTextWorkspaceDirectory)) {
						MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(old, this);
					}else {
						FileUtil.copyDir(old, richTextWorkspaceDirectory, true);
					}
				}
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}
	}
	
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
		setRichTextWorkspaceDirectory(richTextWorkspaceDirectory, false);
	}


	
}
