package almeRel;

import ru.jallezo.mdf.impl.timeslice.AbstractTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;

public abstract class TimeSliceTransactionBase extends AbstractTimeSliceTransaction {
	public ExistingModelSequence _startingTransaction;

	public MDFTimeSliceHandler _timeSliceHandler;

	/**
	 * Constructor.
	 *
	 * This constructor reserves immediately the existing
	 * {@link ExistingModelSequence}
	 * for this transaction using the
	 * {@link MDFTimeSliceHandler#reserveExistingModelSequence(long)} method.
	 */
	public TimeSliceTransactionBase(MDFTimeSliceHandler timeSliceHandler, long initialTimeStamp) {
		_timeSliceHandler = timeSliceHandler;
		// The sequence is reserved in the constructor, so every instance must be closed to release
		// it.
		_startingTransaction = _timeSliceHandler.reserveExistingModelSequence(initialTimeStamp);
	}

	/**
	 * Closes this transaction.
	 *
	 * This method calls {@link MDFTimeSliceHandler#disposeNoLongerUsedModelSequences()}.
	 */
	public void close() {
		// Release must come first so that the disposal call can remove this sequence if nothing
		// else uses it.
		_timeSliceHandler.releaseModelSequence(_startingTransaction);
		_timeSliceHandler.disposeNoLongerUsedModelSequences();
	}
}
