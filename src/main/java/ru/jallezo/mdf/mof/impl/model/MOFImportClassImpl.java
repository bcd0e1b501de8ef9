package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Import;
import javax.jmi.model.ImportClass;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for Import: creates instances and answers reflective queries.
 */
public class MOFImportClassImpl extends MOFClassProxyImpl implements ImportClass
{
	public MOFImportClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// "Import" must match the MOF name of the Import row in MOFModelPackageImpl.CLASSES.
		super(outermostPackage, "Import", Import.class);
	}

	public Import createImport()
	{
		return (Import) repository.create(Import.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public Import createImport(String name, String annotation, VisibilityKind visibility, boolean isClustered)
	{
		return (Import) createInstance(new Object[] {name, annotation, visibility, Boolean.valueOf(isClustered)});
	}

	/**
	 * Same order as the createImport parameters; isClustered arrives boxed as a Boolean.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		return new String[] {"name", "annotation", "visibility", "isClustered"};
	}
}
