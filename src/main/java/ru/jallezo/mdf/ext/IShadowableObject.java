package ru.jallezo.mdf.ext;

import com.elredor.generalStore.model.ITimeSliceLockedObject;

public interface IShadowableObject extends ITimeSliceLockedObject
{
	/**
	 * This method indicates whether the current object is a shadow object or not. A shadow object is an object that handles all attribute and role operations different than usual objects. <br/>
	 * <b>Class using this interface must be sure that the attribute <code>_isShadowObject</code> is a transient field and the initialization value befor the operation is <code>false</code> </b>
	 * 
	 * @return TRUE if this object is a shadow object, otherwise FALSE
	 */
	public boolean isShadowObject();

	/**
	 * A shadow object handles all attribute and role operations different than usual object.
	 * 
	 * @param value
	 */
	public void setShadowObject(boolean value);

	/**
	 * New shadow copy; changes reach the real object only through commit.
	 */
	public IShadowableObject createShadow();

	/**
	 * Performs a commit with the given object.
	 * 
	 * @param newArtifact
	 */
	public void commit(IShadowableObject newArtifact);

}
