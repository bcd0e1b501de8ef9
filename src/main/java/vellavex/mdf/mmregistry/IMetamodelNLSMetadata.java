package vellavex.mdf.mmregistry;

import java.util.Map;

/**
 * OSGi service with national language texts for a metamodel beyond those of its resource
 * bundle; its service property "metamodel" holds the id of the metamodel.
 */
public interface IMetamodelNLSMetadata
{
	/**
	 * @return the texts by key
	 */
	Map<String, String> getNLSEntries();
}
