package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wird eine schreibgeschuetzte Methode (get*) eines Objects geaendert, wird der Zugriff verweigert.
 */
public class MDFRefusedReadOnlyAction
			extends AbstractMDFFeaturedRefusedActionEvent
{

	private static final long serialVersionUID = 6922491856392605676L;

	public MDFRefusedReadOnlyAction(final MDFObject source)
	{
		super(source);
	}

}
