package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Nutzer versucht etwas dynamisch nachzuladen, ohne dass er in einem ChangeContext online arbeitet.
 */
public class MDFRefusedNoDynamicLoadInOfflineAction
			extends AbstractMDFFeaturedRefusedActionEvent
{

	private static final long serialVersionUID = 4573962703454281390L;

	public MDFRefusedNoDynamicLoadInOfflineAction(MDFObject source)
	{
		super(source);
	}

}
