/*
 * Answers the Exposes association by deriving links from each Reference's exposed end instead of
 * storing them. The referrer-to-end direction reads Reference.getExposedEnd. The reverse direction
 * scans the whole Reference extent for references whose exposed end is the given one. Existence
 * checks, adding and removing go to the link operations of the association proxy base.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Exposes;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association Exposes between a reference and the association end it exposes, which
 * unless set is the other end of the referenced one (Reference.getExposedEnd).
 */
public class MOFExposesImpl extends MOFAssociationProxyImpl implements Exposes
{
	public MOFExposesImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Each end's name and type are followed by the name of the feature on that end's objects
		// that holds the other end. It is null for the AssociationEnd side because MOFFeature
		// defines no such feature there.
		super(outermostPackage, "Exposes", "referrer", Reference.class, "exposedEnd", "exposedEnd", AssociationEnd.class, null);
	}

	protected Collection end2Of(Object referrer)
	{
		List result = new ArrayList();
		// A reference with no exposed end yields an empty collection, so it takes part in no
		// Exposes link.
		AssociationEnd exposedEnd = ((Reference) referrer).getExposedEnd();
		if (exposedEnd != null)
			result.add(exposedEnd);
		return result;
	}

	protected Collection end1Of(Object exposedEnd)
	{
		List result = new ArrayList();
		// Compares by identity against every Reference in the repository, so the cost grows with
		// the extent. The result is a new list in extent order, and changing it creates no links.
		for (Object reference : ((RefClass) repository.getMetaObject(ReferenceClass.class)).refAllOfType()) {
			if (((Reference) reference).getExposedEnd() == exposedEnd)
				result.add(reference);
		}
		return result;
	}

	public boolean exists(Reference referrer, AssociationEnd exposedEnd)
	{
		return linkExists(referrer, exposedEnd);
	}

	public Collection getReferrer(AssociationEnd exposedEnd)
	{
		return end1Of(exposedEnd);
	}

	public AssociationEnd getExposedEnd(Reference referrer)
	{
		// Reads the reference directly rather than through end2Of, so null comes back when no end
		// is exposed.
		return referrer.getExposedEnd();
	}

	public boolean add(Reference referrer, AssociationEnd exposedEnd)
	{
		return addLink(referrer, exposedEnd);
	}

	public boolean remove(Reference referrer, AssociationEnd exposedEnd)
	{
		return removeLink(referrer, exposedEnd);
	}
}
