/*
 * Class proxy for MofContainer, registered under the name MofContainer. Its only create method
 * takes no feature values and hands the work to repository.create.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for MofContainer: creates instances and answers reflective queries.
 */
public class MOFMofContainerClassImpl extends MOFClassProxyImpl implements MofContainerClass
{
	public MOFMofContainerClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "MofContainer", MofContainer.class);
	}

	/**
	 * Returns the object that repository.create builds for the MofContainer interface, cast to
	 * that type.
	 */
	public MofContainer createMofContainer()
	{
		return (MofContainer) repository.create(MofContainer.class);
	}
}
