package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;

import almeRel.ObjectFlagUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

@SuppressWarnings("deprecation")
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable,
        IAdaptable, IShadowableObject, MDFObject
{

    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
    protected MContainer<?> _mdfContainer;

    /**
     * Setter of the name uniqueness suffix, logged for undo.
     */
    @SuppressWarnings("deprecation")
    private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(
            MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);

    @Override
    public void mdfSetNameUniquenessSuffix(String newNameUniquenessSuffix)
    {

        // Classes that prohibit files ignore the suffix silently, so no event, undo entry or
        // change log is produced.
        if (mdfGetClass().mdfProhibitsFiles()) {
            return;
        }

        // During an active time slice, a non-shadow object forwards the change to its shadow
        // artifact. The shadow then runs this method itself and passes this branch because it is
        // the shadow.
        if (repository.isTimeSliceActive())
        {
            checkTimeSliceTransaction(true);
            if (!isShadowObject())
            {
                ((MDFObject) getShadowArtifact(this, true)).mdfSetNameUniquenessSuffix(newNameUniquenessSuffix);
                return;
            }
        }

        if (!mdfContextAttributesChangable("nameUniquenessSuffix"))
        {
            return;
        }

        if (!hasWriteAccess("nameUniquenessSuffix"))
        {
            return;
        }

        // The suffix lives in a volatile map on the outermost package rather than in a field. It
        // is keyed by the time-slice reference object, so shadow and reference share one entry.
        MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
        MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
        String oldNameUniquenessSuffix = (String) nameUniquenessSuffixMap.get(referenceObjectForTimeSlice);

        // Setting an equal value (including null to null) returns before
        // operationStarted4Attribute, so nothing is logged or fired.
        if (ObjectUtils.equalsSafely(oldNameUniquenessSuffix, newNameUniquenessSuffix)) {
            return;
        }

        // The start of the operation is recorded before the map is changed, and the old value is
        // passed to it.
        operationStarted4Attribute("nameUniquenessSuffix", oldNameUniquenessSuffix, newNameUniquenessSuffix);
        try
        {
            // A null suffix removes the map entry instead of storing null, so an absent entry and
            // a null suffix read the same.
            if (newNameUniquenessSuffix == null)
            {
                nameUniquenessSuffixMap.remove(referenceObjectForTimeSlice);
            }
            else {
                nameUniquenessSuffixMap.put(referenceObjectForTimeSlice, newNameUniquenessSuffix);
            }
            if (needUndo())
            {
                logPropertySet(_nameUniquenessSuffixSetMethod, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (needContainerSync()) {
                syncAttributeChange(referenceObjectForTimeSlice, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (mdfNeedChangeLog())
            {
                mdfChangeLogAttributeChange(referenceObjectForTimeSlice, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationTime", "systime");
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            }
            if (needEvent()) {
                firePropertySet("nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
        }
        finally
        {
            // operationFinished runs even when a step above throws, which keeps every
            // operationStarted4Attribute call paired.
            operationFinished();
        }
    }

    @Override
    public void mdfSetValue(String attributeName, Object value)
    {
        // Working directories and the suffix are handled here, and all other names go to the
        // superclass.
        if ("personalWorkingDirectory".equals(attributeName))
        {
            mdfSetPersonalWorkingDirectory((String)value);
        }
        else if ("globalWorkingDirectory".equals(attributeName))
        {
            mdfSetGlobalWorkingDirectory((String)value);
        }
        else if ("nameUniquenessSuffix".equals(attributeName))
        {
            mdfSetNameUniquenessSuffix((String)value);
        }
        else
        {
            super.mdfSetValue(attributeName, value);
        }
    }

    @Override
    public Class<?> mdfGetFeatureType(String attributeName)
    {
        if ("nameUniquenessSuffix".equals(attributeName))
        {
            return String.class;
        }
        else if ("globalWorkingDirectory".equals(attributeName)) {
            return String.class;
        }
        else if ("personalWorkingDirectory".equals(attributeName)) {
            return String.class;
        }
        else {
            return super.mdfGetFeatureType(attributeName);
        }
    }

    @Override
    public Object mdfGetValue(final String attributeName)
    {
        if ("personalWorkingDirectory".equals(attributeName))
        {
            return mdfGetPersonalWorkingDirectory();
        }
        if ("globalWorkingDirectory".equals(attributeName))
        {
            return mdfGetGlobalWorkingDirectory();
        }
        if ("nameUniquenessSuffix".equals(attributeName))
        {
            return mdfGetNameUniquenessSuffix();
        }
        else
        {
            return super.mdfGetValue(attributeName);
        }
    }

    /**
     * valueSource is not passed on, and every setter receives the last-modification tag.
     */
    private void internalMDFSetAutoValueLastModification(String attributeName, String valueSource)
    {
        for (IMDFAutoValueSetter setter : repository.getAutoValueSetters())
        {
            setter.setAutoValue(this, attributeName, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
        }
    }

    protected void mdfAutoValueIdChanged(String attributeName, long newId)
    {
        for (IMDFAutoValueSetter setter : repository.getAutoValueSetters())
        {
            setter.autoValueChanged(this, attributeName, MDFTag.AUTO_VALUE_ID, newId);
        }
    }

    @Override
    public boolean mdfIsAutoValueFeature(String attributeName)
    {
        return false;
    }

    @Override
    public boolean mdfHasChildren()
    {
        return false;
    }

    @Override
    public boolean mdfHasChildren(String relationName)
    {
        return false;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelations()
    {
        Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, relations);
        return relations;
    }

    /**
     * Asks the container type of this object's container whether a context
     * copy is created while cloning.
     */
    public boolean needsContextCopyWhileCloning(final CloneEnvironment cloneEnvironment)
    {
        final MContainer container = mdfGetMDFContainer();
        if (container != null) {
            final MContainerType containerType = container.mdfGetContainerType();
            if (containerType != null) {
                return containerType.createContextCopyWhileCloning(this, null, null);
            }
        }
        return false;
    }

    /**
     * Walks up the composite chain from object. It returns false as soon as an object or any of
     * its composites is already a key in _originalToClone, and true when none is, including for a
     * null object.
     */
    protected boolean isPartOfCloneEnvironment(final CloneEnvironment cloneEnvironment, final MDFObject object)
    {
        MDFObject current = object;
        while (current != null)
        {
            if (cloneEnvironment._originalToClone.containsKey(current))
            {
                return false;
            }
            current = current.refImmediateComposite();
        }
        return true;
    }

    @Override
    public Set<String> mdfGetRequiresSharedLockRelations()
    {
        Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, relations);
        return relations;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelationsOtherSide()
    {
        final Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, relations);
        return relations;
    }

    public Set<String> mdfGetUseRightOfOppositeRole()
    {
        final Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, relations);
        return relations;
    }

    /**
     * @return true, if the relation with the given relation name and value object has to be handled like the ContainerType of this object this object is contained in.
     */
    protected boolean isRelationHandledLikeTypeOfForCloneAndSync(final Object relationedObject, final String relationName)
    {
        MContainer container = mdfGetMDFContainer();
        if (container != null)
        {
            MContainerType containerType = container.mdfGetContainerType();
            if (containerType != null) {
                if (relationedObject instanceof MDFObject) {
                    return containerType.isRelationIsHandledLikeTypeOf(this, relationName, (MDFObject)relationedObject);
                }
            }
        }
        return false;
    }

    @Override
    public boolean mdfCanBeContextFreezingPoint()
    {
        return false;
    }

    @Override
    public boolean mdfIsContextFreezingPoint()
    {
        // Only a model root is a context freezing point, and mdfSetContextFreezingPoint always
        // throws.
        return mdfIsModelRoot();
    }

    @Override
    public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
        // The message names the artifact's UUID, which identifies the object the call was made on.
        throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + getUUID());
    }

    @Override
    public boolean mdfIsContextFreezingPointAttribute(final String attributeName)
    {
        return false;
    }

    @Override
    public MDFClass mdfGetClass()
    {
        return (MDFClass) refGetClass();
    }

    @Override
    public String mdfGetFeatureOfContextNameAttribute()
    {
        return null;
    }

    @Override
    public String mdfGetContextName()
    {
        return null;
    }

    @Override
    public String mdfGetName()
    {
        return refGetElementName();
    }

    /**
     * Determines the ownership of this artifact from its ownership defining
     * artifact.
     *
     * @return the ownership of the ownership defining artifact, or
     *         ARTIFACT_HAS_NO_OWNERSHIP if there is none
     */
    @Override
    public MDFOwnershipEnum getOwnershipRecursive()
    {
        // Returns ARTIFACT_HAS_NO_OWNERSHIP when there is no ownership defining artifact.
        return getOwnershipRecursive(getOwnershipDefiningArtifact());
    }

    public static MDFOwnershipEnum getOwnershipRecursive(MDFObject artifact)
    {
        MDFOwnershipEnum ownership = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
        if (artifact != null) {
            ownership = artifact.mdfGetArtifactOwnership();
        }
        return ownership;
    }

    @Override
    public MDFObject getOwnershipDefiningArtifact()
    {
        return OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());
    }

    @Override
    public boolean isInOwnershipScope()
    {
        if (getOwnershipDefiningArtifact() == null)
        {
            return false;
        }
        return true;
    }

    private IDetailedOwnershipEvaluator getOwnershipEvaluator()
    {
        return mdfGetOutermostPackage().getOwnershipEvaluator();
    }

    @Override
    public boolean mdfArtifactIsChangeableBecauseOfOwnership()
    {
        return mdfArtifactIsChangeableBecauseOfOwnership(null);
    }

    @Override
    public boolean mdfArtifactIsChangeableBecauseOfOwnership(final String attributeName)
    {
        final MDFRepositoryImpl repo = repository;
        if (repo.isCheckAccess() && (repo.getOwnershipEvaluator() != null) && !refIsRemoved())
        {
            final MDFOwnershipEnum ownership = getOwnershipRecursive(OwnershipUtilMdf.getOwnershipDefiningArtifact(this));
            final AttributeOwnershipValidationInfo info = new AttributeOwnershipValidationInfo(this, attributeName, ownership);
            return new OwnershipEvaluator(info).evaluate();
        }
        return true;
    }

    private void mdfCheckOwnerShip4Relation(MDFObjectImpl sourceArtifact, String featureName, Object refTarget, Object sourceNewValue)
    {
        // Both the old target and the new value are checked, so the ownership rules apply to the
        // relation being removed as well as the one being added.
        if (!repository.isCheckAccess() || (repository.getOwnershipEvaluator() == null)) {
            return;
        }

        checkRelationOwnership(sourceArtifact, refTarget, featureName);
        checkRelationOwnership(sourceArtifact, sourceNewValue, featureName);
    }

    private void checkRelationOwnership(MDFObjectImpl sourceArtifact, Object refTarget, String featureName)
    {
        if (!(refTarget instanceof MDFObject)) {
            return;
        }

        if (repository.getOwnershipEvaluator() == null)
        {
            return;
        }

        MDFObject refTargetA = (MDFObject) refTarget;
        // Ownership is checked only when the evaluator reports that one end of the relation is in
        // sync.
        if (!repository.getOwnershipEvaluator().isOneEndIsInSync(sourceArtifact, refTargetA))
        {
            return;
        }
        if (!mdfArtifactIsChangeableBecauseOfOwnership(featureName)) {
            mdfReportMissingOwnership(refTargetA, featureName);
        }
    }

    protected void mdfReportMissingOwnership(MDFObject refTargetA, String featureName)
    {
        MDFObject ownerShipDefiningArtifact = refTargetA.getOwnershipDefiningArtifact();
        // With no ownership defining artifact, the target itself is reported.
        if (ownerShipDefiningArtifact == null) {
            Log.warning("Ownership defining artifact not found for: " + refTargetA.getUUID(), new Object[0]);
            ownerShipDefiningArtifact = refTargetA;
        }

        // In ignore mode the missing ownership is only recorded and the change goes on, whereas
        // otherwise it throws.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                    MDFObjectWrapper.wrap(ownerShipDefiningArtifact), ModifiableState.OWNERSHIP);
        }
        else
        {
            throw new MDFOwnershipViolationException(
                    MessageFormat.format("This application has not the ownership of the mdfObject with uuid {0}", refTargetA.getUUID()), refTargetA);
        }
    }

    @Override
    public MDFOwnershipEnum mdfGetArtifactOwnership()
    {
        return getOwnership();
    }

    protected String getStringValue(final Object value)
    {
        return MDFObjectUtil.getStringValue(value);
    }

    @Override
    public void mdfGetAttributes(final Map<String, String> attributes)
    {
        // With quick attribute access the three values are read directly. Otherwise they come from
        // the XMI writer, and a SAXException is only logged, which leaves the map possibly
        // unfilled.
        if (mdfGetOutermostPackage().hasQuickAttributeAccess())
        {
            attributes.put("ru.jallezo.mdf.ext.MDFObject.globalWorkingDirectory", getGlobalWorkingDirectory());
            attributes.put("ru.jallezo.mdf.ext.MDFObject.personalWorkingDirectory", getPersonalWorkingDirectory());
            attributes.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
        }
        else
        {
            try
            {
                XMI11WriterSAX2 writer = (XMI11WriterSAX2)mdfGetOutermostPackage().getBridge().getXMIWriter();
                attributes.putAll(writer.getAttributes(this));
            }
            catch (SAXException exception)
            {
                Log.logException("", exception, new Object[0]);
            }
        }
    }

    protected void logArtifactReused()
    {
        // The reused artifact is recorded before checkReuseAllowed runs, so it stays recorded even
        // if that check throws.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            repository._ignoreCheckInStatedAndLocksResult.addReusedArtefact(this);
        }
        checkReuseAllowed();
    }

    /**
     * Throws {@link MDFReuseRelativeRevisionNotAllowedException} if someone tries to reuse a
     * relative revision in a database type which does not support it.
     */
    private void checkReuseAllowed() {
        IMDFModelAccess db = repository.getDB();
        // Without a database there is nothing to check against, so reuse is allowed.
        if (db == null) {
            return;
        }
        if (ComposedUUIDUtilMDF.isRelativeRevision(this)) {
            if (!db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed()) {
                throw MDFReuseRelativeRevisionNotAllowedException.buildException(this);
            }
        }
    }

    @Override
    public void logArtifactReusedOnReplace()
    {
        logArtifactReused();
    }

    @Deprecated
    protected void writeArtifact(final ObjectOutputStream stream, final MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException
    {
        // This false is the marker that readArtifact reads first; when it is true the reader
        // consumes one extra UTF string.
        stream.writeBoolean(false);
        // The suffix block is present only when the repository supports suffixes, and readArtifact
        // tests the same condition. Both sides must agree or the following ints are misread.
        if (repository.mdfSupportsNameUniquenessSuffix()) {
            String nameUniquenessSuffix = mdfGetNameUniquenessSuffix();
            if (nameUniquenessSuffix != null) {
                stream.writeBoolean(true);
                stream.writeUTF(nameUniquenessSuffix);
            }
            else {
                stream.writeBoolean(false);
            }
        }
        // The reader checks the same hasReusableContainerSupport condition, and within the block
        // it expects the fields in this order: container ID, contained size, root flag, then an
        // optional parent ID. _mdfContainer must be non-null here.
        if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
            stream.writeInt(serializationEnvironment.getContainerID(_mdfContainer));
            stream.writeInt(_mdfContainer.mdfGetContainedSize());
            stream.writeBoolean(_mdfContainer.mdfGetRoot() == this);
            if (_mdfContainer.mdfGetParentContainer() != null)
            {
                stream.writeBoolean(true);
                stream.writeInt(serializationEnvironment.getContainerID(_mdfContainer.mdfGetParentContainer()));
            }
            else
            {
                stream.writeBoolean(false);
            }
        }

        if (serializationEnvironment.isSaveOnlyDefaultStatusFlags())
        {
            // When only default status flags are saved, a fixed value is written in place of this
            // object's own flags.
            stream.writeInt(96);
        }
        else {
            int objectFlagsToWrite = getObjectStatusFlags();

            // The provider overrides only the invisible reuse bit, and every other status bit is
            // written unchanged.
            if (serializationEnvironment.getSerializationObjectFlagProvider() != null) {
                // 2097152 is the invisible reuse flag
                if (serializationEnvironment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(this)) {
                    objectFlagsToWrite = ObjectFlagUtil.setFlag(objectFlagsToWrite, 2097152);
                } else {
                    objectFlagsToWrite = ObjectFlagUtil.clearFlag(objectFlagsToWrite, 2097152);
                }
            }

            stream.writeInt(objectFlagsToWrite);
        }
    }

    protected void writeAttributes(IMDFModelSerializationWriter writer) throws IOException
    {
        writer.writeStringAttribute(mdfGetGlobalWorkingDirectory());

        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            writer.writeStringAttribute(mdfGetNameUniquenessSuffix());
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            writer.writeMDFContainer(_mdfContainer, this);
        }
        writer.writeObjectStatusFlags(this, _objectStatusFlags);
    }

    @Deprecated
    protected void writeRelations(ObjectOutputStream writer, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException
    {
        if (_mdfElementOwner != null)
        {
            writer.writeBoolean(true);

            // An owner that is not part of this serialization is written as a reference made of
            // proxy type, UUID and XMI ID. An owner that is part of it is written as its numeric
            // object ID. readRelations reads back the same two shapes.
            if (!serializationEnvironment.containsObjectID(_mdfElementOwner))
            {
                MDFObject obj = (MDFObject) _mdfElementOwner;
                writer.writeBoolean(true);
                writer.writeShort(serializationEnvironment.getProxyTypeProvider().getProxyType(obj));
                writer.writeUTF(obj.getUUID());
                writer.writeUTF(obj.getXMIID());
            }
            else
            {
                writer.writeBoolean(false);
                writer.writeInt(serializationEnvironment.getObjectID(_mdfElementOwner));
            }
            // This requires _mdfElementOwnerRelationInfo to be non-null whenever an owner is set.
            writer.writeUTF(_mdfElementOwnerRelationInfo.getName());
        }
        else
        {
            writer.writeBoolean(false);
        }
    }

    protected void writeRelations(IMDFModelSerializationWriter writer) throws IOException
    {
        writer.writeParentRelation(_mdfElementOwner, _mdfElementOwnerRelationInfo);
    }

    protected void readAttributes(IMDFModelSerializationReader reader) throws IOException
    {
        // The global working directory is read only to advance the reader, and its value is
        // discarded.
        reader.readStringAttribute();

        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            String nameUniquenessSuffix = reader.readStringAttribute();
            // A null suffix leaves the map without an entry, the same as in
            // mdfSetNameUniquenessSuffix.
            if (nameUniquenessSuffix != null)
            {
                MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
                nameUniquenessSuffixMap.put(this, nameUniquenessSuffix);
            }
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            reader.readMDFContainer(this);
        }
        // A model root registers its time-slice reference object with the repository, not
        // necessarily this object.
        if (mdfIsModelRoot())
        {
            repository.addRoot(getReferenceObjectForTimeSlice(this));
        }

        // The reader receives the current flags and its result replaces them.
        _objectStatusFlags = reader.readObjectStatusFlags(_objectStatusFlags);
    };

    @Deprecated
    protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // writeArtifact always writes false here, so the extra UTF string is only present in
        // streams from other writers.
        boolean lightObject = stream.readBoolean();
        if (lightObject)
        {
            stream.readUTF();
        }
        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            if (stream.readBoolean())
            {
                MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
                nameUniquenessSuffixMap.put(this, stream.readUTF());
            }
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            _mdfContainer = serializationEnvironment.getContainerForID(stream.readInt());
            ((MContainerImpl)_mdfContainer).ensureContainedSetCreated(stream.readInt());
            if (stream.readBoolean())
            {
                final Class<? extends MDFObject> interfaceClass = mdfGetInterfaceClass().asSubclass(MDFObject.class);
                ((MContainerImpl)_mdfContainer).mdfSetRootType(interfaceClass);
                _mdfContainer.mdfSetRoot(this);
                ((MContainerImpl)_mdfContainer.mdfGetContainerType()).mdfSetRootType(_mdfContainer.mdfGetRootType());
            }
            ((MContainerImpl)_mdfContainer).unsynchronizedUnsafeAddContainedElement(this);
            if (stream.readBoolean())
            {
                final MContainer parentContainer = serializationEnvironment.getContainerForID(stream.readInt());
                _mdfContainer.mdfSetParentContainer(parentContainer);
            }
        }
        if (mdfIsModelRoot())
        {
            repository.addRoot(getReferenceObjectForTimeSlice(this));
        }

        final int frozenFlags = serializationEnvironment.getObjectFlagsToIgnore();
        // A zero mask means no bit is kept, so the stored flags replace the current ones as a
        // whole.
        if (frozenFlags == 0)
        {
            setObjectStatusFlags(stream.readInt());
        }
        else
        {
            final int newFlags = stream.readInt();
            // Bits set in frozenFlags keep their current in-memory value and all other bits come
            // from the stream. For example, with current 0x0F, frozen 0x03 and stream 0xF0, the
            // result is 0x03 | 0xF0 = 0xF3.
            setObjectStatusFlags((getObjectStatusFlags() & frozenFlags) | (newFlags & (~frozenFlags)));
        }

        if (serializationEnvironment.isMergeModel())
        {
            serializationEnvironment.registerObjectAndGenerateID(this);
        }
    }

    protected void readRelations(IMDFModelSerializationReader reader) throws IOException
    {
        reader.readParentRelation(this);
    }

    @Deprecated
    protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream reader) throws IOException
    {
        if (reader.readBoolean())
        {
            if (reader.readBoolean())
            {
                final short vmCode = reader.readShort();
                final String containerUUID = reader.readUTF();
                final String containerXMIID = reader.readUTF();
                // No proxy is built when an object with this XMI ID is already loaded. In that
                // case _mdfElementOwner stays as it was, but the relation name is still read
                // below, which keeps the stream aligned.
                if (repository.getLoadedXMIID2MDFObject().get(containerXMIID) == null)
                {
                    _mdfElementOwner = MDFOutermostPackageImpl.buildProxy(vmCode, containerUUID, containerXMIID, repository);
                }
            }
            else
            {
                _mdfElementOwner = serializationEnvironment.getObjectForID(reader.readInt());
            }
            // The relation name is always read when an owner is present, whichever branch above
            // was taken.
            _mdfElementOwnerRelationInfo = mdfGetClass().mdfGetRelationInfo(reader.readUTF());

            // The event is fired only for a real owner object, so it is skipped when the owner
            // could not be resolved.
            if (_mdfElementOwner instanceof MDFObject)
            {
                // -1 is passed as the final argument of fireRelationCreated.
                serializationEnvironment.fireRelationCreated(_mdfElementOwnerRelationInfo._featureName, getXMIID(), ((MDFObject)_mdfElementOwner).getXMIID(), -1);

            }
        }
    };
}
