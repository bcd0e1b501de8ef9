package vellavex.authentication;

/**
 * The login to a data store.
 */
public interface ILogin {

	String getHost();

	/**
	 * @return the user name
	 */
	String getLogin();

	/**
	 * Null when the login has no role, as in DefaultLogin.
	 */
	String getRoleName();

	String getDataStoreName();

	void setDataStoreName(String dataStoreName);

	/**
	 * @return the kind of data store logged in to
	 */
	int getType();

	/**
	 * @return the custom datum of the key, see {@link CustomDataConstants}, null if there is none
	 */
	Object getCustomData(String key);
}
