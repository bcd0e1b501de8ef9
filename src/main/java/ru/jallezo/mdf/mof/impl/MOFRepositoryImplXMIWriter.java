/*
 * Writes a MOF model repository out as an XMI document by filling in the hooks of a SAX-based XMI
 * writer base class for the Model namespace. The entry point write(MOFModelPackageImpl, String)
 * stores the package, opens the target file and hands the package's outermost package to the
 * inherited write, which calls back into the overrides here. fillXMIHeader reads the stored
 * package for the model and metamodel names and versions. getElementName maps a Model interface to
 * its element name, collectAttributes and processContentAsElements emit an object's properties as
 * XML attributes or as nested elements, and getValueForEnum turns enumeration constants into their
 * XMI labels. getAttributes separately builds a flat string map of similar properties.
 */
package ru.jallezo.mdf.mof.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jmi.model.AliasType;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.Classifier;
import javax.jmi.model.CollectionType;
import javax.jmi.model.Constant;
import javax.jmi.model.Constraint;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.FileExtension;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.MofException;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Each call of write replaces the stored package that the header is built from, so one instance
 * carries the state of one write at a time.
 */
public final class MOFRepositoryImplXMIWriter extends XMI11WriterSAX2
{

    /**
     * Package of the current write, assigned by write(MOFModelPackageImpl, String) and read by
     * fillXMIHeader; it stays null until that method has run, and fillXMIHeader dereferences it
     * without a check.
     */
    MOFModelPackageImpl _mofModelPackage;

    /**
     * Prefix paired with Model_NAMESPACE_URI by forceNSInfo and joined with a colon to build the
     * qualified names of struct and collection fields, for example
     * "Model:AssociationEnd.multiplicity".
     */
    static public final String Model_NAMESPACE_PREFIX = "Model";
    /**
     * Namespace URI of every Model element and field this writer emits; the element calls below
     * spell out the same text literally rather than using this constant, so the two must be kept
     * equal.
     */
    static public final String Model_NAMESPACE_URI = "omg.org/mof.Model/1.3";

    /**
     * Nothing to set up here; the package to write is supplied later through
     * write(MOFModelPackageImpl, String).
     */
    public MOFRepositoryImplXMIWriter()
    {
    }


    /**
     * Empty override: this writer emits nothing in the association step, and links between model
     * elements are written as reference properties by collectAttributes and
     * processContentAsElements.
     */
    @Override
    protected void processAssociations() throws SAXException
    {
    }

