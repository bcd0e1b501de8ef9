package ru.jallezo.mdf.impl.timeslice;

import java.util.Set;

/**
 * Responsible for giving an ModelSequence for the mmodel instances created by the mdf generator to register new modifications.
 * 
 *
 */
public interface IModelSequenceProvider {

	public long getReadModelSequenceNumber();
	
	/**
	 * Separate from the read number; a future sequence keeps -1 until a number is assigned.
	 */
	public long getFutureModelSequenceNumber();

	public boolean isTimeSliceActive();

	public Set<IModelSequence> getTimeSliceActiveModelSequences();

	public void enableTimeSliceMode(long initialSnapshot);

	/**
	 * Gives the lowest sequence number still held by a reservation.
	 */
	long getOldestReservedModelSequenceNumber();

}
