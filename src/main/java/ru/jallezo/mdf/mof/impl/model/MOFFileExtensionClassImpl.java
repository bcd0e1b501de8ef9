/*
 * Registers with the class proxy base under the name FileExtension and the FileExtension
 * interface. createFileExtension passes that same interface to the repository's create and casts
 * the returned object.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for FileExtension: creates instances and answers reflective queries.
 */
public class MOFFileExtensionClassImpl extends MOFClassProxyImpl implements FileExtensionClass
{
	public MOFFileExtensionClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "FileExtension", FileExtension.class);
	}

	public FileExtension createFileExtension()
	{
		return (FileExtension) repository.create(FileExtension.class);
	}
}
