package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Inhalt/Attribut eines Objekts geaendert werden soll, welches nicht im Context ist.
 */
public class MDFRefusedFeatureChangeAction
			extends AbstractMDFRefusedFeatureAction
{

	private static final long serialVersionUID = -8324862833567799895L;

	public MDFRefusedFeatureChangeAction(final MDFObject source, final String featureName)
	{
		super(source, featureName);
	}

	public MDFObject getSource()
	{
		return (MDFObject)super.getSource();
	}

}
