/*
 * Maps a repository Association to JMI. isDerived and mofContainerOfExcluded are stored as
 * MOFFeature values of the element, the boolean boxed on the way in. refGetClass returns the
 * Association class proxy, looked up on first use and kept in a field afterwards.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Association; its ends are its contents.
 */
public class MOFAssociationImpl extends MOFClassifierImpl implements Association
{
	public MOFAssociationImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isDerived()
	{
		return getBoolean(MOFFeature.AS_IS_DERIVED);
	}

	public void setDerived(boolean value)
	{
		set(MOFFeature.AS_IS_DERIVED, Boolean.valueOf(value));
	}

	public MofContainer getMofContainerOfExcluded()
	{
		return (MofContainer) get(MOFFeature.MOF_CONTAINER_OF_EXCLUDED);
	}

	public void setMofContainerOfExcluded(MofContainer value)
	{
		set(MOFFeature.MOF_CONTAINER_OF_EXCLUDED, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return Association.class;
	}

	/**
	 * Stays null until the first refGetClass call, which fetches the proxy from the repository
	 * once.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(AssociationClass.class);
		}
		return cachedMetaClass;
	}
}
