/*
 * Builds a fixed registry of MOF metaclass features when the class loads. Each constant's
 * initializer creates a descriptor that appends itself to ALL and registers its id in BY_ID, so a
 * feature's index is its position in declaration order. The static block after the constants pairs
 * the two ends of each association through opposite. It also marks the composite end and the one
 * feature kept outside the generic store. Callers size storage with count, iterate all, resolve
 * ids with byId, and ask appliesTo whether an implementation class stores a feature generically.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.Classifier;
import javax.jmi.model.CollectionType;
import javax.jmi.model.Constant;
import javax.jmi.model.Constraint;
import javax.jmi.model.DirectionKind;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.EvaluationKind;
import javax.jmi.model.Feature;
import javax.jmi.model.FileExtension;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.MofException;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKind;

/**
 * One feature (attribute or reference) of a MOF metaclass, as MOFModelElementImpl stores and
 * reflects it. A feature belongs to every implementation object that implements its owner
 * interface; references may name an opposite feature, the other end of their association, which
 * is kept in step on both objects. Feature ids are the collection ids of the feature lists; 107
 * (TypedElement.type) and 108 (Classifier.typedElements) are the ids MOFTypedElementImpl uses.
 */
public final class MOFFeature
{
	/**
	 * Values of kind; only REFERENCE features are ever paired as opposites in the static block.
	 */
	static final int ATTRIBUTE = 0;
	static final int REFERENCE = 1;

	/**
	 * These maps must stay declared above the feature constants. Static initializers run in
	 * textual order, and each constructor call adds to ALL and BY_ID, which would still be null
	 * otherwise. The order of ALL defines every feature's index.
	 */
	private static final List<MOFFeature> ALL = new ArrayList<MOFFeature>();
	/**
	 * Keyed by id; a second feature with an existing id would replace the first here while both
	 * stayed in ALL, so ids must be distinct.
	 */
	private static final Map<Integer, MOFFeature> BY_ID = new HashMap<Integer, MOFFeature>();

	/** position of the value in MOFModelElementImpl's value array */
	final int index;
	/**
	 * Key for byId. Ids have gaps (no 8 or 9) and jump to 107, so unlike index they cannot address
	 * an array.
	 */
	final int id;
	/** MOF name of the owning metaclass, e.g. "ModelElement" for Model.ModelElement.name */
	final String owner;
	/**
	 * appliesTo tests implementation classes against this interface.
	 */
	final Class<?> ownerInterface;
	final String name;
	/**
	 * ATTRIBUTE or REFERENCE.
	 */
	final int kind;
	/** value type of a single-valued feature, element type of a multi-valued one */
	final Class<?> type;
	/**
	 * many is true exactly for features built by attrList and refList. ordered is always true for
	 * attrList and chosen per refList, for example false for constraints and subtypes.
	 */
	final boolean many;
	final boolean ordered;
	/** the other end of the association, or null */
	MOFFeature opposite;
	/** true for the end that points at the composite (ModelElement.container) */
	boolean toComposite;
	/** implementation class that keeps this feature in its own code, or null */
	Class<?> keptBy;

	/**
	 * ALL.size() is read before the feature adds itself, so the first feature gets index 0 and the
	 * last gets count() - 1. Registration is a side effect of construction, so every instance is
	 * registered.
	 */
	private MOFFeature(int id, String owner, Class<?> ownerInterface, String name, int kind, Class<?> type, boolean many, boolean ordered)
	{
		this.index = ALL.size();
		this.id = id;
		this.owner = owner;
		this.ownerInterface = ownerInterface;
		this.name = name;
		this.kind = kind;
		this.type = type;
		this.many = many;
		this.ordered = ordered;
		ALL.add(this);
		BY_ID.put(Integer.valueOf(id), this);
	}

	/**
	 * Single-valued and unordered.
	 */
	private static MOFFeature attr(int id, Class<?> iface, String owner, String name, Class<?> type)
	{
		return new MOFFeature(id, owner, iface, name, ATTRIBUTE, type, false, false);
	}

	/**
	 * Multi-valued attributes are always ordered, as for EnumerationType.labels.
	 */
	private static MOFFeature attrList(int id, Class<?> iface, String owner, String name, Class<?> type)
	{
		return new MOFFeature(id, owner, iface, name, ATTRIBUTE, type, true, true);
	}

	private static MOFFeature ref(int id, Class<?> iface, String owner, String name, Class<?> type)
	{
		return new MOFFeature(id, owner, iface, name, REFERENCE, type, false, false);
	}

