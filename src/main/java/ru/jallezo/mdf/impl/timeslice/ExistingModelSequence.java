/*
 * A read-only model sequence identified only by its sequence number. Equality and hashing use that
 * number alone, so two instances with the same number are interchangeable as map or set keys. Two
 * synchronized sets record which threads are currently accessing the sequence and which owner ids
 * hold a reservation on it. The has-methods report whether either set is non-empty. It has no base
 * sequence.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes an modelSequence in its entirety. Will not be modified.
 * 
 *
 */
public class ExistingModelSequence extends AbstractModelSequence {

	/**
	 * In toString, {0} is filled with the sequence number. MessageFormat groups long digits, so
	 * 12345 appears as "12,345" in an English locale.
	 */
	public static final String EXISTING_MODEL_SEQUENCE_OUTPUT_TEXT = "Exiting Model Sequence: {0}";

	private long sequenceNumber;

	private Set<String> reservationOwnerIds = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * A set holds each thread once, so if a thread calls addAccessThread twice, a single
	 * removeAccessThread still drops it.
	 */
	private Set<Thread> accessingThreads = Collections.synchronizedSet(new HashSet<Thread>());

	/**
	 * Creates an ExistingModelSequence
	 */
	ExistingModelSequence(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean hasAccessingThreads() {
		return !accessingThreads.isEmpty();
	}

	public void addAccessThread() {
		accessingThreads.add(Thread.currentThread());
	}

	public void removeAccessThread() {
		accessingThreads.remove(Thread.currentThread());
	}

	/**
	 * @return does this modelSequence has reservationOwnerIds
	 */
	public boolean hasReservationOwnerIds() {
		return !reservationOwnerIds.isEmpty();
	}

	/**
	 * @return an unmodificable collection of reserved IDs
	 */
	public Collection<String> getReservationOwnerIds() {
		// Returns a read-only view rather than a copy, so later additions and removals show
		// through it.
		return Collections.unmodifiableCollection(reservationOwnerIds);
	}

	/**
	 * @param ownerId
	 *            to be added
	 */
	public void addReservationOwnerId(String ownerId) {
		// Null ids are skipped, so a null can never make hasReservationOwnerIds report true.
		if (ownerId != null) {
			reservationOwnerIds.add(ownerId);
		}

	}

	public void removeReservationOwnerId(String id) {
		this.reservationOwnerIds.remove(id);
	}

	/**
	 * @param ownerId
	 * @return true, when the modelsequence has the id as reservationMarker
	 */
	public boolean containsReservationOwnerId(String ownerId) {
		return reservationOwnerIds.contains(ownerId);
	}

	@Override
	public int hashCode() {
		// Folds the upper 32 bits into the lower with XOR, the same way Long.hashCode does. For
		// example, 5 hashes to 5 and 2^32 hashes to 1.
		return (int) (sequenceNumber ^ (sequenceNumber >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ExistingModelSequence) {
			// Only the number is compared, matching hashCode; threads and reservations do not
			// affect equality.
			if (((ExistingModelSequence) obj).sequenceNumber == this.sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		String toString = "";

		toString += super.toString();

		toString += " ";

		toString += MessageFormat.format(ExistingModelSequence.EXISTING_MODEL_SEQUENCE_OUTPUT_TEXT, sequenceNumber);

		toString += " Accessing Threads: " + accessingThreads;

		StringBuffer appendIds = new StringBuffer();
		// Joins the ids with ", " and puts no separator before the first, so {"a","b"} gives "a,
		// b". The order follows the HashSet.
		for (String id : this.reservationOwnerIds) {
			if (appendIds.length() != 0) {
				appendIds.append(", ");
			}
			appendIds.append(id);
		}
		toString += " Reservation Owner Ids: " + appendIds.toString();

		return toString;
	}

	@Override
	public boolean isMutuable() {
		return false;
	}

	@Override
	public long getExistingModelSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public IModelSequence getInitialModelSequence() {
		// An existing sequence has no base sequence, so null is returned.
		return null;
	}

}
