/*
 * Represents a StructureType on top of the data-type behavior of its superclass, with
 * StructureType as its JMI interface.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed StructureType; its fields are its contents.
 */
public class MOFStructureTypeImpl extends MOFDataTypeImpl implements StructureType
{
	public MOFStructureTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return StructureType.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			// The class proxy is looked up in the repository on the first call and kept in
			// cachedMetaClass for later calls.
			cachedMetaClass = (MDFClass) repository.getMetaObject(StructureTypeClass.class);
		}
		return cachedMetaClass;
	}
}
