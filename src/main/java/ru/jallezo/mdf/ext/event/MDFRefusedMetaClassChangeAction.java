package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Objekt einer statischen Metaklasse zugeordnet werden, echter dynamischen Klasse ausserhalb des Konnektors.
 */
public class MDFRefusedMetaClassChangeAction
			extends AbstractMDFFeaturedRefusedActionEvent
{
	private static final long serialVersionUID = 5493636405553568287L;

	public MDFRefusedMetaClassChangeAction(MDFObject source)
	{
		super(source);
	}

	public MDFObject getSource()
	{
		return (MDFObject)super.getSource();
	}

}
