package vellavex.mdf.filesupport.richtext;

/**
 * A rich text to store in the repository: the rich text, the attribute and element owning it, and
 * its resource.
 */
public class StorableRichText {
	private final String richTextUUID;

	private final String attributeName;

	private final String ownerUUID;

	private final IRichTextResource resource;

	/**
	 * The attribute name and owner UUID key the rich texts that RichTextStoreTransferOperation
	 * reports as restored.
	 */
	public StorableRichText(String richTextUUID, String attributeName, String ownerUUID, IRichTextResource resource) {
		this.richTextUUID = richTextUUID;
		this.attributeName = attributeName;
		this.ownerUUID = ownerUUID;
		this.resource = resource;
	}

	public String getRichTextUUID() {
		return richTextUUID;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getOwnerUUID() {
		return ownerUUID;
	}

	public IRichTextResource getResource() {
		return resource;
	}
}
