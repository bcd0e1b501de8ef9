package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.EvaluationKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Constraint: creates instances and answers reflective queries.
 */
public class MOFConstraintClassImpl extends MOFClassProxyImpl implements ConstraintClass
{
	public MOFConstraintClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Constraint", Constraint.class);
	}

	public Constraint createConstraint()
	{
		return (Constraint) repository.create(Constraint.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Constraint createConstraint(String name, String annotation, String expression, String language, EvaluationKind evaluationPolicy)
	{
		// Each value pairs with the feature name at the same index.
		return (Constraint) createInstance(new Object[] {name, annotation, expression, language, evaluationPolicy});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// Must keep the create method's order. Its length, 5, is the argument count
		// refCreateInstance accepts besides 0.
		return new String[] {"name", "annotation", "expression", "language", "evaluationPolicy"};
	}
}
