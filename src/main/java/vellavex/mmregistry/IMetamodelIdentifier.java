package vellavex.mmregistry;

/**
 * Names a metamodel by its id and version.
 */
public interface IMetamodelIdentifier
{
	/**
	 * @return the id (name) of the metamodel
	 */
	String getId();

	/**
	 * @return the version of the metamodel, null when no particular version is named
	 */
	String getVersion();

	/**
	 * @return true if this identifier names no particular version, i.e. stands for the default
	 *         version of the metamodel
	 */
	boolean isDefault();
}
