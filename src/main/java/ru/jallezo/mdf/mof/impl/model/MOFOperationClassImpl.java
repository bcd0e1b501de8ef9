package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Operation;
import javax.jmi.model.OperationClass;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Operation: creates instances and answers reflective queries.
 */
public class MOFOperationClassImpl extends MOFClassProxyImpl implements OperationClass
{
	public MOFOperationClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// "Operation" is the MOF name of this metaclass.
		super(outermostPackage, "Operation", Operation.class);
	}

	public Operation createOperation()
	{
		// Creates an instance with no features set.
		return (Operation) repository.create(Operation.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Operation createOperation(String name, String annotation, ScopeKind scope, VisibilityKind visibility, boolean isQuery)
	{
		return (Operation) createInstance(new Object[] {name, annotation, scope, visibility, Boolean.valueOf(isQuery)});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// These names must match the parameters of createOperation in count and order.
		return new String[] {"name", "annotation", "scope", "visibility", "isQuery"};
	}
}
