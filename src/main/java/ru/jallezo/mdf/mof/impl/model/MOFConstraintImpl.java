/*
 * Keeps a constraint's expression, language and evaluation policy in the repository under
 * MOFFeature keys. It reads its constrained elements from the list stored under
 * CONSTRAINED_ELEMENTS, which is the end that MOFConstrainsImpl navigates from the constraint
 * side.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.EvaluationKind;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Constraint; the constrained elements list it among their constraints.
 */
public class MOFConstraintImpl extends MOFModelElementImpl implements Constraint
{
	public MOFConstraintImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public String getExpression()
	{
		return (String) get(MOFFeature.EXPRESSION);
	}

	public void setExpression(String value)
	{
		set(MOFFeature.EXPRESSION, value);
	}

	public String getLanguage()
	{
		return (String) get(MOFFeature.LANGUAGE);
	}

	public void setLanguage(String value)
	{
		set(MOFFeature.LANGUAGE, value);
	}

	public EvaluationKind getEvaluationPolicy()
	{
		return (EvaluationKind) get(MOFFeature.EVALUATION_POLICY);
	}

	public void setEvaluationPolicy(EvaluationKind value)
	{
		set(MOFFeature.EVALUATION_POLICY, value);
	}

	public Collection getConstrainedElements()
	{
		// The list is stored under CONSTRAINED_ELEMENTS and handed out as a Collection to match
		// the JMI signature.
		return getList(MOFFeature.CONSTRAINED_ELEMENTS);
	}

	public Class mdfGetInterfaceClass()
	{
		return Constraint.class;
	}

	/**
	 * Holds the ConstraintClass proxy after the first call to refGetClass.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(ConstraintClass.class);
		}
		return cachedMetaClass;
	}
}
