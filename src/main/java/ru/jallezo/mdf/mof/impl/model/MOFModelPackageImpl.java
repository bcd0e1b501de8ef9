/*
 * Serves as the outermost package of a repository that holds a MOF 1.4 metamodel as objects. Two
 * static tables, one row per metaclass and one per association, are unpacked once at class load
 * into lookup maps, and every factory and reflective lookup here goes through those maps. create
 * builds model elements and createMetaObject builds class proxies and association objects; both go
 * through instantiate, which needs each implementation to have a public constructor taking the
 * outermost package. The reflective lookups and typed getters hand back meta objects through
 * getMetaObject_2, keyed by proxy or association interface. Enumerations and the MultiplicityType
 * struct are built directly, without repository state.
 */
package ru.jallezo.mdf.mof.impl.model;

import vellavex.mdf.exception.MDFUnkownClassException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AliasType;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.Aliases;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.AttachesTo;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.CanRaise;
import javax.jmi.model.Classifier;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.Contains;
import javax.jmi.model.DataType;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.DependsOn;
import javax.jmi.model.DirectionKind;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.EvaluationKind;
import javax.jmi.model.EvaluationKindEnum;
import javax.jmi.model.Exposes;
import javax.jmi.model.Feature;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.Generalizes;
import javax.jmi.model.Import;
import javax.jmi.model.ImportClass;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.NamespaceClass;
import javax.jmi.model.Operation;
import javax.jmi.model.OperationClass;
import javax.jmi.model.Parameter;
import javax.jmi.model.ParameterClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.RefersTo;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;
import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIWriter;

/**
 * The repository of the MOF 1.4 model (package "Model"), extended by MofFile, MofContainer and
 * FileExtension: the outermost package that holds a metamodel as MOF objects. It creates the
 * model elements, the class proxies and the associations, and reads and writes the metamodel as
 * XMI 1.1.
 */
public class MOFModelPackageImpl extends MDFOutermostPackageImpl implements ModelPackage
{
	/**
	 * Per metaclass: MOF name, instance interface, class proxy interface, implementation (null for
	 * an abstract metaclass), class proxy implementation.
	 */
	private static final Object[][] CLASSES = {
		{"ModelElement", ModelElement.class, ModelElementClass.class, null, MOFModelElementClassImpl.class},
		{"Namespace", Namespace.class, NamespaceClass.class, null, MOFNamespaceClassImpl.class},
		{"GeneralizableElement", GeneralizableElement.class, GeneralizableElementClass.class, null, MOFGeneralizableElementClassImpl.class},
		{"TypedElement", TypedElement.class, TypedElementClass.class, null, MOFTypedElementClassImpl.class},
		{"Classifier", Classifier.class, ClassifierClass.class, null, MOFClassifierClassImpl.class},
		{"Class", MofClass.class, MofClassClass.class, MOFMofClassImpl.class, MOFMofClassClassImpl.class},
		{"DataType", DataType.class, DataTypeClass.class, null, MOFDataTypeClassImpl.class},
		{"PrimitiveType", PrimitiveType.class, PrimitiveTypeClass.class, MOFPrimitiveTypeImpl.class, MOFPrimitiveTypeClassImpl.class},
		{"EnumerationType", EnumerationType.class, EnumerationTypeClass.class, MOFEnumerationTypeImpl.class, MOFEnumerationTypeClassImpl.class},
		{"CollectionType", CollectionType.class, CollectionTypeClass.class, MOFCollectionTypeImpl.class, MOFCollectionTypeClassImpl.class},
		{"StructureType", StructureType.class, StructureTypeClass.class, MOFStructureTypeImpl.class, MOFStructureTypeClassImpl.class},
		{"StructureField", StructureField.class, StructureFieldClass.class, MOFStructureFieldImpl.class, MOFStructureFieldClassImpl.class},
		{"AliasType", AliasType.class, AliasTypeClass.class, MOFAliasTypeImpl.class, MOFAliasTypeClassImpl.class},
		{"Feature", Feature.class, FeatureClass.class, null, MOFFeatureClassImpl.class},
		{"StructuralFeature", StructuralFeature.class, StructuralFeatureClass.class, null, MOFStructuralFeatureClassImpl.class},
		{"Attribute", Attribute.class, AttributeClass.class, MOFAttributeImpl.class, MOFAttributeClassImpl.class},
		{"Reference", Reference.class, ReferenceClass.class, MOFReferenceImpl.class, MOFReferenceClassImpl.class},
		{"BehavioralFeature", BehavioralFeature.class, BehavioralFeatureClass.class, null, MOFBehavioralFeatureClassImpl.class},
		{"Operation", Operation.class, OperationClass.class, MOFOperationImpl.class, MOFOperationClassImpl.class},
		{"Exception", MofException.class, MofExceptionClass.class, MOFMofExceptionImpl.class, MOFMofExceptionClassImpl.class},
		{"Association", Association.class, AssociationClass.class, MOFAssociationImpl.class, MOFAssociationClassImpl.class},
		{"AssociationEnd", AssociationEnd.class, AssociationEndClass.class, MOFAssociationEndImpl.class, MOFAssociationEndClassImpl.class},
		{"Package", MofPackage.class, MofPackageClass.class, MOFMofPackageImpl.class, MOFMofPackageClassImpl.class},
		{"Import", Import.class, ImportClass.class, MOFImportImpl.class, MOFImportClassImpl.class},
		{"Parameter", Parameter.class, ParameterClass.class, MOFParameterImpl.class, MOFParameterClassImpl.class},
		{"Constraint", Constraint.class, ConstraintClass.class, MOFConstraintImpl.class, MOFConstraintClassImpl.class},
		{"Constant", Constant.class, ConstantClass.class, MOFConstantImpl.class, MOFConstantClassImpl.class},
		{"Tag", Tag.class, TagClass.class, MOFTagImpl.class, MOFTagClassImpl.class},
		{"MofFile", MofFile.class, MofFileClass.class, MOFMofFileImpl.class, MOFMofFileClassImpl.class},
		{"MofContainer", MofContainer.class, MofContainerClass.class, MOFMofContainerImpl.class, MOFMofContainerClassImpl.class},
		{"FileExtension", FileExtension.class, FileExtensionClass.class, MOFFileExtensionImpl.class, MOFFileExtensionClassImpl.class},
	};

