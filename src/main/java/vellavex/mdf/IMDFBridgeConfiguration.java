package vellavex.mdf;

import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * Configuration handed to an outermost package by its bridge.
 */
public interface IMDFBridgeConfiguration
{
	/**
	 * The metamodel of the package, by identifier and by metadata.
	 */
	IMetamodelIdentifier getMetamodelIdentifier();

	IMetamodelMetadata getMetamodelMetadata();

	boolean hasScopeDefinitionMode();
}
