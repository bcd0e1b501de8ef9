/*
 * Routes each event arriving through propertyChanged to one overridable no-op hook chosen by event
 * type, so subclasses override only the hooks they need. ELEMENT_CREATED, ELEMENT_REMOVED,
 * PROPERTY_CHANGED and EVENT_FORWARDED reach no hook here. removed and created are separate
 * listener callbacks, also no-ops.
 */
package ru.jallezo.mdf.ext.event;

public class MDFFeatureDispatchingAdapter
			implements MDFFeatureListener
{
	public void propertyChanged(MDFFeatureEvent evt)
	{
		switch (evt.getType()) {
			case MDFFeatureEvent.ELEMENT_CREATED:
				break;
			case MDFFeatureEvent.ELEMENT_REMOVED:
				break;
			case MDFFeatureEvent.PROPERTY_SET:
				propertySet(evt);
				break;
			case MDFFeatureEvent.ITEM_ADDED:
			case MDFFeatureEvent.ITEM_ADDED_AT:
				itemAdded(evt);
				break;
			case MDFFeatureEvent.ITEM_REMOVED:
			case MDFFeatureEvent.ITEM_REMOVED_AT:
				itemRemoved(evt);
				break;
			case MDFFeatureEvent.ITEM_SET_AT:
				itemSet(evt);
				break;
			default:
				break;
		}
	}

	public void propertySet(MDFFeatureEvent evt)
	{
	}

	public void itemAdded(MDFFeatureEvent evt)
	{
	}

	public void itemRemoved(MDFFeatureEvent evt)
	{
	}

	public void itemSet(MDFFeatureEvent evt)
	{
	}

	public void removed(MDFFeatureEvent evt)
	{
	}

	public void created(MDFFeatureEvent evt)
	{
	}

}
