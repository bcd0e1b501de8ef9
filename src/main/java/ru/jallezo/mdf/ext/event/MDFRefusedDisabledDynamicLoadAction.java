package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wird versucht dynamisch Daten zu laden, ohne dass das Feature verfuegbar ist.
 */
public class MDFRefusedDisabledDynamicLoadAction
			extends MDFRefusedActionEvent
{

	private static final long serialVersionUID = -833160273962070914L;

	public MDFRefusedDisabledDynamicLoadAction(MDFObject source)
	{
		super(source);
	}

}