    /**
     * Adds one XML attribute per property for every Model interface the object implements. The
     * checks are separate if statements, not an else-if chain, so an Attribute, which is also a
     * ModelElement, TypedElement, StructuralFeature and Feature, picks up properties from each of
     * those branches. Single references go through processReference and multi-valued ones through
     * processReferenceList. Collections of strings such as enumeration labels and tag values have
     * no attribute form here and appear only as elements.
     */
    @Override
    protected void collectAttributes(MDFObject mdfObject, AttributesImpl attributes) throws SAXException
    {
        // The implementation-class casts for isReadOnly and timeStamp mean any ModelElement passed
        // here must be a MOFModelElementImpl; otherwise a ClassCastException ends the write.
        if (mdfObject instanceof ModelElement)
        {
            processString(attributes, "uuid", ((ModelElement) mdfObject).getUUID());
            processString(attributes, "name", ((ModelElement) mdfObject).getName());
            processString(attributes, "annotation", ((ModelElement) mdfObject).getAnnotation());
            // Constraints are written as references to the constraint objects, not as their
            // content; each constraint object writes its own expression and language in the
            // Constraint branch below.
            processReferenceList(attributes, "constraints", ((ModelElement) mdfObject).getConstraints());
            processBoolean(attributes, "isReadOnly", ((MOFModelElementImpl) mdfObject).isReadOnly());
            processString(attributes, "timeStamp", ((MOFModelElementImpl) mdfObject).getTimeStamp());
        }
        // An association end's multiplicity has no attribute form; it is emitted only as a struct
        // element in processContentAsElements.
        if (mdfObject instanceof AssociationEnd)
        {
            processBoolean(attributes, "isNavigable", ((AssociationEnd) mdfObject).isNavigable());
            processEnum(attributes, "aggregation", ((AssociationEnd) mdfObject).getAggregation());
            processBoolean(attributes, "isChangeable", ((AssociationEnd) mdfObject).isChangeable());
        }
        // Typed elements, such as attributes, references, parameters and constants, record their
        // type as a single reference.
        if (mdfObject instanceof TypedElement)
        {
            processReference(attributes, "type", ((TypedElement) mdfObject).getType());
        }
        if (mdfObject instanceof StructuralFeature)
        {
            processBoolean(attributes, "isChangeable", ((StructuralFeature) mdfObject).isChangeable());
        }
        // A Reference is also a typed element, so it gets both the type reference above and this
        // referencedEnd reference to an AssociationEnd.
        if (mdfObject instanceof Reference)
        {
            processReference(attributes, "referencedEnd", ((Reference) mdfObject).getReferencedEnd());
        }
        if (mdfObject instanceof Parameter)
        {
            processEnum(attributes, "direction", ((Parameter) mdfObject).getDirection());
        }
        // mofContainer is multi-valued, so even a single owning container goes through
        // processReferenceList.
        if (mdfObject instanceof MofContainerElement)
        {
            processReferenceList(attributes, "mofContainer", ((MofContainerElement) mdfObject).getMofContainer());
        }
        if (mdfObject instanceof FileExtension)
        {
            processString(attributes, "extension", ((FileExtension) mdfObject).getExtension());
            processString(attributes, "mimeType", ((FileExtension) mdfObject).getMimeType());
        }
        if (mdfObject instanceof MofClass)
        {
            processBoolean(attributes, "isSingleton", ((MofClass) mdfObject).isSingleton());
            processBoolean(attributes, "isAttribute", ((MofClass) mdfObject).isAttribute());
        }
        // The file extensions are referenced here, while each FileExtension object writes its own
        // extension and mimeType in the branch above.
        if (mdfObject instanceof MofFile)
        {
            processReferenceList(attributes, "fileExtensions", ((MofFile) mdfObject).getFileExtensions());
        }
        // A container writes one root reference and four reference lists; together with
        // mofContainer on elements and mofContainerOfExcluded on associations, these express the
        // container relationships as references from both sides.
        if (mdfObject instanceof MofContainer)
        {
            processReference(attributes, "mofContainerRoot", ((MofContainer) mdfObject).getMofContainerRoot());
            processReferenceList(attributes, "mofContainedElement", ((MofContainer) mdfObject).getMofContainedElement());
            processReferenceList(attributes, "mofExcludedElement", ((MofContainer) mdfObject).getMofExcludedElement());
            processReferenceList(attributes, "mofContainerOwner", ((MofContainer) mdfObject).getMofContainerOwner());
            processReferenceList(attributes, "containedMofContainers", ((MofContainer) mdfObject).getContainedMofContainers());
        }
        // Supertypes are written as a reference list; isRoot, isLeaf and isAbstract are written as
        // read from their getters and not derived from that list.
        if (mdfObject instanceof GeneralizableElement)
        {
            processBoolean(attributes, "isRoot", ((GeneralizableElement) mdfObject).isRoot());
            processBoolean(attributes, "isLeaf", ((GeneralizableElement) mdfObject).isLeaf());
            processBoolean(attributes, "isAbstract", ((GeneralizableElement) mdfObject).isAbstract());
            processEnum(attributes, "visibility", ((GeneralizableElement) mdfObject).getVisibility());
            processReferenceList(attributes, "supertypes", ((GeneralizableElement) mdfObject).getSupertypes());
        }
        // No CollectionType attributes: its multiplicity is a struct and is written only as an
        // element by processContentAsElements.
        if (mdfObject instanceof CollectionType)
        {
        }
        // Operation exceptions are references to MofException objects, not nested content.
        if (mdfObject instanceof Operation)
        {
            processBoolean(attributes, "isQuery", ((Operation) mdfObject).isQuery());
            processReferenceList(attributes, "exceptions", ((Operation) mdfObject).getExceptions());
        }
        // isVolatile comes from the implementation class MOFAttributeImpl, so an Attribute passed
        // here must be that class; placementOrder is the only int property and goes through
        // processInt.
        if (mdfObject instanceof Attribute)
        {
            processBoolean(attributes, "isDerived", ((Attribute) mdfObject).isDerived());
            processBoolean(attributes, "isVolatile", ((MOFAttributeImpl) mdfObject).isVolatile());
            processString(attributes, "initialValue", ((Attribute) mdfObject).getInitialValue());
            processInt(attributes, "placementOrder", ((Attribute) mdfObject).getPlacementOrder());
            processEnum(attributes, "attributeKind", ((Attribute) mdfObject).getAttributeKind());
        }
        // isDerived is written here for associations and in the branch above for attributes, under
        // the same attribute name.
        if (mdfObject instanceof Association)
        {
            processBoolean(attributes, "isDerived", ((Association) mdfObject).isDerived());
            processReference(attributes, "mofContainerOfExcluded", ((Association) mdfObject).getMofContainerOfExcluded());
        }
        if (mdfObject instanceof Constant)
        {
            processString(attributes, "value", ((Constant) mdfObject).getValue());
        }
        // A Feature gets scope and visibility; visibility is also written by the
        // GeneralizableElement and Import branches, each from its own getter.
        if (mdfObject instanceof Feature)
        {
            processEnum(attributes, "scope", ((Feature) mdfObject).getScope());
            processEnum(attributes, "visibility", ((Feature) mdfObject).getVisibility());
        }
        // Expression and language are plain strings, while constrainedElements lists by reference
        // the ModelElements the constraint applies to.
        if (mdfObject instanceof Constraint)
        {
            processString(attributes, "expression", ((Constraint) mdfObject).getExpression());
            processString(attributes, "language", ((Constraint) mdfObject).getLanguage());
            processEnum(attributes, "evaluationPolicy", ((Constraint) mdfObject).getEvaluationPolicy());
            processReferenceList(attributes, "constrainedElements", ((Constraint) mdfObject).getConstrainedElements());
        }
        // Tag values are not included here; processContentAsElements writes them as a string
        // collection.
        if (mdfObject instanceof Tag)
        {
            processString(attributes, "tagId", ((Tag) mdfObject).getTagId());
            processReferenceList(attributes, "elements", ((Tag) mdfObject).getElements());
        }
        if (mdfObject instanceof Import)
        {
            processEnum(attributes, "visibility", ((Import) mdfObject).getVisibility());
            processBoolean(attributes, "isClustered", ((Import) mdfObject).isClustered());
            processReference(attributes, "importedNamespace", ((Import) mdfObject).getImportedNamespace());
        }
        // nsURI is written only in this attribute form; the MofPackage branch of
        // processContentAsElements emits nothing.
        if (mdfObject instanceof MofPackage)
        {
            processString(attributes, "nsURI", ((MofPackage) mdfObject).getNsURI());
        }

    }

