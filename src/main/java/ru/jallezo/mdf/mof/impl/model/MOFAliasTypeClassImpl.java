package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AliasType;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for AliasType: creates instances and answers reflective queries.
 */
public class MOFAliasTypeClassImpl extends MOFClassProxyImpl implements AliasTypeClass
{
	public MOFAliasTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "AliasType", AliasType.class);
	}

	public AliasType createAliasType()
	{
		return (AliasType) repository.create(AliasType.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public AliasType createAliasType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility)
	{
		// The values are boxed for the Object[] and must stay in the order of
		// mdfGetCreateFeatures.
		return (AliasType) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// Each name pairs by index with a createInstance value; for example, index 5 is
		// visibility. Reordering only one of the two lists assigns values to the wrong features.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility"};
	}
}
