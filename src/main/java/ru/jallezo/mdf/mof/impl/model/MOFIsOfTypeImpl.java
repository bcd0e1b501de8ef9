/*
 * Presents the IsOfType association with type as the first end and typedElements as the second.
 * Each typed method becomes a generic link operation of the association proxy base.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association IsOfType (TypedElement.type and its other end, Classifier.typedElements).
 */
public class MOFIsOfTypeImpl extends MOFAssociationProxyImpl implements IsOfType
{
	public MOFIsOfTypeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// After each end's name and type comes the feature holding the other end: typedElements on
		// a Classifier, type on a TypedElement.
		super(outermostPackage, "IsOfType", "type", Classifier.class, "typedElements", "typedElements", TypedElement.class, "type");
	}

	public boolean exists(Classifier type, TypedElement typedElements)
	{
		return linkExists(type, typedElements);
	}

	public Classifier getType(TypedElement typedElements)
	{
		// TypedElement.type is single-valued, so end1Of yields at most one element, which single
		// turns into the result.
		return (Classifier) single(end1Of(typedElements));
	}

	public Collection getTypedElements(Classifier type)
	{
		return end2Of(type);
	}

	public boolean add(Classifier type, TypedElement typedElements)
	{
		return addLink(type, typedElements);
	}

	public boolean remove(Classifier type, TypedElement typedElements)
	{
		return removeLink(type, typedElements);
	}
}
