package ru.jallezo.mdf.ext.undo;

/**
 * A marker for a position in the undo stack of the manager that created it; it can be compared
 * with that manager's current position.
 */
public class MDFCheckPoint {
	int stackPosition;
	boolean valid = true;
	MDFCheckPointUndoManager undoManager;

	MDFCheckPoint(int stackPosition, MDFCheckPointUndoManager undoManager) {
		super();
		this.stackPosition = stackPosition;
		this.undoManager = undoManager;
	}

	/**
	 * Can the Check point redone's actions.
	 * 
	 * Actually it considers whether it is possible to execute the redo operations
	 * that would bring the UndoManager to the Point where this Check point was
	 * created
	 * 
	 * @return true when the necessary Redo actions exist
	 */
	public boolean canBeRedone() {
		// Equality counts as redoable, so a check point at the current position reports both
		// canBeRedone and canBeUndone.
		if (valid && stackPosition >= undoManager.currentPosition)
			return true;

		return false;
	}

	/**
	 * Can the undoManager that created this Check point undo it's actions.
	 * 
	 * Actually it considers whether it is possible to execute the undo operations
	 * that would bring the UndoManager back in the state when this Check point was
	 * created.
	 * 
	 * @return true when the necessary Undo actions exist.
	 */
	public boolean canBeUndone() {
		if (valid && stackPosition <= undoManager.currentPosition)
			return true;

		return false;
	}

	/**
	 * When a Check point becomes invalid it cannot be used anymore
	 * 
	 * @return true when the Check point can be used.
	 */
	public boolean isValid() {
		return valid;
	}

}
