/*
 * Gives every method of the auto-closeable time-slice transaction an empty body: commit, commit
 * with a limit, and close all return with no effect unless a subclass overrides them.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

@SuppressWarnings("javadoc")
public abstract class AbstractTimeSliceTransaction implements MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable {

	@Override
	public void commit() throws MDFCommitTimeSliceException {
	}

	@Override
	public void close() {

	}

	@Override
	public void commit(int maxNumberOfPerformedCommits) throws MDFCommitTimeSliceException {

	}

}
