/*
 * Exposes the AttachesTo association between model elements and tags through typed JMI methods.
 * Each method forwards to a generic link operation of MOFAssociationProxyImpl, with the model
 * element as end one and the tag as end two.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.AttachesTo;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association AttachesTo (Tag.elements and its other end, ModelElement.tag).
 */
public class MOFAttachesToImpl extends MOFAssociationProxyImpl implements AttachesTo
{
	public MOFAttachesToImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// The fourth and seventh arguments are the two reference names from the class comment:
		// tag, reached from a ModelElement, and elements, reached from a Tag.
		super(outermostPackage, "AttachesTo", "modelElement", ModelElement.class, "tag", "tag", Tag.class, "elements");
	}

	public boolean exists(ModelElement modelElement, Tag tag)
	{
		return linkExists(modelElement, tag);
	}

	public Collection getModelElement(Tag tag)
	{
		return end1Of(tag);
	}

	public List getTag(ModelElement modelElement)
	{
		// A tag list is returned for an element, so the end-two collection is cast to List; the
		// opposite direction stays a plain Collection.
		return (List) end2Of(modelElement);
	}

	public boolean add(ModelElement modelElement, Tag tag)
	{
		return addLink(modelElement, tag);
	}

	public boolean remove(ModelElement modelElement, Tag tag)
	{
		return removeLink(modelElement, tag);
	}
}
