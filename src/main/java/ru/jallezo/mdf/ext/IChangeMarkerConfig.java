package ru.jallezo.mdf.ext;

/**
 * <p>
 * Use interface to check whether data binding should be executed or not (MDFMarkerListener in MDFMarker Plug-In). </br>
 * The Configuration can be done by using MarkerGlobalSettingsDialog (MDFMarker Plug-In). Per default this interface is always enabled.
 * </p>
 */
public interface IChangeMarkerConfig
{

	boolean isChangeMarkerEnabled();

	ChangeMarkerEnum getChangeMarkerConfig();

	/**
	 * Undefined is the state before any explicit Enabled or Disabled choice.
	 */
	public enum ChangeMarkerEnum
	{
		Undefined,
		Enabled, Disabled
	}

}
