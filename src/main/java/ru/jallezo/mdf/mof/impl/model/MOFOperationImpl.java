/*
 * Repository-backed Operation. isQuery is kept as a boolean in the IS_QUERY slot, and the
 * exceptions the operation may raise are the list in the EXCEPTIONS slot. That list has no setter
 * and is changed through the returned List. The OperationClass proxy is fetched on the first
 * refGetClass call and kept for this instance.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.Operation;
import javax.jmi.model.OperationClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Operation with the exceptions it can raise.
 */
public class MOFOperationImpl extends MOFBehavioralFeatureImpl implements Operation
{
	public MOFOperationImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isQuery()
	{
		return getBoolean(MOFFeature.IS_QUERY);
	}

	public void setQuery(boolean value)
	{
		set(MOFFeature.IS_QUERY, Boolean.valueOf(value));
	}

	public List getExceptions()
	{
		return getList(MOFFeature.EXCEPTIONS);
	}

	public Class mdfGetInterfaceClass()
	{
		return Operation.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			// Reached only while the cache is null. The cast fails if the repository returns an
			// object that is not an MDFClass.
			cachedMetaClass = (MDFClass) repository.getMetaObject(OperationClass.class);
		}
		return cachedMetaClass;
	}
}
