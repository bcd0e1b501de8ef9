/*
 * A HashMap that enlists each put and each effective remove as an undoable action; the actions
 * call put and remove back on this same map.
 */
package ru.jallezo.mdf.ext.undo;

import java.util.HashMap;
import java.util.Map;

public class MDFUndoableHashMap<K, V> extends HashMap<K, V> {

	enum UndoType {
		REMOVE, ADD
	}

	private static final long serialVersionUID = -4279234974666051545L;
	private MDFUndoManager _undoManager;

	class MapEntryUndoAction implements MDFUndoableAction {

		private K key;
		private V _value;
		private UndoType undoType;

		public MapEntryUndoAction(K key, V value, UndoType undoType) {
			super();
			this.key = key;
			this._value = value;
			this.undoType = undoType;
		}

		@Override
		public void undo() {
			if (undoType == UndoType.REMOVE) {
				remove(key);
			} else {
				put(key, _value);
			}
		}

		@Override
		public void redo() {
			if (undoType == UndoType.REMOVE) {
				put(key, _value);
			} else {
				remove(key);
			}
		}

	}

	public MDFUndoableHashMap(MDFUndoManager undoManager) {
		_undoManager = undoManager;
	}

	@Override
	public V put(K key, V value) {
		@SuppressWarnings("unchecked")
		V previousValue = super.put(key, value);
		// A null result means the key was new or mapped to null, so only a removal is recorded;
		// for a replaced value, undoing REMOVE before ADD restores the old value, and redoing ADD
		// before REMOVE restores the new one.
		if (previousValue == null) {
			recordUndo(new MapEntryUndoAction(key, value, UndoType.REMOVE));
		} else {
			// We need actions to undo/redo both add and remove
			recordUndo(new MapEntryUndoAction(key, previousValue, UndoType.ADD));
			recordUndo(new MapEntryUndoAction(key, value, UndoType.REMOVE));
		}

		return previousValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());

		}
	}

	@Override
	public V remove(Object key) {
		@SuppressWarnings("unchecked")
		V value = super.remove(key);
		if (value != null) {
			recordUndo(new MapEntryUndoAction((K) key, value, UndoType.ADD));
		}

		return value;
	}

	private void recordUndo(MapEntryUndoAction action) {
		// Undo and redo reach this method through put and remove; skipping while the manager is
		// undoing or redoing keeps those calls from being enlisted again, and nothing is recorded
		// without a manager or outside execution.
		if (_undoManager != null && _undoManager.isExecuting() && !_undoManager.isUndoing() && !_undoManager.isRedoing())
			_undoManager.enlistUndo(action);
	}

}
