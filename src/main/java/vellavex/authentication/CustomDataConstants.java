package vellavex.authentication;

/**
 * Keys of the custom data of a login.
 */
public enum CustomDataConstants {

	/** the system id of the data store */
	SID("SID"); //$NON-NLS-1$

	private final String _key;

	private CustomDataConstants(String key) {
		_key = key;
	}

	/**
	 * This is the key to pass to ILogin.getCustomData, e.g. "SID" for SID.
	 */
	public String getKey() {
		return _key;
	}
}
