package vellavex.mmregistry;

/**
 * Metadata of a metamodel, offered as an OSGi service whose service property "metamodel" holds
 * the id of the metamodel it describes.
 */
public interface IMetamodelMetadata
{
}
