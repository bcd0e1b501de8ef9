/*
 * A HashSet that enlists each actual add or remove as an undoable action, whose undo and redo
 * change this same set.
 */
package ru.jallezo.mdf.ext.undo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MDFUndoableHashSet<K> extends HashSet<K> {

	enum UndoType {
		REMOVE, ADD
	}

	private static final long serialVersionUID = -4279234974666051545L;
	private MDFUndoManager _undoManager;

	class SetElementUndoAction implements MDFUndoableAction {

		private K key;
		private UndoType undoType;

		public SetElementUndoAction(K key, UndoType undoType) {
			super();
			this.key = key;
			this.undoType = undoType;
		}

		@Override
		public void undo() {
			if (undoType == UndoType.REMOVE) {
				remove(key);
			} else {
				add(key);
			}
		}

		@Override
		public void redo() {
			if (undoType == UndoType.REMOVE) {
				add(key);
			} else {
				remove(key);
			}
		}

	}

	public MDFUndoableHashSet(MDFUndoManager undoManager) {
		this(undoManager, Collections.<K >emptySet());
	}

	public MDFUndoableHashSet(MDFUndoManager undoManager, Set<K> elements) {
		// The superclass constructor fills the set through add while _undoManager is still null,
		// so initial elements are never recorded.
		super(elements);
		_undoManager = undoManager;
	}


	@Override
	public boolean add(K e) {
		boolean added = super.add(e);
		// Adding an element already present, or removing an absent one, records no action.
		if (added) {
			recordUndo(new SetElementUndoAction(e, UndoType.REMOVE));
		}

		return added;
	}


	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if(removed){
			recordUndo(new SetElementUndoAction((K)o, UndoType.ADD));
		}

		return removed;
	}

	private void recordUndo(SetElementUndoAction action) {
		// Add and remove calls made by undo or redo are not enlisted again, and nothing is
		// recorded without a manager or outside execution.
		if (_undoManager != null && _undoManager.isExecuting() && !_undoManager.isUndoing() && !_undoManager.isRedoing())
			_undoManager.enlistUndo(action);
	}

}
