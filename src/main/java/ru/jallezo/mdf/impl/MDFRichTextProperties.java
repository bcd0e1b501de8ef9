package ru.jallezo.mdf.impl;

/**
 * Hilfeklasse zum Definieren von statischen Konstanten
 */
public interface MDFRichTextProperties {
    /**
    * Schluessel der Eigenschaft fuer die Schriftgroesse der ersten Zeile.
    */
    public static final String FONT_SIZE_FIRST_LINE = "fontSizeFirstLine";
}
