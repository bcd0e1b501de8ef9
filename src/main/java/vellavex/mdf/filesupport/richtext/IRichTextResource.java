package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.filesupport.IMDFResource;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The content of a rich text as a resource: its local copy is an archive of the rich text's files,
 * named after the rich text's UUID.
 */
public interface IRichTextResource extends IMDFResource {
	/**
	 * The rich text whose content this resource holds.
	 */
	MDFRichText getRichText();
}
