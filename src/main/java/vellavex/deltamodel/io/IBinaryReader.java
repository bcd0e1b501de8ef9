package vellavex.deltamodel.io;

import vellavex.utilities.Pair;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Reads back what an {@link IBinaryWriter} wrote. Each section has its own position, so the
 * sections can be read in any order. Markers: -1 ends a section, -2 starts the relations of a new
 * source object (a marker of 0 or more continues the relations of the current one), -6 removed,
 * -7 added, -8 changed object, -9 changed UUID, -10 variant, -19 read-only, -20 no read access,
 * -21 context mapping, -23 implicit check-in, -24 proxy pairs, -25 no-read-access proxy pairs.
 */
public interface IBinaryReader extends Closeable
{
	/** Reads the model info and sets the wrapper's next free artifact id from it. */
	void readModelInfo() throws IOException;

	/** Reads the key string table; must come before objects and relations are read. */
	void readStringsByteArray() throws IOException;

	/** Starts the object section: reads the marker of its first entry. */
	int readNextType() throws IOException;

	/** Skips what is left of the current entry and reads the marker of the next one. */
	int getNextMarker() throws IOException;

	/** Skips what is left of the current object entry. */
	void navigateToNextObject();

	/**
	 * For the added (-7) and changed (-8) markers; the object's attributes are then read with
	 * readNextAttribute.
	 */
	void readObjectInfo() throws IOException;

	/**
	 * For marker -6; fills getAllRemainingReusesHaveReadAccess and getNoMoreReusesExist.
	 */
	void readRemovedMetaData() throws IOException;

	/**
	 * For marker -19.
	 */
	void readReadOnlyMetaData() throws IOException;

	/**
	 * For marker -20; fills getUuid and getParentVersionId.
	 */
	void readNoReadAccessMetaData() throws IOException;

	/**
	 * For marker -9; fills getOldUUID, getNewUUID and isCheckedOut.
	 */
	void readChangedUUID() throws IOException;

	String getUuid();

	/** The XMI id of the object read last. */
	String getObjectName();

	String getObjectClass();

	int getObjectStatusFlags();

	String getParentVersionId();

	boolean getAllRemainingReusesHaveReadAccess();

	boolean getNoMoreReusesExist();

	String getOldUUID();

	String getNewUUID();

	boolean isCheckedOut();

	boolean areAttributesFollowed();

	/** @return <code>false</code> when the current object has no further attribute */
	boolean readNextAttribute() throws IOException;

	/**
	 * Valid only after readNextAttribute returned true.
	 */
	String getAttName();

	String getAttValue();

	/**
	 * Reads the next relation marker. After the end marker has been returned, the next call starts
	 * over with the first relation, so the relations can be read in more than one pass.
	 */
	int readNextRelationBegin() throws IOException;

	/** Reads a relation after marker -2. */
	void readNextRelation() throws IOException;

	/** Reads a relation of the current source after a marker of 0 or more. */
	void readNextRelationContinue(int marker) throws IOException;

	/** The XMI id of the relation's source. */
	String getSourceObject();

	String getRelationName();

	/** The XMI id of the relation's target. */
	String getRelationObject();

	/**
	 * The target UUID, revision and no-read-access flag as given to
	 * IBinaryWriter.writeRelationByteArray.
	 */
	String getRelationTargetObjectUUID();

	long getRelationTargetRevisionId();

	boolean getRelationTargetNoReadAccess();

	int readNextVariant() throws IOException;

	String getVariantUUID();

	String getVariantName();

	int readNextContextMapping() throws IOException;

	String getOriginalContextUUID();

	String getReplacementContextUUID();

	int readImplicitCheckinBegin() throws IOException;

	String readNextImplicitCheckin() throws IOException;

	/**
	 * Reads the pairs of a proxy (-24) or no-read-access proxy (-25) entry into
	 * getUuidToXmiidPairList.
	 */
	int readNextUuidToXmiIdPair() throws IOException;

	/** The UUID/XMI id pairs read last. */
	List<Pair<String, String>> getUuidToXmiidPairList();

	/** Releases the data read. */
	void finish() throws IOException;
}
