package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;
import javax.jmi.model.ClassifierClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract Classifier: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFClassifierClassImpl extends MOFClassProxyImpl implements ClassifierClass
{
	public MOFClassifierClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Classifier instances come only from subclass proxies, which refAllOfType gathers.
		super(outermostPackage, "Classifier", Classifier.class);
	}
}
