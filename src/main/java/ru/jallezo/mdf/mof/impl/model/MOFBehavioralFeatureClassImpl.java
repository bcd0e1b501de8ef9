package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.BehavioralFeatureClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract BehavioralFeature: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFBehavioralFeatureClassImpl extends MOFClassProxyImpl implements BehavioralFeatureClass
{
	public MOFBehavioralFeatureClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Declares no create features. refCreateInstance refuses any call while BehavioralFeature
		// maps to no implementation class.
		super(outermostPackage, "BehavioralFeature", BehavioralFeature.class);
	}
}
