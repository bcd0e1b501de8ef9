package ru.jallezo.mdf.ext.undo;

/**
 * Implemented by Objects that can undo a Change they made to the MDF state.
 * 
 */
public interface MDFUndoableAction {
	/**
	 * Undo the change.
	 */
	public void undo();

	/**
	 * Redo the change (to the undone object).
	 */
	public void redo();
}
