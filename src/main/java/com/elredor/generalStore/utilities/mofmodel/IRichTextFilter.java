package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Decides which rich texts a collection of rich texts takes in.
 */
public interface IRichTextFilter {

	/**
	 * @return true if the rich text of the given attribute of owner is to be collected
	 */
	boolean addRichText(MDFObject owner, String attributeName, MDFRichText richText);
}
