/*
 * Rebuilds a model from a binary stream written in a fixed field order. readReaderConfiguration
 * checks the format version and reads the UUID and string-cache switches, which change how later
 * UUIDs and strings are decoded, so it must be called first. Artifacts of each class are then
 * created or reused, registered under their serialized int IDs in the shared environment, and
 * filled through the attribute callbacks they call on this reader. A later pass resolves relations
 * by those IDs or by proxy records. Most reads first check the optional progress monitor and abort
 * with MDFCancelReadSerializationException.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.MDFCancelReadSerializationException;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

public class MDFDefaultSerializationReader extends AbstractDefaultSerialization implements IMDFModelSerializationReader {
	/**
	 * Shared lookup state for the whole read: serialized IDs to objects, strings and containers,
	 * plus the merge-mode switch and the created-artifact and created-relation events.
	 */
	private final MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment;
	private final ObjectInputStream objectStream;
	/**
	 * May be null after the three-argument constructor; setOutermostPackage then assigns it once,
	 * and it must be set before any artifact, UUID or relation is read.
	 */
	private MDFOutermostPackageImpl _outermostPackage;
	/**
	 * Both switches stay false until readReaderConfiguration reads them from the stream.
	 */
	private boolean stringCacheEnabled;
	private boolean composedUUIDEnabled;
	/**
	 * Null means reading can never be cancelled.
	 */
	private IProgressMonitor progressMonitor;

	public MDFDefaultSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment environment,
			ObjectInputStream readStream, MDFOutermostPackageImpl outermostPackage) {
		this.serializationEnvironment = environment;
		this.objectStream = readStream;
		_outermostPackage = outermostPackage;
	}

	public MDFDefaultSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment environment,
			ObjectInputStream readStream, MDFOutermostPackageImpl outermostPackage, IProgressMonitor progressMonitor) {
		this(environment, readStream, outermostPackage);
		this.progressMonitor = progressMonitor;
	}

	/**
	 * Throws an exception if the progress monitor has been canceled
	 */
	private void checkCanceled() {
		// The exception is unchecked, so a cancel detected inside a nested attribute or relation
		// read ends the whole read.
		if (progressMonitor != null && progressMonitor.isCanceled()) {
			throw new MDFCancelReadSerializationException();
		}

	}

	public void setOutermostPackage(MDFOutermostPackageImpl pack) {
		// The package can be assigned only once; a second assignment throws instead of replacing
		// it.
		if (_outermostPackage != null) {
			throw new IllegalStateException("Reader has already an outermostPackage assigned");
		}

		_outermostPackage = pack;
	}

	public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
		// The version int must equal VERSION before any other field is read; the two switches
		// follow in this fixed order, composed UUIDs first and then the string cache.
		int internalVersion = objectStream.readInt();
		if (internalVersion != VERSION) {
			throw new MDFIncorrectSerializationException("SerialversionID does not match");
		}

		checkCanceled();
		composedUUIDEnabled = objectStream.readBoolean();
		stringCacheEnabled = objectStream.readBoolean();
	}

	public long readSerialVersionID() throws IOException {
		checkCanceled();
		return objectStream.readLong();
	}

	public int readArtifactCount() throws IOException {
		checkCanceled();
		return objectStream.readInt();
	}

	@SuppressWarnings("unchecked")
	public void readInstanceArtifactsOfMDFClass(MDFClassImpl clazz, int artifactCount) throws IOException {
		checkCanceled();
		// A non-null allOfClass means the class already holds instances, so each record's XMIID is
		// looked up among loaded objects to reuse a match instead of creating a duplicate.
		if (clazz.allOfClass != null) {
			for (int i = 0; i < artifactCount; i++) {
				checkCanceled();
				// Each record holds an int serialized ID, then a UUID in the form chosen by
				// readUUID, then a UTF XMIID, followed by the attributes the object reads itself.
				int serializedID = objectStream.readInt();
				String uuid = readUUID();
				String xmiid = objectStream.readUTF();
				MDFObjectImpl mdfObject = (MDFObjectImpl) _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
				// A loaded object whose type does not fit the class's instance interface rejects
				// the stream with an IOException.
				if (mdfObject != null
						&& !clazz.mdfGetInstanceInterfaceClass().isAssignableFrom(mdfObject.getClass())) {
					throw new IOException("Artifact with XMIID " + xmiid + " is not of expected class "
							+ clazz.mdfGetInstanceInterfaceClass().getCanonicalName());
				}
				if (mdfObject != null) {
					// A reused object gets the serialized ID and has its attributes overwritten,
					// but it is not added to allOfClass again and no created event is fired for
					// it.
					serializationEnvironment.registerArtifactWithID(serializedID, mdfObject);
					mdfObject.readAttributes(this);
					// In merge mode the object is also registered under a newly generated ID, in
					// addition to the one from the stream.
					if (serializationEnvironment.isMergeModel()) {
						serializationEnvironment.registerObjectAndGenerateID(mdfObject);
					}
				} else {
					mdfObject = clazz.newInstance(uuid, xmiid);
					serializationEnvironment.registerArtifactWithID(serializedID, mdfObject);
					mdfObject.readAttributes(this);
					if (serializationEnvironment.isMergeModel()) {
						serializationEnvironment.registerObjectAndGenerateID(mdfObject);
					}
					((MDFUnmodifiableLiveCol) clazz.allOfClass).internalAdd(mdfObject);
					serializationEnvironment.fireArtifactCreated(mdfObject);
				}
			}
		} else {
			// No collection exists yet, so one is created and presized to artifactCount, and every
			// record becomes a new instance without any lookup.
			clazz.allOfClass = new MDFRestrictedUnmodifiableLiveCol(
					new ArrayList(artifactCount), _outermostPackage);
			for (int i = 0; i < artifactCount; i++) {
				checkCanceled();
				int serializedID = objectStream.readInt();
				// Java evaluates arguments left to right, so readUUID runs before readUTF,
				// matching the stream order of UUID then XMIID.
				MDFObjectImpl mdfObject = clazz.newInstance(readUUID(), objectStream.readUTF());
				serializationEnvironment.registerArtifactWithID(serializedID, mdfObject);
				mdfObject.readAttributes(this);
				if (serializationEnvironment.isMergeModel()) {
					serializationEnvironment.registerObjectAndGenerateID(mdfObject);
				}
				((MDFUnmodifiableLiveCol) clazz.allOfClass).internalAdd(mdfObject);
				serializationEnvironment.fireArtifactCreated(mdfObject);
			}
		}
	}

	public void readRelationsOfArtifactsOfProxyClass(MDFClass clazz, int artifactCount) throws IOException {
		checkCanceled();
		// Each record is just the serialized ID of an artifact registered earlier by
		// readInstanceArtifactsOfMDFClass; that object then reads its own relations.
		for (int i = 0; i < artifactCount; i++) {
			checkCanceled();
			int serializedID = objectStream.readInt();
			((MDFObjectImpl) serializationEnvironment.getObjectForID(serializedID)).readRelations(this);
		}
	}

	public int readObjectID() throws IOException {
		checkCanceled();
		return objectStream.readInt();
	}

	public String readStringAttribute() throws IOException {
		checkCanceled();
		// The flags byte selects the encoding: STRING_SET unset means null, STRING_AS_OBJECT means
		// a Java-serialized String that may itself be null, and otherwise a UTF string is read,
		// possibly through the string cache.
		byte flags = readByteAttribute();
		if (hasFlag(flags, STRING_SET)) {
			if (hasFlag(flags, STRING_AS_OBJECT)) {
				try {
					String readString = (String) objectStream.readObject();
					if (readString == null) {
						return null;
					} else {
						// Interning makes equal strings read from the stream share a single
						// instance.
						return readString.intern();
					}
				} catch (ClassNotFoundException e) {
					// ClassNotFoundException from readObject is wrapped as an IOException, so
					// callers only handle IOException.
					throw new IOException(e);
				}
			} else {
				if (stringCacheEnabled) {
					// With the cache on, STRING_CACHED means only an int ID of a string registered
					// earlier follows; otherwise the UTF string is read and registered so later
					// cached references can resolve it.
					if (hasFlag(flags, STRING_CACHED)) {
						int serializedID = objectStream.readInt();
						return serializationEnvironment.getStringForID(serializedID);
					} else {
						String readString = objectStream.readUTF().intern();
						serializationEnvironment.registerString(readString);
						return readString;
					}
				} else {
					return objectStream.readUTF().intern();
				}
			}
		} else {
			return null;
		}
	}

	public byte readByteAttribute() throws IOException {
		checkCanceled();
		return objectStream.readByte();
	}

	public int readIntAttribute() throws IOException {
		checkCanceled();
		return objectStream.readInt();
	}

	public long readLongAttribute() throws IOException {
		checkCanceled();
		return objectStream.readLong();
	}

	public short readShortAttribute() throws IOException {
		checkCanceled();
		return objectStream.readShort();
	}

	public float readFloatAttribute() throws IOException {
		checkCanceled();
		return objectStream.readFloat();
	}

	public double readDoubleAttribute() throws IOException {
		checkCanceled();
		return objectStream.readDouble();
	}

	public RefEnum readEnumAttribute(MDFClass clazz) throws IOException {
		checkCanceled();
		// A boolean presence flag comes first; the enum value itself is decoded by the class's own
		// readObject.
		if (objectStream.readBoolean()) {
			try {
				return (RefEnum) ((MDFClassImpl) clazz).readObject(objectStream);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		} else {
			return null;
		}
	}

	public byte[] readMDFDateAttribute() throws IOException {
		checkCanceled();
		// Exactly five raw bytes with no presence flag; they are returned as read, without
		// decoding.
		byte[] time = new byte[5];
		time[0] = objectStream.readByte();
		time[1] = objectStream.readByte();
		time[2] = objectStream.readByte();
		time[3] = objectStream.readByte();
		time[4] = objectStream.readByte();
		return time;
	}

	public SimpleDate readSimpleDateAttribute() throws IOException {
		checkCanceled();
		if (objectStream.readBoolean()) {
			return new SimpleDate(objectStream.readLong());
		} else {
			return null;
		}
	}

	public MDFRichText readRichTextAttribute(MDFOutermostPackage context) throws IOException {
		checkCanceled();
		// Layout: a flags byte, the UUID, an optional checksum and an optional file ID, then
		// always an int uncompressed length, then optionally an int byte count and that many
		// plain-text bytes.
		byte flags = objectStream.readByte();
		if (hasFlag(flags, RICHTEXT_SET)) {
			MDFRichText text = new MDFRichText();
			text._uuid = objectStream.readUTF().intern();
			if (hasFlag(flags, RICHTEXT_HAS_CHECKSUM)) {
				text._checkSum = objectStream.readUTF().intern();
			}
			if (hasFlag(flags, RICHTEXT_HAS_FILE_ID)) {
				text._fileId = objectStream.readUTF().intern();
			}
			// The compressed state comes only from the flags byte; nothing is read from the stream
			// for it.
			text._plainTextCompressed = hasFlag(flags, RICHTEXT_PLAINTEXT_COMPRESSED);
			text._plainTextUncompressedLength = objectStream.readInt();
			if (hasFlag(flags, RICHTEXT_PLAINTEXT_AS_BYTES)) {
				int byteSize = objectStream.readInt();
				byte[] plainText = new byte[byteSize];
				// readFully blocks until byteSize bytes arrive and throws EOFException if the
				// stream ends first.
				objectStream.readFully(plainText, 0, byteSize);
				text._plainTextBytes = plainText;
			}
			text.setOutermostPackage(_outermostPackage);
			return text;
		} else {
			return null;
		}
	}

	public BigInteger readBigIntegerAttribute() throws IOException {
		checkCanceled();
		// Like the other object-valued attributes, a false presence flag yields null and nothing
		// more is read.
		if (objectStream.readBoolean()) {
			try {
				return (BigInteger) objectStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		} else {
			return null;
		}
	}

	public BigDecimal readBigDecimalAttribute() throws IOException {
		checkCanceled();
		if (objectStream.readBoolean()) {
			try {
				return (BigDecimal) objectStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		} else {
			return null;
		}
	}

	public Object readBoxedValueAttribute() throws IOException {
		checkCanceled();
		if (objectStream.readBoolean()) {
			try {
				return objectStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		} else {
			return null;
		}
	}

	public Object readSingleRelation(MDFObject owner, MDFRelationInfo relationInfo) throws IOException {
		checkCanceled();
		// The first boolean says whether a target exists; the second says whether it is a proxy
		// record (short class ID, adapter name and XMIID) or the int ID of an object read in this
		// stream.
		if (objectStream.readBoolean()) {
			if (objectStream.readBoolean()) {
				String otherRoleName = relationInfo.getOppositeRoleName();
				short ownerProxyClassID = objectStream.readShort();
				String ownerProxyAdapterName = objectStream.readUTF();
				String proxyXMIID = objectStream.readUTF();
				// A proxy XMIID is resolved from already loaded objects first, then from an
				// existing proxy, and only then is a new proxy built.
				Object otherSide = _outermostPackage.getLoadedXMIID2MDFObject().get(proxyXMIID);
				// The relation event fires before resolution, whichever way the target is
				// resolved.
				serializationEnvironment.fireRelationCreated(relationInfo.getName(), owner.getXMIID(), proxyXMIID, -1);
				if (otherSide == null) {
					otherSide = _outermostPackage.getProxy(proxyXMIID);
					if (otherSide == null) {
						otherSide = MDFOutermostPackageImpl.buildProxy(ownerProxyClassID, ownerProxyAdapterName,
								proxyXMIID, _outermostPackage);
					}
				} else {
					// When the target is a real loaded object, its opposite role is made to point
					// back to the owner: a list gets the owner added if missing, a single value is
					// set if it differs, and each change fires its own event.
					MDFObject otherObject = (MDFObject) otherSide;
					Object current = otherObject.mdfGetValue(otherRoleName);
					if (current instanceof MDFFeatureListImpl) {
						if (!((MDFFeatureListImpl) current).contains(owner)) {
							((MDFFeatureListImpl) current).add(owner);
							serializationEnvironment.fireRelationCreated(otherRoleName, proxyXMIID, owner.getXMIID(),
									-1);
						}
					} else {
						if (!owner.equals(current)) {
							otherObject.mdfSetValue(otherRoleName, owner);
							serializationEnvironment.fireRelationCreated(otherRoleName, proxyXMIID, owner.getXMIID(),
									-1);
						}
					}
				}
				return otherSide;
			} else {
				Object other = serializationEnvironment.getObjectForID(objectStream.readInt());
				String otherXMIID;
				// The event needs the target's XMIID, which proxies and real objects expose
				// through different getters.
				if (other instanceof AbstractMDFObjectProxy) {
					otherXMIID = ((AbstractMDFObjectProxy) other).getXmiid();
				} else {
					otherXMIID = ((MDFObject) other).getXMIID();
				}
				serializationEnvironment.fireRelationCreated(relationInfo.getName(), owner.getXMIID(), otherXMIID, -1);
				return other;
			}
		} else {
			return null;
		}
	}

	public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl owner, MDFRelationInfo relationInfo,
			int ownerModificationCount, int owneroverallModificationCount) throws IOException {
		checkCanceled();
		// A false flag and a size of zero both return null, so an empty multi-relation reads back
		// as null.
		if (objectStream.readBoolean()) {
			int size = objectStream.readInt();
			if (size > 0) {
				if (serializationEnvironment.isMergeModel()) {
					// Merge mode hands the reading of all size entries to the owner's merge
					// instead of building a new list here.
					return owner.mergeMultipleRelations(objectStream, relationInfo.getName(),
							serializationEnvironment, size);
				} else {
					Object other;

					IModificationCountProvidable providable = null;
					// The backing list switches at SWITCH_THRESHOLD; a size equal to the threshold
					// already gets the cached variant.
					if (size < MDFListImpl.SWITCH_THRESHOLD) {
						providable = new MDFUnmanagedArrayList(size);
					} else {
						providable = new MDFUnmanagedCachedArrayList(new MDFUnmanagedArrayList(size));
					}
					MDFRestrictedFeatureListWrapper wrapper = new MDFRestrictedFeatureListWrapper(owner,
							relationInfo.isToSourceIsTypeOf(), ownerModificationCount, relationInfo.getName(),
							owneroverallModificationCount, relationInfo.getOppositeRoleName(), true,
							relationInfo.isToSourceIsComposite(), providable);
					for (int i = 0; i < size; i++) {
						checkCanceled();
						// Each entry is either a proxy record, always built fresh with no lookup
						// of loaded objects, or an int ID; no opposite-side update or event
						// happens here.
						if (objectStream.readBoolean()) {
							short ownerProxyClassID = objectStream.readShort();
							String ownerProxyAdapterName = objectStream.readUTF();
							String proxyXMIID = objectStream.readUTF();
							other = MDFOutermostPackageImpl.buildProxy(ownerProxyClassID, ownerProxyAdapterName,
									proxyXMIID, _outermostPackage);
						} else {
							other = serializationEnvironment.getObjectForID(objectStream.readInt());
						}
						providable.add(other);
						wrapper.updateProxyFlags(other);
					}
					return wrapper;
				}
			}
		}
		return null;
	}

	public void readMDFContainer(MDFObjectImpl artifact) throws IOException {
		// Layout: container ID, an int passed to ensureContainedSetCreated, a root flag, then an
		// optional parent container ID; this read does not check for cancellation.
		MContainer container = serializationEnvironment.getContainerForID(objectStream.readInt());
		((MContainerImpl) container).ensureContainedSetCreated(objectStream.readInt());
		if (objectStream.readBoolean()) {
			// When the artifact is the root, its interface type becomes the root type of both the
			// container and the container's type.
			Class<? extends MDFObject> rootType = artifact.mdfGetInterfaceClass().asSubclass(MDFObject.class);
			((MContainerImpl) container).mdfSetRootType(rootType);
			container.mdfSetRoot(artifact);
			((MContainerImpl) container.mdfGetContainerType()).mdfSetRootType(container.mdfGetRootType());
		}
		((MContainerImpl) container).unsynchronizedUnsafeAddContainedElement(artifact);
		if (objectStream.readBoolean()) {
			MContainer parentContainer = serializationEnvironment.getContainerForID(objectStream.readInt());
			container.mdfSetParentContainer(parentContainer);
		}
		// The artifact's container field is assigned only after it has been added to the
		// container.
		artifact._mdfContainer = container;
	}

	public int readObjectStatusFlags(int currentFlags) throws IOException {
		int serializedFlags = objectStream.readInt();
		int ignoredFlags = serializationEnvironment.getObjectFlagsToIgnore();
		if (ignoredFlags != 0) {
			// Bits set in ignoredFlags keep their current value and all other bits come from the
			// stream; for example current 1010, serialized 0101 and ignored 0011 give 0010 | 0100
			// = 0110.
			serializedFlags = currentFlags & ignoredFlags | serializedFlags & ~ignoredFlags;
		}
		return serializedFlags;
	}

	public void readParentRelation(MDFObjectImpl object) throws IOException {
		checkCanceled();
		if (objectStream.readBoolean()) {
			// The previous owner is kept so that an event fires only when the owner actually
			// changes.
			Object oldParentObject = object._mdfElementOwner;
			if (objectStream.readBoolean()) {
				short ownerProxyClassID = objectStream.readShort();
				String ownerProxyAdapterName = objectStream.readUTF();
				String ownerProxyXMIID = objectStream.readUTF();
				// Unlike readSingleRelation, a proxy owner is looked up only among loaded objects
				// before a new proxy is built, and existing proxies are not consulted.
				Object proxy = _outermostPackage.getLoadedXMIID2MDFObject().get(ownerProxyXMIID);
				if (proxy == null) {
					object._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(ownerProxyClassID,
							ownerProxyAdapterName, ownerProxyXMIID, _outermostPackage);
				} else {
					object._mdfElementOwner = proxy;
				}
			} else {
				object._mdfElementOwner = serializationEnvironment.getObjectForID(objectStream.readInt());
			}
			// The owner is followed by the UTF name of the parent relation, which is resolved
			// through the object's own class.
			String parentRelationName = objectStream.readUTF();
			object._mdfElementOwnerRelationInfo = object.mdfGetClass().mdfGetRelationInfo(parentRelationName);
			// The event needs a real owner object; a proxy owner or an unchanged owner fires
			// nothing.
			if (object._mdfElementOwner instanceof MDFObject && !object._mdfElementOwner.equals(oldParentObject)) {
				serializationEnvironment.fireRelationCreated(object._mdfElementOwnerRelationInfo._featureName,
						object._xmiId, ((MDFObjectImpl) object._mdfElementOwner)._xmiId, -1);
			}
		}
	}

	/**
	 * checks, whether the supplied flag is set in the status byte
	 * @param statusByte the byte containing the flags
	 * @param flag the flag to test
	 * @return true, if set, else false
	 */
	private boolean hasFlag(byte statusByte, byte flag) {
		// Every bit of flag must be set, so a flag with several bits does not match when only some
		// of them are present.
		if ((statusByte & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}

	private String readUUID() throws IOException {
		// When UUIDs are disabled the reader consumes no bytes for the UUID and returns null.
		if (_outermostPackage.areUUIDsDisabled()) {
			return null;
		}
		if (!composedUUIDEnabled) {
			return objectStream.readUTF();
		} else {
			// A status byte controls the rest: context and object parts are each either a cached
			// int ID or a UTF string that gets registered, and this registration happens even when
			// the string cache is off.
			byte statusByte = objectStream.readByte();
			ComposedUUID uuid = new ComposedUUID();
			uuid.setRoot(hasFlag(statusByte, UUID_IS_ROOT));
			if (hasFlag(statusByte, UUID_CONTEXT_CACHED)) {
				uuid.setContextUUID(serializationEnvironment.getStringForID(objectStream.readInt()));
			} else {
				String contextUUID = objectStream.readUTF();
				serializationEnvironment.registerString(contextUUID);
				uuid.setContextUUID(contextUUID);
			}
			if (hasFlag(statusByte, UUID_OBJECT_CACHED)) {
				uuid.setObjectUUID(serializationEnvironment.getStringForID(objectStream.readInt()));
			} else {
				String objectUUID = objectStream.readUTF();
				serializationEnvironment.registerString(objectUUID);
				uuid.setObjectUUID(objectUUID);
			}
			// Branch is optional and cacheable; revision is optional and never cached; the local
			// reuse sequence is an optional int; the result is the composed UUID's string form.
			if (hasFlag(statusByte, UUID_BRANCH_SET)) {
				if (hasFlag(statusByte, UUID_BRANCH_CACHED)) {
					uuid.setBranchUUID(serializationEnvironment.getStringForID(objectStream.readInt()));
				} else {
					String branchUUID = objectStream.readUTF();
					serializationEnvironment.registerString(branchUUID);
					uuid.setBranchUUID(branchUUID);
				}
			}
			if (hasFlag(statusByte, UUID_REVISION_SET)) {
				uuid.setRevision(objectStream.readUTF());
			}
			if (hasFlag(statusByte, UUID_LRS_SET)) {
				uuid.setLocalReuseSequence(objectStream.readInt());
			}
			return uuid.toString();
		}

	}
}
