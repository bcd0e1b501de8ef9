package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Objekt geladen werden sollte, welches nicht im Context liegt.
 */
public class MDFRefusedObjectAccessAction
			extends AbstractMDFFeaturedRefusedActionEvent
{

	private static final long serialVersionUID = 2004234571138134898L;

	public MDFRefusedObjectAccessAction(final MDFObject source)
	{
		super(source);
	}

}
