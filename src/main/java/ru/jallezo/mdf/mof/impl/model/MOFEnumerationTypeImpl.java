/*
 * Exposes an enumeration type's ordered labels from the shared feature store and reports
 * EnumerationType as its interface. refGetClass looks up the EnumerationType class proxy in the
 * repository once and keeps it for later calls.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed EnumerationType with its ordered labels.
 */
public class MOFEnumerationTypeImpl extends MOFDataTypeImpl implements EnumerationType
{
	public MOFEnumerationTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public List getLabels()
	{
		return getList(MOFFeature.LABELS);
	}

	public Class mdfGetInterfaceClass()
	{
		return EnumerationType.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// The repository lookup runs only while the cache is empty; every later call returns the
		// same proxy.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(EnumerationTypeClass.class);
		}
		return cachedMetaClass;
	}
}
