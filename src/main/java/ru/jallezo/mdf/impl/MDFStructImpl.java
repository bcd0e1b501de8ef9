package ru.jallezo.mdf.impl;

import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFStruct;

/**
 * Base of the generated struct implementations. A subclass answers the fields it declares and
 * passes any other field to this class.
 */
public abstract class MDFStructImpl implements MDFStruct {

	private static final long serialVersionUID = 4172946418380571263L;

	/**
	 * Only subclasses can be instantiated.
	 */
	protected MDFStructImpl() {
	}

	/**
	 * Reached only for a field the struct does not have.
	 */
	@Override
	public Object refGetValue(RefObject field) {
		// The exception carries the requested field, which the subclass passed on unchanged.
		throw new InvalidCallException(field);
	}
}
