/*
 * Implements every callback as a no-op, so subclasses override only the ones they need.
 */
package ru.jallezo.mdf.ext.event;

public class MDFFeatureListenerStub
			implements MDFFeatureListener
{
	public void propertyChanged(MDFFeatureEvent evt)
	{
	}

	public void removed(MDFFeatureEvent evt)
	{
	}

	public void created(MDFFeatureEvent evt)
	{
	}
}
