/*
 * Carries the offending MDFRichText next to the protected object recorded by the base class.
 * getViolatingRichText returns it as passed in, and the message keeps the base class's appended
 * object information.
 */
package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

public class GIllegalRichTextAssignmentException extends GIllegalModelAccessException {
	
	
	private final MDFRichText _violatingRichText;

	public GIllegalRichTextAssignmentException(String message,
			                                   MDFObject protectedObject,
			                                   MDFRichText violatingRichText) {
		super(message, protectedObject);
		this._violatingRichText = violatingRichText;
	}
	
	public MDFRichText getViolatingRichText(){
		return _violatingRichText;
	}
}
