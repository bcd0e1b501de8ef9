package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Wenn auf die Metaklasse eines Objektes oder auf das Metapaket ausserhalb des Context zugegriffen wird
 */
public class MDFRefusedMetaClassAccessAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	private static final long serialVersionUID = -750960783407874539L;

	public MDFRefusedMetaClassAccessAction(MDFFeatured source)
	{
		super(source);
	}


}
