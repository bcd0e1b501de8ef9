package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * This is a general type of timeslice runtime exceptions.
 * <p/>
 * Consider sub-classing or adding new exception based on certain context it applies to
 * <p/>
 * they can't be subclassed:
 * {@link ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException}
 *
 */
public class MDFTimeSliceRuntimeException extends MDFRuntimeException {

	private static final long serialVersionUID = -3737984649239916714L;

	/**
	 * Use this when the wrapped exception already says enough and there is no extra context.
	 */
	public MDFTimeSliceRuntimeException(final Throwable cause) {
		super(cause);
	}

	public MDFTimeSliceRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Message-only form, for timeslice failures that have no underlying exception.
	 */
	public MDFTimeSliceRuntimeException(final String message) {
		super(message);
	}

}
