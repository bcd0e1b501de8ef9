package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructuralFeatureClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract StructuralFeature: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFStructuralFeatureClassImpl extends MOFClassProxyImpl implements StructuralFeatureClass
{
	/**
	 * There are no create methods because StructuralFeature is abstract. Its instances come
	 * through the proxies of its subclasses.
	 */
	public MOFStructuralFeatureClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "StructuralFeature", StructuralFeature.class);
	}
}
