package almeRel;

import ru.jallezo.mdf.impl.timeslice.AbstractModelSequence;
import ru.jallezo.mdf.impl.timeslice.FutureModelSequence;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

/**
 * A Transaction for the {@link MDFTimeSliceHandler} which
 * is responsible for writing operations.
 */
public class WriteTimeSliceTransaction extends TimeSliceTransactionBase {
	private FutureModelSequence futureSequence;

	/**
	 * Constructor.
	 *
	 * This constructor reserves immediately the existing model sequence for this
	 * transaction and hands an active {@link FutureModelSequence} to the
	 * {@link MDFTimeSliceHandler}.
	 */
	public WriteTimeSliceTransaction(MDFTimeSliceHandler timeSliceHandler, long initialTimeStamp) {
		super(timeSliceHandler, initialTimeStamp);

		// The sequence is bound to the constructing thread and built on the reserved starting
		// sequence.
		futureSequence = new FutureModelSequence(Thread.currentThread(), _startingTransaction);
		futureSequence.setState(AbstractModelSequence.ModelSequenceState.ACTIVE);
		_timeSliceHandler.associateModelSequence(futureSequence);
	}

	/**
	 * Releases the handled existing model sequence and the write lock.
	 * This method calls {@link MDFTimeSliceHandler#disposeNoLongerUsedModelSequences()}.
	 */
	public void close() {
		// The finally block releases the write lock even when releasing or deregistering the
		// sequences throws.
		try {
			super.close();

			_timeSliceHandler.deregisterFutureModelSequence(futureSequence);
		} finally {
			_timeSliceHandler.releaseWriteLock();
		}
	}

	/**
	 * Commits the changes in the
	 * {@link FutureModelSequence}.
	 * All exceptions are redirected to the caller.
	 */
	public void commit() throws MDFCommitTimeSliceException {
		// Commits through the handler; nothing here touches futureSequence directly.
		_timeSliceHandler.commit();
	}

	/**
	 * Commits the changes in the
	 * {@link FutureModelSequence}.
	 * All exceptions are redirected to the caller.
	 */
	public void commit(int i) throws MDFCommitTimeSliceException {
		_timeSliceHandler.commit(i);
	}
}
