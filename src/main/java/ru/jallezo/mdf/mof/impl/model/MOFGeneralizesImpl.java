/*
 * Presents the Generalizes association with supertype as the first end and subtype as the second.
 * It maps each typed method onto the generic link operations of the association proxy base.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.Generalizes;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association Generalizes (GeneralizableElement.supertypes and its other end, the
 * subtypes).
 */
public class MOFGeneralizesImpl extends MOFAssociationProxyImpl implements Generalizes
{
	public MOFGeneralizesImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Each end's name and type are followed by the feature on that end's objects that holds
		// the other end: subtypes on a supertype, supertypes on a subtype.
		super(outermostPackage, "Generalizes", "supertype", GeneralizableElement.class, "subtypes", "subtype", GeneralizableElement.class, "supertypes");
	}

	public boolean exists(GeneralizableElement supertype, GeneralizableElement subtype)
	{
		return linkExists(supertype, subtype);
	}

	public List getSupertype(GeneralizableElement subtype)
	{
		// Cast to List because the interface returns supertypes as a List; getSubtype keeps the
		// Collection that end2Of returns.
		return (List) end1Of(subtype);
	}

	public Collection getSubtype(GeneralizableElement supertype)
	{
		return end2Of(supertype);
	}

	public boolean add(GeneralizableElement supertype, GeneralizableElement subtype)
	{
		return addLink(supertype, subtype);
	}

	public boolean remove(GeneralizableElement supertype, GeneralizableElement subtype)
	{
		return removeLink(supertype, subtype);
	}
}
