package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wenn ein Inhalt/Attribut eines Objekts geladen werden sollte, welches nicht im Context liegt.
 */
public class MDFRefusedFeatureAccessAction
			extends AbstractMDFRefusedFeatureAction
{

	private static final long serialVersionUID = -361486512503191461L;

	public MDFRefusedFeatureAccessAction(final MDFObject source, final String featureName)
	{
		super(source, featureName);
	}

	public MDFObject getSource()
	{
		return (MDFObject)super.getSource();
	}


}
