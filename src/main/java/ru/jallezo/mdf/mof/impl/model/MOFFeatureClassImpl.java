package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Feature;
import javax.jmi.model.FeatureClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract Feature: it creates nothing, its extent is that of its subclasses.
 */
public class MOFFeatureClassImpl extends MOFClassProxyImpl implements FeatureClass
{
	public MOFFeatureClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Only the name and interface are given; the proxy has no create method or create features
		// of its own.
		super(outermostPackage, "Feature", Feature.class);
	}
}
