package vellavex.uuid;

import java.util.Objects;

/**
 * A UUID composed of the UUID of the reuse context, a root flag, the object UUID, the revision, the
 * branch UUID and the local reuse sequence. Its text form is
 * <code>[context$][!]object[@revision][#branch][~lrs]</code>: a part that is not set is left out, so
 * a plain UUID is a composed UUID with only the object UUID. Relative revisions are written as
 * <code>r&lt;n&gt;</code>. {@link ComposedUUIDParser} reads the text form.
 */
public class ComposedUUID implements Cloneable {

	static final char CONTEXT_SEPARATOR = '$';
	static final char ROOT_MARKER = '!';
	static final char REVISION_SEPARATOR = '@';
	static final char BRANCH_SEPARATOR = '#';
	static final char LRS_SEPARATOR = '~';
	static final String RELATIVE_REVISION_PREFIX = "r"; //$NON-NLS-1$

	/** local reuse sequence of a UUID that has none */
	static final int NO_LRS = -1;

	private String _contextUUID;
	private boolean _root;
	private String _objectUUID;
	private String _revision;
	private String _branchUUID;
	/**
	 * A new instance has no local reuse sequence, so it is left out of the text form.
	 */
	private int _localReuseSequence = NO_LRS;

	public String getContextUUID() {
		return _contextUUID;
	}

	public void setContextUUID(String contextUUID) {
		_contextUUID = contextUUID;
	}

	public boolean isRoot() {
		return _root;
	}

	public void setRoot(boolean root) {
		_root = root;
	}

	public String getObjectUUID() {
		return _objectUUID;
	}

	public void setObjectUUID(String objectUUID) {
		_objectUUID = objectUUID;
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(String revision) {
		_revision = revision;
	}

	public String getBranchUUID() {
		return _branchUUID;
	}

	public void setBranchUUID(String branchUUID) {
		_branchUUID = branchUUID;
	}

	/**
	 * @return the local reuse sequence, -1 if none is set
	 */
	public int getLocalReuseSequence() {
		return _localReuseSequence;
	}

	public void setLocalReuseSequence(int localReuseSequence) {
		_localReuseSequence = localReuseSequence;
	}

	/**
	 * @return true if the revision is relative, i.e. counted from the last checked in revision
	 */
	public boolean isRelativeRevision() {
		// Any revision starting with "r" counts as relative, whatever follows.
		return _revision != null && _revision.startsWith(RELATIVE_REVISION_PREFIX);
	}

	public boolean isRevisionNullOrRelativeRevision() {
		return _revision == null || isRelativeRevision();
	}

	/**
	 * @return the number of the relative revision, null if the revision is not relative
	 */
	public Long getRelativeRevision() {
		if (!isRelativeRevision()) {
			return null;
		}
		// "r12" gives 12. A revision of just "r" or "rx" throws NumberFormatException.
		return Long.valueOf(_revision.substring(RELATIVE_REVISION_PREFIX.length()));
	}

	public void setRelativeRevision(long relativeRevision) {
		_revision = RELATIVE_REVISION_PREFIX + relativeRevision;
	}

	/**
	 * @return the number of an absolute revision, -1 if the revision is not set or relative
	 */
	public long getRevisionAsNumber() {
		if (isRevisionNullOrRelativeRevision()) {
			return -1;
		}
		// A non-numeric absolute revision throws NumberFormatException.
		return Long.parseLong(_revision);
	}

	/**
	 * @return the text form without context UUID and local reuse sequence: the same for all reuses of
	 *         one revision of an object
	 */
	public String getVersionID() {
		// For "ctx$!obj@3#br~2" this gives "!obj@3#br".
		return compose(null, _root, _objectUUID, _revision, _branchUUID, NO_LRS);
	}

	/**
	 * @return the text form without the context UUID
	 */
	public String getContextlessID() {
		return compose(null, _root, _objectUUID, _revision, _branchUUID, _localReuseSequence);
	}

	/**
	 * The order of the parts is fixed and must match ComposedUUIDParser. A null part is left out
	 * with its separator, but an empty string still writes the separator. For example, revision ""
	 * gives "obj@".
	 */
	static String compose(String contextUUID, boolean root, String objectUUID, String revision, String branchUUID,
			int localReuseSequence) {
		StringBuilder b = new StringBuilder();
		if (contextUUID != null) {
			b.append(contextUUID).append(CONTEXT_SEPARATOR);
		}
		if (root) {
			b.append(ROOT_MARKER);
		}
		// Without an object UUID the later parts are still written, e.g. "@3".
		if (objectUUID != null) {
			b.append(objectUUID);
		}
		if (revision != null) {
			b.append(REVISION_SEPARATOR).append(revision);
		}
		if (branchUUID != null) {
			b.append(BRANCH_SEPARATOR).append(branchUUID);
		}
		// Only -1 means none; any other value, negative ones too, is written.
		if (localReuseSequence != NO_LRS) {
			b.append(LRS_SEPARATOR).append(localReuseSequence);
		}
		return b.toString();
	}

	@Override
	public ComposedUUID clone() {
		try {
			// A shallow copy is enough, since all fields are strings or primitives.
			return (ComposedUUID) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ComposedUUID)) {
			return false;
		}
		ComposedUUID other = (ComposedUUID) obj;
		// All six fields count, as in hashCode; keep the two in step. The object is mutable, so
		// changing it while it is a key in a hash collection hides it there.
		return _root == other._root && _localReuseSequence == other._localReuseSequence
				&& Objects.equals(_contextUUID, other._contextUUID) && Objects.equals(_objectUUID, other._objectUUID)
				&& Objects.equals(_revision, other._revision) && Objects.equals(_branchUUID, other._branchUUID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_contextUUID, Boolean.valueOf(_root), _objectUUID, _revision, _branchUUID,
				Integer.valueOf(_localReuseSequence));
	}

	@Override
	public String toString() {
		return compose(_contextUUID, _root, _objectUUID, _revision, _branchUUID, _localReuseSequence);
	}
}
