/*
 * A writable model sequence for one accessing thread, layered on an existing base sequence. Its
 * identity is the pair of thread and base object. getInitialModelSequence and
 * getExistingModelSequenceNumber delegate to the base. A future sequence number and an appending
 * existing sequence can be attached after construction.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.IShadowableObject;

/**
 * The ModelSequence contains all modifications performed on an model instance by the accessing thread.
 * 
 *
 */
public class FutureModelSequence extends AbstractModelSequence {

	private Thread accessingThread;
	private ExistingModelSequence existingModelSequence;

	/**
	 * -1 means no number has been assigned yet, and toString shows -1 until
	 * setFutureModelSequenceNumber is called.
	 */
	private long futureModelSequenceNumber = -1;
	private ExistingModelSequence appendingModelSequence;

	/**
	 * A plain HashSet that is not synchronized, returned as-is by getShadowObjects.
	 */
	private final Set<IShadowableObject> shadowObjects = new HashSet<IShadowableObject>();

	/**
	 * Creates an FutureModelSequence.
	 * 
	 * @param existingModelSequence
	 *            the model sequence this one is based on
	 */
	public FutureModelSequence(Thread accessingThread, ExistingModelSequence existingModelSequence) {
		this.accessingThread = accessingThread;
		this.existingModelSequence = existingModelSequence;
	}

	@Override
	public int hashCode() {
		// Requires both the base sequence and the thread to be non-null, since the constructor
		// does not check them. The base contributes its number-based hash.
		return existingModelSequence.hashCode() ^ accessingThread.hashCode();

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof FutureModelSequence) {
			// The thread and the base object are compared by reference, so two distinct base
			// objects with the same number make the sequences unequal even though they hash alike.
			if (((FutureModelSequence) obj).accessingThread == this.accessingThread && ((FutureModelSequence) obj).existingModelSequence == this.existingModelSequence) {
				return true;
			}
		}

		return false;
	}

	@Override
	public IModelSequence getInitialModelSequence() {
		return this.existingModelSequence;
	}

	@Override
	public boolean isMutuable() {
		return true;
	}

	public long getFutureModelSequenceNumber() {
		return futureModelSequenceNumber;
	}

	public void setFutureModelSequenceNumber(long futureModelSequenceNumber) {
		this.futureModelSequenceNumber = futureModelSequenceNumber;
	}

	@Override
	public long getExistingModelSequenceNumber() {
		// Throws NullPointerException if the sequence was built with a null base.
		return existingModelSequence.getExistingModelSequenceNumber();
	}

	/**
	 * @return Returns the shadowObjects.
	 */
	Set<IShadowableObject> getShadowObjects() {
		return shadowObjects;
	}

	@Override
	public String toString() {
		String toString = super.toString();
		final String n = " ";

		toString += n + "Existing Model Sequence: " + existingModelSequence.getExistingModelSequenceNumber();
		toString += n + "Future Model Sequence: " + this.futureModelSequenceNumber;
		toString += n + "Accessing Thread: " + accessingThread;
		return toString;
	}

	public void addAppending(ExistingModelSequence appendingModelSequence) {
		// Holds only one sequence, so each call replaces the previous one.
		this.appendingModelSequence = appendingModelSequence;
	}

	public ExistingModelSequence getAppendingModelSequence() {
		return this.appendingModelSequence;
	}

}
