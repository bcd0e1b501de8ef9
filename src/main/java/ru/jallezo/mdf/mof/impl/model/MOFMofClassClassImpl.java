package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for MofClass: creates instances and answers reflective queries.
 */
public class MOFMofClassClassImpl extends MOFClassProxyImpl implements MofClassClass
{
	public MOFMofClassClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// "Class" is the MOF name of this metaclass, not "MofClass".
		super(outermostPackage, "Class", MofClass.class);
	}

	public MofClass createMofClass()
	{
		// Creates an instance with no features set.
		return (MofClass) repository.create(MofClass.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public MofClass createMofClass(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, boolean isSingleton)
	{
		return (MofClass) createInstance(new Object[] {name, annotation, Boolean.valueOf(isRoot), Boolean.valueOf(isLeaf), Boolean.valueOf(isAbstract), visibility, Boolean.valueOf(isSingleton)});
	}

	protected String[] mdfGetCreateFeatures()
	{
		// These names must match the parameters of createMofClass in count and order.
		return new String[] {"name", "annotation", "isRoot", "isLeaf", "isAbstract", "visibility", "isSingleton"};
	}
}
