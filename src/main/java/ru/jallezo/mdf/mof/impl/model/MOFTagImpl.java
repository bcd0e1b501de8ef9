/*
 * Represents a Tag whose tag id, values and tagged elements live in repository feature slots, read
 * through get and getList. Its class proxy is found once in the repository and cached.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Tag; the tagged elements list it among their tags.
 */
public class MOFTagImpl extends MOFModelElementImpl implements Tag
{
	public MOFTagImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public String getTagId()
	{
		return (String) get(MOFFeature.TAG_ID);
	}

	public void setTagId(String value)
	{
		set(MOFFeature.TAG_ID, value);
	}

	public List getValues()
	{
		return getList(MOFFeature.VALUES);
	}

	public Collection getElements()
	{
		// The elements come from the same getList access as the values, and are returned under the
		// Collection type that the Tag interface declares.
		return getList(MOFFeature.ELEMENTS);
	}

	public Class mdfGetInterfaceClass()
	{
		return Tag.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(TagClass.class);
		}
		return cachedMetaClass;
	}
}
