/*
 * Carries one change notification in one of two shapes. A direct event has an MDFFeatured object
 * as source and records the changed feature name, the added and removed values and a list
 * position. It may also record an attribute kind or the identifiers of a removed element, and
 * leaves property and the wrapped event null. A wrapper event has an MDFEventFilter as source, a
 * property name and the original event, with type PROPERTY_CHANGED or EVENT_FORWARDED, and leaves
 * name and values null. Flags about why the change happened can be set after construction.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

import javax.jmi.model.AttributeKind;

import ru.jallezo.mdf.ext.MDFFeatured;

public class MDFFeatureEvent extends EventObject
{
	private final String property;
	private final int eventType;
	/**
	 * The wrapped original event, null for direct events; getMDFFeatureEvent returns it typed.
	 */
	private final EventObject event;

	/**
	 * These fields are package-private, so other classes in this package can read or set them
	 * directly.
	 */
	String name;
	Object addedValue;
	Object removedValue;
	String removedUUID;
	String removedXMIID;

	/**
	 * Every direct constructor sets this to -1 except the six-argument one, which takes it from
	 * the caller; wrapper events leave it at 0.
	 */
	int position;

	AttributeKind _attributeKind;

	boolean _prohibitedModelChange;

	boolean _causedByUndo;
	boolean _causedByRedo;

	boolean _causedByMerging;
	private boolean _causedByReload;
	private boolean _causedByUnload;

	/**
	 * Event types.
	 */
	public static final int ELEMENT_REMOVED = 0;
	public static final int ELEMENT_CREATED = 1;
	public static final int PROPERTY_SET = 2;
	public static final int ITEM_ADDED = 5;
	public static final int ITEM_REMOVED = 6;
	public static final int ITEM_SET_AT = 7;
	public static final int ITEM_ADDED_AT = 8;
	public static final int ITEM_REMOVED_AT = 10;

	/**
	 * The two filter-wrapping constructors set these types, and MDFFeatureDispatchingAdapter
	 * routes neither of them to a hook.
	 */
	public static final int PROPERTY_CHANGED = 11;
	public static final int EVENT_FORWARDED = 12;

	/**
	 * Wraps e as PROPERTY_CHANGED, taking the property from e's name.
	 */
	public MDFFeatureEvent(MDFEventFilter filter, MDFFeatureEvent e)
	{
		super(filter);
		eventType = PROPERTY_CHANGED;
		property = e.getName();
		event = e;
	}

	/**
	 * Wraps e as EVENT_FORWARDED under a property given by the caller, which may differ from e's
	 * name.
	 */
	public MDFFeatureEvent(MDFEventFilter filter, String property, MDFFeatureEvent e)
	{
		super(filter);
		eventType = EVENT_FORWARDED;
		this.property = property;
		event = e;
	}

	public MDFFeatureEvent(MDFFeatured object, int eventType)
	{
		this(object, null, eventType, null, null, -1);
	}

	/**
	 * Same as the two-argument form, plus the removed element's identifiers, which getRemovedUUID
	 * and getRemovedXMIID read back.
	 */
	public MDFFeatureEvent(MDFFeatured object, int eventType, String xmiUUID, String xmiID)
	{
		this(object, null, eventType, null, null, -1);
		removedUUID = xmiUUID;
		removedXMIID = xmiID;
	}

	/**
	 * Takes removed before added, unlike the six-argument form, and swaps them when delegating so
	 * each lands in its own field. For example, (o, "x", ITEM_ADDED, null, v) stores v as the
	 * added value.
	 */
	public MDFFeatureEvent(MDFFeatured object, String name, int eventType, Object removedValue, Object addedValue)
	{
		this(object, name, eventType, addedValue, removedValue, -1);
	}

	public MDFFeatureEvent(MDFFeatured object, String name, int eventType, Object addedValue, Object removedValue, int position)
	{
		super(object);
		this.eventType = eventType;
		this.name = name;
		this.addedValue = addedValue;
		this.removedValue = removedValue;
		this.position = position;
		property = null;
		event = null;
	}


	/**
	 * The parameter order matches the five-argument form: removed, then added.
	 */
	public MDFFeatureEvent(MDFFeatured object, String name, AttributeKind attrKind, int eventType, Object removedValue, Object addedValue)
	{
		this(object, name, eventType, addedValue, removedValue, -1);
		_attributeKind = attrKind;
	}

	public final String getProperty()
	{
		return property;
	}

	public final int getEventType()
	{
		return eventType;
	}

	/**
	 * Returns null for direct events, whose wrapped event is null.
	 */
	public final MDFFeatureEvent getMDFFeatureEvent()
	{
		return (event instanceof MDFFeatureEvent) ? (MDFFeatureEvent)event : null;
	}

	/**
	 * PROPERTY_SET, ITEM_ADDED_AT and ITEM_REMOVED_AT print the name and both values. The other
	 * known types print the property and the wrapped event. An unknown type prints its number.
	 */
	public String toString()
	{
		switch (eventType) {
			case PROPERTY_SET:
				return super.toString() + " PROPERTY_SET (" + name + "), removed = [" + removedValue + "],  added = [" + addedValue + "]";
			case PROPERTY_CHANGED:
				return super.toString() + " PROPERTY_CHANGED (" + property + "), evt = " + getMDFFeatureEvent();
			case ITEM_ADDED_AT:
				return super.toString() + " ITEM_ADDED_AT (" + name + "), removed = [" + removedValue + "],  added = [" + addedValue + "]";
			case ITEM_REMOVED_AT:
				return super.toString() + " ITEM_REMOVED_AT (" + name + "), removed = [" + removedValue + "],  added = [" + addedValue + "]";
			case ELEMENT_CREATED:
				return super.toString() + " ELEMENT_CREATED (" + property + "), evt = [" + getMDFFeatureEvent() + "]";
			case ELEMENT_REMOVED:
				return super.toString() + " ELEMENT_REMOVED (" + property + "), evt = [" + getMDFFeatureEvent() + "]";
			case ITEM_ADDED:
				return super.toString() + " ITEM_ADDED (" + property + "), evt = [" + getMDFFeatureEvent() + "]";
			case ITEM_REMOVED:
				return super.toString() + " ITEM_REMOVED (" + property + "), evt = [" + getMDFFeatureEvent() + "]";
			case ITEM_SET_AT:
				return super.toString() + " ITEM_SET_AT [" + property + "], evt = [" + getMDFFeatureEvent() + "]";
			case EVENT_FORWARDED:
				return super.toString() + " EVENT_FORWARDED (" + property + "), evt = [" + getMDFFeatureEvent() + "]";
			default:
				return super.toString() + " BAD EVENT TYPE = " + eventType;
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the same field as getEventType.
	 */
	public int getType()
	{
		return eventType;
	}

	public Object getAddedValue()
	{
		return addedValue;
	}

	public Object getRemovedValue()
	{
		return removedValue;
	}

	public int getPosition()
	{
		return position;
	}

	public String getRemovedUUID()
	{
		return removedUUID;
	}

	public String getRemovedXMIID()
	{
		return removedXMIID;
	}

	public AttributeKind getAttributeKind()
	{
		return _attributeKind;
	}

	public boolean isProhibitedModelChange()
	{
		return _prohibitedModelChange;
	}

	/**
	 * This setter, like the other flag setters, only records the value; nothing in this class acts
	 * on any of the flags.
	 */
	public void setProhibitedModelChange(boolean prohibitedModelChange)
	{
		this._prohibitedModelChange = prohibitedModelChange;
	}

	public boolean isCausedByUndo()
	{
		return _causedByUndo;
	}

	public void setCausedByUndo(boolean causedByUndo)
	{
		this._causedByUndo = causedByUndo;
	}

	public boolean isCausedByRedo()
	{
		return _causedByRedo;
	}

	public boolean isCausedByReload()
	{
		return _causedByReload;
	}

	public void setCausedByRedo(boolean causedByRedo)
	{
		this._causedByRedo = causedByRedo;
	}

	public boolean isCausedByMerging()
	{
		return _causedByMerging;
	}

	public void setCausedByMerging(boolean causedByMerging)
	{
		this._causedByMerging = causedByMerging;
	}

	public void setCausedByReload(boolean causedByReload)
	{
		this._causedByReload = causedByReload;
	}

	public void setCausedByUnload(boolean causedByUnload)
	{
		this._causedByUnload = causedByUnload;
	}

	public boolean isCausedByUnload()
	{
		return _causedByUnload;
	}

}
