package ru.jallezo.mdf.ext;

import org.w3c.dom.Document;

/**
 * Can be used to store additionally calculated, technical information within the saved rich text contents (e.g. a database UUID) Should be used with care - in general
 */
public interface IMDFRichTextModfifier
{

	/**
	 * May edit the rich text DOM before save; the boolean reports whether it was changed.
	 */
	boolean modifyContentBeforeSave(Document completeDoc);

}
