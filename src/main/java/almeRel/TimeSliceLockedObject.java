package almeRel;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.elredor.generalStore.model.ITimeSliceLockedObject;

/**
 * Base of objects whose live state is read under a lock while a time slice may commit into them.
 * Readers share the lock; the commit of a time slice holds it exclusively. The lock is created on
 * first use, so objects that never need it carry none.
 */
public abstract class TimeSliceLockedObject implements ITimeSliceLockedObject {

	/**
	 * volatile makes the double-checked creation publish a fully built lock. transient means a
	 * deserialized object starts without one and creates it on first use.
	 */
	private transient volatile ReentrantReadWriteLock _timeSliceLock;

	/**
	 * @return true if reads of this object must take the time-slice read lock right now
	 */
	protected abstract boolean needsTimeSliceLock();

	private ReentrantReadWriteLock getTimeSliceLock() {
		ReentrantReadWriteLock lock = _timeSliceLock;
		if (lock == null) {
			synchronized (this) {
				// The field is read again under the monitor, so two racing threads still share one
				// lock.
				lock = _timeSliceLock;
				if (lock == null) {
					lock = new ReentrantReadWriteLock();
					_timeSliceLock = lock;
				}
			}
		}
		return lock;
	}

	@Override
	public void aquireTimeSliceReadLock() {
		if (needsTimeSliceLock()) {
			getTimeSliceLock().readLock().lock();
		}
	}

	/**
	 * Releases a read lock only if the calling thread holds one, so callers may release on paths
	 * where no lock was taken.
	 */
	@Override
	public void releaseTimeSliceReadLock() {
		ReentrantReadWriteLock lock = _timeSliceLock;
		if (lock != null && lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	@Override
	public void lockForTimeSliceCommit() {
		// The calling thread must not hold the read lock: this lock cannot upgrade, so the call
		// would wait forever.
		getTimeSliceLock().writeLock().lock();
	}

	/**
	 * A copy, e.g. a time-slice shadow, gets its own lock instead of sharing the original's.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		TimeSliceLockedObject copy = (TimeSliceLockedObject) super.clone();
		// super.clone copies the field, which would leave the copy sharing the original's lock.
		copy._timeSliceLock = null;
		return copy;
	}

	@Override
	public void releaseTimeSliceCommitLock() {
		ReentrantReadWriteLock lock = _timeSliceLock;
		// Only the thread that owns the write lock releases it; for any other thread this does
		// nothing.
		if (lock != null && lock.isWriteLockedByCurrentThread()) {
			lock.writeLock().unlock();
		}
	}
}
