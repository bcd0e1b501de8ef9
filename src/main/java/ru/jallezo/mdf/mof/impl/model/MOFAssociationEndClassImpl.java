/*
 * Class proxy registered under the name AssociationEnd. The blank create goes straight to the
 * repository. The full create passes six values to createInstance, which pairs them by position
 * with the names from mdfGetCreateFeatures, so both lists define one order.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.MultiplicityType;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for AssociationEnd: creates instances and answers reflective queries.
 */
public class MOFAssociationEndClassImpl extends MOFClassProxyImpl implements AssociationEndClass
{
	public MOFAssociationEndClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "AssociationEnd", AssociationEnd.class);
	}

	public AssociationEnd createAssociationEnd()
	{
		return (AssociationEnd) repository.create(AssociationEnd.class);
	}

	/**
	 * Sets the features in parameter order; refCreateInstance relies on the same order.
	 */
	public AssociationEnd createAssociationEnd(String name, String annotation, boolean isNavigable, AggregationKind aggregation, MultiplicityType multiplicity, boolean isChangeable)
	{
		// Booleans are boxed; isNavigable sits at index 2 and multiplicity at index 4, as in
		// mdfGetCreateFeatures.
		return (AssociationEnd) createInstance(new Object[] {name, annotation, Boolean.valueOf(isNavigable), aggregation, multiplicity, Boolean.valueOf(isChangeable)});
	}

	/**
	 * Same order as the array in the full create.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		return new String[] {"name", "annotation", "isNavigable", "aggregation", "multiplicity", "isChangeable"};
	}
}
