package vellavex.mdf.filesupport.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Loads the content of rich texts from the repository into the local rich text database.
 */
public interface IRichTextTransferService {
	/**
	 * Loads the content of the given rich text from the repository.
	 */
	void loadRichTextFromDB(MDFRichText richText);
}
