package ru.jallezo.mdf.ext.undo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Undo manager of the runtime: keeps the enlisted actions on a stack and moves back and forth on
 * it to check points. Actions up to currentPosition are done, those behind it were undone and can
 * be redone until a new action is enlisted.
 */
public class MDFCheckPointUndoManager implements MDFUndoManager {

	/**
	 * Entries below currentPosition are done; entries from it onward were undone and can be
	 * redone.
	 */
	private final List<MDFUndoableAction> actions = new ArrayList<MDFUndoableAction>();

	private final List<MDFCheckPoint> checkPoints = new ArrayList<MDFCheckPoint>();

	/**
	 * Number of actions that are done; read by {@link MDFCheckPoint}.
	 */
	int currentPosition = 0;

	/**
	 * While undoing or redoing is set, enlistUndo records nothing, so replayed actions are not
	 * recorded twice.
	 */
	private boolean undoing = false;

	private boolean redoing = false;

	private int executionDepth = 0;

	/**
	 * Actions enlisted while undoing or redoing are the replay of recorded ones and are not recorded
	 * again. A new action drops the actions that could still be redone and invalidates the check
	 * points behind the current position.
	 */
	@Override
	public synchronized void enlistUndo(MDFUndoableAction action) {
		if (undoing || redoing) {
			return;
		}
		// Example: with 5 actions undone back to position 3, enlisting drops actions 4 and 5 and
		// leaves 4 actions with position 4.
		if (currentPosition < actions.size()) {
			actions.subList(currentPosition, actions.size()).clear();
			for (Iterator<MDFCheckPoint> it = checkPoints.iterator(); it.hasNext();) {
				MDFCheckPoint checkPoint = it.next();
				// A check point at exactly currentPosition stays valid and can later undo the new
				// action.
				if (checkPoint.stackPosition > currentPosition) {
					checkPoint.valid = false;
					it.remove();
				}
			}
		}
		actions.add(action);
		currentPosition++;
	}

	/**
	 * Marks the current position, to which undoTo and redoTo can return later.
	 */
	public synchronized MDFCheckPoint createCheckPoint() {
		MDFCheckPoint checkPoint = new MDFCheckPoint(currentPosition, this);
		checkPoints.add(checkPoint);
		return checkPoint;
	}

	/**
	 * Undoes the actions done since the check point, the latest first.
	 */
	public synchronized void undoTo(MDFCheckPoint checkPoint) {
		// A check point from another manager is refused.
		if (checkPoint.undoManager != this || !checkPoint.canBeUndone()) {
			throw new IllegalArgumentException("check point cannot be undone");
		}
		undoing = true;
		try {
			// The position drops only after undo returns, so if an undo throws, its action still
			// counts as done.
			while (currentPosition > checkPoint.stackPosition) {
				actions.get(currentPosition - 1).undo();
				currentPosition--;
			}
		} finally {
			undoing = false;
		}
	}

	/**
	 * Redoes the undone actions up to the check point, the earliest first.
	 */
	public synchronized void redoTo(MDFCheckPoint checkPoint) {
		if (checkPoint.undoManager != this || !checkPoint.canBeRedone()) {
			throw new IllegalArgumentException("check point cannot be redone");
		}
		redoing = true;
		try {
			while (currentPosition < checkPoint.stackPosition) {
				// The position rises only after redo returns, so if a redo throws, its action
				// still counts as undone.
				actions.get(currentPosition).redo();
				currentPosition++;
			}
		} finally {
			redoing = false;
		}
	}

	/**
	 * Runs a change as one recorded execution; executions may nest.
	 */
	public void execute(Runnable change) {
		// Only the counter is guarded. The change runs outside the monitor, and isExecuting reads
		// true for every thread meanwhile.
		synchronized (this) {
			executionDepth++;
		}
		try {
			change.run();
		} finally {
			// Decremented in finally, so a change that throws still ends its execution.
			synchronized (this) {
				executionDepth--;
			}
		}
	}

	@Override
	public synchronized boolean isUndoing() {
		return undoing;
	}

	@Override
	public synchronized boolean isRedoing() {
		return redoing;
	}

	/**
	 * True while a change runs through {@link #execute(Runnable)}.
	 */
	@Override
	public synchronized boolean isExecuting() {
		return executionDepth > 0;
	}

	/**
	 * A change made neither inside an execution nor by undo or redo is not part of the recorded
	 * timeline.
	 */
	@Override
	public synchronized boolean isProbabalyOutOfTimelineChange() {
		return executionDepth == 0 && !undoing && !redoing;
	}
}
