package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.util.MDFContextUtil;

import java.util.Collection;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Rich texts whose content is to be loaded from the repository.
 */
public class LoadableRichTextTransferData {
	private final Collection<MDFRichText> loadableRichTexts;

	public LoadableRichTextTransferData(Collection<MDFRichText> loadableRichTexts) {
		// The collection is kept as given, not copied.
		this.loadableRichTexts = loadableRichTexts;
	}

	public Collection<MDFRichText> getLoadableRichTexts() {
		return loadableRichTexts;
	}

	/**
	 * @return the id of the model context of the rich texts, taken from the first rich text with a
	 *         model, or <code>null</code>
	 */
	public String getContextId() {
		// Rich texts without a model are skipped. The first one with a model decides the id, and
		// an empty collection gives null.
		for (MDFRichText richText : loadableRichTexts) {
			if (richText.getOutermostPackage() != null) {
				return MDFContextUtil.getContextID(richText.getOutermostPackage());
			}
		}
		return null;
	}
}
