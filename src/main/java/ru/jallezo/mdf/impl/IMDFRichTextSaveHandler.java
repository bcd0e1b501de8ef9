package ru.jallezo.mdf.impl;

/**
 * Handles saving of rich text content.
 */
public abstract interface IMDFRichTextSaveHandler
{
    /**
     * Receives the raw source bytes together with the rich text they are saved into.
     */
    void saveRichText(byte[] richTextSourceBytes, MDFRichText finalRichText);
}
