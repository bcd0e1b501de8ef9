package ru.jallezo.mdf.ext;

/**
 * Implemented by a generic data source or container for shadow objects (objects used by time slice). On call of a method in this interface, the data source(e.g. field repository) can executes some memory optimization.
 * 
 */
public interface ITimeSliceListener
{
	/**
	 * Called from shadow object (used by time slice) if a newly created object is disposed. In this case the data source(e.g. field repository) can executes some memory optimization.
	 * 
	 * @param newArtifact
	 */
	public void newArtifactDisposed(IShadowableObject newArtifact);
}
