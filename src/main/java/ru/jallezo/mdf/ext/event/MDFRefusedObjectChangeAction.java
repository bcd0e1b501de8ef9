package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Objekt veraendert werden soll, welches nicht im Context ist.
 */
public class MDFRefusedObjectChangeAction
			extends AbstractMDFFeaturedRefusedActionEvent
{

	private static final long serialVersionUID = -5579174584445943685L;

	public MDFRefusedObjectChangeAction(final MDFObject source)
	{
		super(source);
	}

}
