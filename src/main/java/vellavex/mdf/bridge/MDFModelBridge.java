package vellavex.mdf.bridge;

import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.xmisynchronize.XMIExporterVersion;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofPackage;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * The bridge of a generated metamodel: it works on the outermost package it is created for, finds
 * classes and converts values through the package's generated XMI reader. Objects are MDF objects,
 * attributes and relations are given by their names.
 */
public class MDFModelBridge implements IMDFModelBridge<MDFObject, String, String> {

	/** The info of each metamodel, by the metamodel's outermost MOF package. */
	private static final Map<RefObject, IMDFMetaModelInfo> METAMODEL_INFOS =
			new ConcurrentHashMap<RefObject, IMDFMetaModelInfo>();

	/**
	 * Every lookup, creation and conversion of this bridge works on this one package.
	 */
	private final MDFOutermostPackage outermostPackage;

	/**
	 * Creates the bridge of the package and attaches it to the package.
	 */
	public MDFModelBridge(MDFOutermostPackage outermostPackage) {
		this.outermostPackage = outermostPackage;
		// The package keeps the bridge last constructed for it.
		outermostPackage.setBridge(this);
	}

	@Override
	public MDFOutermostPackage getGenericExtend() {
		return outermostPackage;
	}

	/**
	 * A new package of the metamodel, configured as this bridge's package, holding a new model root of
	 * the class of that package's model root.
	 */
	@Override
	public IMDFModelBridge<MDFObject, String, String> createNewInstance() {
		MDFOutermostPackage newPackage;
		try {
			// The package class must have a no-argument constructor that can be reached
			// reflectively, or this throws IllegalStateException.
			newPackage = outermostPackage.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create a package of " + outermostPackage.getClass().getName(), e);
		}
		// The metamodel is copied only when set, so a package without one gives a copy without
		// one.
		if (outermostPackage.getMetaModel() != null) {
			newPackage.setMetaModel(outermostPackage.getMetaModel());
		}
		// The package must be an MDFOutermostPackageImpl, or the cast throws. Without metadata,
		// the new package is left unconfigured.
		final IMDFMetamodelMetadata metaData = ((MDFOutermostPackageImpl) outermostPackage).getMDFMetamodelMetadata();
		if (metaData != null) {
			newPackage.configure(new IMDFBridgeConfiguration() {
				@Override
				public IMetamodelIdentifier getMetamodelIdentifier() {
					// Computed on each call from this bridge's package, so the new package reports
					// the same name and version.
					return MDFModelBridge.this.getMetamodelIdentifier();
				}

				@Override
				public IMetamodelMetadata getMetamodelMetadata() {
					return metaData;
				}

				@Override
				public boolean hasScopeDefinitionMode() {
					return false;
				}
			});
		}
		// The bridge is attached before the root is created, so the create call already finds it
		// on the package.
		MDFModelBridge bridge = new MDFModelBridge(newPackage);
		for (MDFObject root : outermostPackage.getRoots()) {
			// Only the class of the first model root is used, and nothing from the old roots is
			// copied. If there is no model root, the new package stays empty.
			if (root.mdfIsModelRoot()) {
				newPackage.create(root.mdfGetInterfaceClass());
				break;
			}
		}
		return bridge;
	}

	/**
	 * The info of the package's metamodel, computed once for all bridges of that metamodel.
	 */
	@Override
	public IMDFMetaModelInfo getMetamodelDependantStorage() {
		// Keyed by the metamodel, so the info built from the first bridge's associations serves
		// every later bridge of that metamodel.
		return METAMODEL_INFOS.computeIfAbsent(outermostPackage.refMetaObject(),
				metaPackage -> new MDFMetaModelInfo(addContents(outermostPackage, Association.class, new ArrayList<Object>())));
	}

	@Override
	public XMI11ReaderSAX2 getXMIReader() {
		// Like the writer, this needs an MDFOutermostPackageImpl.
		return ((MDFOutermostPackageImpl) outermostPackage).getXMIReader();
	}

	@Override
	public XMI11WriterSAX2 getXMIWriter() {
		return ((MDFOutermostPackageImpl) outermostPackage).getXMIWriter();
	}

