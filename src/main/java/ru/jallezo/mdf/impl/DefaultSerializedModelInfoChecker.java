/*
 * Accepts every serialized model: all three checks return true for any argument, null included,
 * and never throw.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;

public class DefaultSerializedModelInfoChecker<T_Exception extends Exception> implements
	ISerializedModelInfoChecker<T_Exception>
{

	@Override
	public boolean checkDeltaId(String pModelDeltaID)
	{
		return true;
	}

	@Override
	public boolean checkModelUUID(String pModelUUID)
	{
		return true;
	}

	@Override
	public boolean checkDynamicLoad(boolean pModelDynamicLoadPreference) throws T_Exception
	{
		return true;
	}

}