	/**
	 * Per association: MOF name, interface, implementation.
	 */
	private static final Object[][] ASSOCIATIONS = {
		{"AttachesTo", AttachesTo.class, MOFAttachesToImpl.class},
		{"DependsOn", DependsOn.class, MOFDependsOnImpl.class},
		{"Contains", Contains.class, MOFContainsImpl.class},
		{"Generalizes", Generalizes.class, MOFGeneralizesImpl.class},
		{"Aliases", Aliases.class, MOFAliasesImpl.class},
		{"Constrains", Constrains.class, MOFConstrainsImpl.class},
		{"CanRaise", CanRaise.class, MOFCanRaiseImpl.class},
		{"Exposes", Exposes.class, MOFExposesImpl.class},
		{"RefersTo", RefersTo.class, MOFRefersToImpl.class},
		{"IsOfType", IsOfType.class, MOFIsOfTypeImpl.class},
	};

	/**
	 * Maps each MOF name to its instance interface for every row, abstract metaclasses included,
	 * so lookups by name also find abstract ones such as "Namespace".
	 */
	private static final Map<String, Class<?>> interfaceByName = new HashMap<String, Class<?>>();
	/**
	 * Maps each instance interface to its class proxy interface, e.g. MofClass.class to
	 * MofClassClass.class.
	 */
	private static final Map<Class<?>, Class<?>> proxyByInterface = new HashMap<Class<?>, Class<?>>();
	/**
	 * Inverse of proxyByInterface; no two rows share an interface, so the inversion loses nothing.
	 */
	private static final Map<Class<?>, Class<?>> interfaceByProxy = new HashMap<Class<?>, Class<?>>();
	/**
	 * Holds only the concrete metaclasses; a missing key is what create reports as an unknown
	 * class.
	 */
	private static final Map<Class<?>, Class<?>> implementationByInterface = new HashMap<Class<?>, Class<?>>();
	/**
	 * Keys are either class proxy interfaces or association interfaces, never instance interfaces,
	 * which is why createMetaObject rejects e.g. MofClass.class.
	 */
	private static final Map<Class<?>, Class<?>> metaObjectImplementations = new HashMap<Class<?>, Class<?>>();
	/**
	 * Maps each association's MOF name to its interface, used by getAssociationInterface and
	 * refGetAssociation.
	 */
	private static final Map<String, Class<?>> associationByName = new HashMap<String, Class<?>>();
	/**
	 * Proxy interfaces of the rows that have an implementation, in table order;
	 * getClassProxyInterfaces returns this list itself, so callers must not modify it.
	 */
	private static final List<Class<?>> concreteProxies = new ArrayList<Class<?>>();

