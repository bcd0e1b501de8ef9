/*
 * Exposes rich text as plain text in two ways, and its images keyed by string.
 */
package ru.jallezo.mdf.impl;

import java.util.Map;

public interface IMDFRichText
{
    String getPlainText();

    String getPlainTextFromContentXML();

    Map<String, byte[]> getImages();
}
