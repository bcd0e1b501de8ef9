package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almeRel.FilteredMap;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
        ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

    /**
     * close() here declares no checked exception, so it can be used in try-with-resources without
     * a catch clause.
     */
    public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {

        @Override
        public void close();

        /**
         * This command is used to write the current x-time slice
         *
         * @throws MDFCommitTimeSliceException
         */
        public void commit() throws MDFCommitTimeSliceException;

        /**
         * This command is used to write the current x-time slice
         *
         * @param modelSequence The model sequence of the data store e.g. the version, changeset or ...
         * @throws MDFCommitTimeSliceException
         */
        public void commit(int modelSequence) throws MDFCommitTimeSliceException;
    }

    /**
     * perform automatic cleanup, i.e. inside a try-with-resources
     */
    public interface MDFAutoCloseable extends AutoCloseable {

        void close();
    }

    private String _newXmiidPrefix = "a";

    private XMI11WriterSAX2 _xmiWriter;
    private XMI11ReaderSAX2 _xmiReader;

    /**
     * the undo manager for this repository
     */
    private MDFUndoManager _undoManager = null;

    /**
     * a cache for: UUID -&gt; MDFObject
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

    private MDFMemoryHighWatermark _memoryHighWatermark = null;

    // the database access to load and store objects
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * a list of objects implementing the IMDFOperationStartedFinishedListener
     * interface
     */
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

    /**
     * the metamodel metadata, provides the default value handler
     */
    private IMDFMetamodelMetadata _metaData;

    @Override
    public XMI11ReaderSAX2 getXMIReader() {
        // Created lazily from an empty name and linked back to this repository.
        // clearXmiReaderWriter forces a fresh instance on next use.
        if (_xmiReader == null) {
            _xmiReader = (XMI11ReaderSAX2) getXMIReader("");
            _xmiReader.repository = this;
        }
        return _xmiReader;
    }

    @Override
    public XMI11WriterSAX2 getXMIWriter() {
        if (_xmiWriter == null) {
            _xmiWriter = (XMI11WriterSAX2) getXMIWriter("");
            _xmiWriter.repository = this;
        }
        return _xmiWriter;
    }

    @Override
    public void clearXmiReaderWriter() {
        _xmiReader = null;
        _xmiWriter = null;
    }

    @Override
    public boolean isDelayedCheckout() {
        // Delayed checkout needs both the state flag and a database that reports branch support.
        return getOutermostPackageStates().delayedCheckout && (getDB() != null && getDB().getDatabaseSupportKnowledge().hasBranchSupport());
    }

    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        // Created on first use. Duplicates are not filtered, so a listener added twice stays
        // registered once after a single remove.
        if (_operationStartedFinishedListener == null)
            _operationStartedFinishedListener = new ArrayList<>(2);

        _operationStartedFinishedListener.add(listener);
    }

    public void removeOperationStartedFinishedListener(
            IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener != null)
            _operationStartedFinishedListener.remove(listener);
    }

    public boolean isInCleanupState() {
        // The cleanup state is the readOnly flag of the package states.
        return getOutermostPackageStates().readOnly;
    }

    public void checkFreeMemoryForArtifactCreation(long newArtifactSize) {
        // Without a watermark no memory check is made.
        if (_memoryHighWatermark != null)
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(newArtifactSize);
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark) {
        _memoryHighWatermark = memoryHighWatermark;
    }

    public long getAllObjectsCount() {
        return _uuid2element.getAllObjectsCount();
    }


    private long _allObjectsCountStatic = 0;

    /**
     * This is a stored value set from outside, not derived from the uuid cache like
     * getAllObjectsCount.
     */
    public long getAllObjectsCountStatic() {
        return _allObjectsCountStatic;
    }

    public void setAllObjectsCountStatic(long static_count) {
        _allObjectsCountStatic = static_count;
    }

    public long getLoadedObjectsCount() {
        return _uuid2element.getLoadedObjectsCount();
    }

    public void setNewXmiidPrefix(String prefix) {
        _newXmiidPrefix = prefix;
    }

    // all container types registered during an operation. At the end, each of their instances is cast to the root type to find invalid objects created.
    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = new HashSet<>();

    /**
     * registers a container type whose instances are checked against its root type when the operation finishes
     */
    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> destinationRootType) {
        // The operation check applies only when an undo manager exists. Without one, registration
        // is accepted at any time.
        if ((_undoManager != null) && !hasOpenOperation())
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!");

        // checkForInvalidContainerTypes nulls the set after each run, so it is recreated on the
        // next registration.
        if (_containerTypesToCheckInOperationFinished == null)
            _containerTypesToCheckInOperationFinished = new HashSet<>();
        _containerTypesToCheckInOperationFinished.add(destinationRootType);
    }

    private void checkForInvalidContainerTypes() {
        // Each instance of every registered type is cast to that type's root type. The set is
        // cleared in finally even if a cast throws, so each registration is checked at most once.
        if (_containerTypesToCheckInOperationFinished != null)
            try {
                for (MContainerType<?> containerType : _containerTypesToCheckInOperationFinished) {
                    for (MContainerInstance containerInstance : containerType.mdfGetInstances())
                        containerInstance.castTo(containerType.mdfGetRootType());
                }
            } finally {
                _containerTypesToCheckInOperationFinished = null;
            }
    }

    /**
     * store relation between arbitrary object and owning AUTO_VALUE object so that we can later resolve auto values. relations are stored as [AutoValue, MDFObject, FeatureName]
     */
    private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;

    /**
     * list of external class that can provide auto values
     */
    private Set<IMDFAutoValueSetter> _autoValueSetters;

    public void enlistAutoValueSet(MDFTag autoValue, MDFObject object, String attributeName) {
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<>();
        }
        Map<MDFObject, List<String>> obj2attr = _autoValue2MDFObjectsAutoValueAttribute.get(autoValue);
        if (obj2attr == null) {
            obj2attr = new HashMap<>();
            _autoValue2MDFObjectsAutoValueAttribute.put(autoValue, obj2attr);
        }
        List<String> attributes = obj2attr.get(object);
        if (attributes == null) {
            attributes = new ArrayList<>(1);
            obj2attr.put(object, attributes);
        }
        // The same attribute may be listed twice for one object. Every setter is then called once
        // per listing.
        attributes.add(attributeName);
    }

    protected void processAutoValues() {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> obj2attr_entry : _autoValue2MDFObjectsAutoValueAttribute.entrySet()) {
                final MDFTag avObject = obj2attr_entry.getKey();
                for (Map.Entry<MDFObject, List<String>> attr_entry : obj2attr_entry.getValue().entrySet()) {
                    final MDFObject object = attr_entry.getKey();
                    // Objects removed since enlistment are skipped. Each remaining attribute is
                    // passed to every registered setter.
                    if (!object.refIsRemoved()) {
                        for (String attributeName : attr_entry.getValue()) {
                            for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(object, attributeName, avObject);
                            }
                        }
                    }
                }
            }
        }
        // Clearing happens only after all setters have run. Enlistments made later start a new
        // map.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    public Collection<IMDFAutoValueSetter> getAutoValueSetters() {
        ensureAutoValueSettersInitialized();
        return _autoValueSetters;
    }

    private void ensureAutoValueSettersInitialized() {
        if (_autoValueSetters == null) {
            // The set is assigned before the lookup. Without an activator, for example outside
            // OSGi, it stays empty and no auto values are set. A failing lookup is not retried
            // either.
            _autoValueSetters = new HashSet<>();
            if (MDFActivator.getDefault() != null) {
                // fetch the auto value setter service
                try (IShortTermedServiceUse<IMDFAutoValueSetter> serviceUse = new MandatoryOSGiServiceUse<>(getClass(),
                        IMDFAutoValueSetter.class)) {
                    IMDFAutoValueSetter autoValueSetter = serviceUse.getService();
                    _autoValueSetters.add(autoValueSetter);
                }
            }
        }
    }

    @Override
    public boolean isVolatileAttribute(String attributeName) {
        if (MDFObjectImpl.getVolatileAttributeNames().contains(attributeName))
            return true;
        return getBridge().isVolatileAttribute(attributeName);
    }

    /**
     * @param identifier
     * @param uuid
     * @param iD
     * @param outermostPackage
     * @return a MDFObject proxy or a resolving proxy for a given object specified by the identfier, the uuid, the iD and the outermost package.
     */
    public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String iD, MDFOutermostPackageImpl outermostPackage) {
        // 1 yields a no-read-access proxy and 2 a regular object proxy. Any other identifier
        // throws, naming uuid and xmi id.
        if (identifier == 1) {
            return outermostPackage.createNoReadAccessProxy(uuid, iD);
        } else if (identifier == 2) {
            return outermostPackage.createMDFObjectProxy(uuid, iD);
        } else {
            throw new RuntimeException(MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}", uuid, iD, identifier));
        }

    }

    private Set<MDFObject> _newlyCreatedArtifacts = null;

    void registerNewArtifactForMarkerAttributeReset(MDFObject newArtifact) {
        // if marker attributes are not active, no need to register anything here
        if (isMarkerAttributeSettingEnabled(null)) {
            if (_newlyCreatedArtifacts == null)
                _newlyCreatedArtifacts = new HashSet<>();

            _newlyCreatedArtifacts.add(newArtifact);
        }
    }

    private void resetMarkerAttributesForNewArtifacts() {
        // The finally clears the registered artifacts on every path, including the early return
        // below. Artifacts registered while the undo manager is not executing are dropped, not
        // kept for a later run.
        try {
            // only reset while the undo manager is executing
            if ((_undoManager == null) || !_undoManager.isExecuting())
                return;
            // do not reset while marker removal is disabled
            if ((!getOutermostPackageStates().validating) && (_newlyCreatedArtifacts != null)) {
                // Resetting markers on new objects is not itself recorded as a change while this
                // scope is open.
                try (MDFAutoCloseable disableChangeDocumentation = execWithChangeDocumentationDisabled()) {

                    for (MDFObject newObject : this._newlyCreatedArtifacts) {
                        // skip removed objects and objects of illegal model changes
                        if (!newObject.mdfIsRemoved() && ((_database == null) || !_database.isNoNewObjectIfIllegalModelChange(newObject))) {
                            for (MarkerAttributeTag tag : repository.getMarkerAttributeTags()) {
                                if (tag.isResetOnNew())
                                    newObject.mdfResetAllMarkerAttributes(tag.getMarker());
                            }
                        }
                    }

                }
            }
        } finally {
            // always clean
            _newlyCreatedArtifacts = null;
        }
    }

    /**
     * the marker attribute tags of this repository; none by default
     */
    @Override
    public Set<MarkerAttributeTag> getMarkerAttributeTags() {
        // By default there are no tags, so resetMarkerAttributesForNewArtifacts resets nothing.
        return Collections.emptySet();
    }

    @Override
    public MarkerAttributeTag getMarkerTag(String tag) {
        return null;
    }

    /**
     * possibility to disable marker attributes
     */
    private ThreadLocal<Boolean> _disableAllMarkerSetting = new BooleanThreadLocal(false);

    private ThreadLocal<Boolean> _disableDefaultAttributeMarkerSetting = new BooleanThreadLocal(false);
    private ThreadLocal<Boolean> _disableChangedMarkerSetting = new BooleanThreadLocal(false);

    public MDFAutoCloseable execWithDisabledMarkerAttributeSetting() {
        // The flag is a ThreadLocal, so only the calling thread stops setting markers. close()
        // restores the previous value rather than false, so nested scopes unwind correctly.
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableAllMarkerSetting.set(_oldValue);
            }

            // _oldValue is declared before the initializer block, and field initializers and
            // instance blocks run in textual order. The previous value is therefore captured
            // before it is set to true. Swapping the two would make close() restore true instead
            // of the caller's value.
            private boolean _oldValue = _disableAllMarkerSetting.get();
            {
                _disableAllMarkerSetting.set(true);
            }
        };
    }

    public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableDefaultAttributeMarkerSetting.set(_oldValue);
            }

            private boolean _oldValue = _disableDefaultAttributeMarkerSetting.get();
            {
                _disableDefaultAttributeMarkerSetting.set(true);
            }
        };
    }

    public MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableChangedMarkerSetting.set(_oldValue);
            }

            private boolean _oldValue = _disableChangedMarkerSetting.get();
            {
                _disableChangedMarkerSetting.set(true);
            }
        };
    }

    /**
     * sets the validating state to true, which disables the marker attribute reset of newly created artifacts
     */
    public MDFAutoCloseable execWithDisabledMarkerRemovalSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                getOutermostPackageStates().validating = _oldValue;
            }

            // Same capture-then-set order as the other scopes. While open, validating is true,
            // which makes resetMarkerAttributesForNewArtifacts skip the reset.
            private boolean _oldValue = getOutermostPackageStates().validating;
            {
                getOutermostPackageStates().validating = true;
            }
        };
    }

    public boolean isMarkerAttributeSettingEnabled(String tag) {
        if (_disableAllMarkerSetting.get()) {
            return false;
        }
        // Only the exact tags "ChangedMarker" and "DefaultMarker" consult their own flags. Any
        // other tag, including null, is governed by the global flag and the database alone.
        if ("ChangedMarker".equals(tag) && this._disableChangedMarkerSetting.get()) {
            return false;
        }
        if ("DefaultMarker".equals(tag) && this._disableDefaultAttributeMarkerSetting.get()) {
            return false;
        }
        // If there is no database or no support knowledge, marker setting counts as supported.
        if ((_database != null) && (_database.getDatabaseSupportKnowledge() != null) && !_database.getDatabaseSupportKnowledge().hasMarkerAttributeSupport()) {
            return false;
        }
        return true;
    }

    /**
     * Enable the marker attribute setting.
     */
    public MDFAutoCloseable execWithMarkerAttributeSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // Marker attribute setting is tracked in the closed flag of the package states.
                // isMarkerAttributeSetting reads the same flag.
                getOutermostPackageStates().closed = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().closed;
            {
                getOutermostPackageStates().closed = true;
            }
        };
    }

    public boolean isMarkerAttributeSetting() {
        return getOutermostPackageStates().closed;
    }

    public Object getDefaultValue(MDFObject object, String attributeName) {

        // don't create default values while default value services are disabled
        if ((object != null) && (attributeName != null) && !getOutermostPackageStates().committing) {
            // check attribute type
            Class<?> attributeType = null;
            try {
                // An unknown feature name raises IllegalArgumentException. It is turned into a
                // null default, so the three-argument overload is never reached.
                attributeType = object.mdfGetFeatureType(attributeName);
            } catch (IllegalArgumentException e) {
                // no such feature, ignore
                return null;
            }
            return getDefaultValue(object, attributeName, attributeType);
        }

        return null;
    }

    public Object getDefaultValue(MDFObject object, String attributeName,
                                  Class<?> attributeType) {

        // don't create default values while default value services are disabled
        if ((object != null) && (attributeName != null) && !getOutermostPackageStates().committing) {
            // only for the default metamodel
            if ((getBridge() != null) && getBridge().getMetamodelIdentifier().isDefault()) {
                // The handler is cached once found. While the metadata returns null, the lookup is
                // repeated on every call. _metaData must be set before a default-metamodel bridge
                // asks for defaults.
                if (_defaultValueHandler == null) {
                    _defaultValueHandler = _metaData.getDefaultValueHanlder(this);
                }
                if (_defaultValueHandler != null) {
                    return _defaultValueHandler.getDefaultValue(object, attributeName, attributeType);
                }
            }
        }

        return null;
    }

    /**
     * cache for the default value handler
     */
    private IDefaultValueHandler _defaultValueHandler = null;

    /**
     * This can be used to disable default value services.
     */
    public MDFAutoCloseable execWithDisabledDefaultValueServices() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // The committing flag doubles as the switch for default value services. Both
                // getDefaultValue variants return null while it is set.
                getOutermostPackageStates().committing = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().committing;
            {
                getOutermostPackageStates().committing = true;
            }
        };
    }

    public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result object, boolean autoCreate) {
        checkTimeSliceActive();
        return _timeSliceHandler.getShadowArtifact(object, autoCreate);
    }

    private MDFTimeSliceHandler _timeSliceHandler = null;

    @Override
    public void enableTimeSliceMode(long modelSequence) {
        // A second call while a handler exists is ignored, including its model sequence and mode.
        if (!isTimeSliceActive())
            _timeSliceHandler = new MDFTimeSliceHandler(modelSequence);
    }

    public void enableTimeSliceMode(long modelSequence, boolean parallelWrite) {
        if (!isTimeSliceActive())
            _timeSliceHandler = new MDFTimeSliceHandler(modelSequence, parallelWrite ? MDFTimeSliceHandler.TimeSliceMode.PARALLEL_WRITE : MDFTimeSliceHandler.TimeSliceMode.SEQUENTIAL_WRITE);
    }

    @Override
    public boolean reserveExistingModelSequence(long modelSequenceNumber,
                                                String artifactSequenceOwner) {
        checkTimeSliceActive();
        // A non-null result from the handler means the reservation succeeded.
        if (_timeSliceHandler.reserveExistingModelSequence(modelSequenceNumber, artifactSequenceOwner) != null)
            return true;
        return false;
    }

    @Override
    public void reserveExistingModelSequence(long existingModelSequenceNumber) {
        checkTimeSliceActive();
        _timeSliceHandler.reserveExistingModelSequence(existingModelSequenceNumber);
    }

    @Override
    public long getTimeSliceForReservationOwnerId(String artifactSequenceOwner) {
        checkTimeSliceActive();
        return _timeSliceHandler.getTimeSliceForReservationOwnerId(artifactSequenceOwner);
    }

    @Override
    public void removeReservationOwnerId(String artifactSequenceOwner) {
        checkTimeSliceActive();
        _timeSliceHandler.removeReservationOwnerId(artifactSequenceOwner);
    }

    @Override
    public boolean isTimeSliceActive() {
        if (_timeSliceHandler != null)
            return true;
        return false;
    }

    public void checkTimeSliceActive() {
        if (!isTimeSliceActive())
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceMode(boolean isReadTransaction, long modelSequenceNumber) {
        // A read request inside an open read transaction is rejected. Any other nesting falls
        // through to the branch below and joins the outer transaction.
        if (isReadTransaction && hasOpenTimeSliceReadTransaction())
            throw new MDFInvalidTimeSliceException("Time slice write transaction could not be executed inside a time slice read transaction!");
        // No nested transaction is opened here. A DefaultTimeSliceTransaction is returned so the
        // caller still has an object to close in try-with-resources.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            return new DefaultTimeSliceTransaction();
        } else {
            if (isReadTransaction) {
                return execWithTimeSliceWrite(modelSequenceNumber);
            } else {
                return execWithTimeSliceRead(modelSequenceNumber);
            }
        }
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceRead() {
        // -1L is passed as the model sequence when the caller gives none.
        return execWithTimeSliceRead(-1L);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long modelSequence) {
        checkTimeSliceActive();
        // Unlike execWithTimeSliceMode, this throws on any nesting, read or write.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
        }
        return _timeSliceHandler.execWithTimeSliceRead(modelSequence);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite() {
        return execWithTimeSliceWrite(-1L);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long modelSequence) {
        checkTimeSliceActive();
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
        }
        return _timeSliceHandler.execWithTimeSliceWrite(modelSequence);
    }

    public void commitTimeSlice() throws MDFCommitTimeSliceException {
        checkTimeSliceActive();

        // Without an open write transaction the commit does nothing and does not throw.
        if (repository.hasOpenTimeSliceWriteTransaction()) {
            _timeSliceHandler.commit();
        }
    }

    public void commitTimeSlice(long modelSequenceNumber) throws MDFCommitTimeSliceException {
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            _timeSliceHandler.commit(modelSequenceNumber);
        }
    }

    public boolean mdfSupportsTimeSlice() {
        return false;
    }

    public boolean isAllowedReadOnlyChange() {
        // While the flag is false, the system property "allowFactorySettingModification" is read
        // on each call. Once it is true, the flag stays true until an enclosing
        // execWithAllowedReadOnlyChange scope restores its captured value.
        if (!getOutermostPackageStates().rollingBack)
            getOutermostPackageStates().rollingBack = Boolean.getBoolean("allowFactorySettingModification");
        return getOutermostPackageStates().rollingBack;
    }

    // allow factory setting modifications
    public MDFAutoCloseable execWithAllowedReadOnlyChange() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                getOutermostPackageStates().rollingBack = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().rollingBack;
            {
                getOutermostPackageStates().rollingBack = true;
            }
        };
    }

    /**
     * marks the repository as merging until closed
     */
    public MDFAutoCloseable execWithIsMerging() {
        return execWithIsMerging(true);
    }

    /**
     * sets the merging state to the given value until closed
     */
    public MDFAutoCloseable execWithIsMerging(boolean isMerging) {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // The merging state is kept in the modified flag of the package states. close()
                // puts back the value seen when the scope opened.
                getOutermostPackageStates().modified = previousMerging;
            }

            private boolean previousMerging = getOutermostPackageStates().modified;
            {
                getOutermostPackageStates().modified = isMerging;
            }
        };
    }

}
