/*
 * A rich text copy that also carries a new file id and converts to and from RestoredRichTextData.
 * getData copies the uuid, file id, checksum, plain text and new file id into a data object. That
 * object's getRestoredRichText rebuilds an instance through createRichText.
 */
package ru.jallezo.mdf.impl;

/**
 * Extended {@link MDFRichText} which stores newFileID
 */
public class RestoredMDFRichText extends MDFRichText {
  private String newFileId;

  /**
   * Copies the text, uuid, file id, checksum, and the content and HTML preview file lists;
   * newFileId stays null until setNewFileId is called.
   */
  public RestoredMDFRichText(MDFRichText richText) {
    super(richText.getPlainText(), richText.getUUID(), richText.getFileId(), richText.getCheckSum());
    setContentFiles(richText.getContentFiles());
    setHtmlPreviewFiles(richText.getHtmlPreviewFiles());
  }

  private RestoredMDFRichText(String uuid, String fileId, String checkSum, String plainText) {
    super(plainText, uuid, fileId, checkSum);
  }

  public void setNewFileId(String newFileId) {
    this.newFileId = newFileId;
  }

  public String getNewFileID() {
    return newFileId;
  }

  protected static RestoredMDFRichText createRichText(String uuid, String fileId, String checkSum, String plainText,
                                                      String newFileId) {
    RestoredMDFRichText richText = new RestoredMDFRichText(uuid, fileId, checkSum, plainText);
    richText.setNewFileId(newFileId);
    return richText;
  }

  /**
   * Only the five string values are copied, so content and preview files are lost on a round trip
   * through the data object.
   */
  public RestoredRichTextData getData() {
    final RestoredRichTextData data = new RestoredRichTextData();
    data.setUuid(getUUID());
    data.setFileId(getFileId());
    data.setChecksum(getCheckSum());
    data.setPlainText(getPlainText());
    data.setNewFileId(getNewFileID());
    return data;
  }
}
