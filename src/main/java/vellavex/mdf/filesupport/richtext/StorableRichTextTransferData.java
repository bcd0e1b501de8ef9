package vellavex.mdf.filesupport.richtext;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The rich text attributes of an element whose rich texts are to be stored in the repository.
 */
public class StorableRichTextTransferData {
	private final MDFObject owner;

	private final Map<String, MDFRichText> storableRichTexts;

	/**
	 * @param owner
	 *            the element owning the rich texts
	 * @param storableRichTexts
	 *            the rich texts by attribute name
	 */
	public StorableRichTextTransferData(MDFObject owner, Map<String, MDFRichText> storableRichTexts) {
		this.owner = owner;
		// The map is kept, not copied, so the caller's later changes are seen here.
		this.storableRichTexts = storableRichTexts;
	}

	public MDFObject getOwner() {
		return owner;
	}

	public Map<String, MDFRichText> getStorableRichTexts() {
		return storableRichTexts;
	}
}
