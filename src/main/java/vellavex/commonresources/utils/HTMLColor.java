package vellavex.commonresources.utils;

import java.util.Locale;

/**
 * The color names of HTML with their RGB values.
 */
public enum HTMLColor {
	BLACK(0x000000), SILVER(0xC0C0C0), GRAY(0x808080), WHITE(0xFFFFFF), MAROON(0x800000), RED(0xFF0000), PURPLE(0x800080),
	FUCHSIA(0xFF00FF), GREEN(0x008000), LIME(0x00FF00), OLIVE(0x808000), YELLOW(0xFFFF00), NAVY(0x000080), BLUE(0x0000FF),
	TEAL(0x008080), AQUA(0x00FFFF);

	private final int _rgb;

	private HTMLColor(int rgb) {
		_rgb = rgb;
	}

	/**
	 * @return the RGB value, e.g. 0xFF0000 for red
	 */
	public int getRgb() {
		return _rgb;
	}

	/**
	 * @return the color of the name, in any case; null if there is none of that name
	 */
	public static HTMLColor getByName(String name) {
		try {
			// Trimmed and upper-cased in the root locale, so " Red " finds RED whatever the
			// default locale. A null name throws NullPointerException.
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			// valueOf throws for an unknown name, and that case maps to null.
			return null;
		}
	}
}
