/*
 * Repository-backed MofException with no features beyond those it inherits. It reports
 * MofException as its interface, and it looks up its class proxy on the first refGetClass call and
 * keeps it.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed MofException.
 */
public class MOFMofExceptionImpl extends MOFBehavioralFeatureImpl implements MofException
{
	public MOFMofExceptionImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return MofException.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// Asks the repository only while the cache is null. The cast fails if the result is not an
		// MDFClass.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(MofExceptionClass.class);
		}
		return cachedMetaClass;
	}
}
