package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DirectionKind;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;
import javax.jmi.model.ParameterClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Parameter: creates instances and answers reflective queries.
 */
public class MOFParameterClassImpl extends MOFClassProxyImpl implements ParameterClass
{
	public MOFParameterClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Parameter", Parameter.class);
	}

	public Parameter createParameter()
	{
		// Creates an instance with no features set.
		return (Parameter) repository.create(Parameter.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Parameter createParameter(String name, String annotation, DirectionKind direction, MultiplicityType multiplicity)
	{
		return (Parameter) createInstance(new Object[] {name, annotation, direction, multiplicity});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// These names must match the parameters of createParameter in count and order.
		return new String[] {"name", "annotation", "direction", "multiplicity"};
	}
}
