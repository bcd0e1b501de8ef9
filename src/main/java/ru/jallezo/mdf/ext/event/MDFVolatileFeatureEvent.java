/*
 * A MDFFeatureEvent subtype that adds no state or behaviour. Each constructor forwards to the
 * superclass constructor with the same parameters, so the five-argument form still takes removed
 * before added while the six-argument form takes added first. Only its runtime type sets it apart.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

public class MDFVolatileFeatureEvent
			extends MDFFeatureEvent
{
	private static final boolean DEBUG = false;

	public MDFVolatileFeatureEvent(MDFEventFilter filter, MDFFeatureEvent e)
	{
		super(filter, e);
	}
	public MDFVolatileFeatureEvent(MDFEventFilter filter, String property, MDFFeatureEvent e)
	{
		super(filter, property, e);
	}


	public MDFVolatileFeatureEvent(MDFFeatured object, int eventType, String removedUUID, String removedXMIID)
	{
		super( object, eventType, removedUUID, removedXMIID );
	}

	public MDFVolatileFeatureEvent(MDFFeatured object, int eventType)
	{
		super(object, eventType);
	}

	public MDFVolatileFeatureEvent(MDFFeatured object, String aName, int aEventType, Object addedValue, Object removedValue, int position)
	{
		super(object, aName, aEventType, addedValue, removedValue, position);
	}

	public MDFVolatileFeatureEvent(MDFFeatured object, String aName, int aEventType, Object removedValue, Object addedValue)
	{
		super(object, aName, aEventType, removedValue, addedValue);
	}
}
