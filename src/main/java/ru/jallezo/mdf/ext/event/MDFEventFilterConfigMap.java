/*
 * Maps classes to filter configurations and resolves a config for an object by walking the classes
 * in registration order, taking the first that is the same as, or a supertype of, the object's
 * class.
 */
package ru.jallezo.mdf.ext.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFEventFilterConfigMap
{
	List classes = new ArrayList();
	Map configsByClass = new HashMap();

	public void register(Class cl, MDFEventFilterConfig config)
	{
		if (configsByClass.containsKey(cl)) {
			throw new IllegalStateException("Class " + cl + " is already registered");
		}

		classes.add(cl);
		configsByClass.put(cl, config);
	}

	/**
	 * First match wins: if MDFObject.class is registered before a subclass, the subclass entry is
	 * never returned, so register specific classes first.
	 */
	public MDFEventFilterConfig get(Class cl)
	{
		for (Iterator i = classes.iterator(); i.hasNext(); ) {
			Class c = (Class) i.next();
			if (c.isAssignableFrom(cl)) {
				return (MDFEventFilterConfig)configsByClass.get(c);
			}
		}
		return null;
	}

	public MDFEventFilterConfig get(MDFObject obj)
	{
		return get(obj.getClass());
	}
}
