package vellavex.mdf.filesupport.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A conflict contains all ConflictDetails for one affected
 * MDF element. To merge Conflicts correctly check the affected
 * object for equality.
 * 
 */
public class Conflict {
	/**
	 * Identity of the conflict: equals and hashCode use only this field, so conflicts for the same
	 * element compare equal whatever their details.
	 */
	private MDFObject affectedObject;
	/**
	 * A set, so adding an equal detail twice keeps a single entry.
	 */
	private Set<IConflictDetail> conflictDetails = new HashSet<IConflictDetail>();
	
	/**
	 * Creates a new Conflict for the given Object
	 * @param affectedObject The effected MDF element
	 */
	public Conflict(MDFObject affectedObject) {
		this.affectedObject = affectedObject;
	}
	
	/**
	 * Returns the conflict details for affected object.
	 * 
	 * @return
	 */
    public Set<IConflictDetail> getConflictDetails() {
		// Callers get a read-only view and must add details through addConflictDetails.
		return Collections.unmodifiableSet(conflictDetails);
	}
	
	/**
	 * Adds a new conflict detail object to the conflict.
	 * 
	 * @param detail
	 */
	public void addConflictDetails(IConflictDetail detail) {
		// A detail equal to one already held is ignored by the set.
		conflictDetails.add(detail);
	}
	
	/**
	 * Returns the affected MDF element.
	 * @return
	 */
	public MDFObject getAffectedObject() {
		return affectedObject;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash is derived from affectedObject alone, matching equals; a null object hashes to 31.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((affectedObject == null) ? 0 : affectedObject
						.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a plain Conflict.
		if (getClass() != obj.getClass())
			return false;
		
		Conflict other = (Conflict) obj;
		// Two conflicts with a null affected object are equal.
		if (affectedObject == null) {
			if (other.affectedObject != null)
				return false;
		}
		else if (!affectedObject.equals(other.affectedObject))
			return false;
		return true;
	}
	
}
