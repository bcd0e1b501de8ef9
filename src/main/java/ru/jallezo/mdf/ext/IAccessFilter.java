package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefObject;

/**
 * Hook that can hide an object or swap in a substitute view of it.
 */
public interface IAccessFilter
{
	/**
	 * The filter can replace the visibility of objects. E.g. an object returned may be an async profile of an original object (so trims the asynchronous artifacts to the current user specific view).
	 *
	 * @param mdfObject
	 *            The original object whose visibility is to be determined.
	 *
	 * @return the object to return or {@code null} if the whole object should be treated as invisible
	 */
	RefObject filter(RefObject mdfObject);

}
