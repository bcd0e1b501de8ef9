package vellavex.deltamodel.io;

import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.Collection;

/**
 * Writes a model or delta into an {@link IBinaryModelWrapper}. The entries are collected by
 * section (model info, key strings, objects, relations, variants, context mappings, implicit
 * check-ins, UUID/XMI id pairs); {@link #finish()} stores them in the wrapper in that section order,
 * each section in the order its entries were written. Class, attribute and relation names are
 * stored as keys into the key string table.
 */
public interface IBinaryWriter
{
	/**
	 * The wrapper that finish stores the sections into.
	 */
	IBinaryModelWrapper getBinaryModelWrapper();

	/**
	 * Model info section; nextFreeArtifactId is what IBinaryReader.readModelInfo later sets on the
	 * wrapper.
	 */
	void writeModelInfo(String metaModelName, String metaModelVersion, String variant, boolean dynamicLoadActive, long nextFreeArtifactId)
		throws IOException;

	/**
	 * Both numbers go into the stored data so that a reader can tell which format it holds.
	 */
	void writeDataFormatVersionInfo(int majorVersion, int minorVersion) throws IOException;

	/** Object section: an object removed from the model. */
	void writeRemovedObjectsByteArray(ObjectData removedObject, boolean allRemainingReusesHaveReadAccess, boolean noMoreReusesExist)
		throws IOException;

	/** Object section: one entry for each read-only object. */
	void writeReadOnlyObjectsByteArray(Collection<String> readOnlyUuids) throws IOException;

	/** Object section: an object whose UUID changed. */
	void fillChangedUUIDPair(String oldUUID, String newUUID, boolean checkedOut) throws IOException;

	/**
	 * Object section: an added (-7) or changed (-8) object. The attributes written next belong to
	 * it. The four ids are stored with the object (-1 for none).
	 */
	void fillObjectInfo(String className, String xmiid, String uuid, int marker, long objectId, long revisionId, long branchId,
		long containerId, int objectStatusFlags) throws IOException;

	/** An attribute of the object filled last. */
	void writeAttribute(String attributeName, String attributeValue) throws IOException;

	/** An attribute of an object filled before, found by its XMI id. */
	void fillAttributeForExistingObject(String xmiid, String attributeName, String attributeValue) throws IOException;

	/** Object section: one entry for each pair of object UUID and parent UUID. */
	void writeNoReadAccessObjectsByteArray(Collection<Pair<String, String>> uuidToParentVersionIds) throws IOException;

	/** Relation section: a link from the source to the target. */
	void writeRelationByteArray(String sourceXmiid, String targetXmiid, String targetUuid, long targetRevisionId, String relationName,
		boolean targetNoReadAccess) throws IOException;

	/** Stores the key string table of the names written so far. */
	void writeKey2StringByteArray() throws IOException;

	/**
	 * Variant section: one entry per call, kept in call order; read back with readNextVariant.
	 */
	void writeVariantsByteArray(String variantUUID, String variantName) throws IOException;

	/**
	 * Context mapping section: the replacement context UUID for the original one; read back with
	 * readNextContextMapping.
	 */
	void writeContextMappingsByteArray(String originalContextUUID, String replacementContextUUID) throws IOException;

	/**
	 * Implicit check-in section; read back with readImplicitCheckinBegin and
	 * readNextImplicitCheckin.
	 */
	void writeImplicitCheckedInByteArray(Collection<String> implicitCheckedInUuids) throws IOException;

	/**
	 * The UUID/XMI id pairs of the objects to be created as proxies and of those to be created as
	 * no-read-access proxies.
	 */
	void writeUuidToXmiidPairByteArray(Collection<Pair<String, String>> proxyPairs, Collection<Pair<String, String>> noReadAccessProxyPairs)
		throws IOException;

	/** Stores everything written into the wrapper. */
	void finish() throws IOException;
}
