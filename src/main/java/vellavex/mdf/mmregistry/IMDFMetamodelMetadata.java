package vellavex.mdf.mmregistry;

import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

import java.util.Collection;

import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Metadata of a generated MDF metamodel.
 */
public interface IMDFMetamodelMetadata extends IMetamodelMetadata
{
	/**
	 * Whether the artifacts of a meta class carry the function of the domain or not.
	 */
	enum DomainMetaClassType
	{
		FUNCTIONAL,
		NONFUNCTIONAL
	}

	/**
	 * @return true if the access rights of the metamodel's objects are checked by an authority
	 *         provider
	 */
	boolean supportsAuthority();

	/**
	 * @return a new handler of the default values for the outermost package, null if there is none
	 */
	IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage outermostPackage);

	/**
	 * @return a new object creator of the metamodel
	 */
	IMDFObjectCreator getMDFObjectCreator();

	/**
	 * @return the names of the meta classes a model must have instances of
	 */
	Collection<String> getMandatoryMetaClasses();

	/**
	 * @return the file class whose single instance lists the domain types of the meta classes,
	 *         null if the metamodel has none
	 */
	Class<? extends RefClass> getDomainMetaClassesClass();

	/**
	 * Tells whether the artifacts of the named meta class in the given metamodel are FUNCTIONAL or
	 * NONFUNCTIONAL.
	 */
	DomainMetaClassType getDomainMetaClassType(String metaClassName, IMetamodelIdentifier metamodelIdentifier);
}
