/*
 * Same shape as MDFRefusedMissingLockAction: an MDFObject source and no state of its own.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFRefusedMissingSharedLockAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	private static final long serialVersionUID = 4501568606902075087L;

	public MDFRefusedMissingSharedLockAction(MDFObject source)
	{
		super(source);
	}
}