    /**
     * Builds a fresh map from "Model.<Type>.<property>" keys to string values, for example
     * "Model.Class.isSingleton" to "false" for a non-singleton class. Each value is made by string
     * concatenation, so booleans become "true" or "false", ints their decimal form, nulls the text
     * "null", and enums and collections their toString. Reference-valued properties and the uuid
     * are not included, and the HashMap gives no key order.
     */
    @Override
    public Map getAttributes(MDFObject mdfObject) throws SAXException
    {
        Map attrs = new HashMap();
        if (mdfObject instanceof AssociationEnd)
        {
            attrs.put("Model.AssociationEnd.isNavigable", "" + ((AssociationEnd) mdfObject).isNavigable());
            // Enumeration values here come from the constant's toString, not from getValueForEnum,
            // so they do not depend on the labels chosen there.
            attrs.put("Model.AssociationEnd.aggregation", "" + ((AssociationEnd) mdfObject).getAggregation());
            attrs.put("Model.AssociationEnd.isChangeable", "" + ((AssociationEnd) mdfObject).isChangeable());
        }
        if (mdfObject instanceof TypedElement)
        {
        }
        if (mdfObject instanceof StructuralFeature)
        {
            attrs.put("Model.StructuralFeature.isChangeable", "" + ((StructuralFeature) mdfObject).isChangeable());
        }
        if (mdfObject instanceof Reference)
        {
        }
        if (mdfObject instanceof Parameter)
        {
            attrs.put("Model.Parameter.direction", "" + ((Parameter) mdfObject).getDirection());
        }
        if (mdfObject instanceof Namespace)
        {
        }
        if (mdfObject instanceof MofContainerElement)
        {
        }
        if (mdfObject instanceof FileExtension)
        {
            attrs.put("Model.FileExtension.extension", "" + ((FileExtension) mdfObject).getExtension());
            attrs.put("Model.FileExtension.mimeType", "" + ((FileExtension) mdfObject).getMimeType());
        }
        if (mdfObject instanceof MofClass)
        {
            attrs.put("Model.Class.isSingleton", "" + ((MofClass) mdfObject).isSingleton());
            attrs.put("Model.Class.isAttribute", "" + ((MofClass) mdfObject).isAttribute());
        }
        if (mdfObject instanceof MofContainer)
        {
        }
        if (mdfObject instanceof GeneralizableElement)
        {
            attrs.put("Model.GeneralizableElement.isRoot", "" + ((GeneralizableElement) mdfObject).isRoot());
            attrs.put("Model.GeneralizableElement.isLeaf", "" + ((GeneralizableElement) mdfObject).isLeaf());
            attrs.put("Model.GeneralizableElement.isAbstract", "" + ((GeneralizableElement) mdfObject).isAbstract());
            attrs.put("Model.GeneralizableElement.visibility", "" + ((GeneralizableElement) mdfObject).getVisibility());
        }
        if (mdfObject instanceof CollectionType)
        {
        }
        if (mdfObject instanceof Operation)
        {
            attrs.put("Model.Operation.isQuery", "" + ((Operation) mdfObject).isQuery());
        }
        if (mdfObject instanceof EnumerationType)
        {
            // The labels collection is stored as one string, its toString; a standard java.util
            // list holding "a" and "b" gives "[a, b]".
            attrs.put("Model.EnumerationType.labels", "" + ((EnumerationType) mdfObject).getLabels());
        }
        if (mdfObject instanceof Attribute)
        {
            attrs.put("Model.Attribute.isDerived", "" + ((Attribute) mdfObject).isDerived());
            // The key uses the ModelElement prefix, matching the "ModelElement.isVolatile" element
            // name in processContentAsElements, although the flag is read through
            // MOFAttributeImpl.
            attrs.put("Model.ModelElement.isVolatile", "" + ((MOFAttributeImpl) mdfObject).isVolatile());
            // A missing initial value is stored as the text "null" rather than being left out of
            // the map.
            attrs.put("Model.Attribute.initialValue", "" + ((Attribute) mdfObject).getInitialValue());
            attrs.put("Model.Attribute.placementOrder", "" + ((Attribute) mdfObject).getPlacementOrder());
            attrs.put("Model.Attribute.attributeKind", "" + ((Attribute) mdfObject).getAttributeKind());
        }
        if (mdfObject instanceof Association)
        {
            attrs.put("Model.Association.isDerived", "" + ((Association) mdfObject).isDerived());
        }
        if (mdfObject instanceof Constant)
        {
            attrs.put("Model.Constant.value", "" + ((Constant) mdfObject).getValue());
        }
        if (mdfObject instanceof Feature)
        {
            attrs.put("Model.Feature.scope", "" + ((Feature) mdfObject).getScope());
            attrs.put("Model.Feature.visibility", "" + ((Feature) mdfObject).getVisibility());
        }
        if (mdfObject instanceof Constraint)
        {
            attrs.put("Model.Constraint.expression", "" + ((Constraint) mdfObject).getExpression());
            attrs.put("Model.Constraint.language", "" + ((Constraint) mdfObject).getLanguage());
            attrs.put("Model.Constraint.evaluationPolicy", "" + ((Constraint) mdfObject).getEvaluationPolicy());
        }
        if (mdfObject instanceof Tag)
        {
            attrs.put("Model.Tag.tagId", "" + ((Tag) mdfObject).getTagId());
            // Tag values, like labels, are flattened into a single string by toString.
            attrs.put("Model.Tag.values", "" + ((Tag) mdfObject).getValues());
        }
        // The cast to MOFModelElementImpl means a ModelElement of another class raises a
        // ClassCastException here, after the map was partly filled, and that partial map is not
        // returned.
        if (mdfObject instanceof ModelElement)
        {
            attrs.put("Model.ModelElement.name", "" + ((ModelElement) mdfObject).getName());
            attrs.put("Model.ModelElement.annotation", "" + ((ModelElement) mdfObject).getAnnotation());
            attrs.put("Model.ModelElement.isReadOnly", "" + ((MOFModelElementImpl) mdfObject).isReadOnly());
            attrs.put("Model.ModelElement.timeStamp", "" + ((MOFModelElementImpl) mdfObject).getTimeStamp());
        }
        if (mdfObject instanceof Import)
        {
            attrs.put("Model.Import.visibility", "" + ((Import) mdfObject).getVisibility());
            attrs.put("Model.Import.isClustered", "" + ((Import) mdfObject).isClustered());
        }
        return attrs;
    }

