package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefStruct;

/**
 * A marker type for JMI structs. Members added here would have to be provided by every struct.
 */
public interface MDFStruct extends RefStruct {
	// NO METHODS ALLOWED	
}
