/*
 * Class proxy registered under the name Association. The no-argument create asks the repository
 * for a blank instance. The full create hands all seven creation values to createInstance as one
 * array, matched by index to mdfGetCreateFeatures.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Association: creates instances and answers reflective queries.
 */
public class MOFAssociationClassImpl extends MOFClassProxyImpl implements AssociationClass
{
	public MOFAssociationClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Association", Association.class);
	}

	public Association createAssociation()
	{
		// No feature is set here.
		return (Association) repository.create(Association.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Association createAssociation(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, boolean isDerived)
	{
		// Booleans are boxed for the array; isDerived sits at index 6, the same index as
		// "isDerived" in mdfGetCreateFeatures.
		return (Association) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility, Boolean.valueOf(isDerived)});
	}

	/**
	 * Must stay index for index in step with the array in the full create; a new feature means
	 * changing both.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility", "isDerived"};
	}
}
