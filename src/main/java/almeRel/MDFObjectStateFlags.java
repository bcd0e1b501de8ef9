package almeRel;

/**
 * The removal, reuse and scope states that the repository itself sets on its objects.
 */
public interface MDFObjectStateFlags {

	/**
	 * Only removal has a getter here; the other states are read through CheckedOutInDatabaseState.
	 */
	boolean isScheduledForRemove();

	void setScheduledForRemove(boolean value);

	void setInvisibleReuse(boolean value);

	void setInScope(boolean value);

	void setInScopeBoundary(boolean value);
}
