package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureFieldClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for StructureField: creates instances and answers reflective queries.
 */
public class MOFStructureFieldClassImpl extends MOFClassProxyImpl implements StructureFieldClass
{
	public MOFStructureFieldClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "StructureField", StructureField.class);
	}

	public StructureField createStructureField()
	{
		return (StructureField) repository.create(StructureField.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public StructureField createStructureField(String name, String annotation)
	{
		return (StructureField) createInstance(new Object[] {name, annotation});
	}

	/**
	 * Only name and annotation, in the parameter order of createStructureField. The type is not a
	 * create feature and has to be set on the instance afterwards.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		return new String[] {"name", "annotation"};
	}
}