	/**
	 * The only factory where the caller chooses ordering.
	 */
	private static MOFFeature refList(int id, Class<?> iface, String owner, String name, Class<?> type, boolean ordered)
	{
		return new MOFFeature(id, owner, iface, name, REFERENCE, type, true, ordered);
	}

	/**
	 * Sets both sides, so after opposites(CONTAINER, CONTENTS) each one's opposite is the other.
	 */
	private static void opposites(MOFFeature a, MOFFeature b)
	{
		a.opposite = b;
		b.opposite = a;
	}

	// ModelElement
	static final MOFFeature NAME = attr(1, ModelElement.class, "ModelElement", "name", String.class);
	static final MOFFeature ANNOTATION = attr(2, ModelElement.class, "ModelElement", "annotation", String.class);
	/**
	 * Single-valued end whose opposite, CONTENTS, is an ordered list; the static block marks it as
	 * the end pointing at the composite.
	 */
	static final MOFFeature CONTAINER = ref(3, ModelElement.class, "ModelElement", "container", Namespace.class);
	static final MOFFeature CONSTRAINTS = refList(4, ModelElement.class, "ModelElement", "constraints", Constraint.class, false);
	static final MOFFeature TAG = refList(5, ModelElement.class, "ModelElement", "tag", Tag.class, true);
	static final MOFFeature IS_READ_ONLY = attr(6, ModelElement.class, "ModelElement", "isReadOnly", boolean.class);
	static final MOFFeature TIME_STAMP = attr(7, ModelElement.class, "ModelElement", "timeStamp", String.class);
	// Namespace
	static final MOFFeature CONTENTS = refList(10, Namespace.class, "Namespace", "contents", ModelElement.class, true);
	static final MOFFeature IMPORTER = refList(11, Namespace.class, "Namespace", "importer", Import.class, false);
	// GeneralizableElement
	static final MOFFeature IS_ROOT = attr(20, GeneralizableElement.class, "GeneralizableElement", "isRoot", boolean.class);
	static final MOFFeature IS_LEAF = attr(21, GeneralizableElement.class, "GeneralizableElement", "isLeaf", boolean.class);
	static final MOFFeature IS_ABSTRACT = attr(22, GeneralizableElement.class, "GeneralizableElement", "isAbstract", boolean.class);
	static final MOFFeature GE_VISIBILITY = attr(23, GeneralizableElement.class, "GeneralizableElement", "visibility", VisibilityKind.class);
	static final MOFFeature SUPERTYPES = refList(24, GeneralizableElement.class, "GeneralizableElement", "supertypes", GeneralizableElement.class, true);
	static final MOFFeature SUBTYPES = refList(25, GeneralizableElement.class, "GeneralizableElement", "subtypes", GeneralizableElement.class, false);
	// TypedElement, Classifier
	static final MOFFeature TYPE = ref(107, TypedElement.class, "TypedElement", "type", Classifier.class);
	/**
	 * Ids 107 and 108 lie outside the range used by the other features. TYPE is excluded from the
	 * generic store through keptBy, while typedElements stays in it for every Classifier
	 * implementation.
	 */
	static final MOFFeature TYPED_ELEMENTS = refList(108, Classifier.class, "Classifier", "typedElements", TypedElement.class, false);
	// MofContainerElement, Class
	static final MOFFeature MOF_CONTAINER = refList(30, MofContainerElement.class, "MofContainerElement", "mofContainer", MofContainer.class, true);
	/**
	 * The owner string is Class while the interface is MofClass, so qualifiedName yields
	 * Model.Class.isSingleton.
	 */
	static final MOFFeature IS_SINGLETON = attr(31, MofClass.class, "Class", "isSingleton", boolean.class);
	static final MOFFeature IS_ATTRIBUTE = attr(32, MofClass.class, "Class", "isAttribute", boolean.class);
	static final MOFFeature MOF_CONTAINER_OF_ROOT = ref(33, MofClass.class, "Class", "mofContainerOfRoot", MofContainer.class);
	// EnumerationType, CollectionType
	static final MOFFeature LABELS = attrList(34, EnumerationType.class, "EnumerationType", "labels", String.class);
	/**
	 * Four features are named multiplicity, for CollectionType, StructuralFeature, AssociationEnd
	 * and Parameter. Their distinct owners and ids keep them apart, for example
	 * Model.Parameter.multiplicity.
	 */
	static final MOFFeature CT_MULTIPLICITY = attr(36, CollectionType.class, "CollectionType", "multiplicity", MultiplicityType.class);
	// Feature, StructuralFeature, Attribute, Reference
	static final MOFFeature SCOPE = attr(40, Feature.class, "Feature", "scope", ScopeKind.class);
	/**
	 * visibility likewise appears three times: GE_VISIBILITY, F_VISIBILITY and I_VISIBILITY.
	 */
	static final MOFFeature F_VISIBILITY = attr(41, Feature.class, "Feature", "visibility", VisibilityKind.class);
	static final MOFFeature SF_MULTIPLICITY = attr(44, StructuralFeature.class, "StructuralFeature", "multiplicity", MultiplicityType.class);
	static final MOFFeature SF_IS_CHANGEABLE = attr(45, StructuralFeature.class, "StructuralFeature", "isChangeable", boolean.class);
	static final MOFFeature A_IS_DERIVED = attr(46, Attribute.class, "Attribute", "isDerived", boolean.class);
	static final MOFFeature IS_VOLATILE = attr(47, Attribute.class, "Attribute", "isVolatile", boolean.class);
	static final MOFFeature INITIAL_VALUE = attr(48, Attribute.class, "Attribute", "initialValue", String.class);
	static final MOFFeature PLACEMENT_ORDER = attr(49, Attribute.class, "Attribute", "placementOrder", int.class);
	static final MOFFeature ATTRIBUTE_KIND = attr(50, Attribute.class, "Attribute", "attributeKind", AttributeKind.class);
	static final MOFFeature REFERENCED_END = ref(51, Reference.class, "Reference", "referencedEnd", AssociationEnd.class);
	/**
	 * Has no opposite; MOFExposesImpl finds the reverse direction by scanning references.
	 */
	static final MOFFeature EXPOSED_END = ref(97, Reference.class, "Reference", "exposedEnd", AssociationEnd.class);
	// Operation
	static final MOFFeature IS_QUERY = attr(52, Operation.class, "Operation", "isQuery", boolean.class);
	/**
	 * An ordered list with no opposite.
	 */
	static final MOFFeature EXCEPTIONS = refList(53, Operation.class, "Operation", "exceptions", MofException.class, true);
	// AssociationEnd, Association
	static final MOFFeature IS_NAVIGABLE = attr(54, AssociationEnd.class, "AssociationEnd", "isNavigable", boolean.class);
	static final MOFFeature AGGREGATION = attr(55, AssociationEnd.class, "AssociationEnd", "aggregation", AggregationKind.class);
	static final MOFFeature AE_MULTIPLICITY = attr(56, AssociationEnd.class, "AssociationEnd", "multiplicity", MultiplicityType.class);
	static final MOFFeature AE_IS_CHANGEABLE = attr(57, AssociationEnd.class, "AssociationEnd", "isChangeable", boolean.class);
	/**
	 * Opposite of REFERENCED_END; unordered.
	 */
	static final MOFFeature REFERENT = refList(58, AssociationEnd.class, "AssociationEnd", "referent", Reference.class, false);
	static final MOFFeature AS_IS_DERIVED = attr(59, Association.class, "Association", "isDerived", boolean.class);
	static final MOFFeature MOF_CONTAINER_OF_EXCLUDED = ref(66, Association.class, "Association", "mofContainerOfExcluded", MofContainer.class);
	// Parameter, Constraint, Constant
	static final MOFFeature DIRECTION = attr(61, Parameter.class, "Parameter", "direction", DirectionKind.class);
	static final MOFFeature P_MULTIPLICITY = attr(62, Parameter.class, "Parameter", "multiplicity", MultiplicityType.class);
	static final MOFFeature EXPRESSION = attr(63, Constraint.class, "Constraint", "expression", String.class);
	static final MOFFeature LANGUAGE = attr(64, Constraint.class, "Constraint", "language", String.class);
	static final MOFFeature EVALUATION_POLICY = attr(65, Constraint.class, "Constraint", "evaluationPolicy", EvaluationKind.class);
	static final MOFFeature CONSTRAINED_ELEMENTS = refList(60, Constraint.class, "Constraint", "constrainedElements", ModelElement.class, false);
	static final MOFFeature VALUE = attr(67, Constant.class, "Constant", "value", String.class);
	// Tag
	static final MOFFeature TAG_ID = attr(70, Tag.class, "Tag", "tagId", String.class);
	static final MOFFeature ELEMENTS = refList(71, Tag.class, "Tag", "elements", ModelElement.class, false);
	/**
	 * Element type Object, so tag values are not limited to one Java type here.
	 */
	static final MOFFeature VALUES = attrList(72, Tag.class, "Tag", "values", Object.class);
	// Import
	static final MOFFeature I_VISIBILITY = attr(80, Import.class, "Import", "visibility", VisibilityKind.class);
	static final MOFFeature IMPORTED_NAMESPACE = ref(81, Import.class, "Import", "importedNamespace", Namespace.class);
	static final MOFFeature IS_CLUSTERED = attr(83, Import.class, "Import", "isClustered", boolean.class);
	// MofContainer
	static final MOFFeature MOF_CONTAINED_ELEMENT = refList(90, MofContainer.class, "MofContainer", "mofContainedElement", MofContainerElement.class, true);
	static final MOFFeature MOF_CONTAINER_ROOT = ref(91, MofContainer.class, "MofContainer", "mofContainerRoot", MofClass.class);
	static final MOFFeature MOF_EXCLUDED_ELEMENT = refList(92, MofContainer.class, "MofContainer", "mofExcludedElement", Association.class, true);
	/**
	 * Both ends of this pair are typed MofContainer, so containers link to other containers; both
	 * lists are ordered.
	 */
	static final MOFFeature MOF_CONTAINER_OWNER = refList(93, MofContainer.class, "MofContainer", "mofContainerOwner", MofContainer.class, true);
	static final MOFFeature CONTAINED_MOF_CONTAINERS = refList(94, MofContainer.class, "MofContainer", "containedMofContainers", MofContainer.class, true);
	// FileExtension
	static final MOFFeature EXTENSION = attr(95, FileExtension.class, "FileExtension", "extension", String.class);
	static final MOFFeature MIME_TYPE = attr(96, FileExtension.class, "FileExtension", "mimeType", String.class);

