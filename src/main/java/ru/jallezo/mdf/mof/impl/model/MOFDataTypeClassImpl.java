package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DataType;
import javax.jmi.model.DataTypeClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract DataType: it creates nothing, its extent is that of its subclasses.
 */
public class MOFDataTypeClassImpl extends MOFClassProxyImpl implements DataTypeClass
{
	/**
	 * Only the name and interface go to the superclass; this proxy declares no create method and
	 * no create features.
	 */
	public MOFDataTypeClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "DataType", DataType.class);
	}
}
