/*
 * Represents a StructureField whose typed-element state comes from the superclass and whose JMI
 * interface is StructureField.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed StructureField.
 */
public class MOFStructureFieldImpl extends MOFTypedElementImpl implements StructureField
{
	public MOFStructureFieldImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public Class mdfGetInterfaceClass()
	{
		return StructureField.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// The class proxy is looked up in the repository on the first call and then reused from
		// cachedMetaClass.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(StructureFieldClass.class);
		}
		return cachedMetaClass;
	}
}
