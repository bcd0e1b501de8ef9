/*
 * Abstract Classifier level for data types; it only reports DataType as its interface class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DataType;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed DataType.
 */
public abstract class MOFDataTypeImpl extends MOFClassifierImpl implements DataType
{
	public MOFDataTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return DataType.class;
	}
}
