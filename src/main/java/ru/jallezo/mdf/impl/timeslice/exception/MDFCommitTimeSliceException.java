/*
 * Signals a failed time-slice commit by passing a message and its underlying cause up to
 * MDFException.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFException;

public class MDFCommitTimeSliceException extends MDFException {

	private static final long serialVersionUID = 6486629783246417842L;

	public MDFCommitTimeSliceException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

}
