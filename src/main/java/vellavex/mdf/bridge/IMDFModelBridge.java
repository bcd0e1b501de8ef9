package vellavex.mdf.bridge;

import vellavex.mdf.xmisynchronize.XMIExporterVersion;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;

/**
 * The bridge between a generated MDF metamodel and the tools: its outermost package, its XMI
 * reader and writer, and element creation and linking by names and ids.
 *
 * @param <T_Object> type of the model elements
 * @param <T_Attribute> type of the attributes
 * @param <T_Relation> type of the relations
 */
public interface IMDFModelBridge<T_Object, T_Attribute, T_Relation> extends
		IModelBridge<MDFObject, T_Object, T_Attribute, T_Relation>
{
	/**
	 * Narrows the generic extend of IModelBridge to the MDF outermost package.
	 */
	@Override
	MDFOutermostPackage getGenericExtend();

	/**
	 * @return a new bridge of the same metamodel with its own, empty outermost package
	 */
	IMDFModelBridge<T_Object, T_Attribute, T_Relation> createNewInstance();

	/**
	 * MDFModelBridge shares one info among all bridges whose packages have the same metamodel.
	 */
	IMDFMetaModelInfo getMetamodelDependantStorage();

	/**
	 * MDFModelBridge also uses this reader to find classes and to convert attribute texts.
	 */
	XMIReader getXMIReader();

	XMIWriter getXMIWriter();

	/**
	 * @return the name of the exporting application written into XMI, null for the default
	 */
	String getExporter();

	/**
	 * @return the XMI exporter version, null for the default
	 */
	XMIExporterVersion getExporterVersion();

	/**
	 * Creates an object of the class with the local name in the namespace.
	 * 
	 * @return the object, null if there is no such class
	 */
	MDFObject createMDFObjectByName(String localName, String nsUri) throws GModelBridgeException;

	/**
	 * May give null; createMDFRelation answers ERROR when either end is null.
	 */
	T_Object getModelElementByXMIID(String xmiId);

	/**
	 * Sets an attribute from its text form.
	 */
	void writeAttributeOnObject(String attributeName, String value, MDFObject object) throws GModelBridgeException;

	/**
	 * Sets an attribute of the given feature type from its text form, dates optionally given in
	 * ISO 8601.
	 */
	void writeAttributeOnObject(String attributeName, String value, MDFObject object, Class<?> featureType,
			boolean convertFromISO8601ToDate);

	/**
	 * The relation name may be qualified as "Class.role"; only the role is used to link.
	 */
	IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND createMDFRelation(String relationName,
			String sourceXmiId, String targetXmiId);

	/**
	 * A many-valued relation gets the target added; a single-valued one is set to it.
	 */
	IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND makeNonCompositeRelation(MDFObject source,
			MDFObject target, String relationName);

	/**
	 * @return true if the opposite end of the relation (qualified by its class) is composite
	 */
	boolean isOppositeComposite(String relationName);

	/**
	 * @return the feature name without the qualifying class name ("Class.feature" gives "feature")
	 */
	String extractMethodName(String qualifiedName);

	/**
	 * MDFModelBridge resolves and initialises the class in the loader of the package's class,
	 * where the generated metamodel classes are visible.
	 */
	Class<?> getClassForName(String className) throws ClassNotFoundException;

	/**
	 * null if no class of that name is found, which makes createMDFObjectByName(localName, nsUri)
	 * give null.
	 */
	Class<?> getClassFromLocalName(String localName, String nsUri);

	/**
	 * @return the class proxy (RefClass) class of a model interface class
	 */
	Class<?> getClassClassFromInterface(Class<?> interfaceClass) throws ClassNotFoundException;
}
