package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Constant: creates instances and answers reflective queries.
 */
public class MOFConstantClassImpl extends MOFClassProxyImpl implements ConstantClass
{
	public MOFConstantClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Constant", Constant.class);
	}

	public Constant createConstant()
	{
		return (Constant) repository.create(Constant.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Constant createConstant(String name, String annotation, String value)
	{
		// Each value pairs with the feature name at the same index.
		return (Constant) createInstance(new Object[] {name, annotation, value});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// Must keep the create method's order. The 3 names are the argument count
		// refCreateInstance accepts besides 0.
		return new String[] {"name", "annotation", "value"};
	}
}
