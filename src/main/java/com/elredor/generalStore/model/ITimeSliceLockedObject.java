package com.elredor.generalStore.model;

/**
 * An object whose reads are guarded by the time-slice lock of its repository.
 */
public interface ITimeSliceLockedObject {

	/**
	 * Takes the read lock, if this object needs one.
	 */
	void aquireTimeSliceReadLock();

	/**
	 * Gives back a read lock taken by {@link #aquireTimeSliceReadLock()}.
	 */
	void releaseTimeSliceReadLock();

	/**
	 * Takes the lock that keeps readers out while a time slice is committed.
	 */
	void lockForTimeSliceCommit();

	/**
	 * Gives back the lock taken by {@link #lockForTimeSliceCommit()}.
	 */
	void releaseTimeSliceCommitLock();
}