	/**
	 * Must follow all the constants it uses. Placed above them, it would pass null to opposites.
	 */
	static
	{
		opposites(CONTAINER, CONTENTS);
		// Only CONTAINER points at the composite; CONTENTS keeps toComposite false.
		CONTAINER.toComposite = true;
		opposites(CONSTRAINTS, CONSTRAINED_ELEMENTS);
		opposites(TAG, ELEMENTS);
		opposites(IMPORTER, IMPORTED_NAMESPACE);
		opposites(SUPERTYPES, SUBTYPES);
		opposites(TYPE, TYPED_ELEMENTS);
		// MOFTypedElementImpl keeps the type of its subclasses in its own field.
		TYPE.keptBy = MOFTypedElementImpl.class;
		opposites(MOF_CONTAINER, MOF_CONTAINED_ELEMENT);
		opposites(MOF_CONTAINER_OF_ROOT, MOF_CONTAINER_ROOT);
		opposites(MOF_CONTAINER_OF_EXCLUDED, MOF_EXCLUDED_ELEMENT);
		opposites(MOF_CONTAINER_OWNER, CONTAINED_MOF_CONTAINERS);
		// Of the reference features, only EXPOSED_END and EXCEPTIONS end up without an opposite.
		opposites(REFERENCED_END, REFERENT);
	}

