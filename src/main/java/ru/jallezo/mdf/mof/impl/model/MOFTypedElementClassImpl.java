package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for the abstract TypedElement: it creates nothing, its extent is that of its
 * subclasses.
 */
public class MOFTypedElementClassImpl extends MOFClassProxyImpl implements TypedElementClass
{
	/**
	 * There are no create methods because TypedElement is abstract. Its extent comes from its
	 * subclasses.
	 */
	public MOFTypedElementClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "TypedElement", TypedElement.class);
	}
}
