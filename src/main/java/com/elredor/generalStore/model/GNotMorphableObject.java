package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An exception indicating that a morphable model element being the target of
 * a morph operation cannot morph in the way requested.
 */
public class GNotMorphableObject extends GIllegalModelAccessException {

	/**
	 * The object whose morph was refused is the protected object, so its information appears in
	 * the message.
	 */
	public GNotMorphableObject(String message, MDFObject overriddenObj) {
		super(message, overriddenObj);
	}

}
