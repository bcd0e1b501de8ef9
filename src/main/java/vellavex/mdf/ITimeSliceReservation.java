package vellavex.mdf;

import java.util.Collection;

/**
 * Reservation of existing model sequences of the time slice mode, optionally for an owner.
 */
public interface ITimeSliceReservation
{
	/**
	 * @return true if the model sequence was reserved for the owner
	 */
	boolean reserveExistingModelSequence(long modelSequenceNumber, String artifactSequenceOwner);

	/**
	 * Reserves without an owner. It returns nothing, so unlike the owner variant it does not say
	 * whether the reservation was made.
	 */
	void reserveExistingModelSequence(long existingModelSequenceNumber);

	long getTimeSliceForReservationOwnerId(String artifactSequenceOwner);

	void removeReservationOwnerId(String artifactSequenceOwner);

	/**
	 * Owner ids passed to removeReservationOwnerId are no longer listed here.
	 */
	Collection<String> getAllReservationOwnerIds();
}
