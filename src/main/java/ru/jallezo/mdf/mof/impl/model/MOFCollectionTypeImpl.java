package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;
import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed CollectionType: a data type that is also typed, with a multiplicity.
 */
public class MOFCollectionTypeImpl extends MOFDataTypeImpl implements CollectionType, MOFTypedElementImplHelper
{
	public MOFCollectionTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public MultiplicityType getMultiplicity()
	{
		return (MultiplicityType) get(MOFFeature.CT_MULTIPLICITY);
	}

	public void setMultiplicity(MultiplicityType value)
	{
		set(MOFFeature.CT_MULTIPLICITY, value);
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

	public Class mdfGetInterfaceClass()
	{
		return CollectionType.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(CollectionTypeClass.class);
		}
		return cachedMetaClass;
	}
}
