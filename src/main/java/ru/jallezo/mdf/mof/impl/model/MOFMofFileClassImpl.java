/*
 * Class proxy for MofFile, registered under the name MofFile. It offers only the no-argument
 * create, which hands the work to repository.create.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for MofFile: creates instances and answers reflective queries.
 */
public class MOFMofFileClassImpl extends MOFClassProxyImpl implements MofFileClass
{
	public MOFMofFileClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "MofFile", MofFile.class);
	}

	public MofFile createMofFile()
	{
		return (MofFile) repository.create(MofFile.class);
	}
}
