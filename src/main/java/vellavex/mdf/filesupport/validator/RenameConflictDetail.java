/*
 * Describes a rename conflict through the object being renamed, the proposed new name and the
 * extensions that would be allowed. Equality compares all three fields, so two details differing
 * only in new name or extension list stay separate entries in a Conflict's set. When
 * CanExecuteActionResult.getInTransferFiles collects files, it takes the object only if it is an
 * MDFFile.
 */
package vellavex.mdf.filesupport.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Represents a conflict detail for rename conflicts
 */
public class RenameConflictDetail implements IConflictDetail {
	private MDFObject mdfObject;
	private List<String> allowedExtensions = new ArrayList<String>();
	private String newName;

    /**
     * @param newName
     * @param mdfObject
     * @param allowedExtensions
     */
    public RenameConflictDetail(final String newName, final MDFObject mdfObject, final List<String> allowedExtensions) {
        this.newName = newName;
        this.mdfObject = mdfObject;
        // The caller's list is copied into this object's own list rather than kept, so later
        // changes to the argument do not alter this detail. A null argument leaves the list empty.
        if (allowedExtensions != null) {
            this.allowedExtensions.addAll(allowedExtensions);
        }
    }
    
	public RenameConflictDetail(String newName, MDFObject mdfObject) {
		this(newName, mdfObject, null);
	}

	public RenameConflictDetail(MDFObject mdfObject) {
		this(null, mdfObject, null);
	}

	
	
	public String getNewName() {
		return newName;
	}
	
	public MDFObject getMDFObject() {
		return mdfObject;
	}
	
	/**
	 * The view is read-only, so callers cannot change the list that equals and hashCode depend on.
	 */
	public List<String> getAllowedExtensions() {
		return Collections.unmodifiableList(allowedExtensions);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Extension order counts because List.equals and List.hashCode are order-sensitive:
		// ["xml","txt"] and ["txt","xml"] give different details.
		result = prime
				* result
				+ ((allowedExtensions == null) ? 0 : allowedExtensions
						.hashCode());
		result = prime * result
				+ ((mdfObject == null) ? 0 : mdfObject.hashCode());
		result = prime * result + ((newName == null) ? 0 : newName.hashCode());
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
		if (getClass() != obj.getClass())
			return false;
		RenameConflictDetail other = (RenameConflictDetail) obj;
		if (allowedExtensions == null) {
			if (other.allowedExtensions != null)
				return false;
		} else if (!allowedExtensions.equals(other.allowedExtensions))
			return false;
		if (mdfObject == null) {
			if (other.mdfObject != null)
				return false;
		} else if (!mdfObject.equals(other.mdfObject))
			return false;
		if (newName == null) {
			if (other.newName != null)
				return false;
		} else if (!newName.equals(other.newName))
			return false;
		return true;
	}

}
