/*
 * Repository-backed MofContainer. It holds a single root MofClass and four list features, each in
 * its own MOFFeature slot reached through the inherited get, set and getList. Only the root has a
 * setter, so the lists are changed by editing the List that the getters return. The class proxy is
 * fetched lazily and cached.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed MofContainer: its root class, the elements placed in it, the associations it
 * excludes and the containers around and inside it.
 */
public class MOFMofContainerImpl extends MOFModelElementImpl implements MofContainer
{
	public MOFMofContainerImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public MofClass getMofContainerRoot()
	{
		// The cast throws ClassCastException if this slot holds anything other than a MofClass.
		return (MofClass) get(MOFFeature.MOF_CONTAINER_ROOT);
	}

	public void setMofContainerRoot(MofClass value)
	{
		set(MOFFeature.MOF_CONTAINER_ROOT, value);
	}

	public List getMofContainedElement()
	{
		return getList(MOFFeature.MOF_CONTAINED_ELEMENT);
	}

	public List getMofExcludedElement()
	{
		return getList(MOFFeature.MOF_EXCLUDED_ELEMENT);
	}

	public List getMofContainerOwner()
	{
		return getList(MOFFeature.MOF_CONTAINER_OWNER);
	}

	public List getContainedMofContainers()
	{
		return getList(MOFFeature.CONTAINED_MOF_CONTAINERS);
	}

	public Class mdfGetInterfaceClass()
	{
		return MofContainer.class;
	}

	/**
	 * Null until the first refGetClass call fills it.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// Asks the repository once for the MofContainerClass proxy and reuses it on every later
		// call.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(MofContainerClass.class);
		}
		return cachedMetaClass;
	}
}
