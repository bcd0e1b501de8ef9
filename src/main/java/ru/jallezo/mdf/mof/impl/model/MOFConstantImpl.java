/*
 * A typed element whose value is stored as a String under MOFFeature.VALUE. The class proxy is
 * cached lazily.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Constant with its value as text.
 */
public class MOFConstantImpl extends MOFTypedElementImpl implements Constant
{
	public MOFConstantImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public String getValue()
	{
		return (String) get(MOFFeature.VALUE);
	}

	public void setValue(String value)
	{
		set(MOFFeature.VALUE, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return Constant.class;
	}

	private MDFClass cachedMetaClass;

	/**
	 * The proxy is looked up by ConstantClass on the first call and reused after that.
	 */
	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(ConstantClass.class);
		}
		return cachedMetaClass;
	}
}
