package vellavex.mmregistry;

/**
 * Id and version of a metamodel.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier
{
	private final String id;

	private final String version;

	/**
	 * Identifies the default version of the metamodel with the given id.
	 */
	public MetamodelIdentifier(String id)
	{
		this(id, null);
	}

	public MetamodelIdentifier(String id, String version)
	{
		this.id = id;
		this.version = version;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public boolean isDefault()
	{
		return version == null;
	}

	@Override
	public String toString()
	{
		// A default identifier prints as the bare id, any other as id:version, for example "m"
		// with "2" gives "m:2".
		return version == null ? id : id + ":" + version;
	}
}
