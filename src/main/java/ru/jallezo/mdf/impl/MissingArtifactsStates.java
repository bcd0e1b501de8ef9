/*
 * Maps wrapped MDFObjects to sets of ModifiableState, backed by the constructor's map; the helpers
 * take a raw MDFObject and wrap it with MDFObjectWrapper.wrap, so lookups rely on the wrapper's
 * equality.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.collections.AbstractDelegateMap;

import java.util.EnumSet;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public class MissingArtifactsStates extends AbstractDelegateMap<MDFObjectWrapper, EnumSet<ModifiableState>> {
	
	private static final long serialVersionUID = 4134748669078353660L;

	public MissingArtifactsStates(
			Map<MDFObjectWrapper, EnumSet<ModifiableState>> delegate) {
		super(delegate);
	}
	
	public boolean doesNotContain(final MDFObject mdfObject) {
		if (this.containsKey(MDFObjectWrapper.wrap(mdfObject))) {
			return false;
		}
		return true;
	}
	
	public EnumSet<ModifiableState> getForMDFObject(final MDFObject mdfObject) {
		return this.get(MDFObjectWrapper.wrap(mdfObject));
	}

}
