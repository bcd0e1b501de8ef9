/*
 * Repository-backed Reference. The referenced end and the exposed end sit in separate MOFFeature
 * slots, and getExposedEnd derives a value when the exposed slot is empty. The ReferenceClass
 * proxy is looked up once per instance.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Reference; unless set, the exposed end is the other end of the referenced one.
 */
public class MOFReferenceImpl extends MOFStructuralFeatureImpl implements Reference
{
	public MOFReferenceImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public AssociationEnd getReferencedEnd()
	{
		return (AssociationEnd) get(MOFFeature.REFERENCED_END);
	}

	public void setReferencedEnd(AssociationEnd value)
	{
		set(MOFFeature.REFERENCED_END, value);
	}

	public AssociationEnd getExposedEnd()
	{
		// Example: with no exposed end stored and a referenced end E, the result is E.otherEnd().
		// With neither end stored, the result is null. A stored exposed end always wins, even when
		// it differs from E.otherEnd().
		AssociationEnd exposedEnd = (AssociationEnd) get(MOFFeature.EXPOSED_END);
		if (exposedEnd == null && getReferencedEnd() != null)
			return getReferencedEnd().otherEnd();
		return exposedEnd;
	}

	public void setExposedEnd(AssociationEnd exposedEnd)
	{
		set(MOFFeature.EXPOSED_END, exposedEnd);
	}

	public Class mdfGetInterfaceClass()
	{
		return Reference.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// Reached only while the cache is null. Later calls return the same proxy without asking
		// the repository.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(ReferenceClass.class);
		}
		return cachedMetaClass;
	}
}