    /**
     * Writes the XMI document for jmiPackage to the file at fileName, creating the file or
     * truncating an existing one. Any exception, checked or not, from opening, writing or closing
     * reaches the caller as a RuntimeException whose cause is the original exception.
     */
    public void write(final MOFModelPackageImpl jmiPackage, final String fileName)
    {
        // Stored before the inherited write starts because fillXMIHeader reads the model and
        // metamodel names and versions from this field.
        _mofModelPackage = jmiPackage;
        try
        {
            // A bare FileOutputStream with no buffering layer; a relative fileName is resolved
            // against the working directory.
            final FileOutputStream fosXML = new FileOutputStream(new File(fileName));
            // The document is written from the package returned by mdfGetOutermostPackage, not
            // from jmiPackage itself.
            write(jmiPackage.mdfGetOutermostPackage(), fosXML);
            // Closed after write returns, releasing the file handle.
            fosXML.close();
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes an object's properties as nested elements, each named "<Type>.<property>" in the
     * Model namespace, with one if block per Model interface the object implements. The blocks run
     * in a fixed order, so for a MofClass the ModelElement elements precede the
     * GeneralizableElement ones, then Namespace.contents, then Class.isSingleton and
     * Class.isAttribute. Unlike collectAttributes, this form also carries the container reference,
     * the multiplicity structs, the contents of namespaces and the string collections of labels
     * and tag values. Reference elements pass the target type name, such as "Namespace", as the
     * third argument.
     */
    @Override
    protected void processContentAsElements(final MDFObject mdfObject) throws SAXException
    {
        if (mdfObject instanceof ModelElement)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            ModelElement mdfast = (ModelElement) mdfObject;
            stringValueAsElement("omg.org/mof.Model/1.3", "ModelElement.name", mdfast.getName());
            stringValueAsElement("omg.org/mof.Model/1.3", "ModelElement.annotation", mdfast.getAnnotation());
            // The container reference exists only in this element form; collectAttributes has no
            // container attribute.
            refValueAsElement("omg.org/mof.Model/1.3", "ModelElement.container", "Namespace", mdfast.getContainer());
            refListValuesAsElements("omg.org/mof.Model/1.3", "ModelElement.constraints", "Constraint", mdfast.getConstraints());
            // These casts mean every ModelElement reaching this method must be a
            // MOFModelElementImpl.
            booleanValueAsElement("omg.org/mof.Model/1.3", "ModelElement.isReadOnly", ((MOFModelElementImpl) mdfast).isReadOnly());
            stringValueAsElement("omg.org/mof.Model/1.3", "ModelElement.timeStamp", ((MOFModelElementImpl) mdfast).getTimeStamp());
        }
        if (mdfObject instanceof GeneralizableElement)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            GeneralizableElement mdfgel = (GeneralizableElement) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "GeneralizableElement.isRoot", mdfgel.isRoot());
            booleanValueAsElement("omg.org/mof.Model/1.3", "GeneralizableElement.isLeaf", mdfgel.isLeaf());
            booleanValueAsElement("omg.org/mof.Model/1.3", "GeneralizableElement.isAbstract", mdfgel.isAbstract());
            enumValueAsElement("omg.org/mof.Model/1.3", "GeneralizableElement.visibility", mdfgel.getVisibility());
            // Supertypes refer to other GeneralizableElements by reference, not by nesting.
            refListValuesAsElements("omg.org/mof.Model/1.3", "GeneralizableElement.supertypes", "GeneralizableElement", mdfgel.getSupertypes());
        }
        // Several types handled below, such as StructureField, MofException, DataType and
        // PrimitiveType, add no element of their own; their content comes from the other branches
        // they match.
        if (mdfObject instanceof StructureField)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            StructureField mdfsf = (StructureField) mdfObject;
        }
        if (mdfObject instanceof AssociationEnd)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            AssociationEnd mdfae = (AssociationEnd) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "AssociationEnd.isNavigable", mdfae.isNavigable());
            enumValueAsElement("omg.org/mof.Model/1.3", "AssociationEnd.aggregation", mdfae.getAggregation());
            // Multiplicity is a struct with four fields, so it goes through processStruct with the
            // qualified name "Model:AssociationEnd.multiplicity" rather than a single value
            // element.
            processStruct("omg.org/mof.Model/1.3", "AssociationEnd.multiplicity", Model_NAMESPACE_PREFIX + ":" + "AssociationEnd.multiplicity", ((AssociationEnd) mdfObject).getMultiplicity());
            booleanValueAsElement("omg.org/mof.Model/1.3", "AssociationEnd.isChangeable", mdfae.isChangeable());
        }
        // A TypedElement's type is written as a reference whose target type is named Classifier.
        if (mdfObject instanceof TypedElement)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            refValueAsElement("omg.org/mof.Model/1.3", "TypedElement.type", "Classifier", ((TypedElement) mdfObject).getType());
        }
        // The feature's multiplicity struct is written before its isChangeable flag.
        if (mdfObject instanceof StructuralFeature)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            StructuralFeature mdfsf = (StructuralFeature) mdfObject;
            processStruct("omg.org/mof.Model/1.3", "StructuralFeature.multiplicity", Model_NAMESPACE_PREFIX + ":" + "StructuralFeature.multiplicity", ((StructuralFeature) mdfObject).getMultiplicity());
            booleanValueAsElement("omg.org/mof.Model/1.3", "StructuralFeature.isChangeable", mdfsf.isChangeable());
        }
        if (mdfObject instanceof MofException)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            MofException mmo = (MofException) mdfObject;
        }
        if (mdfObject instanceof Reference)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            refValueAsElement("omg.org/mof.Model/1.3", "Reference.referencedEnd", "AssociationEnd", ((Reference) mdfObject).getReferencedEnd());
        }
        // A parameter writes its direction and then its multiplicity struct under its own
        // qualified name, "Model:Parameter.multiplicity".
        if (mdfObject instanceof Parameter)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            enumValueAsElement("omg.org/mof.Model/1.3", "Parameter.direction", ((Parameter) mdfObject).getDirection());
            processStruct("omg.org/mof.Model/1.3", "Parameter.multiplicity", Model_NAMESPACE_PREFIX + ":" + "Parameter.multiplicity", ((Parameter) mdfObject).getMultiplicity());
        }
        // Namespace.contents is the one property handed to processOwnedElements, so it is the only
        // place in this method where contained elements are passed on instead of written as
        // references.
        if (mdfObject instanceof Namespace)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Namespace mdfn = (Namespace) mdfObject;
            processOwnedElements("omg.org/mof.Model/1.3", "Namespace.contents", Model_NAMESPACE_PREFIX + ":" + "Namespace.contents", ((Namespace) mdfObject).getContents());
        }
        // mofContainer is multi-valued here as in collectAttributes, so it is written as a
        // reference list.
        if (mdfObject instanceof MofContainerElement)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofContainerElement.mofContainer", "MofContainer", ((MofContainerElement) mdfObject).getMofContainer());
        }
        if (mdfObject instanceof FileExtension)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            FileExtension mdffe = (FileExtension) mdfObject;
            stringValueAsElement("omg.org/mof.Model/1.3", "FileExtension.extension", mdffe.getExtension());
            stringValueAsElement("omg.org/mof.Model/1.3", "FileExtension.mimeType", mdffe.getMimeType());
        }
        if (mdfObject instanceof MofClass)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            MofClass mmc = (MofClass) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "Class.isSingleton", mmc.isSingleton());
            booleanValueAsElement("omg.org/mof.Model/1.3", "Class.isAttribute", mmc.isAttribute());
        }
        if (mdfObject instanceof MofFile)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofFile.fileExtensions", "FileExtension", ((MofFile) mdfObject).getFileExtensions());
        }
        // The five container relationships are written as one root reference to a MofClass and
        // four reference lists, each naming its target type.
        if (mdfObject instanceof MofContainer)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            MofContainer mmc = (MofContainer) mdfObject;
            refValueAsElement("omg.org/mof.Model/1.3", "MofContainer.mofContainerRoot", "MofClass", mmc.getMofContainerRoot());
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofContainer.mofContainedElement", "MofContainerElement", mmc.getMofContainedElement());
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofContainer.mofExcludedElement", "Association", mmc.getMofExcludedElement());
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofContainer.mofContainerOwner", "MofContainer", mmc.getMofContainerOwner());
            refListValuesAsElements("omg.org/mof.Model/1.3", "MofContainer.containedMofContainers", "MofContainer", mmc.getContainedMofContainers());
        }
        if (mdfObject instanceof DataType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            DataType mdfdt = (DataType) mdfObject;
        }
        if (mdfObject instanceof StructureType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            StructureType mdfst = (StructureType) mdfObject;
        }
        // A collection type's own multiplicity struct is written under
        // CollectionType.multiplicity.
        if (mdfObject instanceof CollectionType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            CollectionType mdfct = (CollectionType) mdfObject;
            processStruct("omg.org/mof.Model/1.3", "CollectionType.multiplicity", Model_NAMESPACE_PREFIX + ":" + "CollectionType.multiplicity", ((CollectionType) mdfObject).getMultiplicity());
        }
        // Operation exceptions are written as references to MofException objects.
        if (mdfObject instanceof Operation)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Operation mdfop = (Operation) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "Operation.isQuery", mdfop.isQuery());
            refListValuesAsElements("omg.org/mof.Model/1.3", "Operation.exceptions", "MofException", mdfop.getExceptions());
        }
        if (mdfObject instanceof PrimitiveType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            PrimitiveType mdfpt = (PrimitiveType) mdfObject;
        }
        if (mdfObject instanceof AliasType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            AliasType mdfat = (AliasType) mdfObject;
        }
        // Labels go through this class's processStringCollection, which keeps their order when the
        // collection is a List and sorts them otherwise.
        if (mdfObject instanceof EnumerationType)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            EnumerationType eot = (EnumerationType) mdfObject;
            processStringCollection("omg.org/mof.Model/1.3", "EnumerationType.labels", Model_NAMESPACE_PREFIX + ":" + "EnumerationType.labels", ((EnumerationType) mdfObject).getLabels());
        }
        if (mdfObject instanceof Attribute)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Attribute mdfat = (Attribute) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "Attribute.isDerived", mdfat.isDerived());
            // The flag from MOFAttributeImpl is written under the ModelElement prefix, the same
            // name getAttributes uses for its key.
            booleanValueAsElement("omg.org/mof.Model/1.3", "ModelElement.isVolatile", ((MOFAttributeImpl) mdfObject).isVolatile());
            stringValueAsElement("omg.org/mof.Model/1.3", "Attribute.initialValue", mdfat.getInitialValue());
            intValueAsElement("omg.org/mof.Model/1.3", "Attribute.placementOrder", mdfat.getPlacementOrder());
            enumValueAsElement("omg.org/mof.Model/1.3", "Attribute.attributeKind", mdfat.getAttributeKind());
        }
        if (mdfObject instanceof BehavioralFeature)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            BehavioralFeature mdfbf = (BehavioralFeature) mdfObject;
        }
        // An association writes its derived flag and a single reference to the container that
        // excludes it.
        if (mdfObject instanceof Association)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Association mdfas = (Association) mdfObject;
            booleanValueAsElement("omg.org/mof.Model/1.3", "Association.isDerived", mdfas.isDerived());
            refValueAsElement("omg.org/mof.Model/1.3", "Association.mofContainerOfExcluded", "MofContainer", mdfas.getMofContainerOfExcluded());
        }
        if (mdfObject instanceof Constant)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            stringValueAsElement("omg.org/mof.Model/1.3", "Constant.value", ((Constant) mdfObject).getValue());
        }
        if (mdfObject instanceof Feature)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Feature mdff = (Feature) mdfObject;
            enumValueAsElement("omg.org/mof.Model/1.3", "Feature.scope", mdff.getScope());
            enumValueAsElement("omg.org/mof.Model/1.3", "Feature.visibility", mdff.getVisibility());
        }
        // A constraint writes its expression, language and evaluation policy, then references to
        // the constrained elements.
        if (mdfObject instanceof Constraint)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Constraint mmc = (Constraint) mdfObject;
            stringValueAsElement("omg.org/mof.Model/1.3", "Constraint.expression", mmc.getExpression());
            stringValueAsElement("omg.org/mof.Model/1.3", "Constraint.language", mmc.getLanguage());
            enumValueAsElement("omg.org/mof.Model/1.3", "Constraint.evaluationPolicy", mmc.getEvaluationPolicy());
            refListValuesAsElements("omg.org/mof.Model/1.3", "Constraint.constrainedElements", "ModelElement", mmc.getConstrainedElements());
        }
        // A tag writes its id, then each value as its own wrapped element, then references to the
        // tagged elements.
        if (mdfObject instanceof Tag)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Tag mmt = (Tag) mdfObject;
            stringValueAsElement("omg.org/mof.Model/1.3", "Tag.tagId", mmt.getTagId());
            processStringCollection("omg.org/mof.Model/1.3", "Tag.values", Model_NAMESPACE_PREFIX + ":" + "Tag.values", ((Tag) mdfObject).getValues());
            refListValuesAsElements("omg.org/mof.Model/1.3", "Tag.elements", "ModelElement", mmt.getElements());
        }
        if (mdfObject instanceof Classifier)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Classifier mmc = (Classifier) mdfObject;
        }
        if (mdfObject instanceof MofPackage)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            MofPackage mmp = (MofPackage) mdfObject;
        }
        // An import writes its visibility, clustering flag and a single reference to the imported
        // namespace.
        if (mdfObject instanceof Import)
        {
            MDFClass mdfClass = (MDFClass) mdfObject.refGetClass();
            Import mdfi = (Import) mdfObject;
            enumValueAsElement("omg.org/mof.Model/1.3", "Import.visibility", mdfi.getVisibility());
            booleanValueAsElement("omg.org/mof.Model/1.3", "Import.isClustered", mdfi.isClustered());
            refValueAsElement("omg.org/mof.Model/1.3", "Import.importedNamespace", "Namespace", mdfi.getImportedNamespace());
        }

    }

    /**
     * Fills names[0] with the Model namespace URI and names[1] with the element's local name for
     * the given Model interface, comparing Class objects with ==. Only the exact interface classes
     * listed match; an implementation class or any other type leaves both slots as they were, and
     * the array needs at least two slots. Three names differ from the interface's simple name:
     * MofException becomes "Exception", MofClass "Class" and MofPackage "Package". For example
     * Attribute.class yields the URI and "Attribute".
     */
    @Override
    public void getElementName(final Class mdfType, final String[] names)
    {

        // Each test is an exact identity match that returns at once, so the order of these tests
        // does not affect the result.
        if (mdfType == StructureField.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "StructureField";
            return;
        }
        if (mdfType == AssociationEnd.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "AssociationEnd";
            return;
        }
        if (mdfType == TypedElement.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "TypedElement";
            return;
        }
        if (mdfType == StructuralFeature.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "StructuralFeature";
            return;
        }
        // The interface name carries a Mof prefix that the element name drops.
        if (mdfType == MofException.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Exception";
            return;
        }
        if (mdfType == Reference.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Reference";
            return;
        }
        if (mdfType == Parameter.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Parameter";
            return;
        }
        if (mdfType == Namespace.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Namespace";
            return;
        }
        if (mdfType == MofContainerElement.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "MofContainerElement";
            return;
        }
        if (mdfType == FileExtension.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "FileExtension";
            return;
        }
        if (mdfType == MofClass.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Class";
            return;
        }
        if (mdfType == MofFile.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "MofFile";
            return;
        }
        if (mdfType == MofContainer.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "MofContainer";
            return;
        }
        if (mdfType == DataType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "DataType";
            return;
        }
        if (mdfType == GeneralizableElement.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "GeneralizableElement";
            return;
        }
        if (mdfType == StructureType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "StructureType";
            return;
        }
        if (mdfType == CollectionType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "CollectionType";
            return;
        }
        if (mdfType == Operation.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Operation";
            return;
        }
        if (mdfType == PrimitiveType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "PrimitiveType";
            return;
        }
        if (mdfType == AliasType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "AliasType";
            return;
        }
        if (mdfType == EnumerationType.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "EnumerationType";
            return;
        }
        if (mdfType == Attribute.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Attribute";
            return;
        }
        if (mdfType == BehavioralFeature.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "BehavioralFeature";
            return;
        }
        if (mdfType == Association.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Association";
            return;
        }
        if (mdfType == Constant.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Constant";
            return;
        }
        if (mdfType == Feature.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Feature";
            return;
        }
        if (mdfType == Constraint.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Constraint";
            return;
        }
        if (mdfType == Tag.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Tag";
            return;
        }
        if (mdfType == Classifier.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Classifier";
            return;
        }
        if (mdfType == ModelElement.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "ModelElement";
            return;
        }
        if (mdfType == MofPackage.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Package";
            return;
        }
        if (mdfType == Import.class)
        {
            names[0] = "omg.org/mof.Model/1.3";
            names[1] = "Import";
            return;
        }
    }

    /**
     * Writes each string of the collection as its own field element wrapping an XMI.any element
     * that holds the text. Lists keep their order and duplicates. For example, the set {"b", "a"}
     * with name "Tag.values" gives two Tag.values elements, holding "a" and then "b".
     */
    @Override
    protected void processStringCollection(final String uri, final String name, final String qname,
                                           final Collection strings) throws SAXException
    {
        Collection coll = strings;
        // unordered collections are written sorted
        if (!(strings instanceof List))
        {
            // The TreeSet uses natural ordering, so values equal under compareTo collapse into
            // one, entries that are not mutually comparable make this copy throw a
            // ClassCastException, and a null entry throws a NullPointerException.
            coll = new TreeSet(strings);
        }
        for (final Iterator it = coll.iterator(); it.hasNext();)
        {
            // The name element is opened and closed once per value, not once around the whole
            // collection.
            createStartFieldElement(uri, name, qname);
            // XMI.any is written with an empty namespace URI, so it is an unprefixed element
            // inside the Model field element.
            createStartFieldElement("", "XMI.any", "XMI.any");

            Object content = it.next();
            // Rich text is reduced to its plain text, so any formatting it carries is not written.
            if (content instanceof MDFRichText)
                content = ((MDFRichText) content).getPlainText();
            // After that conversion the value must be a String; any other type fails this cast
            // with a ClassCastException.
            getDw().characters((String) content);

            createEndFieldElement("", "XMI.any", "XMI.any");
            createEndFieldElement(uri, name, qname);
        }
    }


    /**
     * Maps each MOF enumeration constant to its XMI label by identity, so it only works with the
     * shared singleton constants of these enum classes; an attribute kind gives its own label. Any other value, including a constant of
     * an enumeration type not listed here or null, throws a RuntimeException and aborts the write.
     * Callers such as processEnum and enumValueAsElement, fed by aggregation, direction, scope,
     * visibility, attributeKind and evaluationPolicy, therefore need every value they pass to
     * appear in this chain. Adding a new enum kind means adding its constants here.
     */
    @Override
    protected String getValueForEnum(Object value)
    {
        if (value == javax.jmi.model.VisibilityKindEnum.PUBLIC_VIS)
        {
            return "public_vis";
        } else if (value == javax.jmi.model.VisibilityKindEnum.PROTECTED_VIS)
        {
            return "protected_vis";
        } else if (value == javax.jmi.model.VisibilityKindEnum.PRIVATE_VIS)
        {
            return "private_vis";
        } else if (value == javax.jmi.model.ScopeKindEnum.INSTANCE_LEVEL)
        {
            return "instance_level";
        } else if (value == javax.jmi.model.ScopeKindEnum.CLASSIFIER_LEVEL)
        {
            return "classifier_level";
        } else if (value == javax.jmi.model.AggregationKindEnum.NONE)
        {
            return "none";
        } else if (value == javax.jmi.model.AggregationKindEnum.SHARED)
        {
            return "shared";
        } else if (value == javax.jmi.model.AggregationKindEnum.COMPOSITE)
        {
            return "composite";
        } else if (value == javax.jmi.model.DirectionKindEnum.IN_DIR)
        {
            return "in_dir";
        } else if (value == javax.jmi.model.DirectionKindEnum.OUT_DIR)
        {
            return "out_dir";
        } else if (value == javax.jmi.model.DirectionKindEnum.INOUT_DIR)
        {
            return "inout_dir";
        } else if (value == javax.jmi.model.DirectionKindEnum.RETURN_DIR)
        {
            return "return_dir";
        } else if (value == javax.jmi.model.EvaluationKindEnum.IMMEDIATE)
        {
            return "immediate";
        } else if (value == javax.jmi.model.EvaluationKindEnum.DEFERRED)
        {
            return "deferred";
        } else if (value instanceof javax.jmi.model.AttributeKindEnum)
        {
            return value.toString();
        } else
        {
            // For a null value the message reads "Enumeration constant: null", since string
            // concatenation renders null that way.
            throw new RuntimeException("Enumeration constant: " + value);
        }
    }

    /**
     * Writes a multiplicity as one field element containing four fields in fixed order: lower,
     * upper, isOrdered, isUnique. For lower 1, upper 1, not ordered and unique, that is
     * processField(1), processField(1), processField(false), processField(true) between the start
     * and end of the named element. A null multiplicityType fails with a NullPointerException
     * after createStartFieldElement has already been called.
     */
    protected void processStruct(String uri, String name, String qname,
                                 MultiplicityType multiplicityType) throws SAXException
    {
        createStartFieldElement(uri, name, qname);
        processField(multiplicityType.getLower());
        processField(multiplicityType.getUpper());
        processField(multiplicityType.isOrdered());
        processField(multiplicityType.isUnique());

        createEndFieldElement(uri, name, qname);
    }

    /**
     * Returns a new one-row table on each call; each row pairs a prefix with its namespace URI,
     * here "Model" with Model_NAMESPACE_URI, the same prefix used in the qualified field names
     * built above.
     */
    @Override
    protected String[][] forceNSInfo()
    {
        return
                new String[][]
                        {
                                {Model_NAMESPACE_PREFIX, Model_NAMESPACE_URI}
                        };
    }

    /**
     * Writes two empty header elements, XMI.model and XMI.metamodel, each with xmi.name and
     * xmi.version attributes taken from the package stored by write(MOFModelPackageImpl, String);
     * with no package stored it fails with a NullPointerException.
     */
    @Override
    protected void fillXMIHeader() throws SAXException
    {
        final AttributesImpl modelAttrs = new AttributesImpl();
        // AttributesImpl.addAttribute takes namespace URI, local name, qualified name, type and
        // value in that order, so the model name and version are the values here.
        modelAttrs.addAttribute("", "xmi.name", "xmi.name", "String", _mofModelPackage.mdfGetModelName());
        modelAttrs.addAttribute("", "xmi.version", "xmi.version", "String", _mofModelPackage.mdfGetModelVersion());
        // The start is followed at once by the end, so each header element carries attributes and
        // no content; the qualified name is passed as an empty string.
        getDw().startElement("", "XMI.model", "", modelAttrs);
        getDw().endElement("", "XMI.model", "");

        // The metamodel element mirrors the model element but reads the metamodel name and version
        // from the stored package.
        final AttributesImpl metamdfModelAttrs = new AttributesImpl();
        metamdfModelAttrs.addAttribute("", "xmi.name", "xmi.name", "String", _mofModelPackage.mdfGetMetaModelName());
        metamdfModelAttrs.addAttribute("", "xmi.version", "xmi.version", "String", _mofModelPackage.mdfGetMetaModelVersion());
        getDw().startElement("", "XMI.metamodel", "", metamdfModelAttrs);
        getDw().endElement("", "XMI.metamodel", "");
    }
}
