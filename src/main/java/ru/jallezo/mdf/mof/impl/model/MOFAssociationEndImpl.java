/*
 * Maps a repository AssociationEnd to JMI. Each accessor reads or writes one MOFFeature of the
 * element, with booleans boxed through Boolean.valueOf on the way in. otherEnd is not stored: it
 * is derived from the contents of the association that contains this end. refGetClass returns the
 * AssociationEnd class proxy, fetched once and cached.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed AssociationEnd; the references that refer to it are kept as the other end of
 * Reference.referencedEnd.
 */
public class MOFAssociationEndImpl extends MOFTypedElementImpl implements AssociationEnd
{
	public MOFAssociationEndImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isNavigable()
	{
		return getBoolean(MOFFeature.IS_NAVIGABLE);
	}

	public void setNavigable(boolean value)
	{
		set(MOFFeature.IS_NAVIGABLE, Boolean.valueOf(value));
	}

	public AggregationKind getAggregation()
	{
		return (AggregationKind) get(MOFFeature.AGGREGATION);
	}

	public void setAggregation(AggregationKind value)
	{
		set(MOFFeature.AGGREGATION, value);
	}

	public MultiplicityType getMultiplicity()
	{
		return (MultiplicityType) get(MOFFeature.AE_MULTIPLICITY);
	}

	public void setMultiplicity(MultiplicityType value)
	{
		set(MOFFeature.AE_MULTIPLICITY, value);
	}

	public boolean isChangeable()
	{
		return getBoolean(MOFFeature.AE_IS_CHANGEABLE);
	}

	public void setChangeable(boolean value)
	{
		set(MOFFeature.AE_IS_CHANGEABLE, Boolean.valueOf(value));
	}

	public List getReferent()
	{
		return getList(MOFFeature.REFERENT);
	}

	/**
	 * The other end of the association that contains this end, or null.
	 */
	public AssociationEnd otherEnd()
	{
		// An end that no association contains yet has no partner.
		if (getContainer() == null)
			return null;
		// The first AssociationEnd in the contents other than this one is returned; an association
		// holding only this end gives null, and with more than two ends later ones are never
		// reached.
		for (Object o : getContainer().getContents()) {
			// Identity comparison, so only this very object is skipped.
			if (o instanceof AssociationEnd && o != this)
				return (AssociationEnd) o;
		}
		return null;
	}

	public Class mdfGetInterfaceClass()
	{
		return AssociationEnd.class;
	}

	/**
	 * Filled on the first refGetClass call and reused afterwards.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(AssociationEndClass.class);
		}
		return cachedMetaClass;
	}
}
