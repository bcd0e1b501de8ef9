/*
 * Marks a relation change as a removal; state and behaviour come from AbstractRelationChange,
 * which receives both constructor arguments unchanged.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public class RemovedRelation extends AbstractRelationChange implements IRemovedRelation {

	public RemovedRelation(int multiplicity_wrapperClass,
			MDFObjectWrapper rollbackContainer) {
		super(multiplicity_wrapperClass, rollbackContainer);
	}
	
}
