/*
 * Callbacks for feature events; MDFFeatureDispatchingAdapter further splits propertyChanged by
 * event type.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventListener;

public interface MDFFeatureListener extends EventListener
{
	public void propertyChanged(MDFFeatureEvent e);
	public void removed(MDFFeatureEvent e);
	public void created(MDFFeatureEvent e);
}