	/**
	 * One more than the highest index, so it is the length a value array addressed by index needs.
	 */
	static int count()
	{
		return ALL.size();
	}

	/**
	 * Returns the registry list itself in index order, not a copy. Adding to it would break the
	 * link between index and position.
	 */
	static Collection<MOFFeature> all()
	{
		return ALL;
	}

	/**
	 * Returns null for an id no feature uses, such as 8.
	 */
	static MOFFeature byId(int id)
	{
		return BY_ID.get(Integer.valueOf(id));
	}

	/**
	 * True when objects of the given implementation class carry this feature in the generic store.
	 */
	boolean appliesTo(Class<?> implClass)
	{
		// Example: TYPE has ownerInterface TypedElement and keptBy MOFTypedElementImpl, so it is
		// false for MOFTypedElementImpl and every subclass. It is true for a TypedElement
		// implementation outside that hierarchy. NAME, with keptBy null, applies to every
		// ModelElement implementation.
		return ownerInterface.isAssignableFrom(implClass) && (keptBy == null || !keptBy.isAssignableFrom(implClass));
	}

	String qualifiedName()
	{
		// Example: NAME gives Model.ModelElement.name, and IS_SINGLETON gives
		// Model.Class.isSingleton.
		return "Model." + owner + "." + name;
	}

	/**
	 * The value a single-valued feature has while unset: false and 0 for the primitive ones.
	 */
	Object defaultValue()
	{
		// Only the primitive types boolean and int get non-null defaults. Every other type,
		// including String and enum kinds such as VisibilityKind, yields null.
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		return null;
	}
}
