/*
 * Class proxy for Attribute. Both create methods build instances through the repository, and the
 * full one shares createInstance and the feature list with the reflective refCreateInstance
 * inherited from MOFClassProxyImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Attribute: creates instances and answers reflective queries.
 */
public class MOFAttributeClassImpl extends MOFClassProxyImpl implements AttributeClass
{
	public MOFAttributeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Attribute", Attribute.class);
	}

	public Attribute createAttribute()
	{
		// Creates an Attribute with no features set; refCreateInstance takes the same path for an
		// empty argument list.
		return (Attribute) repository.create(Attribute.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Attribute createAttribute(String name, String annotation, ScopeKind scope, VisibilityKind visibility, MultiplicityType multiplicity, boolean isChangeable, boolean isDerived)
	{
		// The booleans are boxed so that the array lines up with mdfGetCreateFeatures: index 5
		// holds isChangeable and index 6 holds isDerived.
		return (Attribute) createInstance(new Object[] {name, annotation, scope, visibility, multiplicity, Boolean.valueOf(isChangeable), Boolean.valueOf(isDerived)});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// There are seven names, so refCreateInstance accepts zero or seven arguments and throws
		// WrongSizeException for any other count, such as three.
		return new String[] {"name", "annotation", "scope", "visibility", "multiplicity", "isChangeable", "isDerived"};
	}
}