	@Override
	public String getExporter() {
		return null;
	}

	@Override
	public XMIExporterVersion getExporterVersion() {
		return null;
	}

	@Override
	public String getMetaModelDefinition() {
		return outermostPackage.mdfGetModelName();
	}

	@Override
	public IMetamodelIdentifier getMetamodelIdentifier() {
		return new MetamodelIdentifier(outermostPackage.mdfGetModelName(), outermostPackage.mdfGetModelVersion());
	}

	/**
	 * The name of an element is its attribute "name"; an element without one has none.
	 */
	@Override
	public String getNameOfElement(Object element) {
		MDFObject object = (MDFObject) element;
		// A JMI refGetValue on a feature the class lacks throws, so the attribute is checked for
		// first.
		if (object.mdfGetClass().mdfGetAttributeInfo("name") == null) { //$NON-NLS-1$
			return null;
		}
		return (String) object.refGetValue("name"); //$NON-NLS-1$
	}

	@Override
	public void setNameOfElement(Object element, String name) {
		((MDFObject) element).refSetValue("name", name); //$NON-NLS-1$
	}

	@Override
	public MDFObject createMDFObjectByName(String className) throws GModelBridgeException {
		Class<?> clazz = getClassFromLocalName(className);
		if (clazz == null) {
			// Unlike the namespace overload, an unknown class throws here instead of giving null.
			throw new GModelBridgeException("no class " + className, null); //$NON-NLS-1$
		}
		return outermostPackage.create(clazz);
	}

	@Override
	public MDFObject createMDFObjectByName(String localName, String nsUri) throws GModelBridgeException {
		Class<?> clazz = getClassFromLocalName(localName, nsUri);
		if (clazz == null) {
			return null;
		}
		return outermostPackage.create(clazz);
	}

	@Override
	public Class<?> getClassFromLocalName(String localName) {
		return getXMIReader().getClass4LocalName(localName);
	}

	@Override
	public Class<?> getClassFromLocalName(String localName, String nsUri) {
		XMI11ReaderSAX2 reader = getXMIReader();
		String qualifiedName = reader.getQualifiedName(nsUri, localName);
		// If the namespace does not qualify the name, the plain local name is tried.
		return reader.getClass4LocalName(qualifiedName != null ? qualifiedName : localName);
	}

	@Override
	public Class<?> getClassForName(String className) throws ClassNotFoundException {
		return Class.forName(className, true, outermostPackage.getClass().getClassLoader());
	}

	/**
	 * The class proxy of a JMI interface Name is the interface NameClass beside it.
	 */
	@Override
	public Class<?> getClassClassFromInterface(Class<?> interfaceClass) throws ClassNotFoundException {
		// For example, the interface a.b.Part gives the class a.b.PartClass.
		return getClassForName(interfaceClass.getName() + "Class"); //$NON-NLS-1$
	}

	/**
	 * The class proxies of the outermost package and of all packages nested in it.
	 */
	@Override
	public List<Object> getAllUMLClasses() {
		List<Object> classes = new ArrayList<Object>();
		addClasses(outermostPackage, classes);
		return classes;
	}

	/**
	 * Collects the package's own classes first, then those of nested packages, depth first.
	 */
	private void addClasses(RefPackage pkg, List<Object> classes) {
		classes.addAll(pkg.refGetAllClasses());
		for (Object nested : pkg.refGetAllPackages()) {
			addClasses((RefPackage) nested, classes);
		}
	}

	/**
	 * The enumeration types defined in the packages of the metamodel.
	 */
	@Override
	public List<Object> getAllEnumerations() {
		return addContents(outermostPackage, EnumerationType.class, new ArrayList<Object>());
	}

	/**
	 * Adds the contents of the given type of the package and of all packages nested in it.
	 */
	private static List<Object> addContents(RefPackage pkg, Class<?> type, List<Object> contents) {
		// A package's meta object is taken to be a MofPackage; anything else makes the cast throw.
		for (Object content : ((MofPackage) pkg.refMetaObject()).getContents()) {
			if (type.isInstance(content)) {
				contents.add(content);
			}
		}
		for (Object nested : pkg.refGetAllPackages()) {
			addContents((RefPackage) nested, type, contents);
		}
		return contents;
	}

