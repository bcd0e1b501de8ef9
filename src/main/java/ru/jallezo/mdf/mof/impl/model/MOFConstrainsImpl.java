/*
 * Exposes the Constrains association between a constraint (end one) and the elements it constrains
 * (end two). Each typed method forwards to the generic link operations inherited from
 * MOFAssociationProxyImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ModelElement;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association Constrains (Constraint.constrainedElements and ModelElement.constraints).
 */
public class MOFConstrainsImpl extends MOFAssociationProxyImpl implements Constrains
{
	public MOFConstrainsImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// The fourth argument is the reference on Constraint (constrainedElements), and the
		// seventh is the reference on ModelElement (constraints).
		super(outermostPackage, "Constrains", "constraint", Constraint.class, "constrainedElements", "constrainedElement", ModelElement.class, "constraints");
	}

	public boolean exists(Constraint constraint, ModelElement constrainedElement)
	{
		return linkExists(constraint, constrainedElement);
	}

	public Collection getConstraint(ModelElement constrainedElement)
	{
		// Both directions are returned as plain Collections; unlike Contains or AttachesTo,
		// neither is cast to List.
		return end1Of(constrainedElement);
	}

	public Collection getConstrainedElement(Constraint constraint)
	{
		return end2Of(constraint);
	}

	public boolean add(Constraint constraint, ModelElement constrainedElement)
	{
		return addLink(constraint, constrainedElement);
	}

	public boolean remove(Constraint constraint, ModelElement constrainedElement)
	{
		// Removes the link in both directions, as the generic removeLink handles it.
		return removeLink(constraint, constrainedElement);
	}
}
