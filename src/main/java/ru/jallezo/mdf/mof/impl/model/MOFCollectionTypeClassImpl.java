/*
 * Class proxy for CollectionType. The full create method and refCreateInstance both set features
 * through createInstance, in the order that mdfGetCreateFeatures gives.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for CollectionType: creates instances and answers reflective queries.
 */
public class MOFCollectionTypeClassImpl extends MOFClassProxyImpl implements CollectionTypeClass
{
	public MOFCollectionTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "CollectionType", CollectionType.class);
	}

	public CollectionType createCollectionType()
	{
		// Creates a CollectionType with no features set, as refCreateInstance does for an empty
		// argument list.
		return (CollectionType) repository.create(CollectionType.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public CollectionType createCollectionType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, MultiplicityType multiplicity)
	{
		// The three booleans are boxed at indexes 2 to 4. Multiplicity is last, at index 6,
		// matching the last name that mdfGetCreateFeatures returns.
		return (CollectionType) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility, multiplicity});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// createInstance pairs names[i] with values[i] for each value passed. A seven-element
		// argument list to refCreateInstance sets name first and multiplicity last.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility", "multiplicity"};
	}
}
