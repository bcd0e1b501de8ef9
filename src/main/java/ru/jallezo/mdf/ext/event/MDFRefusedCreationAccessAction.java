/*
 * A refused-action event whose source is an MDFFeatured, passed unchanged to the superclass.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

public class MDFRefusedCreationAccessAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	public MDFRefusedCreationAccessAction(MDFFeatured source)
	{
		super(source);
	}
}
