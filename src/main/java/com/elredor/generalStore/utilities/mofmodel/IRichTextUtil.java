package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.impl.IMDFRichText;

/**
 * Rich-text helpers offered as a service.
 */
public interface IRichTextUtil {

	/**
	 * Builds a rich text from its string form.
	 */
	IMDFRichText createRichTextFromString(String string);
}
