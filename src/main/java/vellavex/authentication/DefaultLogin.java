package vellavex.authentication;

/**
 * The login of the current user to a local data store: no host, no role, no custom data.
 */
public class DefaultLogin implements ILogin {

	/** the type of a login to a local data store */
	private static final int LOCAL_TYPE = 0;

	private String _dataStoreName;

	@Override
	public String getHost() {
		// Empty rather than null, since a local data store has no host.
		return ""; //$NON-NLS-1$
	}

	@Override
	public String getLogin() {
		// The operating system user running the JVM, or null if the user.name property is unset.
		return System.getProperty("user.name"); //$NON-NLS-1$
	}

	@Override
	public String getRoleName() {
		return null;
	}

	@Override
	public String getDataStoreName() {
		return _dataStoreName;
	}

	@Override
	public void setDataStoreName(String dataStoreName) {
		_dataStoreName = dataStoreName;
	}

	@Override
	public int getType() {
		return LOCAL_TYPE;
	}

	@Override
	public Object getCustomData(String key) {
		// No custom data exists for any key, SID included.
		return null;
	}
}
