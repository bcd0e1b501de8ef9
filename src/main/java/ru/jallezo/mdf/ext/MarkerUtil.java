/*
 * Builds and recognizes derived marker attribute names by appending or testing the suffixes
 * "DefaultMarker" and "ChangedMarker" on a root attribute name.
 */
package ru.jallezo.mdf.ext;

public class MarkerUtil {

	public static String getDefaultMarkerAttributeName(String markerAttributeName) {
		return buildDefaultMarkerName(markerAttributeName);
	}

	private static String buildDefaultMarkerName(String markerAttributeName) {
		// String.valueOf turns a null name into "null", giving "nullDefaultMarker" instead of
		// failing.
		return new StringBuilder(String.valueOf(markerAttributeName)).append("DefaultMarker").toString();
	}

	public static String getChangeMarkerAttributeName(String markerAttributeName) {
		return new StringBuilder(String.valueOf(markerAttributeName)).append("ChangedMarker").toString();
	}

	public static String getRootAttributeNameForDefaultMarker(String defaultMarkerName) {
		// Strips the 13-character suffix, so "stateDefaultMarker" yields "state"; the input must
		// end with that suffix, checkable with isDefaultMarker.
		return defaultMarkerName.substring(0, defaultMarkerName.length() - "DefaultMarker".length());
	}

	public static boolean isDefaultMarker(String markerAttributeName) {
		return markerAttributeName.endsWith("DefaultMarker");
	}
	
	public static boolean isChangeMarker(String markerAttributeName) {
		return markerAttributeName.endsWith("ChangedMarker");
	}

}
