package almeRel;

/**
 * The checkout, lock, reuse and scope states of a model object, kept as bits of its object status
 * flags.
 */
public interface CheckedOutInDatabaseState extends MDFObjectStateFlags {

	boolean isCheckedout();

	/**
	 * This is a flag of its own, set through setDBCheckoutStatus and apart from isCheckedout.
	 */
	boolean isCheckedoutInDatabase();

	boolean isNewestRevision();

	boolean isLocked();

	boolean isSharedLocked();

	boolean isRecreatedLocally();

	/**
	 * The setters for in-scope, scope boundary and invisible reuse come from MDFObjectStateFlags.
	 */
	boolean isInScope();

	boolean isInScopeBoundary();

	boolean isOutOfScopeNavigable();

	boolean hasReuse();

	boolean hasInvisibleReuse();

	boolean hasHiddenChildrenChanged();

	/**
	 * @return all status flags of the object
	 */
	int getObjectStatusFlags();

	void setCheckoutStatus(boolean value);

	void setDBCheckoutStatus(boolean value);

	void setNewestRevisionStatus(boolean value);

	void setLockStatus(boolean value);

	void setSharedLockStatus(boolean value);

	void setRecreatedLocallyStatus(boolean value);

	void setOutOfScopeNavigable(boolean value);

	void setHasReuse(boolean value);

	void setHiddenChildrenChanged(boolean value);

	/**
	 * These three states have no getter in this interface; test their bits in
	 * getObjectStatusFlags.
	 */
	void setChanged(boolean value);

	void setSharedObject(boolean value);

	void setDisabledCheckAccessStatus(boolean value);

	/**
	 * Replaces all status flags of the object.
	 */
	void setFlags(int flags);

	/**
	 * Sets or clears the given flag bit.
	 */
	void setFlag(int flag, boolean value);
}
