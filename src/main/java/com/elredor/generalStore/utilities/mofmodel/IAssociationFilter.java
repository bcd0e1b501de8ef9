package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Removes entries from the open association ends that a clone run recorded in its environment.
 */
public interface IAssociationFilter {

	/**
	 * The environment is changed in place; nothing is returned.
	 */
	void filterAssociationsEnd(MDFOutermostPackage sourceOutermostPackage, MDFObjectImpl.CloneEnvironment cloneEnvironment);
}
