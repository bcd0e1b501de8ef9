package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Namespace;
import javax.jmi.model.NamespaceClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract Namespace: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFNamespaceClassImpl extends MOFClassProxyImpl implements NamespaceClass
{
	public MOFNamespaceClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// No create method exists here, because Namespace is abstract.
		super(outermostPackage, "Namespace", Namespace.class);
	}
}
