/*
 * Holds the five string values of a restored rich text. RestoredMDFRichText.getData fills it, and
 * getRestoredRichText builds a new RestoredMDFRichText from it. That rebuilt instance has no
 * content or preview files.
 */
package ru.jallezo.mdf.impl;

public class RestoredRichTextData {
  public void setUuid(String uuid) {
    _uuid = uuid;
  }

  public void setFileId(String fileId) {
    _fileId = fileId;
  }

  public void setChecksum(String checkSum) {
    _checkSum = checkSum;
  }

  public void setPlainText(String plainText) {
    this.plainText = plainText;
  }

  public void setNewFileId(String newFileId) {
    this.newFileId = newFileId;
  }

  public String getUuid() {
    return _uuid;
  }

  public String getFileId() {
    return _fileId;
  }

  public String getCheckSum() {
    return _checkSum;
  }

  public String getNewFileID() {
    return newFileId;
  }

  public String getPlainText() {
    return plainText;
  }

  public RestoredMDFRichText getRestoredRichText() {
    // Creates a new instance on each call, and fields that were never set are passed on as null.
    return RestoredMDFRichText.createRichText(_uuid, _fileId, _checkSum, plainText, newFileId);
  }

  private String newFileId;
  private String plainText;
  private String _checkSum;
  private String _fileId;
  private String _uuid;
}
