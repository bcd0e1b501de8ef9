/*
 * Class proxy for EnumerationType. The full create method feeds createInstance in the order that
 * mdfGetCreateFeatures gives, and refCreateInstance relies on that same order.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for EnumerationType: creates instances and answers reflective queries.
 */
public class MOFEnumerationTypeClassImpl extends MOFClassProxyImpl implements EnumerationTypeClass
{
	public MOFEnumerationTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "EnumerationType", EnumerationType.class);
	}

	public EnumerationType createEnumerationType()
	{
		// Creates an EnumerationType with no features set, as refCreateInstance does for an empty
		// argument list.
		return (EnumerationType) repository.create(EnumerationType.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public EnumerationType createEnumerationType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, java.util.List labels)
	{
		// The labels list is passed as one value at index 6 and is stored under labels as a whole,
		// not label by label.
		return (EnumerationType) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility, labels});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// Seven names, so refCreateInstance takes zero or seven arguments and throws
		// WrongSizeException for any other count.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility", "labels"};
	}
}
