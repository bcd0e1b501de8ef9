/*
 * Adds a multiplicity to the typed data type behaviour of MOFTypedDataTypeImpl, stored in the
 * repository under CT_MULTIPLICITY.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed CollectionType: a data type that is also typed, with a multiplicity.
 */
public class MOFCollectionTypeImpl extends MOFTypedDataTypeImpl implements CollectionType
{
	public MOFCollectionTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public MultiplicityType getMultiplicity()
	{
		// The key carries a CT prefix and is distinct from any other multiplicity feature in
		// MOFFeature.
		return (MultiplicityType) get(MOFFeature.CT_MULTIPLICITY);
	}

	public void setMultiplicity(MultiplicityType value)
	{
		set(MOFFeature.CT_MULTIPLICITY, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return CollectionType.class;
	}

	/**
	 * Filled on the first call to refGetClass with the CollectionTypeClass proxy, then reused.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(CollectionTypeClass.class);
		}
		return cachedMetaClass;
	}
}
