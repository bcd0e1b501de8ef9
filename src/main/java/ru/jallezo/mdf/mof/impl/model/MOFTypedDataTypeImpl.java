/*
 * Gives data types that carry a type the type link of a typed element. getType and setType
 * delegate to the numbered accessors, which read and write the TYPE feature, and the internalRef
 * and internalUnref pair updates that feature through internalRef and internalUnref rather than
 * through set.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed data type that is also typed (AliasType, CollectionType).
 */
public abstract class MOFTypedDataTypeImpl extends MOFDataTypeImpl implements MOFTypedElementImplHelper
{
	protected MOFTypedDataTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Classifier getType()
	{
		return getType107();
	}

	public void setType(Classifier type)
	{
		setType107(type);
	}

	public Classifier getType107()
	{
		return (Classifier) get(MOFFeature.TYPE);
	}

	public void setType107(Classifier type)
	{
		set(MOFFeature.TYPE, type);
	}

	public void internalRefByType107(Classifier type)
	{
		internalRef(MOFFeature.TYPE, type);
	}

	public void internalUnrefByType107(Classifier type)
	{
		internalUnref(MOFFeature.TYPE, type);
	}
}
