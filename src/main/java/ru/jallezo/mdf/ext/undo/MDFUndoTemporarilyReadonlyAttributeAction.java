/*
 * Undoes and redoes a change of a temporary read-only flag on one attribute of a model object:
 * undo sets the flag held before the change, and redo sets the new one, both through the access
 * cache provider.
 */
package ru.jallezo.mdf.ext.undo;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;

public class MDFUndoTemporarilyReadonlyAttributeAction implements MDFUndoableAction {

	private boolean previousReadonly;
	private boolean newReadonly;
	private MDFBaseObjectImpl target;
	private String attributeName;
	private IAccessCacheProvider accessCacheProvider;

	/**
	 * Both flags are fixed here, so undo and redo never read the current flag and can be repeated.
	 */
	public MDFUndoTemporarilyReadonlyAttributeAction(IAccessCacheProvider accessCacheProvider, MDFBaseObjectImpl target, String attributeName,
			boolean previousReadonly, boolean newReadonly) {
		this.accessCacheProvider = accessCacheProvider;
		this.target = target;
		this.attributeName = attributeName;
		this.previousReadonly = previousReadonly;
		this.newReadonly = newReadonly;
	}

	@Override
	public void undo() {
		accessCacheProvider.setTemporarilyNotWriteable(target, previousReadonly, attributeName);
	}

	@Override
	public void redo() {
		accessCacheProvider.setTemporarilyNotWriteable(target, newReadonly, attributeName);
	}

}
