package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for MofException: creates instances and answers reflective queries.
 */
public class MOFMofExceptionClassImpl extends MOFClassProxyImpl implements MofExceptionClass
{
	public MOFMofExceptionClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// "Exception" is the MOF name of this metaclass, not "MofException".
		super(outermostPackage, "Exception", MofException.class);
	}

	public MofException createMofException()
	{
		// Creates an instance with no features set.
		return (MofException) repository.create(MofException.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public MofException createMofException(String name, String annotation, ScopeKind scope, VisibilityKind visibility)
	{
		return (MofException) createInstance(new Object[] {name, annotation, scope, visibility});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// These names must match the parameters of createMofException in count and order.
		return new String[] {"name", "annotation", "scope", "visibility"};
	}
}
