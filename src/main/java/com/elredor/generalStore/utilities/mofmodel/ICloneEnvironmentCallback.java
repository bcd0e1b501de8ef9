package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Lets a caller adjust the clone environment after its defaults are set and before cloning starts.
 */
public interface ICloneEnvironmentCallback {

	/**
	 * Changes must go into the passed environment; nothing is returned.
	 */
	void callback(MDFObjectImpl.CloneEnvironment environment);
}
