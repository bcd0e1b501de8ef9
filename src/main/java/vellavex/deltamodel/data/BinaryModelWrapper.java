/*
 * Serializes a binary model into one byte array and reads it back. A Writer collects each of the
 * eight sections in its own stream and replaces class, attribute and relation names with integer
 * keys. It holds object section entries in memory until its finish writes them, then joins all
 * sections, each after its length, into the wrapper's data. A Reader splits that array into
 * sections by those lengths and reads each section through its own stream, so sections can be read
 * in any order. Each read method fills fields that the matching getters return, and each Writer's
 * finish replaces the data that an earlier one produced.
 */
package vellavex.deltamodel.data;

import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;
import vellavex.utilities.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a binary model in memory.
 * <p>
 * Format: the sections model info, key strings, objects, relations, variants, context mappings,
 * implicit check-ins and UUID/XMI id pairs follow each other, each as its length (int) and its
 * bytes. Strings are stored as their UTF-8 length (int, -1 for <code>null</code>) and bytes; class,
 * attribute and relation names as their key (int) in the key string table. Every section but
 * model info and key strings is a list of entries, each starting with its marker, ended by -1. An
 * object section entry is its marker, the length of its data (int) and the data.
 */
public class BinaryModelWrapper implements IBinaryModelWrapper
{
	/**
	 * Only reported by getMajorVersion and getMinorVersion; writeDataFormatVersionInfo writes
	 * whatever numbers its caller passes.
	 */
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 0;

	/**
	 * Section indexes, which give the order in which finish joins the sections and in which the
	 * Reader finds them; SECTION_COUNT must stay one past the last index.
	 */
	private static final int MODEL_INFO = 0;
	private static final int KEY_STRINGS = 1;
	private static final int OBJECTS = 2;
	private static final int RELATIONS = 3;
	private static final int VARIANTS = 4;
	private static final int CONTEXT_MAPPINGS = 5;
	private static final int IMPLICIT_CHECK_INS = 6;
	private static final int UUID_XMIID_PAIRS = 7;
	private static final int SECTION_COUNT = 8;

	/**
	 * Markers are negative so that, in the relation section, a marker and a relation name key (an
	 * index counted from 0) can share one int position without clashing.
	 */
	private static final int END = -1;
	private static final int RELATION = -2;
	private static final int REMOVED_OBJECT = -6;
	private static final int CHANGED_UUID = -9;
	private static final int VARIANT = -10;
	private static final int READ_ONLY_OBJECT = -19;
	private static final int NO_READ_ACCESS_OBJECT = -20;
	private static final int CONTEXT_MAPPING = -21;
	private static final int IMPLICIT_CHECK_IN = -23;
	private static final int PROXY_PAIRS = -24;
	private static final int NO_READ_ACCESS_PROXY_PAIRS = -25;

	/**
	 * Null until a Writer's finish sets it; createReader and isEmpty treat null like an empty
	 * array.
	 */
	private byte[] _data;
	/**
	 * Not part of _data: it is set by the caller or by Reader.readModelInfo from the model info
	 * section.
	 */
	private long _nextFreeArtifactId;

	public BinaryModelWrapper()
	{
	}

	@Override
	public IBinaryWriter createWriter()
	{
		return new Writer();
	}

	@Override
	public IBinaryReader createReader()
	{
		// A wrapper that was never finished gives a reader over no bytes, and every list section
		// of that reader reports END right away.
		return new Reader(_data == null ? new byte[0] : _data);
	}

	@Override
	public boolean isEmpty()
	{
		return _data == null || _data.length == 0;
	}

	@Override
	public long getNextFreeArtifactId()
	{
		return _nextFreeArtifactId;
	}

	@Override
	public void setNextFreeArtifactId(long nextFreeArtifactId)
	{
		_nextFreeArtifactId = nextFreeArtifactId;
	}

