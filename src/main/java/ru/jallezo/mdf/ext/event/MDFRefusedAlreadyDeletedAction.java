package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn auf ein bereits geloeschtes Objekt zugegriffen wird
 */
public class MDFRefusedAlreadyDeletedAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	private static final long serialVersionUID = -1031764237939527773L;

	public MDFRefusedAlreadyDeletedAction(MDFObject source)
	{
		super(source);
	}
}
