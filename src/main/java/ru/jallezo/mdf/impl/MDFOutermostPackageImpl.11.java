package ru.jallezo.mdf.impl;

import vellavex.authentication.ILogin;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefObject;

import almeRel.FilteredMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * Outermost package of a model: holds the UUID and XMI id lookup maps, per-thread behaviour flags
 * and lazily discovered OSGi services.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation,
        MDFOutermostPackage, IModelSequenceProvider {

    /**
     * Narrows close to throw no checked exception, so try-with-resources needs no catch.
     */
    public interface MDFAutoCloseable extends AutoCloseable {
        @Override
        public void close();
    }

    /**
     * Filled lazily on first call of getMDFNameProviders.
     */
    private Set<IMDFNameProvider> _mdfNameProviders;

    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();

    final private ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));
    final private ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));

    /**
     * Validity flag of the model. Set to false once the model references have been detached.
     */
    private boolean _valid = true;

    /** Cache for class names -> proxy */
    private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>();

    /**
     * Whether rich text reloading is enabled for the current thread.
     */
    private final ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private final ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private ThreadLocal<Boolean> _isMergeOfRichTextDataBasesEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private ThreadLocal<Boolean> _isRunningWithEnsuredContext = new BooleanThreadLocal(Boolean.FALSE);

    private IMDFModelBridge<?, ?, ?> _modelBridge;

    /**
     * Nesting depth of disabled structured sync checks for the current thread; 0 means checking is
     * on.
     */
    private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCounterThreadLocal();

    /** Cache for container type names -> container types */
    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>(
            this, new TimeSliceHashMap<String, MContainerType<?>>(this, String.class, MContainerType.class));

    /** Cache for client access data */
    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

    private IMDFScopeHandler _mdfScopeHandler;

    private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

    /**
     * Guards _possibleFileChanges between marking and analysis.
     */
    private Object _changedFilesLock = new Object();
    private Collection<MDFFile2> _possibleFileChanges = new HashSet<MDFFile2>();

    private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
    /**
     * Null until first needed; then maps each structured sync identifier to its checker.
     */
    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    private IDefaultValueHandler _defaultValueHandler = null;
    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

    protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();

    private Map<String, MContainerInstance<?>> _containerInstances = 
        new TimeSliceSensitiveMap<String, MContainerInstance<?>>(this, 
            new TimeSliceHashMap<String, MContainerInstance<?>>(this, String.class, MContainerInstance.class));
    
    /**
     * Non-null only while check-in states and locks are being recorded; wrappers are forwarded to
     * it then.
     */
    IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
    
    
    private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(Boolean.FALSE);
    
    private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(Boolean.FALSE);
    
    // Time slice management
    private MDFTimeSliceHandler _timeSliceHandler = null;
    
    /**
     * Marks a file as possibly changed. Ignored when there is no file manager.
     */
    public void markFileAsChanged(MDFFile2 file) {
        // Without a file manager marks are dropped, not queued for later.
        if (getFileManager() == null)
            return;
        synchronized (_changedFilesLock) {
            _possibleFileChanges.add(file);
        }
    }

    /**
     * Checks the files marked as possibly changed for newer documents in the repository.
     */
    private void analyzeChangedFiles() {
        if (_fileAnalysisDisabled.get()) {
            return;
        }
        // All checks and the swap of the pending set happen under the same lock as
        // markFileAsChanged, so a file marked during the check lands in the new set, not the one
        // being analysed.
        synchronized (_changedFilesLock) {
            if (getDB().getContext() == null) {
                return;
            }
            if (!getDB().isConnected()) {
                return;
            }
            IMDFFileManager fileManager = getFileManager();
            if (fileManager == null) {
                return;
            }
            ILogin loginInfo = getDB().getLoginInfo();
            // Logins of type 0 skip the check; a missing login does not.
            if (loginInfo != null && loginInfo.getType() == 0) {
                return;
            }
            if (!_possibleFileChanges.isEmpty()) {
                try {
                    fileManager.checkForNewerDocumentsAvailableInReposiotry(_possibleFileChanges);
                }
                finally {
                    // A fresh set is assigned instead of clearing the old one, so the collection
                    // handed to the file manager is never emptied under it. Because this runs in
                    // finally, pending marks are dropped even when the check throws.
                    _possibleFileChanges = new HashSet<MDFFile2>();
                }
            }
        }
    }

    @Override
    public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(
            ICallable<T_Result, T_Exception> callable) throws T_Exception {
        // The previous value is restored instead of FALSE, so an outer disabled section stays
        // disabled after a nested call returns.
        Boolean previousValue = this._fileAnalysisDisabled.get();
        this._fileAnalysisDisabled.set(Boolean.TRUE);
        try {
            T_Result result = callable.call();
            return result;
        }
        finally {
            this._fileAnalysisDisabled.set(previousValue);
        }
    }

    /**
     * The flag is per thread, so the returned object must be closed on the thread that created it.
     * Closing again just restores the same saved value.
     */
    public MDFAutoCloseable execWithDisabledFileAnalysis() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _fileAnalysisDisabled.get();
                _fileAnalysisDisabled.set(Boolean.TRUE);
            }

            @Override
            public void close() {
                _fileAnalysisDisabled.set(previousValue);
            }
        };
    }

    public boolean isFileAnalysisDisabled() {
        return _fileAnalysisDisabled.get();
    }

    public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _flushingRichTextsDisabled.get();
                _flushingRichTextsDisabled.set(Boolean.TRUE);
            }

            @Override
            public void close() {
                _flushingRichTextsDisabled.set(previousValue);
            }
        };
    }

    public boolean isFlushingOfBendingRichtextsDisabled() {
        return _flushingRichTextsDisabled.get();
    }
    
    public MDFObject getLinkedValue(String type, String featureIDName, Object valueKey) {
        MDFClass mClass = this._className2Proxy.get(type);
        // The class proxy is resolved once per type name and cached. asSubclass throws
        // ClassCastException when the local name resolves to a class that is not an MDFObject.
        if (mClass == null) {
            // class does not exist in model
            // this implies that it cannot be in the cache
            Class<? extends MDFObject> clazz = repository.getXMIReader().getClass4LocalName(type)
                    .asSubclass(MDFObject.class);
            mClass = this.getMetaObjectProxyFromInterface(clazz);
            this._className2Proxy.put(type, mClass);
        }
        
        Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
        MDFObject found = map.get(valueKey);

        // A shadow object is mapped back to its original. If the time slice handler knows no
        // original, the shadow itself is returned.
        if (found != null && isTimeSliceActive() && ((IShadowableObject) found).isShadowObject()) {
            // map a shadow object back to its original, if there is one
            MDFObject original = (MDFObject) _timeSliceHandler.getOriginalForShadow((IShadowableObject) found);
            if (original == null) {
                return found;
            }
            return original;
        }
        
        return found;
    }

    public void registerLinkedValue(String type, String featureIDName, Object valueKey, MDFObject value) {
        MDFClass mClass = this._className2Proxy.get(type);
        if (mClass == null) {
            // class does not exist in model
            // this implies that it cannot be in the cache
            // we have to register it!
            Class<? extends MDFObject> clazz = repository.getXMIReader().getClass4LocalName(type)
                    .asSubclass(MDFObject.class);

            mClass = this.getMetaObjectProxyFromInterface(clazz);
            this._className2Proxy.put(type, mClass);
        }

        Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
        
        map.put(valueKey, value);
    }

    /**
     * Nothing to remove when the type was never resolved, because registering always caches the
     * type's proxy first.
     */
    public void unregisterLinkedValue(String type, String featureIDName, Object valueKey) {
        
        MDFClass mClass = this._className2Proxy.get(type);
        if (mClass != null) {
            Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
            
            map.remove(valueKey);
        }

    }

    @Override
    public boolean isInvisibleArtefact(RefObject object) {
        Collection<ServiceReference<IInvisibleArtifactDetector>> serviceReferencesCollection;
        try {
            serviceReferencesCollection = MDFActivator.getDefault()
                    .getBundle().getBundleContext().getServiceReferences(
                            IInvisibleArtifactDetector.class, null);
            // The class-based lookup returns an empty collection, never null, when no detector is
            // registered.
            for (ServiceReference serviceReference : serviceReferencesCollection) {
                IInvisibleArtifactDetector service = (IInvisibleArtifactDetector) MDFActivator.getDefault().getBundle()
                        .getBundleContext().getService(serviceReference);
                if (service != null) {
                    // The first detector that reports the object as invisible decides; the rest
                    // are not asked.
                    if (service.isInvisibleArtifact(object)) {
                        return true;
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
            Log.logException("", e);
        }
        return false;
    }

    public Collection<IInvisibleArtifactDetector> getInvisibleArtifactDetector() {
        Collection<IInvisibleArtifactDetector> serviceCollection = new ArrayList<IInvisibleArtifactDetector>();
        try {
            Collection<ServiceReference<IInvisibleArtifactDetector>> serviceReferencesCollection = MDFActivator
                    .getDefault().getBundle().getBundleContext().getServiceReferences(
                            IInvisibleArtifactDetector.class, null);
            for (ServiceReference serviceReference : serviceReferencesCollection) {
                IInvisibleArtifactDetector service = (IInvisibleArtifactDetector) MDFActivator.getDefault().getBundle()
                        .getBundleContext().getService(serviceReference);
                if (service != null) {
                    serviceCollection.add(service);
                }
            }
        } catch (InvalidSyntaxException e) {
            Log.logException("", e);
        }
        return serviceCollection;
    }

    /**
     * Any exception from the detach is logged, so operationFinished and cleanup still run
     * afterwards.
     */
    public void detachModelReferences() {
        synchronized (this) {
            operationStarted();
            try {
                try (MDFAutoCloseable closeable = execWithAuthorityManagementDisabled()) {
                    runWithNecessaryStatesForModelLoading(new ICallable<Void, Exception>() {
                        @Override
                        public Void call() throws Exception {
                            // call detachModelReferences() on all remaining MDF objects
                            for (MDFObject object : _uuid2element.values()) {
                                ((MDFObjectImpl) object).detachModelReferences();
                            }
                            // The maps are detached only after the loop above, which still
                            // iterates the values of the UUID map.
                            _uuid2element.detachModelReferences();
                            _xmiid2element.detachModelReferences();
                            _possibleFileChanges.clear();
                            // After this the container caches are null and isValid returns false;
                            // the model must not be used further.
                            _containerInstances = null;
                            _containerTypesObjects = null;
                            _valid = false;
                            _clientAccessCacheProvider.detachModelReferences();
                            _metaObjects.clear();
                            internalDetachModelReferences();
                            _summarizableListener.clear();
                            _listeners.clear();
                            _modelBridge = null;
                            // The scope handler is dereferenced without a null check, so it must
                            // be set before detaching.
                            _mdfScopeHandler.cleanup();
                            if (_defaultValueHandler != null) {
                                _defaultValueHandler.dispose();
                            }
                            // Nulled here so the later cleanup call does not dispose the handler a
                            // second time.
                            _defaultValueHandler = null;
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                Log.logException("", e);
            }
            operationFinished();
            cleanup();
        }
    }

    /**
     * Runs from both detachModelReferences and finalize, so every step must tolerate running
     * twice; the handler is nulled after dispose for that reason.
     */
    private void cleanup() {
        if (_ownershipEvaluatorServiceReference != null) {
            MDFActivator.getDefault().getBundle().getBundleContext().ungetService(_ownershipEvaluatorServiceReference);
        }
        if (modalContextTracker != null) {
            modalContextTracker.close();
        }
        if (_defaultValueHandler != null) {
            _defaultValueHandler.dispose();
        }
        _defaultValueHandler = null;
        MDFRichTextLocalDataBaseManager.closeConnection(this, false);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            cleanup();
        } finally {
            super.finalize();
        }
    }

    /**
     * Hook for subclasses, called during detach with authority management disabled, after the core
     * maps have been detached.
     */
    public void internalDetachModelReferences() {
        // do nothing
    }

    public void registerStructuredSyncChangedArtifact(MDFObject ramObject, String ramAttributeFeature, Object dbObject,
            String dbAttributeFeature, String structuredSyncIdentifier) {

        MDFUndoManager undoManager = getUndoManager();
        // Changes made while undoing are not registered for structured sync checking.
        boolean undoing = undoManager != null ? undoManager.isUndoing() : false;
        if (isStructuredSyncChecking() && !undoing) {
            IMDFStructuredSyncCheckerArtifactSet mdfStructuredSyncCheckerArtifactSet = _structuredSyncArtifactsToCheck
                    .get(structuredSyncIdentifier);
            // Sets are created lazily per identifier. An identifier with no checker gets no set,
            // so it is looked up again on every call and its artifacts are ignored.
            if (mdfStructuredSyncCheckerArtifactSet == null) {
                this.ensureStructuredSyncServices();
                IMDFStructuredSyncChecker checker = this._structuredSyncCheckers.get(structuredSyncIdentifier);
                if (checker != null) {
                    mdfStructuredSyncCheckerArtifactSet = checker.createArtifactSet();
                    _structuredSyncArtifactsToCheck.put(structuredSyncIdentifier, mdfStructuredSyncCheckerArtifactSet);
                }
            }
            if (mdfStructuredSyncCheckerArtifactSet != null) {
                // Only MDFObject or null database objects are registered; any other value is
                // silently skipped.
                if (dbObject instanceof MDFObject || dbObject == null) {
                    mdfStructuredSyncCheckerArtifactSet.registerArtifact(MDFObjectImpl
                            .getReferenceObjectForTimeSlice(ramObject), ramAttributeFeature, MDFObjectImpl
                            .getReferenceObjectForTimeSlice((MDFObject)dbObject), dbAttributeFeature);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void ensureStructuredSyncServices() {
        // Services are discovered only on first use; checkers registered later are not picked up.
        // With duplicate identifiers the last reference iterated wins.
        if (this._structuredSyncCheckers == null) {
            this._structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
            try {
                if (MDFActivator.getDefault() != null) {
                    BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
                    Collection<ServiceReference<IMDFStructuredSyncChecker>> refs = context.getServiceReferences(
                            IMDFStructuredSyncChecker.class, null);
                    if (refs != null) {
                        for (ServiceReference<IMDFStructuredSyncChecker> ref : refs) {
                            IMDFStructuredSyncChecker structuredSyncChecker = context.getService(ref);
                            _structuredSyncCheckers
                                    .put(structuredSyncChecker.getStructuredSyncIdentifier(), structuredSyncChecker);
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                // The checker map is assigned before the lookup, so after this exception later
                // calls see it as initialised and skip discovery.
                throw new MDFRuntimeException("Could not initialize structure sync service", e);
            }
        }
    }

    /**
     * A counter rather than a flag, so disabled sections nest: two nested calls raise it to 2, the
     * inner exit drops it to 1, and checking stays off until it is back at 0.
     */
    public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(
            ICallable<T_Result, T_CallException> callable) throws T_CallException {
        try {
            this._structuredSyncCheck.set(this._structuredSyncCheck.get() + 1);

            T_Result result = callable.call();
            return result;
        }
        finally {
            this._structuredSyncCheck.set(this._structuredSyncCheck.get() - 1);
        }
    }

    /**
     * Each instance raises the counter once and lowers it on close, so close exactly once and on
     * the creating thread, ideally through try-with-resources.
     */
    public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
        return new MDFAutoCloseable() {
            {
                _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
            }

            @Override
            public void close() {
                _structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
            }
        };
    }

    public boolean isStructuredSyncChecking() {
        // Only a count of exactly 0 enables checking; any other value counts as disabled.
        if (this._structuredSyncCheck.get() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasQuickAttributeAccess() {
        return false;
    }

    public boolean isValid() {
        return _valid;
    }

    /**
     * Passes the wrapper on to the check-in state and lock recording, if such recording is active.
     * @param wrapper
     */
    @Override
    public void registerMDFObjectWrapper(MDFObjectWrapper wrapper) {
        if (this._ignoreCheckInStatedAndLocksResult != null) {
            this._ignoreCheckInStatedAndLocksResult.registerMDFObjectWrapper(wrapper);
        }
    }

    public boolean isRunningWithEnsuredContext() {
        return _isRunningWithEnsuredContext.get();
    }

    @Override
    public boolean isReloadingOfEmptyRichTextsEnabled() {
        return _isReloadingOfEmptyRichTextsEnabled.get();
    }

    public boolean isReloadingOfRichTextsEnabled() {
        return _isReloadingOfRichTextsEnabled.get();
    }

    public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isReloadingOfRichTextsEnabled.get();
                // Turned off for this thread until close restores the saved value.
                _isReloadingOfRichTextsEnabled.set(false);
            }

            @Override
            public void close() {
                _isReloadingOfRichTextsEnabled.set(previousValue);
            }
        };
    }
    
    public MDFAutoCloseable execWithDisabledReloadingOfEmptyRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isReloadingOfEmptyRichTextsEnabled.get();
                _isReloadingOfEmptyRichTextsEnabled.set(false);
            }

            @Override
            public void close() {
                _isReloadingOfEmptyRichTextsEnabled.set(previousValue);
            }
        };
    }


    public boolean isMergeOfRichTextDataBasesEnabled() {
        return _isMergeOfRichTextDataBasesEnabled.get();
    }

    public MDFAutoCloseable execWithDisabledMergeOfRichTextDatabases() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isMergeOfRichTextDataBasesEnabled.get();
                _isMergeOfRichTextDataBasesEnabled.set(false);
            }

            @Override
            public void close() {
                _isMergeOfRichTextDataBasesEnabled.set(previousValue);
            }
        };
    }
    
    
    public Set<IMDFNameProvider> getMDFNameProviders() {
        if (this._mdfNameProviders == null) {
            this._mdfNameProviders = new HashSet<IMDFNameProvider>();
            try {
                if (MDFActivator.getDefault() != null) {
                    BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
                    // The name-based lookup returns null when no service matches, hence the check
                    // below.
                    ServiceReference<?>[] refs = (ServiceReference<?>[]) context.getServiceReferences(
                            IMDFNameProvider.class.getName(), null);
                    if (refs != null) {
                        for (ServiceReference<?> ref : refs) {
                            IMDFNameProvider mdfNameProvider = (IMDFNameProvider) context.getService(ref);
                            if (mdfNameProvider != null) {
                                this._mdfNameProviders.add(mdfNameProvider);
                            } else {
                                // A reference whose service cannot be obtained is logged and
                                // skipped, not treated as fatal.
                                Log.errorMessage("MDFNameProvider Service could not be provided for {0}", ref
                                        .toString());
                            }
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                // The provider set is assigned before the lookup, so after this exception later
                // calls return it as it stands instead of retrying.
                throw new MDFRuntimeException(
                        "Could not initialize mdf name service (to obtain name for elements which have no native name)",
                        e);
            }
        }
        return this._mdfNameProviders;
    }
        
    public void writeModel(File targetFile, SerializationEnvironment serializationEnvironment) throws IOException {
        // Key and lightweight mode both default to false.
        writeModel(targetFile, serializationEnvironment, false, false);
    }

    public void writeModel(final File targetFile, final SerializationEnvironment serializationEnvironment, final boolean key, final boolean lightWeight) throws IOException {
        runAuthorityManagementDisabled(new ICallable<Void, IOException>() {
            @Override
            public Void call() throws IOException {
                // FileOutputStream truncates an existing file, and try-with-resources closes the
                // stream even when writing fails.
                try (ObjectOutputStream oot = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)))) {
                    writeModelInternal(oot, serializationEnvironment, key, lightWeight, true);
                }
                return null;
            }
        });
    }

}
