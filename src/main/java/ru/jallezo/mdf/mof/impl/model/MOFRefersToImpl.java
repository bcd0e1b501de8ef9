/*
 * Exposes the RefersTo association between a Reference and the AssociationEnd it refers to. Each
 * typed JMI method maps onto an inherited link operation, always passing the Reference as end 1
 * and the AssociationEnd as end 2.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association RefersTo (Reference.referencedEnd and its other end, the referring
 * references).
 */
public class MOFRefersToImpl extends MOFAssociationProxyImpl implements RefersTo
{
	public MOFRefersToImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage, "RefersTo", "referent", Reference.class, "referencedEnd", "referencedEnd", AssociationEnd.class, "referent");
	}

	public boolean exists(Reference referent, AssociationEnd referencedEnd)
	{
		return linkExists(referent, referencedEnd);
	}

	public Collection getReferent(AssociationEnd referencedEnd)
	{
		return end1Of(referencedEnd);
	}

	public AssociationEnd getReferencedEnd(Reference referent)
	{
		// The end-2 collection for the reference is reduced to one element by single() and cast to
		// AssociationEnd.
		return (AssociationEnd) single(end2Of(referent));
	}

	public boolean add(Reference referent, AssociationEnd referencedEnd)
	{
		return addLink(referent, referencedEnd);
	}

	public boolean remove(Reference referent, AssociationEnd referencedEnd)
	{
		return removeLink(referent, referencedEnd);
	}
}