	static {
		// Filled once when the class loads and only read afterwards. Example: the "Class" row adds
		// "Class"→MofClass, MofClass→MofClassClass and back, MofClassClass→MOFMofClassClassImpl,
		// and, since its implementation is not null, MofClass→MOFMofClassImpl, plus MofClassClass
		// to concreteProxies.
		for (Object[] c : CLASSES) {
			interfaceByName.put((String) c[0], (Class<?>) c[1]);
			proxyByInterface.put((Class<?>) c[1], (Class<?>) c[2]);
			interfaceByProxy.put((Class<?>) c[2], (Class<?>) c[1]);
			metaObjectImplementations.put((Class<?>) c[2], (Class<?>) c[4]);
			// Nine rows have a null implementation: they still get a class proxy, but create
			// refuses them.
			if (c[3] != null) {
				implementationByInterface.put((Class<?>) c[1], (Class<?>) c[3]);
				concreteProxies.add((Class<?>) c[2]);
			}
		}
		// Associations have no instance interface, so their own interface keys the implementation
		// map.
		for (Object[] a : ASSOCIATIONS) {
			associationByName.put((String) a[0], (Class<?>) a[1]);
			metaObjectImplementations.put((Class<?>) a[1], (Class<?>) a[2]);
		}
	}

	/**
	 * The instance interface of the metaclass with the given MOF name ("Class" gives MofClass), or
	 * null.
	 */
	public static Class<?> getInterfaceForMofName(String mofName)
	{
		// Keys are MOF names, not Java names: "MofClass" gives null.
		return interfaceByName.get(mofName);
	}

	static Class<?> getClassProxyInterface(Class<?> instanceInterface)
	{
		// Null for an association interface or any interface outside CLASSES.
		return proxyByInterface.get(instanceInterface);
	}

	static Class<?> getImplementationClass(Class<?> instanceInterface)
	{
		// Null for the abstract metaclasses, e.g. Namespace.class.
		return implementationByInterface.get(instanceInterface);
	}

	/**
	 * The class proxy interfaces of the metaclasses that have instances.
	 */
	static List<Class<?>> getClassProxyInterfaces()
	{
		return concreteProxies;
	}

	static Class<?> getAssociationInterface(String mofName)
	{
		// Null for a name outside ASSOCIATIONS.
		return associationByName.get(mofName);
	}

	public MOFModelPackageImpl()
	{
		super();
	}

	/**
	 * The package itself for ModelPackage, else a new class proxy or association.
	 */
	public MDFBaseObject createMetaObject(Class<?> mmClass)
	{
		// ModelPackage is answered with this package itself, so the package is its own meta
		// object.
		if (mmClass == ModelPackage.class)
			return this;
		// Looked up by proxy or association interface, e.g. AttachesTo.class gives
		// MOFAttachesToImpl and NamespaceClass.class gives MOFNamespaceClassImpl.
		Class<?> implementation = metaObjectImplementations.get(mmClass);
		if (implementation == null)
			throw new MDFUnkownClassException("Unknown class: " + mmClass.getName());
		return (MDFBaseObject) instantiate(implementation);
	}

	protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> proxyClass)
	{
		// Maps a class proxy interface back to its instance interface, abstract ones included,
		// e.g. NamespaceClass.class to Namespace.class.
		Class<?> instanceInterface = interfaceByProxy.get(proxyClass);
		if (instanceInterface == null)
			throw new MDFUnkownClassException("Unknown class: " + proxyClass.getName());
		return (Class<? extends MDFObject>) instanceInterface;
	}

	public MDFObject create(Class<?> mmClass)
	{
		// The read-only check runs first, so in read-only mode even an unknown interface reports
		// read-only mode rather than an unknown class.
		if (isReadOnly())
			throw new RuntimeException("Repository is in read-only-mode. Unable to create class: " + mmClass.getName());
		// Abstract metaclasses have no implementation and end in MDFUnkownClassException, just
		// like unknown interfaces.
		Class<?> implementation = implementationByInterface.get(mmClass);
		if (implementation == null)
			throw new MDFUnkownClassException("Unknown class: " + mmClass.getName());
		return (MDFObject) instantiate(implementation);
	}

	private Object instantiate(Class<?> implementation)
	{
		try {
			// Every implementation, instance or meta object, needs a public constructor taking
			// exactly MDFOutermostPackageImpl; getConstructor finds only public ones with an exact
			// parameter match, so otherwise the NoSuchMethodException is wrapped below.
			return implementation.getConstructor(MDFOutermostPackageImpl.class).newInstance(this);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// An exception thrown by the constructor is unwrapped: a RuntimeException is rethrown
			// as is, so MDF exceptions reach the caller unchanged, while a checked exception or
			// Error becomes the cause of a new RuntimeException.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			// InvocationTargetException is itself a ReflectiveOperationException, so its catch
			// must stay before this one; this one covers a missing constructor, an abstract class
			// and access failures.
			throw new RuntimeException(e);
		}
	}

	public MultiplicityType createMultiplicityType(int lower, int upper, boolean isOrdered, boolean isUnique)
	{
		// No bounds or consistency checks happen here; the four values go into the struct as
		// given.
		return new MOFMultiplicityTypeImpl(lower, upper, isOrdered, isUnique);
	}

	/**
	 * The value of the MOF enumeration with the given name ("VisibilityKind", ...) and label
	 * ("public_vis", ...), or null for an unknown label.
	 */
	static RefEnum getEnumValue(String enumName, String label)
	{
		// Enumeration names are the simple MOF names; the class-based overload relies on
		// getSimpleName yielding these same strings, so a new enumeration has to be added to both
		// overloads.
		if ("VisibilityKind".equals(enumName))
			return VisibilityKindEnum.forName(label);
		if ("ScopeKind".equals(enumName))
			return ScopeKindEnum.forName(label);
		if ("AggregationKind".equals(enumName))
			return AggregationKindEnum.forName(label);
		if ("DirectionKind".equals(enumName))
			return DirectionKindEnum.forName(label);
		if ("EvaluationKind".equals(enumName))
			return EvaluationKindEnum.forName(label);
		if ("AttributeKind".equals(enumName))
			return AttributeKindEnum.forName(label);
		// An enumeration name outside these six is a type mismatch; the exception carries no
		// details.
		throw new TypeMismatchException(null, null, null);
	}

	static RefEnum getEnumValue(Class<?> enumType, String label)
	{
		// Accepts only the six MOF enumeration interfaces; e.g. ScopeKind.class becomes
		// "ScopeKind" and goes through the name-based overload.
		if (enumType == VisibilityKind.class || enumType == ScopeKind.class || enumType == AggregationKind.class
				|| enumType == DirectionKind.class || enumType == EvaluationKind.class || enumType == AttributeKind.class)
			return getEnumValue(enumType.getSimpleName(), label);
		throw new TypeMismatchException(null, null, null);
	}

	public XMIReader getXMIReader(String xmiVersion)
	{
		// The XMI version is ignored, and each call makes a new reader.
		return new MOFModelPackageXMIReader();
	}

	public XMIWriter getXMIWriter(String xmiVersion)
	{
		// The XMI version is ignored here too, and each call makes a new writer.
		return new MOFRepositoryImplXMIWriter();
	}

	/**
	 * The metamodel held here is described by the MOF 1.4 model.
	 */
	public String mdfGetModelName()
	{
		// The MOF model describes itself, so model and metamodel both answer "Model" at version
		// "1.4".
		return "Model";
	}

	public String mdfGetModelVersion()
	{
		return "1.4";
	}

	public String mdfGetMetaModelName()
	{
		return "Model";
	}

	public String mdfGetMetaModelVersion()
	{
		return "1.4";
	}

	public String mdfGetMofName()
	{
		return "Model";
	}

	public Class<?> mdfGetInterfaceClass()
	{
		// The same interface for which createMetaObject answers with this package.
		return ModelPackage.class;
	}

	public RefClass refGetClass(RefObject classDef)
	{
		// The proxy is chosen by the ModelElement's name, so a MofClass named "Class" selects the
		// Class proxy; an argument that is not a ModelElement fails the cast.
		return refGetClass(((ModelElement) classDef).getName());
	}

	public RefClass refGetClass(String className)
	{
		// Unlike refGetAssociation, an unknown name throws instead of giving null; abstract names
		// such as "Classifier" are found too.
		Class<?> instanceInterface = interfaceByName.get(className);
		if (instanceInterface == null)
			throw new MDFUnkownClassException("Unknown class: " + className);
		// Two lookups: name to instance interface, then to its proxy interface, which is the key
		// passed to getMetaObject_2.
		return (RefClass) getMetaObject_2(proxyByInterface.get(instanceInterface));
	}

	public RefAssociation refGetAssociation(RefObject associationDef)
	{
		return refGetAssociation(((ModelElement) associationDef).getName());
	}

	public RefAssociation refGetAssociation(String associationName)
	{
		Class<?> association = associationByName.get(associationName);
		// An unknown association name gives null rather than an exception.
		return association == null ? null : (RefAssociation) getMetaObject_2(association);
	}

	/**
	 * The MOF model package nests no packages.
	 */
	public RefPackage refGetPackage(RefObject packageDef)
	{
		return null;
	}

	public RefPackage refGetPackage(String packageName)
	{
		return null;
	}

	public Collection<RefPackage> refGetAllPackages()
	{
		// A new empty list on each call.
		return new ArrayList<RefPackage>();
	}

	public Collection<RefClass> refGetAllClasses()
	{
		List<RefClass> result = new ArrayList<RefClass>();
		// All 31 rows, abstract metaclasses included, in table order, keyed by the proxy interface
		// in column 2.
		for (Object[] c : CLASSES)
			result.add((RefClass) getMetaObject_2((Class<?>) c[2]));
		return result;
	}

	public Collection<?> refGetAllAssociations()
	{
		List<RefAssociation> result = new ArrayList<RefAssociation>();
		// The ten associations, in table order, keyed by their interface.
		for (Object[] a : ASSOCIATIONS)
			result.add((RefAssociation) getMetaObject_2((Class<?>) a[1]));
		return result;
	}

	/**
	 * MultiplicityType is the only struct: lower, upper, isOrdered, isUnique.
	 */
	public RefStruct refCreateStruct(String structName, List<?> fieldValues)
	{
		// The name is checked before the size, so a wrong name with any list is a type mismatch.
		if (!"MultiplicityType".equals(structName))
			throw new TypeMismatchException(null, null, null);
		// Requires exactly four values; e.g. a list of three throws WrongSizeException.
		if (fieldValues.size() != 4)
			throw new WrongSizeException(null);
		// The casts require Integer, Integer, Boolean, Boolean in that order: e.g. [0, 1, false,
		// true] gives lower 0, upper 1, not ordered, unique. Any other type throws
		// ClassCastException, and a null throws NullPointerException on unboxing.
		return createMultiplicityType(((Integer) fieldValues.get(0)).intValue(), ((Integer) fieldValues.get(1)).intValue(),
				((Boolean) fieldValues.get(2)).booleanValue(), ((Boolean) fieldValues.get(3)).booleanValue());
	}

	public RefStruct refCreateStruct(RefObject structTypeDef, List<?> fieldValues)
	{
		// Only the definition's name counts, so it must be "MultiplicityType".
		return refCreateStruct(((ModelElement) structTypeDef).getName(), fieldValues);
	}

	public RefEnum refCreateEnum(String enumName, String label)
	{
		return getEnumValue(enumName, label);
	}

	public RefEnum refCreateEnum(RefObject enumTypeDef, String label)
	{
		// The definition must be a ModelElement whose name is one of the six enumeration names.
		return getEnumValue(((ModelElement) enumTypeDef).getName(), label);
	}

	public RefEnum forName(String enumName, String label)
	{
		// forName and both refCreateEnum overloads all end in getEnumValue, so they return and
		// throw alike.
		return getEnumValue(enumName, label);
	}

	public void refDelete()
	{
		// Deleting this outermost package is not supported; the call always throws.
		throw new RuntimeException("NOT SUPPORTED");
	}

	// ModelPackage: the class proxies and associations

	public ModelElementClass getModelElement()
	{
		// Each class-proxy getter casts what getMetaObject_2 gives for the proxy interface, the
		// same key the CLASSES table holds in column 2.
		return (ModelElementClass) getMetaObject_2(ModelElementClass.class);
	}

	public NamespaceClass getNamespace()
	{
		return (NamespaceClass) getMetaObject_2(NamespaceClass.class);
	}

	public GeneralizableElementClass getGeneralizableElement()
	{
		return (GeneralizableElementClass) getMetaObject_2(GeneralizableElementClass.class);
	}

	public TypedElementClass getTypedElement()
	{
		return (TypedElementClass) getMetaObject_2(TypedElementClass.class);
	}

	public ClassifierClass getClassifier()
	{
		return (ClassifierClass) getMetaObject_2(ClassifierClass.class);
	}

	public MofClassClass getMofClass()
	{
		// The metaclass whose MOF name is "Class"; refGetClass("Class") reaches the same proxy
		// interface.
		return (MofClassClass) getMetaObject_2(MofClassClass.class);
	}

	public DataTypeClass getDataType()
	{
		return (DataTypeClass) getMetaObject_2(DataTypeClass.class);
	}

	public PrimitiveTypeClass getPrimitiveType()
	{
		return (PrimitiveTypeClass) getMetaObject_2(PrimitiveTypeClass.class);
	}

	public EnumerationTypeClass getEnumerationType()
	{
		return (EnumerationTypeClass) getMetaObject_2(EnumerationTypeClass.class);
	}

	public CollectionTypeClass getCollectionType()
	{
		return (CollectionTypeClass) getMetaObject_2(CollectionTypeClass.class);
	}

	public StructureTypeClass getStructureType()
	{
		return (StructureTypeClass) getMetaObject_2(StructureTypeClass.class);
	}

	public StructureFieldClass getStructureField()
	{
		return (StructureFieldClass) getMetaObject_2(StructureFieldClass.class);
	}

	public AliasTypeClass getAliasType()
	{
		return (AliasTypeClass) getMetaObject_2(AliasTypeClass.class);
	}

	public FeatureClass getFeature()
	{
		return (FeatureClass) getMetaObject_2(FeatureClass.class);
	}

	public StructuralFeatureClass getStructuralFeature()
	{
		return (StructuralFeatureClass) getMetaObject_2(StructuralFeatureClass.class);
	}

	public AttributeClass getAttribute()
	{
		return (AttributeClass) getMetaObject_2(AttributeClass.class);
	}

	public ReferenceClass getReference()
	{
		return (ReferenceClass) getMetaObject_2(ReferenceClass.class);
	}

	public BehavioralFeatureClass getBehavioralFeature()
	{
		return (BehavioralFeatureClass) getMetaObject_2(BehavioralFeatureClass.class);
	}

	public OperationClass getOperation()
	{
		return (OperationClass) getMetaObject_2(OperationClass.class);
	}

	public MofExceptionClass getMofException()
	{
		// The metaclass whose MOF name is "Exception"; refGetClass("Exception") reaches the same
		// proxy interface.
		return (MofExceptionClass) getMetaObject_2(MofExceptionClass.class);
	}

	public AssociationClass getAssociation()
	{
		return (AssociationClass) getMetaObject_2(AssociationClass.class);
	}

	public AssociationEndClass getAssociationEnd()
	{
		return (AssociationEndClass) getMetaObject_2(AssociationEndClass.class);
	}

	public MofPackageClass getMofPackage()
	{
		// The metaclass whose MOF name is "Package"; refGetClass("Package") reaches the same proxy
		// interface.
		return (MofPackageClass) getMetaObject_2(MofPackageClass.class);
	}

	public ImportClass getImport()
	{
		return (ImportClass) getMetaObject_2(ImportClass.class);
	}

	public ParameterClass getParameter()
	{
		return (ParameterClass) getMetaObject_2(ParameterClass.class);
	}

	public ConstraintClass getConstraint()
	{
		return (ConstraintClass) getMetaObject_2(ConstraintClass.class);
	}

	public ConstantClass getConstant()
	{
		return (ConstantClass) getMetaObject_2(ConstantClass.class);
	}

	public TagClass getTag()
	{
		return (TagClass) getMetaObject_2(TagClass.class);
	}

	/**
	 * Association getters key getMetaObject_2 by the association interface itself, as the
	 * ASSOCIATIONS table and refGetAssociation do.
	 */
	public AttachesTo getAttachesTo()
	{
		return (AttachesTo) getMetaObject_2(AttachesTo.class);
	}

	public DependsOn getDependsOn()
	{
		return (DependsOn) getMetaObject_2(DependsOn.class);
	}

	public Contains getContains()
	{
		return (Contains) getMetaObject_2(Contains.class);
	}

	public Generalizes getGeneralizes()
	{
		return (Generalizes) getMetaObject_2(Generalizes.class);
	}

	public Aliases getAliases()
	{
		return (Aliases) getMetaObject_2(Aliases.class);
	}

	public Constrains getConstrains()
	{
		return (Constrains) getMetaObject_2(Constrains.class);
	}

	public CanRaise getCanRaise()
	{
		return (CanRaise) getMetaObject_2(CanRaise.class);
	}

	public Exposes getExposes()
	{
		return (Exposes) getMetaObject_2(Exposes.class);
	}

	public RefersTo getRefersTo()
	{
		return (RefersTo) getMetaObject_2(RefersTo.class);
	}

	public IsOfType getIsOfType()
	{
		return (IsOfType) getMetaObject_2(IsOfType.class);
	}
}
