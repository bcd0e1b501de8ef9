/*
 * Holds a run of text with its character formatting: four style flags, a font name, a size and a
 * color. Besides plain getters and setters, it can report whether any formatting is set and can
 * copy the formatting without the text.
 */
package almeRel;

/**
 * TextSegment for styled text
 * 
 */
class StyledText {
	private String _text;
	private boolean bold;
	private boolean italic;
	private boolean underlined;
	private boolean strikethrough;
	private String fontName;
	/**
	 * A value below 1 counts as unset for isPlain.
	 */
	private int fontSize;
	private String color;

	public StyledText() {
	}

	public StyledText(final String text) {
		_text = text;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderlined() {
		return underlined;
	}

	public String getFontName() {
		return fontName;
	}

	public int getFontSize() {
		return fontSize;
	}
	
	public String getColor() {
		return color;
	}

	/**
	 * @return the _text
	 */
	public String getText() {
		return _text;
	}

	/**
	 * Plain means no flag is set, font name and color are null, and the size is below 1. For
	 * example, size 0 is plain and size 12 is not; an empty font name still counts as set.
	 */
	public boolean isPlain() {
		if (!bold && !italic && !underlined && !strikethrough && fontName == null && fontSize < 1 && color == null)
			return true;
		else
			return false;
	}

	public void setText(final String text) {
		_text = text;
	}

	public void setBold(final boolean bold) {
		this.bold = bold;
	}

	public void setItalic(final boolean italic) {
		this.italic = italic;
	}

	public void setUnderlined(final boolean underlined) {
		this.underlined = underlined;
	}

	public void setFontName(final String fontName) {
		this.fontName = fontName;
	}

	public void setFontSize(final int fontSize) {
		this.fontSize = fontSize;
	}

	public void setColor(final String color) {
		this.color = color;
	}

	public boolean isStrikethrough() {
		return strikethrough;
	}

	public void setStrikethrough(final boolean strikethrough) {
		this.strikethrough = strikethrough;
	}

	/**
	 * The copy has the same formatting but null text; the font name and color strings are shared.
	 */
	public StyledText copyFormatting() {
		final StyledText copy = new StyledText();
		copy.setBold(bold);
		copy.setColor(color);
		copy.setFontName(fontName);
		copy.setFontSize(fontSize);
		copy.setItalic(italic);
		copy.setStrikethrough(strikethrough);
		copy.setUnderlined(underlined);
		return copy;
	}
}
