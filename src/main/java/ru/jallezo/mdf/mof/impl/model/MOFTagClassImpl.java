package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Tag: creates instances and answers reflective queries.
 */
public class MOFTagClassImpl extends MOFClassProxyImpl implements TagClass
{
	public MOFTagClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "Tag", Tag.class);
	}

	public Tag createTag()
	{
		return (Tag) repository.create(Tag.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Tag createTag(String name, String annotation, String tagId, java.util.List values)
	{
		// The values list is passed as one argument, for the single feature values.
		return (Tag) createInstance(new Object[] {name, annotation, tagId, values});
	}

	/**
	 * Matches the parameter order of createTag. Elements are not a create feature; tagged elements
	 * come afterwards.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		return new String[] {"name", "annotation", "tagId", "values"};
	}
}
