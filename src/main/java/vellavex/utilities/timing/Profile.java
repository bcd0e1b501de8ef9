package vellavex.utilities.timing;

/**
 * DEBUG is read once when the class is initialized; setting the property later has no effect.
 */
public final class Profile {

	/** debug output of timings and transfers, switched on by the system property vellavex.profile.debug */
	public static final boolean DEBUG = Boolean.getBoolean("vellavex.profile.debug"); //$NON-NLS-1$

	private Profile() {
	}
}
