/*
 * Class proxy for PrimitiveType. It offers a bare create through the repository and a create that
 * passes six feature values to createInstance. Those values must follow the order that
 * mdfGetCreateFeatures lists.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.PrimitiveType;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for PrimitiveType: creates instances and answers reflective queries.
 */
public class MOFPrimitiveTypeClassImpl extends MOFClassProxyImpl implements PrimitiveTypeClass
{
	public MOFPrimitiveTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "PrimitiveType", PrimitiveType.class);
	}

	public PrimitiveType createPrimitiveType()
	{
		return (PrimitiveType) repository.create(PrimitiveType.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public PrimitiveType createPrimitiveType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility)
	{
		// The flags are boxed because the values travel in an Object array. Element i holds the
		// value of feature i of mdfGetCreateFeatures: name is 0, isLeaf is 3 and visibility is 5.
		return (PrimitiveType) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// This is the MofClass list without isSingleton. A feature added or moved here must take
		// the same position in the array passed by createPrimitiveType, or values land on the
		// wrong features.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility"};
	}
}
