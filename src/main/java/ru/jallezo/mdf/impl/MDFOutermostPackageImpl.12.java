package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;

import almeRel.FilteredMap;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
 * Abstract implementation of an MDF outermost package, including its serialization.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage,
        IModelSequenceProvider {

    private static final String BRANCH_NAME_WHEN_NO_BRANCH = "-";

    public static interface MDFAutoCloseable extends AutoCloseable {
        @Override
        void close();
    }

    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(String.class, Object.class,
            new MDFObjectAccessFilter(this), this));
    private boolean _valid = true;
    private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

    /**
     * cache of meta object proxies by class name
     */
    private Map<String, MDFClass> _className2Proxy = new HashMap<>();
    private String _modelName;
    private Map<String, String> _branchesUuid2name = new HashMap<>();

    private boolean _disableUUIDs = false;

    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap(this, new TimeSliceHashMap<>(
            this, String.class, MContainerType.class));

    private long _nextFreeNumericID = 1;

    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap(this, new TimeSliceHashMap<>(
            this, String.class, MContainerInstance.class));

    private static long SERIALVERSION_ID_OUTERMOST = 7;

    private MDFTimeSliceHandler _timeSliceHandler = null;

    @Override
    public void writeModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        writeModelInternal(out, environment, false, false, true);
    }

    @Override
    public void writeModelUnsafe(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        writeModelInternal(out, environment, false, false, false);
    }

    private void writeModelInternal(ObjectOutputStream out, SerializationEnvironment environment, boolean loadSafeBackup, boolean startSequences,
            boolean ensureReadonlyMode) throws IOException {
        if (!_valid) {
            throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
        }

        MDFAutoCloseable ptdm = null;
        if (_timeSliceHandler == null) {
            if (ensureReadonlyMode) {
                ptdm = execWithFullReadOnlyMode();
            }
        }
        try {
            MDFDefaultSerilizationWriter writer = new MDFDefaultSerilizationWriter(environment, out, this, loadSafeBackup, startSequences);

            out.writeLong(SERIALVERSION_ID_OUTERMOST);
            out.writeLong(getSerialVersionID());

            writer.writeWriterConfiguration();

            //mdf-oberste extent ebene (modell, version, uuid etc)
            writeModelInfo(out, environment);
            //save container-infos
            writeContainerInfo(environment, out);

            //write serial-version again, so that the reader can check it after the container infos
            out.writeLong(getSerialVersionID());

            //write a list of all references by xmiid & uuid to create required stubs
            internalWriteProxies(out, environment);

            //serialize the model
            if (repository.supportsReferenceIterator()) {
                internalWriteModel(writer);
            } else {
                internalWriteModel(out, environment);
            }

            //save the branches, we will need them after load
            writeMaps(out, environment);
            //save linked-with maps
            writeLinkedWithCache(out, environment);
        } finally {
            if (ptdm != null) {
                ptdm.close();
            }
        }
    }

    private void internalWriteProxies(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        if (!environment.isSerializeProxies()) {
            out.writeInt(0);
            return;
        }
        Set<? extends Map.Entry<?, ?>> entries = _xmiid2element.getInnerMap().entrySet();
        Set<AbstractMDFObjectProxy> proxies = new HashSet<>();
        for (Map.Entry<?, ?> entry : entries) {
            if (entry.getValue() instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) entry.getValue();

                proxies.add(proxy);
                continue;
            }
            //objects that are not saved themselves are written as proxies
            if (environment.isGenerateProxiesForMissingArtifacts() && !environment.getArtifactsToSave().isEmpty()) {
                MDFObject object = (MDFObject) entry.getValue();
                Set<MDFObject> savedArtifacts = environment.getArtifactsToSave().get(object.mdfGetClass());
                if (savedArtifacts != null && savedArtifacts.contains(object)) {
                    continue;
                }
                proxies.add(AbstractMDFObjectProxy.buildProxy(environment.getProxyTypeProvider().getProxyType(object), object.getUUID(),
                        object.getXMIID()));
            }
        }
        out.writeInt(proxies.size());
        for (AbstractMDFObjectProxy proxy : proxies) {
            out.writeShort(proxy.getSerializationIdentifier());
            out.writeUTF(proxy.getUuid());
            out.writeUTF(proxy.getXmiid());
        }
    }

    private void writeLinkedWithCache(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        if (_linkedWithCacheByAttribute == null || environment.isMergeModel()) { //mergeModel does not store linkedWithCacheInfo
            out.writeBoolean(false);
            return;
        } else {
            out.writeBoolean(true);
        }
        Set<Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attributes = _linkedWithCacheByAttribute.entrySet();

        out.writeInt(attributes.size());
        for (Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>> attrib : attributes) {
            out.writeUTF(attrib.getKey());
            Set<Map.Entry<RefClass, Map<Object, MDFObject>>> classes = attrib.getValue().entrySet();
            out.writeInt(classes.size());
            for (Map.Entry<RefClass, Map<Object, MDFObject>> clazz : classes) {
                Set<Map.Entry<Object, MDFObject>> objects = clazz.getValue().entrySet();
                out.writeUTF(clazz.getKey().refMetaObject().refGetElementName());
                out.writeInt(objects.size());
                for (Map.Entry<Object, MDFObject> object : objects) {
                    out.writeObject(object.getKey());
                    out.writeInt(environment.getObjectID(object.getValue()));
                }
            }
        }
    }

    private void readLinkedWithCache(SerializationEnvironment environment, ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (in.readBoolean()) {
            _linkedWithCacheByAttribute = new HashMap<>();
        } else {
            return;
        }
        int attributecount = in.readInt();
        for (int i = 0; i < attributecount; i++) {
            String attributename = in.readUTF();
            Map<RefClass, Map<Object, MDFObject>> classmap = new HashMap<>();
            _linkedWithCacheByAttribute.put(attributename, classmap);
            int classcount = in.readInt();
            for (int j = 0; j < classcount; j++) {
                String classname = in.readUTF();

                MDFClass clazz = _className2Proxy.get(classname);
                if (clazz == null) {
                    clazz = getMetaObjectProxyFromInterface(repository.getXMIReader().getClass4LocalName(classname).asSubclass(MDFObject.class));
                    _className2Proxy.put(classname, clazz);
                }
                int objectcount = in.readInt();
                Map<Object, MDFObject> objectmap = new HashMap<>();

                classmap.put(clazz, objectmap);
                for (int k = 0; k < objectcount; k++) {
                    objectmap.put(in.readObject(), (MDFObject) environment.getObjectForID(in.readInt()));
                }
            }
        }
    }

    private void writeModelInfo(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        out.writeUTF(mdfGetModelName());
        out.writeUTF(mdfGetModelVersion());
        out.writeUTF(environment.getModelUUID() != null ? environment.getModelUUID() : "");
        out.writeBoolean(environment.isDynamicLoadActive());
        out.writeUTF(environment.getDeltaId() != null ? environment.getDeltaId() : "");
        out.writeLong(getNextFreeNumericID());
        out.writeBoolean(_disableUUIDs);
        Set<String> activeScopeRootXMIIDs;
        if ((activeScopeRootXMIIDs = getMdfScopeHandler().getActiveScopeRootXMIIDs()) != null
                && environment.isRestoreLastActiveScopeUUID()) { //if ActiveScope UUIDs should not be stored, this will never store them
            out.writeInt(activeScopeRootXMIIDs.size());
            for (String only : activeScopeRootXMIIDs) {
                out.writeUTF(only);
            }
        } else {
            out.writeInt(0);
        }
    }

    private void writeMaps(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        Map<String, String> saveBranches;
        if (environment.getBranchUuid2NameToSave().isEmpty()) {
            saveBranches = _branchesUuid2name;
        } else {
            saveBranches = environment.getBranchUuid2NameToSave();
        }
        out.writeInt(saveBranches.size());
        for (Map.Entry<String, String> entry : saveBranches.entrySet()) {
            out.writeUTF(entry.getKey());
            if (entry.getValue() == null) {
                out.writeUTF(BRANCH_NAME_WHEN_NO_BRANCH);
            } else {
                out.writeUTF(entry.getValue());
            }
        }
    }

    private void writeContainerInfo(SerializationEnvironment environment, ObjectOutputStream out) throws IOException {
        out.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport()) {
            Map<String, MContainerType<?>> containerTypesObjects;
            Collection<MContainerInstance<?>> containerInstances;
            if (environment.getContainerTypesToSave().isEmpty()) {
                containerTypesObjects = _containerTypesObjects;
                containerInstances = getReusedContainers();
            } else {
                containerTypesObjects = environment.getContainerTypesToSave();
                containerInstances = environment.getContainerInstancesToSave();
            }
            out.writeInt(containerTypesObjects.size());
            for (Map.Entry<String, MContainerType<?>> type : containerTypesObjects.entrySet()) {
                MContainerType<?> value = type.getValue();
                out.writeInt(environment.registerContainerAndGetID(value));
                if (value.getUUID() != null) {
                    out.writeUTF(value.getUUID());
                } else {
                    out.writeUTF(type.getKey());
                }
                out.writeUTF(value.mdfGetName());
                if (value.mdfGetBranch() != null) {
                    out.writeBoolean(true);
                    out.writeUTF(value.mdfGetBranch());
                } else {
                    out.writeBoolean(false);
                }
                if (value.mdfGetRevision() != null) {
                    out.writeBoolean(true);
                    out.writeUTF(value.mdfGetRevision());
                } else {
                    out.writeBoolean(false);
                }
            }
            out.writeInt(containerInstances.size());
            for (MContainerInstance<?> inst : containerInstances) {
                int containerID = environment.registerContainerAndGetID(inst);
                out.writeInt(environment.getContainerID(inst.mdfGetContainerType()));
                out.writeInt(containerID);
                out.writeUTF(inst.getUUID());
                out.writeInt(inst.mdfGetLocalReuseSequence());
            }
        }
    }

    @Deprecated
    protected void internalWriteModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    protected void internalWriteModel(IMDFModelSerializationWriter writer) throws IOException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public <T_Exception extends Exception> boolean readModel(File file, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException,
            T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        try (ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return readModel(is, modelChecker, new SerializationEnvironment(), null);
        }
    }

    public <T_Exception extends Exception> boolean readModel(File file, ISerializedModelInfoChecker<T_Exception> modelChecker,
            IProgressMonitor progressMonitor) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        try (ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return readModel(is, modelChecker, new SerializationEnvironment(), progressMonitor);
        }
    }

    public <T_Exception extends Exception> boolean readModel(ObjectInputStream in, ISerializedModelInfoChecker<T_Exception> modelChecker)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        return readModel(in, modelChecker, new SerializationEnvironment(), null);
    }

    /**
     * @return if the model info was accepted and the model was loaded
     */
    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream in, ISerializedModelInfoChecker<T_Exception> modelChecker,
            SerializationEnvironment environment, IProgressMonitor progressMonitor) throws IOException, T_Exception, ClassNotFoundException,
            MDFIncorrectSerializationException {
        long serialVersion = in.readLong();
        long serialVersionOutermostpackage = 0;
        if (SERIALVERSION_ID_OUTERMOST != serialVersion) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }
        serialVersionOutermostpackage = in.readLong();
        if (this.getSerialVersionID() != serialVersionOutermostpackage) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }

        MDFDefaultSerializationReader reader = new MDFDefaultSerializationReader(environment, in, this, progressMonitor);

        reader.readReaderConfiguration();

        ModelInfo modelInfo = readModelInfo(in);

        boolean load = checkModelInfo(modelInfo, modelChecker);
        if (!load) {
            return false;
        }
        _disableUUIDs = modelInfo.disableUUIDs;
        readFromStream(in, modelInfo, environment, reader);
        if (modelInfo.activeScopeRootXMIIDs != null && environment.isRestoreLastActiveScopeUUID()) {
            this.getMdfScopeHandler().setLastActiveScopeXMIIDs(modelInfo.activeScopeRootXMIIDs);
        }
        return true;
    }

    private void readFromStream(ObjectInputStream in, ModelInfo modelInfo, SerializationEnvironment environment, IMDFModelSerializationReader reader)
            throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        Boolean b = getIsRightsManagementActiveThreadLocal().get();
        getIsRightsManagementActiveThreadLocal().set(false);
        boolean isCheckLockState = isCheckLockState();
        setCheckLockState(false);
        _nextFreeNumericID = modelInfo.nextFreeNumericID;
        try {
            readContainerInfo(environment, in);

            if (this.getSerialVersionID() != in.readLong()) {
                throw new MDFIncorrectSerializationException("SerialversionID does not match - containers where not read correct");
            }

            internalReadProxies(environment, in);

            if (repository.supportsReferenceIterator()) {
                internalReadModel(reader);
            } else {
                internalReadModel(environment, in);
            }
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                _branchesUuid2name.put(in.readUTF(), in.readUTF().intern());
            }

            readLinkedWithCache(environment, in);
            // structured sync checker
            ensureStructuredSyncServices();
            if (isStructuredSyncChecking()) {
                for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
                    checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
                }
            }
        } finally {
            getIsRightsManagementActiveThreadLocal().set(b);
            setCheckLockState(isCheckLockState);
        }
    }

    private void internalReadProxies(SerializationEnvironment environment, ObjectInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            short serializationIdentifier = in.readShort();
            String uuid = in.readUTF();
            String xmiid = in.readUTF();
            if (environment.isMergeModel()) {
                if (_xmiid2element.getInnerMap().get(xmiid) == null) {
                    buildProxy(serializationIdentifier, uuid, xmiid, this);
                }
            } else {
                buildProxy(serializationIdentifier, uuid, xmiid, this); //use creation-method in this impl-object
            }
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

        private ModelInfo() {
        }
    }

    private static ModelInfo readModelInfo(ObjectInputStream in) throws IOException {
        ModelInfo ret = new ModelInfo();
        ret._modelName = in.readUTF();
        ret.modelVersion = in.readUTF();
        ret.modelUUID = in.readUTF();
        ret.dynamicLoadActive = in.readBoolean();
        ret.deltaId = in.readUTF();
        ret.nextFreeNumericID = in.readLong();
        ret.disableUUIDs = in.readBoolean();
        int activeSaveActiveScopeXMIIDsSize = in.readInt();
        for (int i = 0; i < activeSaveActiveScopeXMIIDsSize; i++) {
            if (ret.activeScopeRootXMIIDs == null) {
                ret.activeScopeRootXMIIDs = new HashSet<>(activeSaveActiveScopeXMIIDsSize);
            }
            ret.activeScopeRootXMIIDs.add(in.readUTF());
        }
        return ret;
    }

    /**
     * creates and initializes a model from a serialized cache
     */
    public static MDFOutermostPackage readFromSerializedCache(ObjectInputStream in) throws IOException, ClassNotFoundException,
            MDFIncorrectSerializationException {

        long serialVersion = in.readLong();
        long serialVersionOutermostpackage = 0;
        if (SERIALVERSION_ID_OUTERMOST != serialVersion) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }
        serialVersionOutermostpackage = in.readLong();
        SerializationEnvironment environment = new SerializationEnvironment();

        MDFDefaultSerializationReader reader = new MDFDefaultSerializationReader(environment, in, null);

        reader.readReaderConfiguration();

        ModelInfo modelInfo = readModelInfo(in);
        MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(modelInfo._modelName, modelInfo.modelVersion);

        IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(),
                metamodelIdentifier, true);

        MDFOutermostPackageImpl ret = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        reader.setOutermostPackage(ret);
        if (ret.getSerialVersionID() != serialVersionOutermostpackage) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }

        ret.getRoots().iterator().next().mdfDeleteInContext(); //no predefined elements for serialized caches!

        ret._disableUUIDs = modelInfo.disableUUIDs;
        ret.readFromStream(in, modelInfo, environment, reader);

        return ret;
    }

    private void readContainerInfo(SerializationEnvironment environment, ObjectInputStream in) throws IOException {
        boolean hasReussableTypes = in.readBoolean();
        if (hasReussableTypes) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int containerID = in.readInt();
                String uuidExtent = in.readUTF();
                String name = in.readUTF().intern();
                String branch = null;
                if (in.readBoolean()) {
                    branch = in.readUTF().intern();
                }

                String revision = null;
                if (in.readBoolean()) {
                    revision = in.readUTF().intern();
                }
                MContainerType<?> type = _containerTypesObjects.get(uuidExtent);
                if (type == null) {
                    type = new MContainerTypeImpl<>(null, this, uuidExtent, branch, revision);
                    type.mdfSetName(name);
                    _containerTypesObjects.put(uuidExtent, type);
                }
                environment.registerContainerWithID(containerID, type);
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                int typeID = in.readInt();
                int containerID = in.readInt();
                String uuid = in.readUTF();
                int localsequence = in.readInt();
                MContainerType<?> containerForID = (MContainerType<?>) environment.getContainerForID(typeID);
                MContainerInstance<?> container = _containerInstances.get(uuid);
                if (container == null) {
                    container = new MContainerInstanceImpl(null, this, uuid, localsequence);
                    _containerInstances.put(uuid, container);
                }
                environment.registerContainerWithID(containerID, container);
                containerForID.mdfAddInstance(container);
            }
        }
    }
}