	@Override
	public Object createKindMDFObject(String typeName, String value) {
		return outermostPackage.forName(typeName, value);
	}

	@Override
	public boolean isVolatileAttribute(String attributeName) {
		return false;
	}

	@Override
	public MDFObject getModelElementByXMIID(String xmiId) {
		return outermostPackage.getElementByXmiId(xmiId);
	}

	/**
	 * Converts the text into the attribute's type as the generated XMI reader does for an XML
	 * attribute of an element.
	 */
	@Override
	public void writeAttributeOnObject(String qualifiedName, String value, MDFObject object) {
		// Takes a qualified or plain name; "Part.name" and "name" both give "name".
		String attributeName = extractMethodName(qualifiedName);
		// An XML attribute cannot carry null, so null is set directly and not converted.
		if (value == null) {
			object.mdfSetValue(attributeName, null);
			return;
		}
		AttributesImpl attributes = new AttributesImpl();
		// A single CDATA attribute with no namespace URI is converted as the reader converts
		// name="value" on an element.
		attributes.addAttribute("", attributeName, attributeName, "CDATA", value); //$NON-NLS-1$ //$NON-NLS-2$
		getXMIReader().processElementAttributes(object, attributes);
	}

	@Override
	public void writeAttributeOnObject(String attributeName, String value, MDFObject object, Class<?> featureType,
			boolean convertFromISO8601ToDate) {
		// Only non-null dates are converted here. Null values and other types take the text path,
		// which sets null directly.
		if (value != null && Date.class.isAssignableFrom(featureType)) {
			object.mdfSetValue(extractMethodName(attributeName), convertFromISO8601ToDate ? MDFObjectUtil.convertFromISO8601String(value)
					: MDFObjectUtil.convertToDate(value));
		} else {
			writeAttributeOnObject(attributeName, value, object);
		}
	}

	@Override
	public IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND createMDFRelation(String relationName,
			String sourceXmiId, String targetXmiId) {
		MDFObject source = getModelElementByXMIID(sourceXmiId);
		MDFObject target = getModelElementByXMIID(targetXmiId);
		if (source == null || target == null) {
			return IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.ERROR;
		}
		// Only the role is passed on; "pkg.Part.owner" becomes "owner".
		return makeNonCompositeRelation(source, target, extractMethodName(relationName));
	}

	@SuppressWarnings("unchecked")
	@Override
	public IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND makeNonCompositeRelation(MDFObject source,
			MDFObject target, String relationName) {
		// A many-valued relation is taken to give its live collection, so adding to it links the
		// target. This path always answers OK.
		Object value = source.mdfGetValue(relationName);
		if (value instanceof Collection) {
			((Collection<MDFObject>) value).add(target);
		} else {
			source.mdfSetValue(relationName, target);
		}
		return IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
	}

	/**
	 * The relation is named "Class.role"; its opposite end is composite when the target of the role
	 * contains the source.
	 */
	@Override
	public boolean isOppositeComposite(String relationName) {
		// The name must contain a dot, or substring throws. For example, "pkg.Part.owner" gives
		// the class "pkg.Part".
		String className = relationName.substring(0, relationName.lastIndexOf('.'));
		Class<?> localClass = getClassFromLocalName(className);
		Class<? extends MDFObject> clazz;
		// asSubclass throws ClassCastException if the found class is not an MDFObject.
		try {
			// binary models name relations by the interface's full name
			clazz = (localClass != null ? localClass : getClassForName(className)).asSubclass(MDFObject.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no class " + className, e); //$NON-NLS-1$
		}
		return outermostPackage.getMetaObjectProxyFromInterface(clazz).mdfGetRelationInfo(extractMethodName(relationName))
				.isToTargetIsComposite();
	}

	@Override
	public String extractMethodName(String qualifiedName) {
		// Without a dot, lastIndexOf gives -1, so the whole name is returned.
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}
}
