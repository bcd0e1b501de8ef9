/*
 * Describes which named properties of an observed object an event filter reacts to, and which
 * configurations apply to objects held in those properties. handleEvent drops events for
 * properties it was not told about. For the rest it attaches or detaches child filters for the
 * referenced objects through the filter's addSlave and removeSlave, then re-fires the event from
 * the filter wrapped as PROPERTY_CHANGED. createSlaveMDFEventFilters does the same attaching for
 * values already present on the filter's object, while handleEvent only follows later changes.
 */
package ru.jallezo.mdf.ext.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFEventFilterConfig
{
	/**
	 * Names of properties whose events are passed on. This is a superset of the keys of
	 * slaveConfigs, because adding a slave config also notices its property.
	 */
	private Set propertyNames = new HashSet();
	/**
	 * Maps a property name to an MDFEventFilterConfigMap, which picks a config by the runtime
	 * class of a referenced object.
	 */
	private Map slaveConfigs = new HashMap();
	private String name;

	public MDFEventFilterConfig()
	{
	}

	public MDFEventFilterConfig(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		if (name != null) {
			return super.toString() + ":" + name;
		}
		else {
			return super.toString();
		}
	}

	/**
	 * Only adds the name, and duplicates are absorbed by the set. Events for the property are then
	 * re-fired, but slaves are handled only if a config map also exists for it.
	 */
	public void noticePropertyChange(String propertyName)
	{
		propertyNames.add(propertyName);
	}

	/**
	 * The property is noticed before registering, so it stays noticed even when registering the
	 * same class twice for it makes the map throw IllegalStateException.
	 */
	public void addSlaveMDFEventFilterConfig(String propertyName, Class clas, MDFEventFilterConfig config)
	{
		noticePropertyChange(propertyName);
		MDFEventFilterConfigMap map = (MDFEventFilterConfigMap) slaveConfigs.get(propertyName);
		if (map == null) {
			map = new MDFEventFilterConfigMap();
			slaveConfigs.put(propertyName, map);
		}
		map.register(clas, config);
	}

	/**
	 * Registers under MDFObject.class, which matches any MDFObject slave unless a class registered
	 * earlier for this property matches first.
	 */
	public void addSlaveMDFEventFilterConfig(String propertyName, MDFEventFilterConfig config)
	{
		addSlaveMDFEventFilterConfig(propertyName, MDFObject.class, config);
	}

	/**
	 * Added and removed values of a property that has a config map are cast to MDFObject, so they
	 * must be MDFObject instances or null.
	 */
	public void handleEvent(MDFEventFilter filter, MDFFeatureEvent evt)
	{
		if (propertyNames.contains(evt.getName())) {
			MDFEventFilterConfigMap map = (MDFEventFilterConfigMap)slaveConfigs.get(evt.getName());
			if (map != null) {
				switch (evt.getType()) {
					// Removal runs before addition, so the old slave is detached before the new
					// one is attached.
					case MDFFeatureEvent.PROPERTY_SET:
						dispatchRemoved(filter, evt.getName(), map, (MDFObject)evt.getRemovedValue());
						dispatchAdded(filter, evt.getName(), map, (MDFObject)evt.getAddedValue());
						break;
					case MDFFeatureEvent.ITEM_ADDED:
					case MDFFeatureEvent.ITEM_ADDED_AT:
						dispatchAdded(filter, evt.getName(), map, (MDFObject)evt.getAddedValue());
						break;
					case MDFFeatureEvent.ITEM_REMOVED:
					case MDFFeatureEvent.ITEM_REMOVED_AT:
						dispatchRemoved(filter, evt.getName(), map, (MDFObject)evt.getRemovedValue());
						break;
					case MDFFeatureEvent.ITEM_SET_AT:
						dispatchRemoved(filter, evt.getName(), map, (MDFObject)evt.getRemovedValue());
						dispatchAdded(filter, evt.getName(), map, (MDFObject)evt.getAddedValue());
						break;
					default:
						break;
				}
			}
			// Fired after the slave updates, and also for noticed properties without slaves; the
			// wrapper's source is the filter and it carries the original event.
			filter.fireEvent(new MDFFeatureEvent(filter, evt));
		}
	}

	/**
	 * Null slaves, and slaves whose class matches no registered class, are ignored.
	 */
	private void dispatchAdded(MDFEventFilter filter, String name, MDFEventFilterConfigMap map, MDFObject slave)
	{
		if (slave != null) {
			MDFEventFilterConfig config = map.get(slave);
			if (config != null) {
				filter.addSlave(name, slave, config);
			}
		}
	}

	private void dispatchRemoved(MDFEventFilter filter, String name, MDFEventFilterConfigMap map, MDFObject slave)
	{
		if (slave != null) {
			MDFEventFilterConfig config = map.get(slave);
			if (config != null) {
				filter.removeSlave(name, slave, config);
			}
		}
	}

	/**
	 * Reads each slave-configured property from the filter's object. A single MDFObject is
	 * attached directly. For a Collection, each MDFObject element is attached and other elements
	 * are skipped. Null or any other value attaches nothing.
	 */
	public void createSlaveMDFEventFilters(MDFEventFilter filter)
	{
		for (Iterator i = slaveConfigs.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String name = (String)entry.getKey();
			MDFEventFilterConfigMap map = (MDFEventFilterConfigMap)entry.getValue();
			Object val = filter.getObject().mdfGetValue(name);
			if (val != null) {
				if (val instanceof MDFObject) {
					MDFObject slave = (MDFObject)val;
					dispatchAdded(filter, name, map, slave);
				}
				else if (val instanceof Collection) {
					Collection c = (Collection)val;
					for (Iterator j = c.iterator(); j.hasNext(); ) {
						Object o = j.next();
						if (o instanceof MDFObject) {
							MDFObject slave = (MDFObject)o;
							dispatchAdded(filter, name, map, slave);
						}
					}
				}
			}
		}
	}

}
