/*
 * Loads a single rich text through the shared import/export helper, which prepares the data before
 * loading it.
 */
package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.filesupport.importexport.FileExportImportHelper;

import java.util.Collections;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Loads rich texts through the file manager of their model.
 */
public class RichTextTransferService implements IRichTextTransferService {
	@Override
	public void loadRichTextFromDB(MDFRichText richText) {
		// The prepared form of the singleton set is what gets loaded, so only this rich text is
		// transferred.
		FileExportImportHelper.loadRichTexts(
				FileExportImportHelper.preapareRichTextsForLoading(new LoadableRichTextTransferData(Collections.singleton(richText))));
	}
}
