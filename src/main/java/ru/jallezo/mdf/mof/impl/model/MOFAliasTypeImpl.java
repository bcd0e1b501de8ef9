/*
 * Maps a repository AliasType element to the JMI AliasType interface, reporting AliasType as its
 * interface and the AliasType class proxy as its class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AliasType;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed AliasType: a data type that is also typed.
 */
public class MOFAliasTypeImpl extends MOFTypedDataTypeImpl implements AliasType
{
	public MOFAliasTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return AliasType.class;
	}

	/**
	 * Looked up on the first refGetClass call and reused afterwards.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(AliasTypeClass.class);
		}
		return cachedMetaClass;
	}
}
