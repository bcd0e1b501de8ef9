/*
 * Holds two marker name keys, one for changed values and one for defaults.
 */
package ru.jallezo.mdf.ext;

public interface IMarkerConstants
{
	public static final String CHANGE_MARKER = "ChangedMarker"; //$NON-NLS-1$
	public static final String DEFAULT_MARKER = "DefaultMarker"; //$NON-NLS-1$
}
