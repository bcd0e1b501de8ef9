/*
 * Repository-backed PrimitiveType with no features beyond the inherited data-type ones. Because it
 * reports PrimitiveType as its interface, the exact-type match in ofType can tell it apart from
 * other data types.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.PrimitiveType;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed PrimitiveType.
 */
public class MOFPrimitiveTypeImpl extends MOFDataTypeImpl implements PrimitiveType
{
	public MOFPrimitiveTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return PrimitiveType.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			// The lookup runs once and is then cached. The cast throws ClassCastException if the
			// repository returns an object that is not an MDFClass.
			cachedMetaClass = (MDFClass) repository.getMetaObject(PrimitiveTypeClass.class);
		}
		return cachedMetaClass;
	}
}
