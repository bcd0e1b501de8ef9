package ru.jallezo.mdf.ext.undo;

/**
 * An interface to be implemented by classes managing the undo/redo actions of
 * the objects in the MDF model.
 * 
 */
public interface MDFUndoManager {
	/**
	 * Save the action in the Undo log.
	 * 
	 * @param action the new action
	 */
	public void enlistUndo(MDFUndoableAction action);

	/**
	 * Returns true during the execution of the undo operation.
	 * 
	 * @return true when an undone operation is in progress.
	 */
	public boolean isUndoing();

	/**
	 * Returns true during the execution of the redo operation.
	 * 
	 * @return true when a redo operation is in progress.
	 */
	public boolean isRedoing();

	/**
	 * Both undoable collections record an action only while this is true and neither undo nor redo
	 * is running.
	 */
	public boolean isExecuting();

	/**
	 * Declared here alongside the undo/redo state queries; no implementation is shown.
	 */
	boolean isProbabalyOutOfTimelineChange();
}
