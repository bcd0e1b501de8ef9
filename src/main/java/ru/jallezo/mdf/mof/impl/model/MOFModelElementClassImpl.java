package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract ModelElement: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFModelElementClassImpl extends MOFClassProxyImpl implements ModelElementClass
{
	public MOFModelElementClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// No create method: the CLASSES row of ModelElement has no implementation, so create()
		// rejects it.
		super(outermostPackage, "ModelElement", ModelElement.class);
	}
}
