package vellavex.mdf.dblayer;

/**
 * Identity and version of a model in the store.
 */
public interface IModelInfo
{
	/**
	 * The UUID names the model; the two version numbers say which of its versions this is.
	 */
	String getModelUUID();

	int getMajorVersion();

	int getMinorVersion();
}
