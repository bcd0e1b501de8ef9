/*
 * Encodes model objects onto an ObjectOutputStream in a compact binary layout: a configuration
 * header, then per-class blocks of object IDs, composed UUIDs, XMI IDs and attributes, then a
 * separate pass for relations. Each call writes a flag byte or a presence boolean before its
 * payload, so the matching reader can tell which optional fields follow; the order of writes here
 * is the wire format and the reader must follow it exactly. Repeated strings and UUID parts can be
 * replaced by integer IDs registered in the shared serialization environment. Objects are
 * referenced either by the ID assigned during the attribute pass or, when they have none, by proxy
 * type, UUID and XMI ID.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import javax.jmi.reflect.RefEnum;

import almeRel.CheckedOutInDatabaseState;
import almeRel.ObjectFlagUtil;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

public class MDFDefaultSerilizationWriter
extends AbstractDefaultSerialization
implements IMDFModelSerializationWriter
{

    /**
     * Shared ID tables for strings, objects and containers; every call of one stream must use this
     * same instance so that IDs written earlier stay valid later.
     */
    private final MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment;
    private final ObjectOutputStream outputStream;
    private final MDFOutermostPackageImpl _outermostPackage;
    private final boolean reusableContainerEnabled;
    private final boolean stringCachingEnabled;

    public MDFDefaultSerilizationWriter(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment,
            ObjectOutputStream out, MDFOutermostPackageImpl outermostPackage, boolean twoContainerSupport,
            boolean cachedStringSupport)
    {
        this.serializationEnvironment = serializationEnvironment;
        this.outputStream = out;
        this._outermostPackage = outermostPackage;
        // Reusable-container mode needs both the caller's request and the package's support; it
        // selects the split UUID encoding in writeComposedUUID and is announced in the header.
        this.reusableContainerEnabled =
                twoContainerSupport && outermostPackage.hasReusableContainerSupport();
        this.stringCachingEnabled = cachedStringSupport;
    }

    @Override
    public void writeWriterConfiguration() throws IOException
    {
        // Header order is version, container flag, string-caching flag; the reader needs these
        // before it can decode any object.
        outputStream.writeInt(VERSION);
        outputStream.writeBoolean(reusableContainerEnabled);
        outputStream.writeBoolean(stringCachingEnabled);
    }

    /**
     * With UUIDs disabled nothing is written, so the reader must learn that from the same package
     * setting. Plain mode writes the whole UUID as text; reusable mode splits it into context,
     * object, branch, revision and local reuse sequence and writes a flag byte followed by each
     * present part.
     */
    private void writeComposedUUID(String uuid) throws IOException
    {
        if (_outermostPackage.areUUIDsDisabled())
        {
            return;
        }
        if (!reusableContainerEnabled)
        {
            outputStream.writeUTF(uuid);
        }
        else
        {
            byte flags = 0;
            ComposedUUID u = ComposedUUIDParser.parseComposedUUID(uuid);
            // A result other than -1 means the part is sent as an int ID; -1 means its text is
            // written inline with writeUTF.
            int contextUuidId = serializationEnvironment.registerStringAndGetID(u.getContextUUID());
            if (contextUuidId != -1)
            {
                flags |= UUID_CONTEXT_CACHED;
            }
            int objectUuidId = serializationEnvironment.registerStringAndGetID(u.getObjectUUID());
            if (objectUuidId != -1)
            {
                flags |= UUID_OBJECT_CACHED;
            }
            int branchUuidId = -1;
            // The branch needs two bits: one saying it exists and one saying it is cached, because
            // an absent branch writes no payload at all.
            if (u.getBranchUUID() != null)
            {
                flags |= UUID_BRANCH_SET;
                branchUuidId = serializationEnvironment.registerStringAndGetID(u.getBranchUUID());
                if (branchUuidId != -1)
                {
                    flags |= UUID_BRANCH_CACHED;
                }
            }
            if (u.getRevision() != null)
            {
                flags |= UUID_REVISION_SET;
            }
            // Only a positive sequence is sent; zero or a negative value sets no bit and writes no
            // int, so the reader treats it as absent.
            if (u.getLocalReuseSequence() > 0)
            {
                flags |= UUID_LRS_SET;
            }
            if (u.isRoot())
            {
                flags |= UUID_IS_ROOT;
            }
            // The flag byte goes first because the reader decides from its bits how to read each
            // part; the part order below (context, object, branch, revision, sequence) is fixed.
            outputStream.writeByte(flags);
            if (contextUuidId != -1)
            {
                outputStream.writeInt(contextUuidId);
            }
            else
            {
                outputStream.writeUTF(u.getContextUUID());
            }
            if (objectUuidId != -1)
            {
                outputStream.writeInt(objectUuidId);
            }
            else
            {
                outputStream.writeUTF(u.getObjectUUID());
            }
            if (u.getBranchUUID() != null)
            {
                if (branchUuidId != -1)
                {
                    outputStream.writeInt(branchUuidId);
                }
                else
                {
                    outputStream.writeUTF(u.getBranchUUID());
                }
            }
            if (u.getRevision() != null)
            {
                outputStream.writeUTF(u.getRevision());
            }
            if (u.getLocalReuseSequence() > 0)
            {
                outputStream.writeInt(u.getLocalReuseSequence());
            }
        }
    }

    /**
     * Null and empty both produce a single zero flag byte, so the reader cannot tell them apart.
     * Strings over 20000 characters go through writeObject because writeUTF rejects encodings
     * longer than 65535 bytes, and 20000 characters at up to three bytes each is at most 60000
     * bytes, which fits.
     */
    @Override
    public void writeStringAttribute(String s) throws IOException
    {
        byte flags = 0;
        if ((s == null) || s.isEmpty())
        {
            outputStream.writeByte(flags);
            return;
        }
        flags |= STRING_SET;
        if (s.length() > 20000)
        {
            flags |= STRING_AS_OBJECT;
            outputStream.writeByte(flags);
            outputStream.writeObject(s);
            return;
        }
        // With caching on, a string registered with an ID is sent as flag byte plus int; a -1
        // result falls through to flag byte plus the text.
        if (stringCachingEnabled)
        {
            int stringId = serializationEnvironment.registerStringAndGetID(s);
            if (stringId != -1)
            {
                flags |= STRING_CACHED;
                outputStream.writeByte(flags);
                outputStream.writeInt(stringId);
                return;
            }
        }
        outputStream.writeByte(flags);
        outputStream.writeUTF(s);
    }

    /**
     * Primitive attributes are written raw, with no flag or length, so the reader must know the
     * type from the attribute it is reading.
     */
    @Override
    public void writeByteAttribute(byte b) throws IOException
    {
        outputStream.writeByte(b);
    }

    @Override
    public void writeIntAttribute(int i) throws IOException
    {
        outputStream.writeInt(i);
    }

    @Override
    public void writeLongAttribute(long l) throws IOException
    {
        outputStream.writeLong(l);
    }

    @Override
    public void writeShortAttribute(short s) throws IOException
    {
        outputStream.writeShort(s);
    }

    @Override
    public void writeFloatAttribute(float f) throws IOException
    {
        outputStream.writeFloat(f);
    }

    @Override
    public void writeDoubleAttribute(double d) throws IOException
    {
        outputStream.writeDouble(d);
    }

    /**
     * Nullable values use a presence boolean followed, when true, by standard Java object
     * serialization of the value.
     */
    @Override
    public void writeEnumAttribute(RefEnum o) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            outputStream.writeObject(o);
        }
    }

    /**
     * Five raw bytes in this fixed order; no presence marker, so callers always supply all five.
     */
    @Override
    public void writeMDFDateAttribute(byte year1, byte year2, byte month, byte day, byte granularity)
            throws IOException
    {
        outputStream.writeByte(year1);
        outputStream.writeByte(year2);
        outputStream.writeByte(month);
        outputStream.writeByte(day);
        outputStream.writeByte(granularity);
    }

    @Override
    public void writeSimpleDateAttribute(SimpleDate o) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            // Only the millisecond time is stored, as a long.
            outputStream.writeLong(o.getTime());
        }
    }

    /**
     * The flag byte records which optional fields follow. The UUID is always written, and writeUTF
     * rejects null, so a non-null rich text needs a non-null _uuid. The uncompressed length is
     * written even without bytes, and the bytes are length-prefixed.
     */
    @Override
    public void writeRichTextAttribute(MDFRichText t) throws IOException
    {
        byte flags = 0;
        if (t == null)
        {
            outputStream.writeByte(flags);
            return;
        }
        flags |= RICHTEXT_SET;
        if (t._checkSum != null)
        {
            flags |= RICHTEXT_HAS_CHECKSUM;
        }
        if (t._fileId != null)
        {
            flags |= RICHTEXT_HAS_FILE_ID;
        }
        // This bit carries no payload of its own; it only tells the reader how to treat the
        // plain-text bytes.
        if (t._plainTextCompressed)
        {
            flags |= RICHTEXT_PLAINTEXT_COMPRESSED;
        }
        if (t._plainTextBytes != null)
        {
            flags |= RICHTEXT_PLAINTEXT_AS_BYTES;
        }
        outputStream.writeByte(flags);
        outputStream.writeUTF(t._uuid);
        if (t._checkSum != null)
        {
            outputStream.writeUTF(t._checkSum);
        }
        if (t._fileId != null)
        {
            outputStream.writeUTF(t._fileId);
        }
        outputStream.writeInt(t._plainTextUncompressedLength);
        if (t._plainTextBytes != null)
        {
            outputStream.writeInt(t._plainTextBytes.length);
            outputStream.write(t._plainTextBytes);
        }
    }

    @Override
    public void writeBigIntegerAttribute(BigInteger o) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            outputStream.writeObject(o);
        }
    }

    @Override
    public void writeBigDecimalAttribute(BigDecimal o) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            outputStream.writeObject(o);
        }
    }

    @Override
    public void writeBoxedValueAttribute(Object o) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            outputStream.writeObject(o);
        }
    }

    /**
     * Three encodings: false for absent; true, true, proxy type, UUID and XMI ID for a reference
     * by identity; true, false and an int for an object with an ID in this stream. With the
     * visibility filter active, a target the owning object cannot see is written as absent.
     */
    @Override
    public void writeSingleRelation(MDFObjectImpl thisImpl, Object o) throws IOException
    {
        Object objectToWrite = null;
        if (_outermostPackage.isVisibleObjectsFilterActive())
        {
            if ((o != null) && (thisImpl.isObjectVisible(o)))
            {
                objectToWrite = o;
            }
        }
        else
        {
            objectToWrite = o;
        }
        if (objectToWrite == null)
        {
            outputStream.writeBoolean(false);
        }
        else if ((objectToWrite instanceof AbstractMDFObjectProxy))
        {
            AbstractMDFObjectProxy objectProxy = (AbstractMDFObjectProxy) objectToWrite;
            outputStream.writeBoolean(true);
            outputStream.writeBoolean(true);
            outputStream.writeShort(objectProxy.getSerializationIdentifier());
            outputStream.writeUTF(objectProxy.getUuid());
            outputStream.writeUTF(objectProxy.getXmiid());
        }
        else if (!serializationEnvironment.containsObjectID(objectToWrite))
        {
            MDFObject mdfo = (MDFObject) objectToWrite;
            outputStream.writeBoolean(true);
            outputStream.writeBoolean(true);
            outputStream.writeShort(serializationEnvironment.getProxyTypeProvider().getProxyType(mdfo));
            outputStream.writeUTF(mdfo.getUUID());
            outputStream.writeUTF(mdfo.getXMIID());
        }
        else
        {
            outputStream.writeBoolean(true);
            outputStream.writeBoolean(false);
            outputStream.writeInt(serializationEnvironment.getObjectID(objectToWrite));
        }
    }

    /**
     * One presence boolean, then the element count, then each element with a single boolean: true
     * for a reference by identity, false for an int ID. Unlike single relations, elements carry no
     * separate presence marker.
     */
    @Override
    public void writeMultiRelation(Collection<?> collection) throws IOException
    {
        if (collection == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            Collection<?> list = null;
            // With the filter active the collection is iterated as passed in; otherwise the
            // backing list of an MDFListImpl is read directly, so the argument must then be an
            // MDFListImpl.
            if (_outermostPackage.isVisibleObjectsFilterActive())
            {
                list = collection;
            }
            else
            {
                list = ((MDFListImpl) collection).internalGetList();
            }
            // The count precedes the entries, so the list must not change during the loop or the
            // count and the entries written would disagree.
            outputStream.writeInt(list.size());
            for (Object o : list)
            {
                if ((o instanceof AbstractMDFObjectProxy))
                {
                    AbstractMDFObjectProxy objectProxy = (AbstractMDFObjectProxy) o;
                    outputStream.writeBoolean(true);
                    outputStream.writeShort(objectProxy.getSerializationIdentifier());
                    outputStream.writeUTF(objectProxy.getUuid());
                    outputStream.writeUTF(objectProxy.getXmiid());
                }
                else if (!serializationEnvironment.containsObjectID(o))
                {
                    MDFObject mdfo = (MDFObject) o;
                    outputStream.writeBoolean(true);
                    outputStream.writeShort(
                            serializationEnvironment.getProxyTypeProvider().getProxyType((MDFObject) o));
                    outputStream.writeUTF(mdfo.getUUID());
                    outputStream.writeUTF(mdfo.getXMIID());
                }
                else
                {
                    outputStream.writeBoolean(false);
                    outputStream.writeInt(serializationEnvironment.getObjectID(o));
                }
            }
        }
    }

    @Override
    public void writeMDFContainer(MContainer<?> mdfc, MDFObject rootObject) throws IOException
    {
        // Container record: its ID, contained size, whether its root is the given root object
        // (reference comparison), then an optional parent container ID behind a presence boolean.
        outputStream.writeInt(serializationEnvironment.getContainerID(mdfc));
        outputStream.writeInt(mdfc.mdfGetContainedSize());
        outputStream.writeBoolean(mdfc.mdfGetRoot() == rootObject);
        if (mdfc.mdfGetParentContainer() != null)
        {
            outputStream.writeBoolean(true);
            outputStream.writeInt(serializationEnvironment.getContainerID(mdfc.mdfGetParentContainer()));
        }
        else
        {
            outputStream.writeBoolean(false);
        }
    }

    /**
     * In default-only mode the incoming flags are ignored and a fixed base value is written, with
     * one extra bit only when the object reports changed hidden children; the object must then be
     * a CheckedOutInDatabaseState. Otherwise the incoming flags are kept, one bit is forced to the
     * flag provider's answer when a provider exists, and another bit is always cleared before
     * writing.
     */
    @Override
    public void writeObjectStatusFlags(MDFObject o, int flags) throws IOException
    {
        if (this.serializationEnvironment.isSaveOnlyDefaultStatusFlags())
        {
            int statusFlags = 96;
            if (((CheckedOutInDatabaseState) o).hasHiddenChildrenChanged())
            {
                statusFlags = ObjectFlagUtil.setFlag(statusFlags, 67108864);
            }
            outputStream.writeInt(statusFlags);
        }
        else
        {
            int statusFlags = flags;
            if (serializationEnvironment.getSerializationObjectFlagProvider() != null)
            {
                if (serializationEnvironment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(o))
                {
                    statusFlags = ObjectFlagUtil.setFlag(statusFlags, 2097152);
                }
                else
                {
                    statusFlags = ObjectFlagUtil.clearFlag(statusFlags, 2097152);
                }
            }
            statusFlags = ObjectFlagUtil.clearFlag(statusFlags, 134217728);
            outputStream.writeInt(statusFlags);
        }
    }

    /**
     * Same identity-or-ID encoding as writeSingleRelation, but with no visibility filter and no
     * special case for proxies, followed by the relation's name.
     */
    @Override
    public void writeParentRelation(Object o, MDFRelationInfo info) throws IOException
    {
        if (o == null)
        {
            outputStream.writeBoolean(false);
        }
        else
        {
            outputStream.writeBoolean(true);
            if (!serializationEnvironment.containsObjectID(o))
            {
                MDFObject mdfo = (MDFObject) o;
                outputStream.writeBoolean(true);
                outputStream.writeShort(serializationEnvironment.getProxyTypeProvider().getProxyType(mdfo));
                outputStream.writeUTF(mdfo.getUUID());
                outputStream.writeUTF(mdfo.getXMIID());
            }
            else
            {
                outputStream.writeBoolean(false);
                outputStream.writeInt(serializationEnvironment.getObjectID(o));
            }
            outputStream.writeUTF(info.getName());
        }
    }

    /**
     * An empty artifacts map means save every instance of the class; a non-empty map limits the
     * save to the listed objects, and a class with no entry, like a null class, writes a count of
     * 0. The object's writeAttributes calls back into this writer's attribute methods.
     */
    @Override
    public void writeInstanceArtifactsOfMDFClass(MDFClass owningMDFClass) throws IOException
    {
        Collection artifact;
        if (owningMDFClass != null)
        {
            Map m = serializationEnvironment.getArtifactsToSave();
            if (m.isEmpty())
            {
                artifact = owningMDFClass.refAllOfClass();
            }
            else
            {
                artifact = (Collection) m.get(owningMDFClass);
                if ((artifact == null) || (artifact.isEmpty()))
                {
                    outputStream.writeInt(0);
                    return;
                }
            }
            outputStream.writeInt(artifact.size());
            for (MDFObject o : (Collection<MDFObject>) artifact)
            {
                MDFObjectImpl objectImpl = (MDFObjectImpl) o;
                // The ID is registered for the original object before any switch to its shadow, so
                // later lookups with the original find it; registration order defines the reader's
                // numbering.
                outputStream.writeInt(serializationEnvironment.registerObjectAndGenerateID(objectImpl));
                // With time slicing active, the read lock is taken on the original; if a shadow
                // exists the lock is released there and the shadow is written instead.
                if ((_outermostPackage.isTimeSliceActive()) && (!objectImpl.isShadowArtifact()))
                {
                    objectImpl.aquireTimeSliceReadLock();
                    MDFObjectImpl timeSliceArtifact = _outermostPackage.getShadowArtifact(objectImpl, false);
                    if (timeSliceArtifact != null)
                    {
                        objectImpl.releaseTimeSliceReadLock();
                        objectImpl = timeSliceArtifact;
                    }
                }
                try
                {
                    writeComposedUUID(objectImpl._uuid);
                    outputStream.writeUTF(objectImpl._xmiId);
                    objectImpl.writeAttributes(this);
                }
                finally
                {
                    // The check uses the object actually written, so when no shadow was found the
                    // lock taken on the original is released here.
                    if ((_outermostPackage.isTimeSliceActive()) && (!objectImpl.isShadowArtifact()))
                    {
                        objectImpl.releaseTimeSliceReadLock();
                    }
                }
            }
        }
        else
        {
            outputStream.writeInt(0);
        }
    }

    /**
     * Uses the same selection rule as the attribute pass, but a class with no map entry writes
     * nothing, not even a count. For each object its ID is written, then writeRelations calls back
     * into the relation methods above.
     */
    @Override
    public void writeRelationsOfArtifactsOfProxyClass(MDFClass owningMDFClass) throws IOException
    {
        Map m = serializationEnvironment.getArtifactsToSave();
        Collection artifact = (Collection) m.get(owningMDFClass);
        Collection artifactsToSave;
        if (m.isEmpty())
        {
            artifactsToSave = owningMDFClass.refAllOfClass();
        }
        else
        {
            artifactsToSave = (Collection) m.get(owningMDFClass);
            if (artifactsToSave == null)
            {
                return;
            }
        }
        for (MDFObject o : (Collection<MDFObject>) artifactsToSave)
        {
            MDFObjectImpl objectImpl = (MDFObjectImpl) o;
            // Written for the original object before any switch to its shadow, matching the ID
            // registered in the attribute pass.
            writeObjectID(objectImpl);
            if ((_outermostPackage.isTimeSliceActive()) && (!objectImpl.isShadowArtifact()))
            {
                objectImpl.aquireTimeSliceReadLock();
                MDFObjectImpl timeSliceArtifact = _outermostPackage.getShadowArtifact(objectImpl, false);
                if (timeSliceArtifact != null)
                {
                    objectImpl.releaseTimeSliceReadLock();
                    objectImpl = timeSliceArtifact;
                }
            }
            try
            {
                objectImpl.writeRelations(this);
            }
            finally
            {
                if ((_outermostPackage.isTimeSliceActive()) && (!objectImpl.isShadowArtifact()))
                {
                    objectImpl.releaseTimeSliceReadLock();
                }
            }
        }
    }

    @Override
    public void writeObjectID(Object o) throws IOException
    {
        // Expects the object to have been registered already by writeInstanceArtifactsOfMDFClass.
        outputStream.writeInt(serializationEnvironment.getObjectID(o));
    }

    @Override
    public void writeSerialVersionID(long version) throws IOException
    {
        outputStream.writeLong(version);
    }
}