	@Override
	public int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException
	{
		// Null is written as the length -1 alone; for example "ab" is written as the int 2
		// followed by its two bytes.
		if (value == null)
		{
			out.writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		// Any negative length reads as null, which matches the -1 that writeString writes for
		// null.
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** An entry of the object section: its marker and its data. */
	private static class Entry
	{
		final int _marker;
		final ByteArrayOutputStream _data = new ByteArrayOutputStream();
		final DataOutputStream _out = new DataOutputStream(_data);

		Entry(int marker)
		{
			_marker = marker;
		}

		byte[] toBytes() throws IOException
		{
			_out.flush();
			return _data.toByteArray();
		}
	}

	/** An added or changed object; its attributes are written by {@link #toBytes()}, as more may follow later. */
	private static final class ObjectEntry extends Entry
	{
		private final List<Integer> _attributeKeys = new ArrayList<Integer>();
		private final List<String> _attributeValues = new ArrayList<String>();

		/**
		 * Writes the fixed head at once: the class key, XMI id, UUID, the ids in the order given,
		 * then the flags; Reader.readObjectInfo reads them in the same order.
		 */
		ObjectEntry(int marker, int classKey, String xmiid, String uuid, long[] ids, int flags) throws IOException
		{
			super(marker);
			_out.writeInt(classKey);
			writeString(_out, xmiid);
			writeString(_out, uuid);
			for (long id : ids)
				_out.writeLong(id);
			_out.writeInt(flags);
		}

		/**
		 * Only buffered here, so attributes can still be added after later entries were created.
		 */
		void addAttribute(int key, String value)
		{
			_attributeKeys.add(key);
			_attributeValues.add(value);
		}

		@Override
		byte[] toBytes() throws IOException
		{
			// The attribute count follows the flags, which is where readObjectInfo expects it, and
			// each key/value pair follows in the order it was added; finish calls this once per
			// entry.
			_out.writeInt(_attributeKeys.size());
			for (int i = 0; i < _attributeKeys.size(); i++)
			{
				_out.writeInt(_attributeKeys.get(i));
				writeString(_out, _attributeValues.get(i));
			}
			return super.toBytes();
		}
	}

	/** One stream for each section. */
	private final class Writer implements IBinaryWriter
	{
		/**
		 * Index-aligned arrays: _outs[i] writes into _sections[i].
		 */
		private final ByteArrayOutputStream[] _sections = new ByteArrayOutputStream[SECTION_COUNT];
		private final DataOutputStream[] _outs = new DataOutputStream[SECTION_COUNT];
		/**
		 * A key is the name's position in _keyStrings, which is the table that
		 * writeKey2StringByteArray writes.
		 */
		private final Map<String, Integer> _keys = new HashMap<String, Integer>();
		private final List<String> _keyStrings = new ArrayList<String>();
		/**
		 * Object section entries in call order; they are held back because ObjectEntry attributes
		 * may still be added until finish.
		 */
		private final List<Entry> _objectEntries = new ArrayList<Entry>();
		/**
		 * Lets fillAttributeForExistingObject find an entry by its XMI id; a later object with the
		 * same XMI id replaces the earlier one in this map only.
		 */
		private final Map<String, ObjectEntry> _objectsByXmiid = new HashMap<String, ObjectEntry>();
		/**
		 * The entry that writeAttribute adds to; fillObjectInfo sets it, so writeAttribute needs
		 * an earlier fillObjectInfo call.
		 */
		private ObjectEntry _currentObject;
		/**
		 * The source of the last relation written, so that consecutive relations of one source
		 * share a single source header.
		 */
		private String _lastRelationSource;

		Writer()
		{
			for (int i = 0; i < SECTION_COUNT; i++)
			{
				_sections[i] = new ByteArrayOutputStream();
				_outs[i] = new DataOutputStream(_sections[i]);
			}
		}

		/**
		 * Assigns keys from 0 in the order of first use; for example key("Class"), key("name"),
		 * key("Class") return 0, 1, 0.
		 */
		private int key(String string)
		{
			Integer key = _keys.get(string);
			if (key == null)
			{
				key = _keyStrings.size();
				_keys.put(string, key);
				_keyStrings.add(string);
			}
			return key;
		}

		/**
		 * Entries made here carry no attributes, but they are still written only in finish, in
		 * call order together with the object entries.
		 */
		private DataOutputStream newObjectEntry(int marker)
		{
			Entry entry = new Entry(marker);
			_objectEntries.add(entry);
			return entry._out;
		}

		@Override
		public IBinaryModelWrapper getBinaryModelWrapper()
		{
			return BinaryModelWrapper.this;
		}

		@Override
		public void writeModelInfo(String metaModelName, String metaModelVersion, String variant, boolean dynamicLoadActive,
			long nextFreeArtifactId) throws IOException
		{
			// The fields follow the order in which readModelInfo reads them; the reader keeps only
			// the next free artifact id.
			DataOutputStream out = _outs[MODEL_INFO];
			writeString(out, metaModelName);
			writeString(out, metaModelVersion);
			writeString(out, variant);
			out.writeBoolean(dynamicLoadActive);
			out.writeLong(nextFreeArtifactId);
		}

		@Override
		public void writeDataFormatVersionInfo(int majorVersion, int minorVersion) throws IOException
		{
			// Appended to the model info section; readModelInfo does not read these two ints, so
			// this must come after writeModelInfo, or the fields readModelInfo expects would be
			// shifted.
			_outs[MODEL_INFO].writeInt(majorVersion);
			_outs[MODEL_INFO].writeInt(minorVersion);
		}

		@Override
		public void writeRemovedObjectsByteArray(ObjectData removedObject, boolean allRemainingReusesHaveReadAccess, boolean noMoreReusesExist)
			throws IOException
		{
			// Read back by readRemovedMetaData as the UUID, the XMI id and the two flags.
			DataOutputStream out = newObjectEntry(REMOVED_OBJECT);
			writeString(out, removedObject.getUuid());
			writeString(out, removedObject.getXmiid());
			out.writeBoolean(allRemainingReusesHaveReadAccess);
			out.writeBoolean(noMoreReusesExist);
		}

		@Override
		public void writeReadOnlyObjectsByteArray(Collection<String> readOnlyUuids) throws IOException
		{
			// One READ_ONLY_OBJECT entry per UUID; an empty collection writes nothing.
			for (String uuid : readOnlyUuids)
				writeString(newObjectEntry(READ_ONLY_OBJECT), uuid);
		}

		@Override
		public void fillChangedUUIDPair(String oldUUID, String newUUID, boolean checkedOut) throws IOException
		{
			// Read back in the same order by readChangedUUID.
			DataOutputStream out = newObjectEntry(CHANGED_UUID);
			writeString(out, oldUUID);
			writeString(out, newUUID);
			out.writeBoolean(checkedOut);
		}

		@Override
		public void fillObjectInfo(String className, String xmiid, String uuid, int marker, long objectId, long revisionId, long branchId,
			long containerId, int objectStatusFlags) throws IOException
		{
			// The four ids are stored in this order; readObjectInfo skips over them.
			_currentObject = new ObjectEntry(marker, key(className), xmiid, uuid, new long[] { objectId, revisionId, branchId, containerId },
				objectStatusFlags);
			_objectEntries.add(_currentObject);
			_objectsByXmiid.put(xmiid, _currentObject);
		}

		@Override
		public void writeAttribute(String attributeName, String attributeValue)
		{
			// The name becomes a key now, so writeKey2StringByteArray has to come after the last
			// attribute.
			_currentObject.addAttribute(key(attributeName), attributeValue);
		}

		@Override
		public void fillAttributeForExistingObject(String xmiid, String attributeName, String attributeValue)
		{
			// Works for any object that fillObjectInfo wrote earlier on this writer, even after
			// other objects, because attributes are only serialized in finish.
			_objectsByXmiid.get(xmiid).addAttribute(key(attributeName), attributeValue);
		}

		@Override
		public void writeNoReadAccessObjectsByteArray(Collection<Pair<String, String>> uuidToParentVersionIds) throws IOException
		{
			for (Pair<String, String> pair : uuidToParentVersionIds)
			{
				// getValue1 is read back as the UUID and getValue2 as the parent version id.
				DataOutputStream out = newObjectEntry(NO_READ_ACCESS_OBJECT);
				writeString(out, pair.getValue1());
				writeString(out, pair.getValue2());
			}
		}

		@Override
		public void writeRelationByteArray(String sourceXmiid, String targetXmiid, String targetUuid, long targetRevisionId, String relationName,
			boolean targetNoReadAccess) throws IOException
		{
			DataOutputStream out = _outs[RELATIONS];
			// a relation of the same source as the one before starts with the key of its name
			if (_lastRelationSource == null || !_lastRelationSource.equals(sourceXmiid))
			{
				// Header for a new source: the RELATION marker and the source's XMI id. Two
				// relations of source s give -2, s, key, target… and then only key, target…; the
				// Reader can tell these apart because a key is never negative.
				out.writeInt(RELATION);
				writeString(out, sourceXmiid);
				_lastRelationSource = sourceXmiid;
			}
			// The relation body, which readNextRelationContinue reads in the same order.
			out.writeInt(key(relationName));
			writeString(out, targetXmiid);
			writeString(out, targetUuid);
			out.writeLong(targetRevisionId);
			out.writeBoolean(targetNoReadAccess);
		}

		@Override
		public void writeKey2StringByteArray() throws IOException
		{
			// The reset lets a repeated call write the whole table once more; keys assigned after
			// the last call are missing from the table, so the call must follow the last use of a
			// key.
			_sections[KEY_STRINGS].reset();
			DataOutputStream out = _outs[KEY_STRINGS];
			out.writeInt(_keyStrings.size());
			for (String string : _keyStrings)
				writeString(out, string);
		}

		@Override
		public void writeVariantsByteArray(String variantUUID, String variantName) throws IOException
		{
			// Variant, context mapping and implicit check-in entries go straight into their
			// sections, because nothing is added to them after they are written.
			_outs[VARIANTS].writeInt(VARIANT);
			writeString(_outs[VARIANTS], variantUUID);
			writeString(_outs[VARIANTS], variantName);
		}

		@Override
		public void writeContextMappingsByteArray(String originalContextUUID, String replacementContextUUID) throws IOException
		{
			_outs[CONTEXT_MAPPINGS].writeInt(CONTEXT_MAPPING);
			writeString(_outs[CONTEXT_MAPPINGS], originalContextUUID);
			writeString(_outs[CONTEXT_MAPPINGS], replacementContextUUID);
		}

		@Override
		public void writeImplicitCheckedInByteArray(Collection<String> implicitCheckedInUuids) throws IOException
		{
			for (String uuid : implicitCheckedInUuids)
			{
				_outs[IMPLICIT_CHECK_INS].writeInt(IMPLICIT_CHECK_IN);
				writeString(_outs[IMPLICIT_CHECK_INS], uuid);
			}
		}

		@Override
		public void writeUuidToXmiidPairByteArray(Collection<Pair<String, String>> proxyPairs,
			Collection<Pair<String, String>> noReadAccessProxyPairs) throws IOException
		{
			// Each group is written with its marker and its count even when it is empty, so a
			// reader always meets both groups.
			writePairs(PROXY_PAIRS, proxyPairs);
			writePairs(NO_READ_ACCESS_PROXY_PAIRS, noReadAccessProxyPairs);
		}

		private void writePairs(int marker, Collection<Pair<String, String>> pairs) throws IOException
		{
			DataOutputStream out = _outs[UUID_XMIID_PAIRS];
			out.writeInt(marker);
			out.writeInt(pairs.size());
			for (Pair<String, String> pair : pairs)
			{
				writeString(out, pair.getValue1());
				writeString(out, pair.getValue2());
			}
		}

		@Override
		public void finish() throws IOException
		{
			// Each object section entry becomes its marker, its byte length and its data; the
			// length lets the Reader take an entry as a whole and skip what it leaves unread.
			DataOutputStream objects = _outs[OBJECTS];
			for (Entry entry : _objectEntries)
			{
				byte[] data = entry.toBytes();
				objects.writeInt(entry._marker);
				objects.writeInt(data.length);
				objects.write(data);
			}
			// Only the list sections get END; model info and key strings are not lists.
			for (int section : new int[] { OBJECTS, RELATIONS, VARIANTS, CONTEXT_MAPPINGS, IMPLICIT_CHECK_INS, UUID_XMIID_PAIRS })
				_outs[section].writeInt(END);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Sections are joined in index order, each after its size as an int; for example a
			// 12-byte relation section is written as 12 followed by its 12 bytes.
			for (int i = 0; i < SECTION_COUNT; i++)
			{
				_outs[i].flush();
				out.writeInt(_sections[i].size());
				_sections[i].writeTo(out);
			}
			out.flush();
			// Replaces any earlier data of the wrapper.
			_data = bytes.toByteArray();
		}
	}

	/** One stream for each section, each read on its own. */
	private final class Reader implements IBinaryReader
	{
		private final byte[] _bytes;
		/**
		 * Locate each section inside _bytes, as the constructor found them.
		 */
		private final int[] _offsets = new int[SECTION_COUNT];
		private final int[] _lengths = new int[SECTION_COUNT];
		private final DataInputStream[] _ins = new DataInputStream[SECTION_COUNT];
		/**
		 * Empty until readStringsByteArray runs, so every read that maps a key (readObjectInfo,
		 * readNextAttribute and the relation reads) needs that call first.
		 */
		private String[] _keyStrings = new String[0];

		/** The data of the current object section entry. */
		private DataInputStream _entry;
		/**
		 * Attributes of the current object entry not yet read; set by readObjectInfo.
		 */
		private int _attributesLeft;
		/**
		 * Set once readNextRelationBegin has returned END, so that the next call starts the
		 * relation section over.
		 */
		private boolean _relationsEnded;

		private String _uuid;
		private String _objectName;
		private String _objectClass;
		private int _objectStatusFlags;
		private String _parentVersionId;
		private boolean _allRemainingReusesHaveReadAccess;
		private boolean _noMoreReusesExist;
		private String _oldUUID;
		private String _newUUID;
		private boolean _checkedOut;
		private String _attName;
		private String _attValue;
		private String _sourceObject;
		private String _relationName;
		private String _relationObject;
		private String _relationTargetObjectUUID;
		private long _relationTargetRevisionId;
		private boolean _relationTargetNoReadAccess;
		private String _variantUUID;
		private String _variantName;
		private String _originalContextUUID;
		private String _replacementContextUUID;
		/**
		 * Replaced, not cleared, by each readNextUuidToXmiIdPair call.
		 */
		private List<Pair<String, String>> _uuidToXmiidPairs = new ArrayList<Pair<String, String>>();

		Reader(byte[] bytes)
		{
			_bytes = bytes;
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Reads each length and jumps past its section; the loop stops early when fewer than
			// four bytes remain, leaving later sections at offset 0 and length 0, which read as
			// empty.
			for (int i = 0; i < SECTION_COUNT && buffer.remaining() >= 4; i++)
			{
				_lengths[i] = buffer.getInt();
				_offsets[i] = buffer.position();
				buffer.position(_offsets[i] + _lengths[i]);
			}
			for (int i = 0; i < SECTION_COUNT; i++)
				_ins[i] = open(i);
		}

		private DataInputStream open(int section)
		{
			// A new stream over one section only, starting at its first byte.
			return new DataInputStream(new ByteArrayInputStream(_bytes, _offsets[section], _lengths[section]));
		}

		/** The next marker of the section; -1 also once the section is used up. */
		private int readMarker(int section) throws IOException
		{
			return _ins[section].available() == 0 ? END : _ins[section].readInt();
		}

		private String key(int key)
		{
			return _keyStrings[key];
		}

		@Override
		public void readModelInfo() throws IOException
		{
			// Reads writeModelInfo's fields in order and keeps only the next free artifact id,
			// which it stores on the wrapper.
			DataInputStream in = _ins[MODEL_INFO];
			readString(in); // meta model name
			readString(in); // meta model version
			readString(in); // variant
			in.readBoolean(); // dynamic load active
			setNextFreeArtifactId(in.readLong());
		}

		@Override
		public void readStringsByteArray() throws IOException
		{
			DataInputStream in = _ins[KEY_STRINGS];
			// The count comes first, as writeKey2StringByteArray writes it; an array index is the
			// key.
			String[] keyStrings = new String[in.readInt()];
			for (int i = 0; i < keyStrings.length; i++)
				keyStrings[i] = readString(in);
			_keyStrings = keyStrings;
		}

		@Override
		public int readNextType() throws IOException
		{
			// Reopens the object section, so this always starts at the first entry; getNextMarker
			// reaches the later ones.
			_ins[OBJECTS] = open(OBJECTS);
			return getNextMarker();
		}

		@Override
		public int getNextMarker() throws IOException
		{
			// Drops the previous entry first, so attributes it left unread don't carry over.
			navigateToNextObject();
			int marker = readMarker(OBJECTS);
			if (marker != END)
			{
				// The whole entry is read by its length into its own stream, so anything a caller
				// leaves unread in it does not shift the next marker.
				byte[] data = new byte[_ins[OBJECTS].readInt()];
				_ins[OBJECTS].readFully(data);
				_entry = new DataInputStream(new ByteArrayInputStream(data));
			}
			return marker;
		}

		@Override
		public void navigateToNextObject()
		{
			// Nothing needs skipping in the section stream, because the entry was taken whole.
			_entry = null;
			_attributesLeft = 0;
		}

		@Override
		public void readObjectInfo() throws IOException
		{
			// Valid only for an entry written by fillObjectInfo; _objectName receives the XMI id.
			_objectClass = key(_entry.readInt());
			_objectName = readString(_entry);
			_uuid = readString(_entry);
			// Skips the object, revision, branch and container ids.
			for (int i = 0; i < 4; i++)
				_entry.readLong();
			_objectStatusFlags = _entry.readInt();
			// The attribute count follows the flags, as ObjectEntry.toBytes wrote it.
			_attributesLeft = _entry.readInt();
		}

		@Override
		public void readRemovedMetaData() throws IOException
		{
			// Valid for a REMOVED_OBJECT entry; here too _objectName holds the XMI id.
			_uuid = readString(_entry);
			_objectName = readString(_entry);
			_allRemainingReusesHaveReadAccess = _entry.readBoolean();
			_noMoreReusesExist = _entry.readBoolean();
		}

		@Override
		public void readReadOnlyMetaData() throws IOException
		{
			_uuid = readString(_entry);
		}

		@Override
		public void readNoReadAccessMetaData() throws IOException
		{
			_uuid = readString(_entry);
			_parentVersionId = readString(_entry);
		}

		@Override
		public void readChangedUUID() throws IOException
		{
			_oldUUID = readString(_entry);
			_newUUID = readString(_entry);
			_checkedOut = _entry.readBoolean();
		}

		@Override
		public String getUuid()
		{
			return _uuid;
		}

		@Override
		public String getObjectName()
		{
			return _objectName;
		}

		@Override
		public String getObjectClass()
		{
			return _objectClass;
		}

		@Override
		public int getObjectStatusFlags()
		{
			return _objectStatusFlags;
		}

		@Override
		public String getParentVersionId()
		{
			return _parentVersionId;
		}

		@Override
		public boolean getAllRemainingReusesHaveReadAccess()
		{
			return _allRemainingReusesHaveReadAccess;
		}

		@Override
		public boolean getNoMoreReusesExist()
		{
			return _noMoreReusesExist;
		}

		@Override
		public String getOldUUID()
		{
			return _oldUUID;
		}

		@Override
		public String getNewUUID()
		{
			return _newUUID;
		}

		@Override
		public boolean isCheckedOut()
		{
			return _checkedOut;
		}

		@Override
		public boolean areAttributesFollowed()
		{
			// For an entry with two attributes this stays true until the second readNextAttribute
			// call.
			return _attributesLeft > 0;
		}

		@Override
		public boolean readNextAttribute() throws IOException
		{
			// Returns false without reading once the count from readObjectInfo is used up.
			if (_attributesLeft == 0)
				return false;
			_attributesLeft--;
			_attName = key(_entry.readInt());
			_attValue = readString(_entry);
			return true;
		}

		@Override
		public String getAttName()
		{
			return _attName;
		}

		@Override
		public String getAttValue()
		{
			return _attValue;
		}

		@Override
		public int readNextRelationBegin() throws IOException
		{
			// After END the section is reopened, so the relations can be walked again from the
			// start.
			if (_relationsEnded)
			{
				_ins[RELATIONS] = open(RELATIONS);
				_relationsEnded = false;
			}
			// Returns RELATION before a new source, END at the end, or otherwise the non-negative
			// name key of another relation of the current source, which goes to
			// readNextRelationContinue.
			int marker = readMarker(RELATIONS);
			_relationsEnded = marker == END;
			return marker;
		}

		@Override
		public void readNextRelation() throws IOException
		{
			// Called after RELATION: reads the source header, then the first relation body, whose
			// key comes right after it.
			_sourceObject = readString(_ins[RELATIONS]);
			readNextRelationContinue(_ins[RELATIONS].readInt());
		}

		@Override
		public void readNextRelationContinue(int marker) throws IOException
		{
			DataInputStream in = _ins[RELATIONS];
			// The marker is the name key read from the stream; the source stays the one from the
			// last readNextRelation.
			_relationName = key(marker);
			_relationObject = readString(in);
			_relationTargetObjectUUID = readString(in);
			_relationTargetRevisionId = in.readLong();
			_relationTargetNoReadAccess = in.readBoolean();
		}

		@Override
		public String getSourceObject()
		{
			return _sourceObject;
		}

		@Override
		public String getRelationName()
		{
			return _relationName;
		}

		@Override
		public String getRelationObject()
		{
			return _relationObject;
		}

		@Override
		public String getRelationTargetObjectUUID()
		{
			return _relationTargetObjectUUID;
		}

		@Override
		public long getRelationTargetRevisionId()
		{
			return _relationTargetRevisionId;
		}

		@Override
		public boolean getRelationTargetNoReadAccess()
		{
			return _relationTargetNoReadAccess;
		}

		@Override
		public int readNextVariant() throws IOException
		{
			// The fields change only for a VARIANT; on END they keep the values of the last
			// variant read.
			int marker = readMarker(VARIANTS);
			if (marker == VARIANT)
			{
				_variantUUID = readString(_ins[VARIANTS]);
				_variantName = readString(_ins[VARIANTS]);
			}
			return marker;
		}

		@Override
		public String getVariantUUID()
		{
			return _variantUUID;
		}

		@Override
		public String getVariantName()
		{
			return _variantName;
		}

		@Override
		public int readNextContextMapping() throws IOException
		{
			// As with variants, the fields keep their last values on END.
			int marker = readMarker(CONTEXT_MAPPINGS);
			if (marker == CONTEXT_MAPPING)
			{
				_originalContextUUID = readString(_ins[CONTEXT_MAPPINGS]);
				_replacementContextUUID = readString(_ins[CONTEXT_MAPPINGS]);
			}
			return marker;
		}

		@Override
		public String getOriginalContextUUID()
		{
			return _originalContextUUID;
		}

		@Override
		public String getReplacementContextUUID()
		{
			return _replacementContextUUID;
		}

		@Override
		public int readImplicitCheckinBegin() throws IOException
		{
			// Returns IMPLICIT_CHECK_IN before each UUID and END after the last one;
			// readNextImplicitCheckin then reads that UUID.
			return readMarker(IMPLICIT_CHECK_INS);
		}

		@Override
		public String readNextImplicitCheckin() throws IOException
		{
			return readString(_ins[IMPLICIT_CHECK_INS]);
		}

		@Override
		public int readNextUuidToXmiIdPair() throws IOException
		{
			DataInputStream in = _ins[UUID_XMIID_PAIRS];
			int marker = readMarker(UUID_XMIID_PAIRS);
			// A new list on each call, so a list returned earlier by getUuidToXmiidPairList keeps
			// its content; on END it stays empty.
			_uuidToXmiidPairs = new ArrayList<Pair<String, String>>();
			if (marker != END)
			{
				// The count comes first; Java evaluates the two readString calls left to right, so
				// each pair keeps the order in which writePairs wrote it.
				for (int count = in.readInt(); count > 0; count--)
					_uuidToXmiidPairs.add(new Pair<String, String>(readString(in), readString(in)));
			}
			return marker;
		}

		@Override
		public List<Pair<String, String>> getUuidToXmiidPairList()
		{
			return _uuidToXmiidPairs;
		}

		@Override
		public void finish()
		{
			// Drops the current entry and every section stream; no read method may be called
			// afterwards.
			navigateToNextObject();
			Arrays.fill(_ins, null);
		}

		@Override
		public void close()
		{
			// Does the same as finish.
			finish();
		}
	}
}
