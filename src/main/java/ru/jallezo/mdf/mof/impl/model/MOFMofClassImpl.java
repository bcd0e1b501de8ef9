/*
 * Repository-backed MofClass. Each getter and setter reads or writes one MOFFeature slot through
 * the inherited get, set, getBoolean and getList. The containers the class belongs to are a list,
 * and the container it is the root of is a single value. refGetClass looks up the MofClassClass
 * proxy on its first call and keeps it for this instance.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed MofClass, with the containers it is placed in or is the root of.
 */
public class MOFMofClassImpl extends MOFClassifierImpl implements MofClass
{
	public MOFMofClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isSingleton()
	{
		return getBoolean(MOFFeature.IS_SINGLETON);
	}

	public void setSingleton(boolean value)
	{
		set(MOFFeature.IS_SINGLETON, Boolean.valueOf(value));
	}

	public boolean isAttribute()
	{
		return getBoolean(MOFFeature.IS_ATTRIBUTE);
	}

	public void setAttribute(boolean value)
	{
		set(MOFFeature.IS_ATTRIBUTE, Boolean.valueOf(value));
	}

	public MofContainer getMofContainerOfRoot()
	{
		return (MofContainer) get(MOFFeature.MOF_CONTAINER_OF_ROOT);
	}

	public void setMofContainerOfRoot(MofContainer value)
	{
		set(MOFFeature.MOF_CONTAINER_OF_ROOT, value);
	}

	public List<MofContainer> getMofContainer()
	{
		return getList(MOFFeature.MOF_CONTAINER);
	}

	public Collection getTypedElements()
	{
		return getTypedElements108();
	}

	/**
	 * MOFNamespaceImpl.ofType compares this value for an exact match when subtypes are excluded,
	 * so it must name MofClass itself and not a supertype.
	 */
	public Class mdfGetInterfaceClass()
	{
		return MofClass.class;
	}

	/**
	 * Null until the first refGetClass call, then holds the proxy for the rest of the instance's
	 * life.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// The lookup runs only while the field is null, so later calls skip the repository. The
		// cast throws ClassCastException if the repository returns an object that is not an
		// MDFClass.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(MofClassClass.class);
		}
		return cachedMetaClass;
	}
}
