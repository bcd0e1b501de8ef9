/*
 * Creates StructureType instances, either empty through the repository or filled with feature
 * values by createInstance, and answers reflective queries about the class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for StructureType: creates instances and answers reflective queries.
 */
public class MOFStructureTypeClassImpl extends MOFClassProxyImpl implements StructureTypeClass
{
	public MOFStructureTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "StructureType", StructureType.class);
	}

	public StructureType createStructureType()
	{
		return (StructureType) repository.create(StructureType.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public StructureType createStructureType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility)
	{
		// The three flags are boxed so all six values fit one Object array, whose positions match
		// mdfGetCreateFeatures: index 2 holds isRoot and index 5 holds visibility.
		return (StructureType) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// Keep this list in step with the array built in the six-argument createStructureType,
		// because names and values pair up by position.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility"};
	}
}
