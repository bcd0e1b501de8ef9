/*
 * Base for events that report a refused action. It stamps the construction time in milliseconds
 * and prints as the formatted time, the simple class name and the source.
 */
package ru.jallezo.mdf.ext.event;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EventObject;

public abstract class MDFRefusedActionEvent
			extends EventObject
{
	private static final long serialVersionUID = 2106914914836531231L;

	private long _timeStamp = System.currentTimeMillis();

	/**
	 * Shared by all instances; format(Object) accepts the long timestamp as a Number.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SS");

	public MDFRefusedActionEvent(Object source)
	{
		super(source);
	}

	public synchronized String toString()
	{
		return dateFormat.format(_timeStamp) + ": " + getClass().getSimpleName() + " - " + getSource();
	}

	/**
	 * Die zeit in ms seit 1.1.1970 zu der das event ausgeloest wurde
	 */
	public long getTimeStamp()
	{
		return _timeStamp;
	}
}
