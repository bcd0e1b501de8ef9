/*
 * A refused-action event that also records an attribute name and appends it to the base text after
 * a dot.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Wenn versucht wird, ein Attribut zu editieren, ohne ein Schreibrecht zu besitzen
 */
public class MDFRefusedReadOnlyAttributeAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	private static final long serialVersionUID = 2488227529140514703L;

	/**
	 * The constructor always replaces this empty default; a null argument then prints as null.
	 */
	private String _attributeName = "";

	public MDFRefusedReadOnlyAttributeAction(MDFFeatured source, String attributeName)
	{
		super(source);
		_attributeName = attributeName;
	}

	public synchronized String toString()
	{
		return super.toString() + "." + getAttributeName();
	}

	public String getAttributeName()
	{
		return _attributeName;
	}
}
