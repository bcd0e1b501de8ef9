package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.GeneralizableElementClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract GeneralizableElement: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFGeneralizableElementClassImpl extends MOFClassProxyImpl implements GeneralizableElementClass
{
	public MOFGeneralizableElementClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Only the name and interface are passed; instances come from the proxies of the concrete
		// subclasses.
		super(outermostPackage, "GeneralizableElement", GeneralizableElement.class);
	}
}
