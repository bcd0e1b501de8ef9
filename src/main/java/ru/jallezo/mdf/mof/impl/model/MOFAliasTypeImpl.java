package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AliasType;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.Classifier;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed AliasType: a data type that is also typed.
 */
public class MOFAliasTypeImpl extends MOFDataTypeImpl implements AliasType, MOFTypedElementImplHelper
{
	public MOFAliasTypeImpl(MDFOutermostPackageImpl outermostPackage)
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

	public Class mdfGetInterfaceClass()
	{
		return AliasType.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(AliasTypeClass.class);
		}
		return cachedMetaClass;
	}
}
