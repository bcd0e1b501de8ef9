/*
 * Exposes the Contains association through typed methods, with the namespace as end one and the
 * contained element as end two. All of them forward to the inherited link operations.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.Contains;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association Contains between a namespace and its contents (ModelElement.container,
 * Namespace.contents).
 */
public class MOFContainsImpl extends MOFAssociationProxyImpl implements Contains
{
	public MOFContainsImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// The fourth argument names the reference on Namespace (contents), and the seventh names
		// the reference on ModelElement (container).
		super(outermostPackage, "Contains", "container", Namespace.class, "contents", "containedElement", ModelElement.class, "container");
	}

	public boolean exists(Namespace container, ModelElement containedElement)
	{
		return linkExists(container, containedElement);
	}

	public Namespace getContainer(ModelElement containedElement)
	{
		// Narrows the end-one collection through single to one Namespace, since an element has one
		// container.
		return (Namespace) single(end1Of(containedElement));
	}

	public List getContainedElement(Namespace container)
	{
		// The contents of a namespace are returned as a List and keep their order.
		return (List) end2Of(container);
	}

	public boolean add(Namespace container, ModelElement containedElement)
	{
		return addLink(container, containedElement);
	}

	public boolean remove(Namespace container, ModelElement containedElement)
	{
		return removeLink(container, containedElement);
	}
}
