/*
 * Class proxy for Reference. It offers a bare create through the repository and a create that
 * passes six feature values to createInstance. Those values are in the order that
 * mdfGetCreateFeatures lists.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Reference: creates instances and answers reflective queries.
 */
public class MOFReferenceClassImpl extends MOFClassProxyImpl implements ReferenceClass
{
	public MOFReferenceClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Reference", Reference.class);
	}

	public Reference createReference()
	{
		return (Reference) repository.create(Reference.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Reference createReference(String name, String annotation, ScopeKind scope, VisibilityKind visibility, MultiplicityType multiplicity, boolean isChangeable)
	{
		// Position matters: multiplicity is index 4 and isChangeable is boxed at index 5, matching
		// the names below. Swapping scope and visibility would store each one under the other's
		// feature.
		return (Reference) createInstance(new Object[] {name, annotation, scope, visibility, multiplicity, Boolean.valueOf(isChangeable)});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// This array must stay index for index with the one built in createReference. Any
		// reordering or added feature changes both.
		return new String[] {"name", "annotation", "scope", "visibility", "multiplicity", "isChangeable"};
	}
}
