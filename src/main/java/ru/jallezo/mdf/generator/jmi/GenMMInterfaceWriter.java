/*
 * Writes the Java source of the interfaces and supporting code generated for a MOF metamodel. For
 * each attribute, reference and association end it emits a name constant, a static feature-info
 * descriptor, accessor and mutator declarations, and the expressions that generated bodies embed.
 * Methods that emit code append to the writer's output stream through the inherited line, sif/eif
 * and sblock/eblock helpers, so their call order is the order of the generated text, and every
 * opener must be matched by its closer. Model lookups and naming go through the static JMIUtil
 * _jmi, which every instance shares. Tag checks and lazy-feature decisions come from the inherited
 * _generator. Many helpers return expression strings instead of writing them, and callers splice
 * those strings into larger lines.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Parameter;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFMarkerAttributeInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl.MDFStructImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;

/**
 * Subclasses can change what is written by overriding the protected hooks, such as
 * generateAttrAccessor, generateAttrMutator, generateAttributeInfo, generateRelationInfo,
 * isOrdered and isUnique.
 */
public class GenMMInterfaceWriter extends GenMMWriter {
    /**
     * Fragments of generated source. The class names come from Class.getName, which gives the
     * binary name, so a nested class would appear with '$' rather than '.'.
     */
    public static final String PRIV_METH = "private static final Method ";
    public static final String REF_OBJECT = RefObject.class.getName();
    public static final String OBJECT = "Object";
    public static final String REF_CLASS = RefClass.class.getName();
    public static final String MOF_CLASS = MofClass.class.getName();
    public static final String ASC_END = AssociationEnd.class.getName();
    public static final String REF_PACKAGE = RefPackage.class.getName();
    public static final String MDF_CLASS = MDFClass.class.getName();
    public static final String MDF_PACKAGE = MDFPackage.class.getName();
    public static final String MDF_OBJECT = MDFObject.class.getName();
    public static final String PUB_FIN = "public final ";
    public static final String REF_STRUCT = RefStruct.class.getName();
    public static final String REF_ENUM = RefEnum.class.getName();
    public static final String MDF_STRUCT_IMPL = MDFStructImpl.class.getName();
    public static final String REF_ASSOCIATION = RefAssociation.class.getName();
    public static final String MDF_BASE_OBJECT_IMPL = MDFBaseObjectImpl.class.getName();
    /**
     * Unlike the constants above, this one uses getCanonicalName, the dotted form that is valid in
     * source code.
     */
    public static String MDF_SIZE_CALCULATION_UTIL = MDFSizeCalculationUtil.class.getCanonicalName();
    /**
     * A ready-made throws clause for generated method signatures that may raise NotFoundException.
     */
    public static final String THROWS_NOT_FOUND =
            "throws " + NotFoundException.class.getName();
    /**
     * Shared by every instance. The four-argument constructor assigns it, and the CommonState
     * constructor does not assign it here.
     */
    public static JMIUtil _jmi = null;

    public static final String FLAG_BLOCK_NAME = "_flagBlock";
    /**
     * Starts at 0. The static initializer below then sets it to 8, because static initializers run
     * in textual order after this field initializer.
     */
    public static int FLAG_BLOCK_SIZE = 0;

    static {
        FLAG_BLOCK_SIZE = 8;
    }

    /**
     * Prefix for constant names that relate to marker attributes.
     */
    protected static final String MARKER_ATTRIBUTE_PREFIX = "MARKER_ATTRIBUTE_";

    /**
     * Assigning _jmi here replaces the shared JMIUtil for every writer instance, not just this
     * one.
     */
    public GenMMInterfaceWriter(GenMM gmm, String packageName, String base, JMIUtil jmi)
            throws IOException {
        super(gmm, packageName, base);
        _jmi = jmi;
    }

    public GenMMInterfaceWriter(CommonState commonState) {
        super(commonState);
    }

    /**
     * A data type counts as inner when a MofClass declares it rather than a package.
     * dataTypePackage then resolves the package one level further out.
     */
    public boolean isDataTypeInner(DataType type) {
        return type.getContainer() instanceof MofClass;
    }

    /**
     * Scans the contents of the owning Association and returns the first AssociationEnd that is a
     * different object from end (identity comparison). For a normal two-ended association this is
     * the other end. If the association holds no other end, a RuntimeException stops generation.
     */
    public AssociationEnd oppositeEnd(AssociationEnd end) {
        Iterator i = ((Association) end.getContainer()).getContents().iterator();
        while (i.hasNext()) {
            Object next = i.next();
            if ((next instanceof AssociationEnd) && (next != end)) {
                return (AssociationEnd) next;
            }
        }

        throw new RuntimeException("bad model, association only with one end.");
    }

    /**
     * Both branches give the string overload of vname the name from _jmi.genName, so the variable
     * name depends only on that generated name.
     */
    public String vname(ModelElement modelElement) {
        if (modelElement instanceof AssociationEnd) {
            return vname(_jmi.genName(modelElement));
        } else {
            return vname(_jmi.genName(modelElement));
        }
    }

    /**
     * Chooses the read expression for a feature. A lazy attribute becomes
     * repository.getLazyFeature(constant, this-reference, initial value), passed through
     * convertObjectToExpression with autoboxing requested. A boxed primitive therefore stays an
     * Object expression, while struct, enum, String and similar types get a cast. A lazy reference
     * or end is delegated to lazyFeatureExpression. A non-lazy composite end yields the owner
     * field, and everything else yields the plain field name.
     */
    public String vnameValue(ModelElement modelElement)
            throws GGenException {
        if (modelElement instanceof TypedElement && _generator.isLazyFeature((TypedElement) modelElement)) {
            if (modelElement instanceof Attribute) {
                Attribute attribute = (Attribute) modelElement;
                // The initial value is passed to getLazyFeature as its last argument, giving the
                // repository a value to use for an unloaded feature.
                CharSequence initialValueRHS = GenMM.getInitialValueAsAssignmentRHS(attribute, attribute.getInitialValue(), _jmi, this);
                StringBuilder getFeatureExpression = new StringBuilder();
                getFeatureExpression.append("repository.getLazyFeature(");
                getFeatureExpression.append(NameUtil.getConstantName(attribute.getName()));
                getFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
                getFeatureExpression.append(initialValueRHS);
                getFeatureExpression.append(")");
                return convertObjectToExpression(attribute.getType(), getFeatureExpression.toString(), true);
            } else if (modelElement instanceof Reference) {
                return lazyFeatureExpression(((Reference) modelElement).getReferencedEnd());
            } else if (modelElement instanceof AssociationEnd) {
                return lazyFeatureExpression((AssociationEnd) modelElement);
            }
        } else if (modelElement instanceof AssociationEnd && isComposite((AssociationEnd) modelElement)) {
            return "_mdfElementOwner";
        } else {
            return vname(modelElement);
        }
        // Reached only by a lazy typed element that is none of Attribute, Reference or
        // AssociationEnd. It falls back to the field name.
        return vname(modelElement);
    }

    /**
     * Builds the lazy read expression for an end. A single-valued end takes two arguments: the
     * end's name constant and the this-reference. A multi-valued end takes the this-reference, the
     * opposite end's type-of flag, this end's collection id and name constant, then uniqueness and
     * the opposite end's composite flag. If the opposite end is navigable, its collection id and
     * qualified name constant are inserted before those last two flags.
     */
    private String lazyFeatureExpression(AssociationEnd end) {
        if (_jmi.isMulti(end)) {
            StringBuilder getFeatureExpression = new StringBuilder();
            getFeatureExpression.append("repository.getLazyFeature(");
            // The opposite end is taken from _jmi rather than from this class's own oppositeEnd
            // helper.
            AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
            boolean isTypeOf = isTypeOf(oppositeEnd);
            getFeatureExpression.append(genGetReferenceObjectForTimeSlice("this") + ", " + isTypeOf + ", ");
            if (oppositeEnd.isNavigable()) {
                String oppositeFunctionName = _jmi.genName(oppositeEnd);
                String oppositeCollectionId = _jmi.genCollectionId(oppositeEnd);
                // The opposite end's name constant is qualified with the package path and
                // interface name of end's type.
                String packagePath = _jmi.getPackagePath(end.getType().getContainer());
                String oppositeInterfaceName = _jmi.nameOfInterface(end.getType());
                String reference = packagePath + "." + oppositeInterfaceName;

                getFeatureExpression.append(_jmi.genCollectionId(end)  + ", " + NameUtil.getConstantName(_jmi.getName(end)) + ", " +
                                                     oppositeCollectionId + ", " + reference + "." + NameUtil.getConstantName(_jmi.getName(oppositeEnd)) +
                                                     ", " + isUnique(end) + ", " + isComposite(oppositeEnd));
            } else {
                getFeatureExpression.append(_jmi.genCollectionId(end) + ", " + NameUtil.getConstantName(_jmi.getName(end)) +
                                                     ", " + isUnique(end) + ", " + isComposite(oppositeEnd));
            }
            getFeatureExpression.append(")");
            return getFeatureExpression.toString();
        } else {
            StringBuilder getFeatureExpression = new StringBuilder();
            getFeatureExpression.append("repository.getLazyFeature(");
            getFeatureExpression.append(NameUtil.getConstantName(end.getName()));
            getFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this"));
            getFeatureExpression.append(")");
            return getFeatureExpression.toString();
        }
    }

    /**
     * Like vnameValue, but a lazy multi-valued end uses getLazyValueOfMultiFeature, whose name
     * indicates the stored value rather than the wrapping feature. A composite end yields the
     * owner field only while isCurrentParentRole accepts this end's constant, and null otherwise.
     * Every other end reads its plain field.
     */
    public String vnameInternalValue(AssociationEnd end) {
        if (_generator.isLazyFeature(end)) {
            StringBuilder getFeatureExpression = new StringBuilder();
            if (_jmi.isMulti(end)) {
                getFeatureExpression.append("repository.getLazyValueOfMultiFeature(");
            } else {
                getFeatureExpression.append("repository.getLazyFeature(");
            }
            getFeatureExpression.append(NameUtil.getConstantName(end.getName()));
            getFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this"));
            getFeatureExpression.append(")");
            return getFeatureExpression.toString();
        } else if (isComposite(end)) {
            return "(isCurrentParentRole(" + NameUtil.getConstantName(_jmi.getName(end)) + ") ? _mdfElementOwner : null)";
        }
        return vname(end);
    }

    /**
     * A single setLazyFeature call replaces one value, so multi-valued ends are rejected with a
     * GGenException that names the end and its class. Example result:
     * repository.setLazyFeature(constant, this,rhs).
     */
    private String setLazyFeatureExpression(AssociationEnd end, String rhs)
            throws GGenException {
        if (_jmi.isMulti(end)) {
            throw new GGenException("Cannot generate assignment-expression for multiple associatione end \"" + end.getName()
                                                    + "\" of meta-class \"" + end.getType().getName() + "\"");
        }
        StringBuilder setFeatureExpression = new StringBuilder();
        setFeatureExpression.append("repository.setLazyFeature(");
        setFeatureExpression.append(NameUtil.getConstantName(end.getName()));
        setFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this") + ",");
        setFeatureExpression.append(rhs);
        setFeatureExpression.append(")");
        return setFeatureExpression.toString();
    }

    /**
     * Chooses the write expression for a feature. A lazy attribute becomes
     * setLazyFeature(constant, this-reference, rhs, initial value). A lazy reference or end goes
     * through setLazyFeatureExpression, which rejects multi-valued ends. A non-lazy composite end
     * becomes an mdfSetElementOwner call, because the owner is stored through the element-owner
     * mechanism and not in a field. Anything else is a plain "name = rhs" assignment.
     */
    public String vnameAssignment(ModelElement modelElement, String rhs, boolean isInternalValue)
            throws GGenException {
        if (modelElement instanceof TypedElement && _generator.isLazyFeature((TypedElement) modelElement)) {
            if (modelElement instanceof Attribute) {
                Attribute attribute = (Attribute) modelElement;
                CharSequence initialValueRHS = GenMM.getInitialValueAsAssignmentRHS(attribute, attribute.getInitialValue(), _jmi, this);
                StringBuilder setFeatureExpression = new StringBuilder();
                setFeatureExpression.append("repository.setLazyFeature(");
                setFeatureExpression.append(NameUtil.getConstantName(attribute.getName()));
                setFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
                setFeatureExpression.append(rhs);
                setFeatureExpression.append(",");
                setFeatureExpression.append(initialValueRHS);
                setFeatureExpression.append(")");
                return setFeatureExpression.toString();
            } else if (modelElement instanceof Reference) {
                return setLazyFeatureExpression(((Reference) modelElement).getReferencedEnd(), rhs);
            } else if (modelElement instanceof AssociationEnd) {
                return setLazyFeatureExpression((AssociationEnd) modelElement, rhs);
            }
        } else {
            if (modelElement instanceof AssociationEnd && isComposite((AssociationEnd) modelElement)) {
                AssociationEnd end = (AssociationEnd) modelElement;
                AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
                // The relation info is looked up with the opposite end first and this end second.
                return "mdfSetElementOwner(" + rhs + "," + _jmi.getRelationInfoFullyQualified(oppositeEnd, end) + ")";
            }
        }
        return vname(modelElement) + " = " + rhs;
    }

    /**
     * Unlike vnameAssignment, this writes complete statements. Each branch is wrapped in
     * openCheckAccessGuard and closeCheckAccessGuard, so access checking is switched off while the
     * generated assignment runs and restored afterwards.
     */
    public void vnameAssociationAssignmentWithProxy(AssociationEnd end, String rhsvalue)
            throws GGenException {
        if (_generator.isLazyFeature(end)) {
            if (end instanceof Attribute) {
                Attribute attribute = (Attribute) end;
                CharSequence initialValueRHS = GenMM.getInitialValueAsAssignmentRHS(attribute, attribute.getInitialValue(), _jmi, this);
                StringBuilder setFeatureExpression = new StringBuilder();
                setFeatureExpression.append("repository.setLazyFeature(");
                setFeatureExpression.append(NameUtil.getConstantName(attribute.getName()));
                setFeatureExpression.append(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
                setFeatureExpression.append(rhsvalue);
                setFeatureExpression.append(",");
                setFeatureExpression.append(initialValueRHS);
                setFeatureExpression.append(");");
                openCheckAccessGuard();
                line(setFeatureExpression.toString());
                closeCheckAccessGuard();
            } else if (end instanceof Reference) {
                openCheckAccessGuard();
                line(setLazyFeatureExpression(((Reference) end).getReferencedEnd(), rhsvalue) + ";");
                closeCheckAccessGuard();
            } else { // AssociationEnd
                openCheckAccessGuard();
                line(setLazyFeatureExpression(end, rhsvalue) + ";");
                closeCheckAccessGuard();
            }
        } else {
            if (isComposite(end)) {
                AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
                openCheckAccessGuard();
                line("mdfSetElementOwner(" + rhsvalue + "," + _jmi.getRelationInfoFullyQualified(oppositeEnd, end) + ");");
                closeCheckAccessGuard();
            } else {
                // When the opposite end is the composite (owner) side, the generated code first
                // calls the opposite end's ref method on rhs, cast to its implementation type, so
                // the owner records this object. Only then is the local field assigned.
                AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
                if (isComposite(oppositeEnd)) {
                    openCheckAccessGuard();
                    line("((" + _jmi.implType(end.getType()) + ") " + rhsvalue + ")." +
                         _jmi.ref(_jmi.genName(oppositeEnd), "this") + ";");
                    line(vname(end) + " = " + rhsvalue + ";");
                    closeCheckAccessGuard();
                } else {
                    openCheckAccessGuard();
                    line(vname(end) + " = " + rhsvalue + ";");
                    closeCheckAccessGuard();
                }
            }
        }
    }

    /**
     * Emits code that saves the repository's check-access flag into a local named
     * currentCheckAccess, clears the flag and opens a try block. closeCheckAccessGuard must follow
     * to close the try and restore the flag in a finally clause. Because the local name is fixed,
     * two guards cannot be nested in one generated scope: Java rejects a local redeclared inside
     * its own scope.
     */
    private void openCheckAccessGuard()
    {
        line("boolean currentCheckAccess = this.mdfGetOutermostPackage().isCheckAccess();");
        line("this.mdfGetOutermostPackage().setCheckAccess(false);");
        line("try");
        sblock();
    }

    private void closeCheckAccessGuard()
    {
        eblock();
        line("finally");
        sblock();
        line("this.mdfGetOutermostPackage().setCheckAccess(currentCheckAccess);");
        eblock();
    }

    /**
     * Emits a guard that makes the generated method throw NullPointerException when the given
     * expression is null.
     */
    public void nullPointerExceptionControl(String value) {
        sif(value + " == null");
        line("throw new NullPointerException();");
        eif();
    }

    /**
     * Emits an early "return elseLine" when value is not an MDFObject. instanceof is false for
     * null, so a null value also takes that return.
     */
    public void mdfInstance(String value, String elseLine) {
        sif("!(" + value + " instanceof " + MDFObject.class.getCanonicalName() + ")");
        line("return " + elseLine + ";");
        eif();
    }

    /**
     * Checks the end's upper bound at generation time. An upper bound of 0 makes the model illegal
     * and throws. A positive bound emits a runtime checkUpperBounds call with that limit, for
     * example p.checkUpperBounds(5, m). A negative bound emits nothing, since JMI uses -1 to mean
     * unbounded.
     */
    public void upperBoundsControl(AssociationEnd end, String p, String methodName) {
        int upper = end.getMultiplicity().getUpper();
        if (upper == 0) {
            throw new JMIIllegalModelException("illegal upper-bounds 0 for " + _jmi.implType(end.getType()));
        } else if (upper > 0) {
            line(p + ".checkUpperBounds(" + upper + ", " + methodName + ");");
        }
    }

    /**
     * Prefers the name of the primary reference that navigates to end. Without one, it qualifies
     * the end's name with the association's type, giving for example AssocType.endName.
     */
    public String getRefName(AssociationEnd end) {
        Reference roleReference = _jmi.primaryReferenceTo(end);
        if (roleReference != null) {
            return getName(roleReference);
        } else {
            return _jmi.type((Association) end.getContainer()) + "." + getName(end);
        }
    }

    /**
     * With a primary reference, returns the owning class's fully qualified name joined to the
     * reference name. Otherwise it returns null, and logs a warning only if the end is navigable.
     * Callers must be ready for null.
     */
    public String getRefNameFullyQualified(AssociationEnd end) {
        Reference roleReference = _jmi.primaryReferenceTo(end);
        if (roleReference != null) {
            MofClass c = (MofClass) roleReference.getContainer();
            String qualifiedName = _jmi.getFullyQualifiedName(c);
            return qualifiedName + "." + getName(roleReference);
        } else {
            if (end.isNavigable()) {
                String str = "in association:" + _jmi.type((Association) end.getContainer()) +
                                     " AssociationEnd:" + getName(end) + " has no reference.";
                Log.warning("no role on associationEnd: " + str, new Object[0]);
            }
            return null;
        }
    }

    /**
     * Dispatches by kind because each kind exposes its own getMultiplicity. StructuralFeature
     * covers Attribute and Reference. Any other typed element throws.
     */
    public boolean isOrdered(TypedElement typedElement) {
        if (typedElement instanceof AssociationEnd) {
            return isOrdered(((AssociationEnd) typedElement).getMultiplicity());
        } else if (typedElement instanceof StructuralFeature) {
            return isOrdered(((StructuralFeature) typedElement).getMultiplicity());
        } else if (typedElement instanceof Parameter) {
            return isOrdered(((Parameter) typedElement).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Hook that reads the ordered flag, so subclasses can change ordering rules in one place.
     */
    protected boolean isOrdered(MultiplicityType multiplicityType) {
        return multiplicityType.isOrdered();
    }

    /**
     * Unlike isOrdered, this has no Parameter branch, so parameters throw here.
     */
    public boolean isUnique(TypedElement typedElement) {
        if (typedElement instanceof StructuralFeature) {
            return isUnique(((StructuralFeature) typedElement).getMultiplicity());
        } else if (typedElement instanceof AssociationEnd) {
            return isUnique(((AssociationEnd) typedElement).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
    }

    protected boolean isUnique(MultiplicityType multiplicityType) {
        return multiplicityType.isUnique();
    }

    protected boolean isChangeable(StructuralFeature fieldStructuralFeature) {
        return fieldStructuralFeature.isChangeable();
    }

    /**
     * Generates the interface members of one attribute in a fixed order. An untyped attribute
     * aborts with its name and XMI id. The name constant comes first, because the info descriptor
     * written next refers to it by name, and Java forbids forward references by simple name in
     * static initializers. Then come the accessor, the mutator and an optional unit accessor.
     */
    public void generateAttribute(Attribute a) throws GGenException {
        Classifier type = a.getType();
        if (type == null) {
            String message = MessageFormat.format("Untyped Attribute {0} with XMIID {1}", new Object[] {a.getName(), a.getXMIID()});
            throw new GGenException(message);
        }

        MultiplicityType mult = a.getMultiplicity();
        // Inner data types, declared in the attribute's own class, get a type name from
        // typeInnerDataType instead of the usual type lookup.
        String tString = isInnerDataType(a) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type);

        if (NameUtil.isDigit(a.getName().charAt(0))) {
            // не генерим константу с именем атрибута, которое начинается с цифры
        } else {
            line("public static final String " + NameUtil.getConstantName(a.getName()) + " = \"" + a.getName() + "\";");
        }

        generateAttributeInfo(a);

        generateAttrAccessor(a, mult, tString);
        generateAttrMutator(a, mult, tString);
        generateUnitAccessor(a);
    }

    /**
     * Uses the first tag whose id is "unit"; the tag's values are not read. If such a tag exists,
     * it declares an abstract unitOf<Name>() method returning String, preceded by a marker comment
     * naming the generating method.
     */
    private void generateUnitAccessor(Attribute a) {
        Tag unitTag = null;
        for (Tag tag : a.getTag()) {
            if ("unit".equals(tag.getTagId())) {
                unitTag = tag;
                break;
            }
        }
        if (unitTag != null) {
            line("// generated by " + this.getClass().getSimpleName() + "#generateUnitAccessor");
            line("public String unitOf" + NameUtil.uname(a.getName()) + "();");
        }
    }

    /**
     * True only when the attribute's type is a DataType in the attribute's own container, that is,
     * declared inside the same class. It differs from isDataTypeInner, which accepts a data type
     * nested in any class.
     */
    public final boolean isInnerDataType(Attribute a) {
        Classifier type = ((StructuralFeature) a).getType();
        if ((type instanceof DataType) &&
                    (type.getContainer() == ((ModelElement) a).getContainer())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the name constant, the relation info and the interface members of a reference. With
     * an upper bound of 1, it writes a getter, plus a setter only if the referenced end is
     * changeable. For a multi-valued reference, it writes a collection getter built from the
     * referenced end's multiplicity. Any other multiplicity aborts with the name and both bounds.
     */
    public void generateReference(Reference reference) {
        MultiplicityType mult = reference.getMultiplicity();
        AssociationEnd referencedEnd = reference.getReferencedEnd();

        Classifier type = referencedEnd.getType();
        String tString = _jmi.type(type);

        if (NameUtil.isDigit(reference.getName().charAt(0))) {
            // не генерим константу с именем рефернса, которое начинается с цифры
        } else {
            line("public static final String " + NameUtil.getConstantName(reference.getName()) + " = \"" + reference.getName() + "\";");
        }
        generateRelationInfo(reference);

        if (mult.getUpper() == 1) {
            writeComment(reference);
            line("public " + tString + " " + _jmi.accessor(reference) + ";");

            if (referencedEnd.isChangeable()) {
                writeComment(reference);
                line("public void " + _jmi.setterName(getName(reference)) + "(" + tString + " newValue);");
            }
        } else if (_jmi.isMultiple(reference)) {
            MofClass owner = (MofClass) reference.getContainer();
            String comment = "";
            // If any ancestor already declares a reference with this name, the "//" prefix turns
            // the emitted getter into a Java line comment, so the generated interface inherits the
            // ancestor's declaration rather than redeclaring it. A warning is logged as well.
            if (hasReferenceInSupertypes(owner.getSupertypes(), reference.getName())) {
                comment = "// (defined in super-class) ";
                Log.warning("Reference {0} already exists in super-class.", new Object[] {reference.getName()});
            }

            AssociationEnd refcorresponds = reference.getReferencedEnd();
            MultiplicityType refmul = refcorresponds.getMultiplicity();
            String collectionType = _jmi.javaCollectionInterface(tString, refmul);
            writeComment(reference);
            line(comment + "public " + collectionType + " " + _jmi.accessor(reference) + ";");
        } else {
            throw new RuntimeException("r.getName() == " + reference.getName() +
                                               "; lower = " + mult.getLower() +
                                               ";  upper = " + mult.getUpper());
        }
    }

    /**
     * Encodes a reference's relation as a bit mask. Flags for the referenced (target) end come
     * first, then flags for the opposite (source) end, then association-level tags. Each flag set
     * is also appended to a human-readable comment line. The result is one public static final
     * MDFRelationInfo declaration built with those constructor arguments.
     */
    protected void generateRelationInfo(Reference reference) {
        AssociationEnd targetEnd = reference.getReferencedEnd();
        AssociationEnd sourceEnd = _jmi.oppositeEnd(targetEnd);

        int flagCodeMask = 0;
        StringBuilder comment = new StringBuilder();
        if (_jmi.isMulti(targetEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_MULTIPLE;
            appendFlag(comment, "TO_TARGET_IS_MULTIPLE");
        }
        if (_jmi.isOrdered(targetEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_ORDERED;
            appendFlag(comment, "TO_TARGET_IS_ORDERED");
        }
        if (_generator.hasTag(targetEnd, MDFTag.REQUIRES_SHARED_LOCK)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_REQUIRES_SHARED_LOCK;
            appendFlag(comment, "TO_TARGET_IS_REQUIRES_SHARED_LOCK");
        }
        if (isComposite(targetEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_COMPOSITE;
            appendFlag(comment, "TO_TARGET_IS_COMPOSITE");
        }
        if (_generator.hasTag(targetEnd, MDFTag.TYPE_OF)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_TYPE_OF;
            appendFlag(comment, "TO_TARGET_IS_TYPE_OF");
            // The complex-type flag is considered only for type-of ends. The cast assumes the
            // end's type is a MofClass.
            if (isComplexType((MofClass) targetEnd.getType())) {
                flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_COMPLEX_TYPE;
                appendFlag(comment, "TO_TARGET_IS_COMPLEX_TYPE");
            }
        }
        if (_generator.hasTag(targetEnd, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_IGNORE_LOCK;
            appendFlag(comment, "TO_TARGET_IS_IGNORE_LOCK");
        }
        // A relation tagged as order-relevant but not ordered is logged as an error, yet the flag
        // is still set and generation continues.
        if (_generator.hasTag(targetEnd, MDFTag.IS_ORDER_RELEVANT)) {
            if (!_jmi.isOrdered(targetEnd)) {
                Log.errorMessage("Relation is tagged IS_ORDER_RELEVANT but is not set as ORDERED! {0}.{1}",
                        new Object[] {sourceEnd.getType().getName(), targetEnd.getName()});
            }
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_ORDER_RELEVANT;
            appendFlag(comment, "TO_TARGET_IS_ORDER_RELEVANT");
        }
        if (_generator.hasTag(targetEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE)) {
            flagCodeMask |= MDFRelationInfo.TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE;
            appendFlag(comment, "TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE");
        }

        if (_jmi.isMulti(sourceEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_MULTIPLE;
            appendFlag(comment, "TO_SOURCE_IS_MULTIPLE");
        }
        if (_jmi.isOrdered(sourceEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_ORDERED;
            appendFlag(comment, "TO_SOURCE_IS_ORDERED");
        }
        if (_generator.hasTag(sourceEnd, MDFTag.REQUIRES_SHARED_LOCK)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_REQUIRES_SHARED_LOCK;
            appendFlag(comment, "TO_SOURCE_IS_REQUIRES_SHARED_LOCK");
        }
        if (isComposite(sourceEnd)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_COMPOSITE;
            appendFlag(comment, "TO_SOURCE_IS_COMPOSITE");
        }
        if (_generator.hasTag(sourceEnd, MDFTag.TYPE_OF)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_TYPE_OF;
            appendFlag(comment, "TO_SOURCE_IS_TYPE_OF");
            if (isComplexType((MofClass) sourceEnd.getType())) {
                flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_COMPLEX_TYPE;
                appendFlag(comment, "SOURCE_IS_COMPLEX_TYPE");
            }
        }
        if (_generator.hasTag(sourceEnd, MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_IGNORE_LOCK;
            appendFlag(comment, "TO_SOURCE_IS_IGNORE_LOCK");
        }
        if (_generator.hasTag(sourceEnd, MDFTag.IS_ORDER_RELEVANT)) {
            if (!_jmi.isOrdered(sourceEnd)) {
                Log.errorMessage("Relation is tagged IS_ORDER_RELEVANT but is not set as ORDERED! {0}.{1}",
                        new Object[] {targetEnd.getType().getName(), sourceEnd.getName()});
            }
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_ORDER_RELEVANT;
            appendFlag(comment, "TO_SOURCE_IS_ORDER_RELEVANT");
        }

        // These two tags are read from the association that contains both ends, not from either
        // end.
        if (_generator.hasTag(sourceEnd.getContainer(), MDFTag.STRUCTURED_SYNC)) {
            flagCodeMask |= MDFRelationInfo.RELATION_IS_STRUCTURED_SYNC;
            appendFlag(comment, "RELATION_IS_STRUCTURED_SYNC");
        }

        if (_generator.hasTag(sourceEnd.getContainer(), MDFTag.IGNORE_ON_CLIENT_COMMIT)) {
            flagCodeMask |= MDFRelationInfo.IS_IGNORE_ON_CLIENT_COMMIT;
            appendFlag(comment, "IS_IGNORE_ON_CLIENT_COMMIT");
        }

        if (_generator.hasTag(sourceEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE)) {
            flagCodeMask |= MDFRelationInfo.TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE;
            appendFlag(comment, "TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE");
        }

        // The opposite role name is always appended, so the comment line is never empty. Example:
        // "TO_TARGET_IS_MULTIPLE; TO_TARGET_IS_ORDERED; OppositeRoleName: owner".
        appendFlag(comment, "OppositeRoleName: " + _jmi.getName(sourceEnd));

        line("//" + comment);

        // Constructor arguments, in order: the target end's name constant, the quoted MOF package
        // path of the source type, the mask as a decimal literal, the marker-info array or the
        // literal null, and the target type's class literal.
        StringBuilder constructorArgs = new StringBuilder();
        constructorArgs.append(NameUtil.getConstantName(getName(targetEnd))).append(",");
        constructorArgs.append('\"').append(MDFObjectUtil.getMofPackagePath(sourceEnd.getType())).append("\",");
        constructorArgs.append(flagCodeMask).append(",");
        constructorArgs.append(markerAttributeInfoArray(targetEnd)).append(",");
        constructorArgs.append(_jmi.type(targetEnd.getType())).append(".class");

        String relationInfoExpr = "public static final " + MDFRelationInfo.class.getCanonicalName() + " " + _jmi.getRelationInfoConstant(reference.getName());
        relationInfoExpr += " = " + "new " + MDFRelationInfo.class.getCanonicalName() +
                                    "(" + constructorArgs + ")";
        // An anonymous subclass overrides getOppositeRelationInfo to return the opposite end's
        // relation-info constant. Resolving it when the method is called, rather than passing it
        // to the constructor, means the two constants that refer to each other need not be
        // initialized in any particular order.
        relationInfoExpr += " {";
        {
            relationInfoExpr += "public " + MDFRelationInfo.class.getCanonicalName() +
                                        " getOppositeRelationInfo() {";
            {
                relationInfoExpr += "return " + _jmi.getRelationInfoFullyQualified(targetEnd, sourceEnd) + ";";
            }
            relationInfoExpr += "}";
        }
        relationInfoExpr += "}";
        relationInfoExpr += ";";
        line(relationInfoExpr);
    }

    /**
     * getAllSuperTypes includes cls itself, so a COMPLEX_TYPE tag on the class or on any ancestor
     * qualifies.
     */
    private boolean isComplexType(MofClass cls) {
        for (MofClass superCls : getAllSuperTypes(cls, null)) {
            if (_generator.hasTag(superCls, MDFTag.COMPLEX_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the attribute-info descriptor. The attribute kind is encoded as a small number from 0
     * to 6, or 7 when no kind is set, and the read-only and volatile flags are ORed onto it.
     * Example: a volatile CONFIGURATION_ATTRIBUTE gives 1 | IS_VOLATILE. A kind that matches none
     * of the branches leaves the code at 0 with no label in the comment.
     */
    protected void generateAttributeInfo(Attribute a) throws GGenException {
        int flagCodeMask = 0;
        StringBuilder comment = new StringBuilder();

        AttributeKind atk = a.getAttributeKind();
        if (atk == null) {
            // no attribute kind set
            flagCodeMask = 7;
        } else if (atk == AttributeKindEnum.VERSION_ATTRIBUTE) {
            appendFlag(comment, "VERSION_ATTRIBUTE");
            flagCodeMask = 0;
        } else if (atk == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
            appendFlag(comment, "CONFIGURATION_ATTRIBUTE");
            flagCodeMask = 1;
        } else if (atk == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
            appendFlag(comment, "NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE");
            flagCodeMask = 2;
        } else if (atk == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE) {
            appendFlag(comment, "NON_FINALIZABLE_VERSION_ATTRIBUTE");
            flagCodeMask = 3;
        } else if (atk == AttributeKindEnum.UUID_ATTRIBUTE) {
            appendFlag(comment, "UUID_ATTRIBUTE");
            flagCodeMask = 4;
        } else if (atk == AttributeKindEnum.XMIID_ATTRIBUTE) {
            appendFlag(comment, "XMIID_ATTRIBUTE");
            flagCodeMask = 5;
        } else if (atk == AttributeKindEnum.ELEMENT_ATTRIBUTE) {
            appendFlag(comment, "ELEMENT_ATTRIBUTE");
            flagCodeMask = 6;
        }

        if (_generator.hasTag(a, MDFTag.IS_READ_ONLY)) {
            appendFlag(comment, "IS_READONLY");
            flagCodeMask |= MDFAttributeInfo.IS_READONLY;
        }

        if (a.isVolatile()) {
            appendFlag(comment, "IS_VOLATILE");
            flagCodeMask |= MDFAttributeInfo.IS_VOLATILE;
        }

        line("//" + comment.toString());

        // The argument list is shared by both declaration forms below. Marker attributes append
        // one more argument, the qualified constant of the parsed marker tag.
        String markerAttributeInfoArray = markerAttributeInfoArray(a);

        StringBuilder baseArgs = new StringBuilder();
        baseArgs.append(flagCodeMask).append(",");
        baseArgs.append(NameUtil.getConstantName(a.getName())).append(",");
        baseArgs.append('\"').append(MDFObjectUtil.getMofPackagePath(a.getContainer())).append("\",");
        baseArgs.append(markerAttributeInfoArray).append(",");
        baseArgs.append(_jmi.type(a.getType())).append(".class");

        Tag markerAttributeTag = _generator.getTag(a, MDFTag.MARKER_ATTRIBUTE);
        // An attribute tagged as a marker gets an anonymous MDFMarkerAttributeInfo. Its
        // getMarkedFeatureInfo returns the info constant of the attribute it marks, so the link
        // between the two attributes is available at runtime.
        if (markerAttributeTag != null) {
            String markedAttributeConstant = _jmi.getMarkedAttributeConstant(a);
            GenMarkerAttributeTag parsedMarkerAttributeTag = MofMarkerAttributeTagParser.parseTag(markerAttributeTag);
            StringBuilder constructorArgs = new StringBuilder(baseArgs);
            constructorArgs.append(",");
            constructorArgs.append(_jmi.getMarkerAttributeTagConstanfFullyQualified(parsedMarkerAttributeTag));

            String declaration = "public static final " + MDFMarkerAttributeInfo.class.getCanonicalName() + " " + _jmi.getAttributeInfoConstant(a);
            declaration += " = " + "new " + MDFMarkerAttributeInfo.class.getCanonicalName() + "(" + constructorArgs + "){ ";
            declaration += "public " + MDFFeatureInfo.class.getCanonicalName() + " getMarkedFeatureInfo() { return " + markedAttributeConstant + ";}";
            declaration += "};";
            line(declaration);
        } else {
            line("public static final " + MDFAttributeInfo.class.getCanonicalName() + " " + _jmi.getAttributeInfoConstant(a) + " = new " +
                         MDFAttributeInfo.class.getCanonicalName() + "(" + baseArgs + ");");
        }
    }

    /**
     * Returns the literal "null" when the element has no marker tags, and otherwise an array
     * initializer of info constants, in the order the set iterates. Each constant is named from
     * the element's raw name plus the tag's marker. Example: element "price" with markers "A" and
     * "B" gives new ...MDFMarkerAttributeInfo[]{<info const of priceA>,<info const of priceB>}.
     */
    private String markerAttributeInfoArray(ModelElement modelElement) {
        Set<GenMarkerAttributeTag<Tag>> allAttrib = _generator.getMarkerAttributeTagsForModelElement(modelElement);
        String dy = "null";
        if ((allAttrib == null) || allAttrib.isEmpty()) {
            return dy;
        } else {
            dy = "new " + MDFMarkerAttributeInfo.class.getCanonicalName() + "[]{";
            int i = 0;
            for (GenMarkerAttributeTag markerAttributeTag : allAttrib) {
                dy += _jmi.getAttributeInfoConstant(modelElement.getName() + markerAttributeTag.getMarker());
                // The counter adds a comma after every entry except the last, so the initializer
                // has no trailing comma.
                if (++i < allAttrib.size()) {
                    dy += ",";
                }
            }
            dy += "}";
        }
        return dy;
    }

    /**
     * Writes one if statement per class, comparing that class's name to paramName and returning
     * true on a match, then a final "return false". These lines go straight to the output through
     * sif, line and eif.
     */
    private String generateNameMatchMethod(String paramName, Set<MofClass> classList) {
        StringBuffer buf = new StringBuffer();
        for (MofClass cls : classList) {
            sif("\"" + cls.getName() + "\".equals(" + paramName + ")");
            line("return true;");
            eif();
        }
        line("return false;");
        return buf.toString();
    }

    /**
     * Separates entries with "; ", so appending "A" and then "B" gives "A; B".
     */
    private void appendFlag(StringBuilder comment, String flagName) {
        if (comment.length() != 0) {
            comment.append("; ");
        }
        comment.append(flagName);
    }

    /**
     * Searches depth-first through every ancestor, checking each supertype's own contents before
     * recursing into its supertypes. It returns on the first name match. Recursion ends because
     * MOF generalization hierarchies are acyclic.
     */
    private boolean hasReferenceInSupertypes(List<MofClass> superTypes, String name) {
        for (MofClass superType : superTypes) {
            for (Object o : superType.getContents()) {
                if (o instanceof Reference) {
                    Reference ref = (Reference) o;
                    if (name.equals(ref.getName())) {
                        return true;
                    }
                }
            }
            if (hasReferenceInSupertypes(superType.getSupertypes(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits a method body that throws a RuntimeException when called, for members the generated
     * class does not implement.
     */
    public void block() {
        sblock();
        line("throw new RuntimeException(\" !!! NOT IMPLEMENTED !!!\");");
        eblock();
    }

    /**
     * Emits the single constructor of a generated class. It takes the outermost package
     * implementation and passes it to super.
     */
    public void generateConstructors(ModelElement klass, String postfix) {
        line("public " + _jmi.nameOfClass(name(klass), postfix) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
        sblock();
        line("super(r);");
        eblock();
    }

    /**
     * The two options are evaluated now and written as boolean literals. Reusable container
     * support is enabled only when container support is generated and also enabled for the
     * outermost package.
     */
    public void generateConstructorsForOutermostPackage(ModelElement klass, String postfix) {
        line("public " + _jmi.nameOfClass(name(klass), postfix) + "(" + MDFOutermostPackageImpl.class.getName() + " r)");
        sblock();
        line("super(r);");
        line("setResuableContainerSupport(" + (_jmi.isGenerateContainerSupport()
                     && _jmi.isContainerSupportInOutermostEnabled()) + ");");
        line("_isRightsManagementInitiallyEnabled = " + _jmi.isAuthorityCheckEnabled() + ";");
        eblock();
    }

    /**
     * Writes the buffer as one line and then empties it, so the caller can reuse the same buffer
     * for the next line.
     */
    public void line(StringBuffer b) {
        line(b.toString());
        clearBuf(b);
    }

    public void clearBuf(StringBuffer b) {
        b.delete(0, b.length());
    }

    /**
     * Returns a fresh ArrayList, so callers such as extendedClass can remove entries without
     * changing the model's own supertype list.
     */
    public List<MofClass> superTypes(Classifier classifier) {
        return new ArrayList<MofClass>(classifier.getSupertypes());
    }

    /**
     * Only StructureType data types have fields. Any other data type throws.
     */
    public List<StructureField> fields(DataType type) {
        if (type instanceof StructureType) {
            return getFields((StructureType) type);
        } else {
            throw new RuntimeException("data type isn't struct. " + type);
        }
    }
    /**
     * A class type goes through _jmi.type. A data type is qualified by dataTypePackage, which goes
     * one level further out for types nested in a class. Any other classifier throws.
     */
    public String type(Classifier classifier) {
        if (classifier instanceof MofClass) {
            return _jmi.type(classifier);
        } else if (classifier instanceof DataType) {
            DataType dataType = (DataType) classifier;
            return dataTypePackage(dataType) + "." + nameOfInterface(dataType);
        } else {
            throw new RuntimeException(
                    "associations until don't support: " + classifier);
        }
    }

    /**
     * Empty hook for subclasses that generate reflective feature methods.
     */
    public void refFeaturedMethods(MofClass klass) {
    }

    /**
     * Builds the qualified name of the generated class proxy: the container's class package joined
     * to the class name with the postfix "Class".
     */
    protected String utilQualifiedProxyName(MofClass cls) {
        StringBuffer b = new StringBuffer();
        b.append(_jmi.javaClassPackage(cls.getContainer()));
        b.append(".");
        b.append(_jmi.nameOfClass(getName(cls), "Class"));
        return b.toString();
    }

    /**
     * An attribute counts as composite when its type is a class, so the attribute holds a
     * contained object. An end counts as composite only when its aggregation is COMPOSITE, which
     * in MOF marks that end as the whole.
     */
    public boolean isComposite(TypedElement typedElement) {
        if (typedElement instanceof Attribute) {
            return (typedElement.getType() instanceof MofClass);
        } else if (typedElement instanceof AssociationEnd) {
            if (AggregationKindEnum.COMPOSITE == ((AssociationEnd) typedElement).getAggregation()) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Checks the end opposite the referenced one, whose type is the class holding the reference.
     * The result is true when that class is the composite owner of the objects the reference
     * reaches.
     */
    public boolean isComposite(Reference reference) {
        AssociationEnd e = reference.getReferencedEnd();
        final AssociationEnd oppositeEnd = _jmi.oppositeEnd(e);
        return isComposite(oppositeEnd);
    }

    /**
     * A class-typed attribute always counts as type-of. An end counts only when it carries the
     * TYPE_OF tag. Other element kinds throw.
     */
    public boolean isTypeOf(TypedElement typedElement) {
        if (typedElement instanceof Attribute) {
            return (typedElement.getType() instanceof MofClass);
        } else if (typedElement instanceof AssociationEnd) {
            return _generator.hasTag(typedElement, MDFTag.TYPE_OF);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Emits the code that links object p back to this. Nothing is written when refName is null and
     * isType is false. Otherwise, in this order and inside an optional null check: the extra line
     * (type-of links only), a container-support update guarded by expression being non-null, the
     * ref call on p, and for type-of links a call that makes this the owner of p.
     */
    public void genRefThis(String refName, String p, boolean isType, String ownerLine,
                           boolean addNullCheck, String extraRefLine, String elementOwner,
                           AssociationEnd end, AssociationEnd oppositeEnd, String expression) {
        if ((refName != null) || isType) {
            if (addNullCheck) {
                sif(p + " != null");
            }
            if (extraRefLine != null && isType) {
                line(extraRefLine);
            }

            if (_jmi.isGenerateContainerSupport() && (end != null) && isType) {
                sif(expression + " != null");
                line("((" + castedType(end) + ") " + expression + ").updateMDFContainerFor" +
                             NameUtil.uname(_jmi.genName(oppositeEnd)) +
                             "(this, ((" + MDFObject.class.getCanonicalName() + ") " + expression + ").mdfGetMDFContainer());");
                eif();
            }

            if (refName != null) {
                line(p + '.' + _jmi.ref(refName, genGetReferenceObjectForTimeSlice("this")) + ";");
            }
            if (isType) {
                line("((" + MDFObjectImpl.class.getName() + ")" + p + ").mdfSetElementOwner((" +
                             MDFFeatured.class.getName() + ")" + genGetReferenceObjectForTimeSlice("this") +
                             "," + elementOwner + ");");
            }

            if (addNullCheck) {
                eif();
            }
        }
    }

    /**
     * Emits an assignment that replaces the generated local __arg with the result of
     * mdfPrepareElementBeforeWithDeactivatedContainerSync, cast to the opposite end's interface.
     * Both ends' collection ids and names are passed. The enclosing generated method must declare
     * __arg.
     */
    public String getPrepareElementBeforeLinkStatement(AssociationEnd end, AssociationEnd oppositeEnd) {
        return "__arg = (" + _jmi.getFullQualifiedInterfaceName((MofClass) oppositeEnd.getType()) + ")" +
                       " mdfPrepareElementBeforeWithDeactivatedContainerSync(__arg, " +
                       _jmi.genCollectionId(oppositeEnd) + ", \"" + _jmi.getName(oppositeEnd) + "\"" +
                       ", " + _jmi.genCollectionId(end) + ", \"" + _jmi.getName(end) + "\");";

    }

    /**
     * Same as the full overload, but with no null check and no extra line.
     */
    public void genRefThis(String refName, String p, boolean isType,
                           String ownerLine, String elementOwner,
                           AssociationEnd end, AssociationEnd oppositeEnd, String expression) {
        genRefThis(refName, p, isType, ownerLine, false, null,
                   elementOwner, end, oppositeEnd, expression);
    }

    /**
     * Mirror of genRefThis. It emits the unref call when refName is given. For type-of links, only
     * if p still has an immediate composite, it clears p's owner and, with container support,
     * detaches p's container from its parent when p is a container root.
     */
    public void genUnrefThis(String refName, String p, boolean isType, String ownerLine,
                             boolean addNullCheck) {

        if ((refName != null) || isType) {
            if (addNullCheck) {
                sif(p + " != null");
            }

            if (null != refName) {
                line(unrefExpression(refName, p));
            }
            if (isType) {
                sif(p + ".refImmediateComposite() != null");
                line("((" + MDFObjectImpl.class.getName() + ")" + p + ").mdfSetElementOwner(null, null);");
                if (_jmi.isGenerateContainerSupport()) {
                    sif(p + ".mdfIsMDFContainerRoot()");
                    line(p + ".mdfGetMDFContainer().mdfSetParentContainer(null);");
                    eif();
                }

                eif();
            }

            if (addNullCheck) {
                eif();
            }
        }
    }

    /**
     * Example: refName r and p x give "x.<unref call for r on this-reference>;", with the
     * time-slice wrapper around this when that feature is enabled.
     */
    private String unrefExpression(String refName, String p) {
        return p + "." + _jmi.unref(refName, genGetReferenceObjectForTimeSlice("this")) + ";";
    }

    public void genUnrefThis(String refName, String p, boolean isType, String ownerLine) {
        genUnrefThis(refName, p, isType, ownerLine, false);
    }

    /**
     * Collects the interfaces whose methods the generated class must implement itself. Without an
     * implementation hierarchy, that is every supertype. With one, the parent and the supertypes
     * collected for the parent are removed, because the inherited implementation already covers
     * them. The class itself is always added. The comparator-ordered TreeSet keeps the result in a
     * stable order.
     */
    public Set<MofClass> utilNotImpl(MofClass klass, MofClass parent) {
        Set<MofClass> notImplIntefaces = new TreeSet<MofClass>(new ModelElementComparator());
        if (!_jmi.isImplHierarchieEnabled()) {
            // in this case all (direct and indirect) superclasses must have its e.g. reference methods)
            GenMM.getAllSupertypes(klass, notImplIntefaces);
        } else if ( (parent != null) || klass.getSupertypes().size() > 0) {
            Set<MofClass> deleteInterfaces = new HashSet<MofClass>();
            GenMM.getAllSupertypes(klass, notImplIntefaces);
            if (parent != null) {
                GenMM.getAllSupertypes(parent, deleteInterfaces);
                notImplIntefaces.remove(parent);
            }
            notImplIntefaces.removeAll(deleteInterfaces);
        }
        notImplIntefaces.add(klass);
        return notImplIntefaces;
    }

    /**
     * Emits refOutermostPackage as a lazily cached getter. On first call it fetches the outermost
     * package through repository.getMetaObject(<Package>.class) and reuses it afterwards. The
     * outermost package is found by walking containers up to the root. An element with no
     * container is itself taken as the outermost package, and the cast assumes it is a MofPackage.
     */
    public void refBaseObjectMethods(ModelElement klass) {
        String packageName = null;
        MofPackage outermostPackage = (MofPackage) klass.getContainer();
        if (outermostPackage != null) {
            while (outermostPackage.getContainer() != null) {
                outermostPackage = (MofPackage) outermostPackage.getContainer();
            }
            packageName = _jmi.javaInterfacePackage(outermostPackage) + '.' +
                                  _jmi.nameOfInterface(outermostPackage) + "Package";
        } else {
            packageName = _jmi.javaInterfacePackage((MofPackage) klass) + '.' +
                                  _jmi.nameOfInterface(klass) + "Package";
        }

        line("private " + packageName + " mdfOutermostPackage = null;");
        line("public " + REF_PACKAGE + " refOutermostPackage()");
        sblock();
        {
            sif("mdfOutermostPackage == null");
            line("mdfOutermostPackage = (" + packageName + ")" +
                         "repository.getMetaObject(" + packageName + ".class);");
            eif();
            line("return mdfOutermostPackage;");
        }
        eblock();


        // The remaining members follow in a fixed order: the immediate-package getter, then the
        // plain MOF name, then the qualified MOF name.
        generateImmediatePackage(klass);

        generateMofName(klass);
        generateQualifiedMofName(klass);
    }

    /**
     * The name is taken at generation time and written as a string literal, so the generated
     * getter never consults the model.
     */
    private void generateMofName(ModelElement klass) {
        line("public String mdfGetMofName()");
        sblock();
        line("return \"" + klass.getName() + "\";");
        eblock();
    }

    /**
     * The qualified name is the MOF package path computed now, written as a literal.
     */
    private void generateQualifiedMofName(ModelElement klass) {
        line("public String mdfGetQualifiedMofName()");
        sblock();
        line("return \"" + MDFObjectUtil.getMofPackagePath(klass) + "\";");
        eblock();
    }

    /**
     * Emits five getters that return, as literals, the model and metamodel names and versions read
     * by the XMI reader, plus the configured Java package prefix of the metamodel.
     */
    public void genMdfGetModelInfo(XMI11MOF13ReaderDOM reader) throws GGenException {
        line("public String mdfGetModelName()");
        sblock();
        line("return \"" + reader.getModelName() + "\";");
        eblock();

        line("public String mdfGetModelVersion()");
        sblock();
        line("return \"" + reader.getModelVersion() + "\";");
        eblock();

        line("public String mdfGetMetaModelName()");
        sblock();
        line("return \"" + reader.getMetaModelName() + "\";");
        eblock();

        line("public String mdfGetMetaModelVersion()");
        sblock();
        line("return \"" + reader.getMetaModelVersion() + "\";");
        eblock();

        line("public String mdfGetMetaModelJavaPkgPrefix()");
        sblock();
        line("return \"" + _jmi.getMMJavaPrefix() + "\";");
        eblock();
    }

    /**
     * Final alias of getName, so the tag javax.jmi.substituteName also applies here.
     */
    public final String name(ModelElement modelElement) {
        return getName(modelElement);
    }

    /**
     * Builds a parameter list with one typed parameter per struct field, in declaration order.
     * Example: fields a and b give "<scalar type of a> a, <scalar type of b> b". A struct with no
     * fields gives "".
     */
    public String fieldsParamList(DataType type) {
        StringBuffer buf = new StringBuffer();
        List list = fields(type);
        for (int i = 0; i < list.size(); i++) {
            StructureField f = (StructureField) list.get(i);
            buf.append(scalarType(f));
            buf.append(" ");
            buf.append(name(f));
            if (i != list.size() - 1) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    /**
     * Builds an argument list of generated locals, each attribute name prefixed with "__".
     * Example: a and b give "__a, __b", and an empty list gives "".
     */
    protected String methodInvokeParam(List<Attribute> attrs) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < attrs.size(); i++) {
            Attribute a = attrs.get(i);
            b.append("__");
            b.append(name(a));
            b.append((i == attrs.size() - 1) ? "" : ", ");
        }
        return b.toString();
    }

    /**
     * Builds an argument list of the struct's field names in declaration order, such as "a, b",
     * matching the parameter order of fieldsParamList.
     */
    public String fieldsParamInvokeList(StructureType type) {
        StringBuffer buf = new StringBuffer();
        List list = fields(type);
        for (int i = 0; i < list.size(); i++) {
            StructureField f = (StructureField) list.get(i);
            buf.append(name(f));
            buf.append((i == list.size() - 1) ? "" : ", ");
        }
        return buf.toString();
    }

    public String scalarType(StructureField f) {
        return _jmi.scalarType(f.getType());
    }

    /**
     * Returns the supertype that the generated implementation class extends. The result is null
     * when the implementation hierarchy is off or the class has no supertypes. For a MofFile it is
     * whatever file supertype GenMM finds, possibly null. Otherwise it is the first declared
     * supertype, removed from a copy so the model is unchanged.
     */
    public MofClass extendedClass(MofClass klass) {
        if (!_jmi.isImplHierarchieEnabled() || (superTypes(klass).size() == 0)) {
            return null;
        }

        if (klass instanceof MofFile) {
            MofFile fileElem = (MofFile) klass;
            MofFile anySuperType = GenMM.getAnyFileSuperType(fileElem);
            return (anySuperType != null) ? anySuperType : null;
        }

        return superTypes(klass).remove(0);
    }

    protected int upper(MultiplicityType mt) {
        return mt.getUpper();
    }

    /**
     * Reads the upper bound from the multiplicity that each kind exposes. Other element kinds
     * throw.
     */
    public int upper(TypedElement typedElement) {
        if (typedElement instanceof AssociationEnd) {
            return upper(((AssociationEnd) typedElement).getMultiplicity());
        } else if (typedElement instanceof StructuralFeature) {
            return upper(((StructuralFeature) typedElement).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Emits mdfGetInterfaceClass, returning the class literal of the generated interface. A
     * package uses its own interface package and the suffix "Package". A class uses its
     * container's package and the suffix "Class". An association uses its container's package with
     * no suffix. Other namespaces throw.
     */
    public void mdfGetInterfaceClass(Namespace namespace) {
        line("public Class mdfGetInterfaceClass()");
        sblock();

        if (namespace instanceof MofPackage) {
            line("return " + _jmi.javaInterfacePackage(namespace) + "." +
                         _jmi.nameOfInterface(namespace) + "Package" + ".class;");
        } else if (namespace instanceof MofClass) {
            line("return " + _jmi.javaInterfacePackage(container(namespace)) + "." +
                         _jmi.nameOfInterface(namespace) + "Class" + ".class;");
        } else if (namespace instanceof Association) {
            line("return " + _jmi.javaInterfacePackage(container(namespace)) + "." +
                         _jmi.nameOfInterface(namespace) + ".class;");
        } else {
            throw new RuntimeException();
        }

        eblock();
    }

    /**
     * A dual type is written as the scalar type of the data type it dereferences to. Every other
     * type uses the normal type name.
     */
    protected String scalarOrDualType(Classifier type) {
        if (_jmi.isDualType(type)) {
            return _jmi.scalarType((DataType) _jmi.dereference(type));
        } else {
            return _jmi.type(type);
        }
    }

    /**
     * Only structural features, association ends and struct fields are accepted. Parameters and
     * other typed elements throw.
     */
    public String type(TypedElement typedElement) {
        if (typedElement instanceof StructuralFeature ||
                    typedElement instanceof AssociationEnd ||
                    typedElement instanceof StructureField) {
            return _jmi.type(typedElement.getType());
        } else {
            throw new RuntimeException("typedElement is " + typedElement);
        }
    }

    /**
     * Date attributes are created as "byte", matching the five byte components _0 to _4 that
     * expandedConvertObjectToExpression joins through getDateFromByte.
     */
    public final String attributeTypeCreationType(TypedElement typedElement) {
        if ((typedElement instanceof Attribute) &&
                    (_jmi.isDate(((Attribute) typedElement).getType()))) {
            return "byte";
        } else {
            return scalarOrDualType(typedElement);
        }
    }

    /**
     * Inner data types, declared in the attribute's own class, take precedence over the dual-type
     * rule.
     */
    public final String scalarOrDualType(TypedElement typedElement) {
        if ((typedElement instanceof Attribute) &&
                    isInnerDataType((Attribute) typedElement)) {
            Attribute a = (Attribute) typedElement;
            return _jmi.typeInnerDataType((DataType) a.getType());
        } else {
            return scalarOrDualType(typedElement.getType());
        }
    }

    /**
     * Ordered elements get List and unordered ones get Collection. The ordered check throws for
     * element kinds isOrdered does not accept.
     */
    public String colType(TypedElement typedElement) {
        if (isOrdered(typedElement)) {
            return "java.util.List";
        } else {
            return "java.util.Collection";
        }
    }

    /**
     * Emits refImmediatePackage. For a class or a nested package, it is a getter that caches the
     * containing package after fetching it from the repository. For an outermost package imported
     * by exactly one Import, the importing namespace is used instead. If that namespace is not
     * imported itself, the repository object is cast directly; otherwise it is fetched by class.
     * An outermost package with zero or several importers returns null.
     */
    private void generateImmediatePackage(ModelElement klass) {
        String packageName = null;
        // The cast assumes every class sits in a MofPackage. Only an outermost package has a null
        // container here.
        MofPackage immediatePackage = (MofPackage) klass.getContainer();

        if (klass instanceof MofPackage) {
            // the outermost package has no container
            if (immediatePackage != null) {
                packageName = _jmi.javaInterfacePackage(immediatePackage) + '.' +
                                      _jmi.nameOfInterface(immediatePackage) + "Package";
            }
        } else {
            packageName = _jmi.javaInterfacePackage(immediatePackage) + '.' +
                                  _jmi.nameOfInterface(immediatePackage) + "Package";
        }

        if ((klass instanceof MofPackage) && (immediatePackage == null)) {
            Collection coll = ((MofPackage) klass).getImporter();
            if (coll.size() == 1) {
                Namespace importingPackage = ((Import) coll.iterator().next()).getContainer();

                line("private " + REF_PACKAGE + " mdfImmediatePackage = null;");
                line("public " + REF_PACKAGE + " refImmediatePackage()");
                sblock();
                {
                    sif("mdfImmediatePackage == null");
                    if (importingPackage.getImporter().size() == 0) {
                        line("mdfImmediatePackage = (" + REF_PACKAGE + ")repository;");
                    } else {
                        String immediateImportingName = _jmi.javaInterfacePackage(importingPackage) + '.' +
                                                                _jmi.nameOfInterface(importingPackage) + "Package";
                        line("mdfImmediatePackage = (" + immediateImportingName + ")" +
                                     "repository.getMetaObject(" + immediateImportingName + ".class);");
                    }

                    eif();
                    line("return mdfImmediatePackage;");
                }
                eblock();
            } else {
                line("public " + REF_PACKAGE + " refImmediatePackage()");
                sblock();
                line("return null;");
                eblock();
            }
        } else {
            line("private " + packageName + " mdfImmediatePackage = null;");
            line("public " + REF_PACKAGE + " refImmediatePackage()");
            sblock();

            sif("mdfImmediatePackage == null");
            line("mdfImmediatePackage = (" + packageName + ")" +
                         "repository.getMetaObject(" + packageName + ".class);");
            eif();

            line("return mdfImmediatePackage;");
            eblock();
        }
    }

    /**
     * A data type nested in a class takes the interface package of the class's container, because
     * the class itself is not a package.
     */
    private String dataTypePackage(DataType dataType) {
        if (isDataTypeInner(dataType)) {
            return _jmi.javaInterfacePackage(outerOfContainer(dataType));
        } else {
            return _jmi.javaInterfacePackage(container(dataType));
        }
    }

    private String nameOfInterface(ModelElement modelElement) {
        return _jmi.nameOfInterface(modelElement);
    }

    /**
     * Writes a setter declaration only for single-valued, changeable attributes. An optional
     * attribute takes the plain type. A mandatory single attribute of a dual type takes the
     * dereferenced scalar type. An attribute that is neither optional nor single gets no setter.
     */
    protected void generateAttrMutator(Attribute a, MultiplicityType mult, String tString) {
        if (mult.getUpper() == 1) { // только для полей не коллекции
            if (isChangeable(a)) {

                if (_jmi.isOptional(a)) {
                    String proto = tString + " newValue";
                    writeComment(a);
                    line("public void " + _jmi.mutator(a, proto) + ";");
                } else if (_jmi.isSingle(a)) {
                    if (_jmi.isDualType(a.getType())) {
                        String proto =
                                _jmi.scalarType((DataType) _jmi.dereference(a.getType())) +
                                        " newValue";
                        writeComment(a);
                        line("public void " + _jmi.mutator(a, proto) + ";");
                    } else {
                        String proto = tString + " newValue";
                        writeComment(a);
                        line("public void " + _jmi.mutator(a, proto) + ";");
                    }
                }
            }
        }
    }

    /**
     * A multi-valued attribute gets a getter returning the collection interface built from its
     * multiplicity. A single-valued attribute gets the plain type when optional, or the
     * dereferenced scalar type when mandatory and of a dual type. The getter's type thus matches
     * the setter from generateAttrMutator.
     */
    protected void generateAttrAccessor(Attribute a, MultiplicityType mult, String tString) {
        if (_jmi.isMultiple(a)) { // only for collections
            String _colType = _jmi.javaCollectionInterface(tString, mult);
            writeComment(a);
            line("public " + _colType + " " + _jmi.accessor(a) + ";");
        } else if (mult.getUpper() == 1) {
            if (_jmi.isOptional(a)) {
                writeComment(a);
                line("public " + tString + " " + _jmi.accessor(a) + ";");
            } else if (_jmi.isSingle(a)) {
                if (_jmi.isDualType(a.getType())) {
                    writeComment(a);
                    line("public " +
                                 _jmi.scalarType((DataType) _jmi.dereference(a.getType())) +
                                 " " + _jmi.accessor(a) + ";");
                } else {
                    writeComment(a);
                    line("public " + tString + " " + _jmi.accessor(a) + ";");
                }
            }
        }
    }


    /**
     * Returns the unboxing method for a primitive wrapper, for example "intValue()" for an integer
     * type. Types not listed, including short, give null, so callers must check for it.
     */
    public String methodJavaTypeValue(Classifier type) {
        if (_jmi.isFloat(type)) {
            return "floatValue()";
        } else if (_jmi.isDouble(type)) {
            return "doubleValue()";
        } else if (_jmi.isBoolean(type)) {
            return "booleanValue()";
        } else if (_jmi.isInteger(type)) {
            return "intValue()";
        } else if (_jmi.isLong(type)) {
            return "longValue()";
        } else if (_jmi.isByte(type)) {
            return "byteValue()";
        } else {
            return null;
        }
    }

    public static Namespace container(ModelElement featureElement) {
        return featureElement.getContainer();
    }

    /**
     * Assumes the element has a container. Calling it on an element without one throws
     * NullPointerException.
     */
    public static Namespace outerOfContainer(ModelElement innerModelElement) {
        return container(innerModelElement).getContainer();
    }

    /**
     * Date types, unless ignoreDateExpand is set, treat objectExpression as the prefix of five
     * byte variables. Example: "d" gives getDateFromByte(d_0, d_1, d_2, d_3, d_4). Every other
     * data type goes through convertObjectToExpression. Class types throw here.
     */
    public String expandedConvertObjectToExpression(Classifier type, String objectExpression, boolean ignoreDateExpand) {
        if (type instanceof DataType) {
            Classifier targetType = _jmi.dereference(type);
            if (_jmi.isDate(targetType) && !ignoreDateExpand) {
                return "getDateFromByte(" + objectExpression + "_0, " +
                               objectExpression + "_1, " +
                               objectExpression + "_2, " +
                               objectExpression + "_3, " +
                               objectExpression + "_4)";
            } else {
                return convertObjectToExpression(targetType, objectExpression);
            }
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    public String convertObjectToExpression(Classifier type, String objectExpression) {
        return convertObjectToExpression(type, objectExpression, false);
    }

    /**
     * Converts an Object-typed expression into one of the target type. Reference-like data types
     * get a plain cast. Primitive types are cast to their wrapper and unwrapped, for example "v"
     * as an integer gives (((Integer)(v)).intValue()), unless requiresAutoboxedType keeps the
     * boxed expression unchanged. Other types known to _jmi.boxedPrimitiveType get a cast to that
     * type. Anything else throws.
     */
    protected String convertObjectToExpression(Classifier type,
                                               String objectExpression, boolean requiresAutoboxedType) {
        if (type instanceof DataType) {
            Classifier targetType = _jmi.dereference(type);
            if (_jmi.isStruct(targetType) ||
                        _jmi.isEnum(targetType) ||
                        _jmi.isString(targetType) ||
                        _jmi.isDate(targetType) ||
                        _jmi.isSimpleDate(targetType) ||
                        _jmi.isRichText(targetType) ||
                        _jmi.isBigInteger(targetType) ||
                        _jmi.isBigDecimal(targetType)) {
                return "((" + _jmi.type(targetType) + ")" +
                               objectExpression + ")";
            } else if (_jmi.isInteger(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Integer)(" + objectExpression + ")).intValue())";
                }
            } else if (_jmi.isLong(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Long)(" + objectExpression + ")).longValue())";
                }
            } else if (_jmi.isFloat(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Float)(" + objectExpression + ")).floatValue())";
                }
            } else if (_jmi.isDouble(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Double)(" + objectExpression + ")).doubleValue())";
                }
            } else if (_jmi.isBoolean(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Boolean)(" + objectExpression + ")).booleanValue())";
                }
            } else if (_jmi.isByte(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Byte)(" + objectExpression + ")).byteValue())";
                }
            } else if (_jmi.isShort(targetType)) {
                if (requiresAutoboxedType) {
                    return objectExpression;
                } else {
                    return "(((Short)(" + objectExpression + ")).shortValue())";
                }
            } else {
                String boxedType = _jmi.boxedPrimitiveType(targetType);
                if (boxedType != null) {
                    return "(" + boxedType + ")" + objectExpression;
                }
            }
            // Reached only when a data type matches no branch and has no boxed type.
            throw new RuntimeException("Unknown typecode: " + targetType);
        } else if (type instanceof MofClass) {
            return "((" + _jmi.type(type) + ")" + objectExpression + ")";
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    /**
     * Casts to the dereferenced type without unwrapping. An integer therefore stays an Integer
     * expression, unlike convertObjectToExpression.
     */
    public String cast(Classifier type, String objectExpression) {
        if (type instanceof DataType) {
            Classifier targetType = _jmi.dereference(type);
            return "((" + _jmi.type(targetType) + ")" + objectExpression + ")";
        } else if (type instanceof MofClass) {
            return "((" + _jmi.type(type) + ")" + objectExpression + ")";
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    /**
     * An inner data type is cast to its nested type name. Other attributes follow the classifier
     * rules.
     */
    public String convertObjectToExpression(Attribute a, String arg) {
        Classifier type = a.getType();
        if (isInnerDataType(a)) {
            return "(" + _jmi.typeInnerDataType((DataType) _jmi.dereference(type)) + ")" + arg;
        } else {
            return convertObjectToExpression(type, arg);
        }
    }

    /**
     * The inverse of convertObjectToExpression. Primitive values are boxed through wrapper
     * constructors, for example "n" as an integer gives "new Integer(n)". Reference types, types
     * with a boxed equivalent and class types pass through unchanged. Unknown data types throw
     * with their qualified name.
     */
    public String convertExpressionToObject(Classifier type, String arg) {
        if (type instanceof DataType) {
            Classifier targetType = _jmi.dereference(type);
            if (_jmi.isStruct(targetType) ||
                        _jmi.isEnum(targetType) ||
                        _jmi.isString(targetType) ||
                        _jmi.isDate(targetType) ||
                        _jmi.isSimpleDate(targetType) ||
                        _jmi.isRichText(targetType) ||
                        _jmi.isBigInteger(targetType) ||
                        _jmi.isBigDecimal(targetType)) {
                return arg;
            } else if (_jmi.isInteger(targetType)) {
                return "new Integer(" + arg + ")";
            } else if (_jmi.isLong(targetType)) {
                return "new Long(" + arg + ")";
            } else if (_jmi.isFloat(targetType)) {
                return "new Float(" + arg + ")";
            } else if (_jmi.isDouble(targetType)) {
                return "new Double(" + arg + ")";
            } else if (_jmi.isBoolean(targetType)) {
                return "new Boolean(" + arg + ")";
            } else if (_jmi.isByte(targetType)) {
                return "new Byte(" + arg + ")";
            } else if (_jmi.isShort(targetType)) {
                return "new Short(" + arg + ")";
            } else {
                String boxedType = _jmi.boxedPrimitiveType(targetType);
                if (boxedType != null) {
                    return arg;
                } else {
                    throw new RuntimeException("Unknown typecode: " +
                                                       _jmi.getQualifiedName(targetType));
                }
            }
        } else if (type instanceof MofClass) {
            return arg;
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    /**
     * Returns arg unchanged for every supported kind and relies on Java autoboxing. The type
     * checks still run, so an unsupported data type or classifier throws just as in
     * convertExpressionToObject.
     */
    public String convertExpressionToAutoBoxedObject(Classifier type, String arg) {
        if (type instanceof DataType) {
            Classifier targetType = _jmi.dereference(type);
            if (_jmi.isStruct(targetType) ||
                        _jmi.isEnum(targetType) ||
                        _jmi.isString(targetType) ||
                        _jmi.isDate(targetType) ||
                        _jmi.isSimpleDate(targetType) ||
                        _jmi.isRichText(targetType) ||
                        _jmi.isBigInteger(targetType) ||
                        _jmi.isBigDecimal(targetType)) {
                return arg;
            } else if (_jmi.isInteger(targetType)) {
                return arg;
            } else if (_jmi.isLong(targetType)) {
                return arg;
            } else if (_jmi.isFloat(targetType)) {
                return arg;
            } else if (_jmi.isDouble(targetType)) {
                return arg;
            } else if (_jmi.isBoolean(targetType)) {
                return arg;
            } else if (_jmi.isByte(targetType)) {
                return arg;
            } else if (_jmi.isShort(targetType)) {
                return arg;
            } else {
                String boxedType = _jmi.boxedPrimitiveType(targetType);
                if (boxedType != null) {
                    return arg;
                } else {
                    throw new RuntimeException("Unknown typecode: " +
                                                       _jmi.getQualifiedName(targetType));
                }
            }
        } else if (type instanceof MofClass) {
            return arg;
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    /**
     * Class types map to their implementation type. Any other type uses the caller's alternative.
     */
    protected String castedType(Classifier type, String alternativeValue) {
        if (type instanceof MofClass) {
            return _jmi.implType(type);
        } else {
            return alternativeValue;
        }

    }

    /**
     * A non-class attribute falls back to its scalar, dual or inner data type name.
     */
    public String castedType(Attribute a) {
        return castedType(a.getType(), scalarOrDualType(a));
    }

    public String castedType(AssociationEnd a) {
        return castedType(a.getType(), "<< ERROR (see GenMMInterfaceWriter.castedType) >>");
    }

    public final String getName(ModelElement e) {
        return getName(_jmi, e);
    }

    /**
     * Static form that takes the JMIUtil explicitly; the instance method passes the shared _jmi.
     * The substitute name also feeds constant names, relation infos and marker-attribute lookups
     * that go through getName.
     */
    public static final String getName(JMIUtil jmi, ModelElement e) {
        // the javax.jmi.substituteName tag overrides the element name
        String subName = (String) jmi.tagValue(e, "javax.jmi.substituteName");
        if (subName != null) {
            return subName;
        }

        return e.getName();
    }

    /**
     * Emits a local RefAssociation fetched from the repository by the association's interface
     * class, then internalAddLink(this, __arg) on it. The line is split over sline and println.
     * __arg must be in scope. Because the local's name comes from the association name, this and
     * generateRemoveLinkSupport cannot both be emitted into one generated scope.
     */
    public final void generateAddLinkSupport(Association a) {
        line("final " + RefAssociation.class.getName() + " " + vname(getName(a)) + " = ( " +
                     RefAssociation.class.getName() + " ) repository.getMetaObject( " + _jmi.type(a) + ".class );");
        sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(a)) + ")");
        println(".internalAddLink( this, __arg );");
    }

    /**
     * Same as generateAddLinkSupport, but the emitted call is internalRemoveLink.
     */
    public final void generateRemoveLinkSupport(Association a) {
        line("final " + RefAssociation.class.getName() + " " + vname(getName(a)) + " = ( " +
                     RefAssociation.class.getName() + " ) repository.getMetaObject( " + _jmi.type(a) + ".class );");
        sline("((" + MDFAssociationImpl.class.getCanonicalName() + ")" + vname(getName(a)) + ")");
        println(".internalRemoveLink( this, __arg );");
    }

    /**
     * Keeps only the StructureField entries of the struct's contents, in declaration order.
     * Constraints and other contents are skipped.
     */
    public final List<StructureField> getFields(StructureType st) {
        List<StructureField> fields = new ArrayList<StructureField>();
        for (Object o : st.getContents()) {
            if (o instanceof StructureField) {
                fields.add((StructureField) o);
            }
        }
        return fields;
    }

    /**
     * For the class and all its ancestors, each attribute tagged AUTO_VALUE_LAST_MODIFICATION and
     * not tagged INTERNAL gets a guarded call. The call passes the attribute name and the first
     * value of each matching tag. A matching tag with no values makes get(0) throw. The closing
     * call that propagates the auto value to the parent is emitted in every case, even when no
     * attribute matched.
     */
    public void generateModificationDocumentation(MofClass klass) {
        Set<MofClass> all = new HashSet<MofClass>();
        GenMM.getAllSupertypes(klass, all);
        all.add(klass);

        Iterator<MofClass> it = all.iterator();
        while (it.hasNext()) {
            for (Object featureO : it.next().getContents()) {
                if (!(featureO instanceof Attribute)) {
                    continue;
                }
                Attribute attr = (Attribute) featureO;
                if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION) &&
                            !_generator.hasTag(attr, MDFTag.INTERNAL)) {
                    final String attributeName = attr.getName();
                    Tag tag = null;
                    for (Tag tag2 : attr.getTag()) {
                        if (MDFTag.AUTO_VALUE_LAST_MODIFICATION.getTagName().equals(tag2.getTagId())) {
                            tag = tag2;
                            String attributeStatus = (String) tag.getValues().get(0);
                            sif("mdfNeedChangeDocumentation()");
                            line("mdfSetAutoValueLastModification(\"" + attributeName + "\", \"" + attributeStatus + "\");");
                            eif();
                        }
                    }
                }
            }
        }
        sif("mdfNeedChangeDocumentation()");
        line("mdfPropagateAutoValueToParent(" + MDFTag.class.getCanonicalName() + ".AUTO_VALUE_LAST_MODIFICATION);");
        eif();
    }

    /**
     * Walks subclasses breadth-first, starting from klass, which the filter never rejects. A type
     * rejected by the filter is skipped, and so are descendants reachable only through it. A type
     * that was already collected is not expanded again, so shared descendants are visited once.
     * The TreeSet treats elements the comparator ranks equal as duplicates.
     */
    public Set<MofClass> getAllSubTypes(MofClass klass, ITypesFilter CallBackObject) {
        Set<MofClass> subs = new TreeSet<MofClass>(new ModelElementComparator());
        subs.add(klass);

        LinkedList<MofClass> subTypes = new LinkedList<MofClass>();
        subTypes.addAll(klass.getSubtypes());

        while (subTypes.size() > 0) {
            MofClass cl = subTypes.removeFirst();
            if ((CallBackObject != null) && !CallBackObject.shouldAddType(cl)) {
                continue;
            }

            if (subs.add(cl)) {
                subTypes.addAll(cl.getSubtypes());
            }
        }

        return subs;
    }

    /**
     * Callback for getAllSubTypes and getAllSuperTypes. Returning false drops the type and stops
     * the walk from going past it.
     */
    public interface ITypesFilter {
        boolean shouldAddType(MofClass cl);
    }

    /**
     * Works like getAllSubTypes, but walks supertypes. It is static so isComplexType and other
     * callers can use it without a writer instance.
     */
    public static Set<MofClass> getAllSuperTypes(MofClass klass,
                                                 ITypesFilter CallBackObject) {
        Set<MofClass> subs = new TreeSet<MofClass>(new ModelElementComparator());
        subs.add(klass);

        LinkedList<MofClass> superTypes = new LinkedList<MofClass>();
        superTypes.addAll(klass.getSupertypes());

        while (superTypes.size() > 0) {
            MofClass cl = superTypes.removeFirst();

            if ((CallBackObject != null) && !CallBackObject.shouldAddType(cl)) {
                continue;
            }

            if (subs.add(cl)) {
                superTypes.addAll(cl.getSupertypes());
            }
        }

        return subs;
    }

    /**
     * Counts the boolean attributes of the class and all its ancestors that have the given scope,
     * are not volatile and are not tagged INTERNAL. Each class is in the set once, so an ancestor
     * reached along two paths is counted once. Example: two such attributes in the class and one
     * in its single parent give 3.
     */
    public int getAllNonVolatileBooleanAttributesCount(MofClass klass, ScopeKind scope) {
        int count = 0;
        Set<MofClass> all = new HashSet<MofClass>();
        GenMM.getAllSupertypes(klass, all);
        all.add(klass);

        Iterator<MofClass> it = all.iterator();
        while (it.hasNext()) {
            for (Object featureO : it.next().getContents()) {
                if (!(featureO instanceof Attribute)) {
                    continue;
                }

                Attribute attr = (Attribute) featureO;
                if ((scope == attr.getScope()) &&
                            !_generator.hasTag(attr, MDFTag.INTERNAL) &&
                            _jmi.isBoolean(attr.getType()) &&
                            !attr.isVolatile()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Emits one call per marker tag, setting the marker attribute for the element's name constant
     * and the tag's qualified constant. A null tag set emits nothing.
     */
    public void generateSetMarkerAttributes(ModelElement modelElement) {
        Set<GenMarkerAttributeTag<Tag>> allaAttrib = _generator.getMarkerAttributeTagsForModelElement(modelElement);
        if (allaAttrib != null) {
            for (GenMarkerAttributeTag markerAttributeTag : allaAttrib) {
                line("mdfInternalSetMarkerAttributeForTag(" + NameUtil.getConstantName(getName(modelElement)) + ", " +
                             _jmi.getMarkerAttributeTagConstanfFullyQualified(markerAttributeTag) + ");");
            }
        } else {
            return;
        }

    }

    /**
     * Emits the propagation call only when the attribute carries a marker tag whose parsed form
     * asks for propagation to the parent. oldValue is spliced in as an expression.
     */
    public void generatePropagateChangeMarkerChangeToParent(Attribute attribute,
                                                            String oldValue) {
        Tag markerAttributeTag = _generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE);
        if (markerAttributeTag != null) {
            GenMarkerAttributeTag parsedMarkerAttributeTag = MofMarkerAttributeTagParser.parseTag(markerAttributeTag);
            if (parsedMarkerAttributeTag.isPropagateToParent()) {
                line("mdfInternalPropagateMarkerAttributeChangeToParent(" + _jmi.getMarkerAttributeTagConstanfFullyQualified(parsedMarkerAttributeTag) +
                             "," + oldValue + ");");
            }
        }
    }

    /**
     * Searches the class at the opposite end, which holds the reference to this end, because the
     * marker attribute is declared there.
     */
    public Attribute getMarkerAttribute(AssociationEnd associationEnd, GenMarkerAttributeTag<Tag> markerAttributeTag) {
        return markerAttributeOf(associationEnd, markerAttributeTag, (MofClass) _jmi.oppositeEnd(associationEnd).getType());
    }

    /**
     * A marker attribute for an attribute is searched for in the attribute's own class.
     */
    public Attribute getMarkerAttribute(Attribute attribute, GenMarkerAttributeTag<Tag> markerAttributeTag) {
        return markerAttributeOf(attribute, markerAttributeTag, (MofClass) attribute.getContainer());
    }

    /**
     * Returns null only when the element's tag set is known and lacks this tag. With a null set,
     * the search still runs. The search matches the element's substitute-aware name plus the
     * marker. Example: element "price" and marker "X" look for an attribute named "priceX" among
     * the class's own contents, not its ancestors'.
     */
    private Attribute markerAttributeOf(ModelElement modelElement, GenMarkerAttributeTag<Tag> markerAttributeTag, MofClass forClass) {
        Set<GenMarkerAttributeTag<Tag>> allaAttrib = _generator.getMarkerAttributeTagsForModelElement(modelElement);
        if ((allaAttrib != null) && !allaAttrib.contains(markerAttributeTag)) {
            return null;
        }

        for (Object elem : forClass.getContents()) {
            if (elem instanceof Attribute) {
                final Attribute attribute = (Attribute) elem;
                if (attribute.getName().equals(getName(modelElement) + markerAttributeTag.getMarker())) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first tag whose marker string equals marker, or null when none matches or the
     * element has no tag set.
     */
    public GenMarkerAttributeTag<Tag> getMarkerTagByMarker(ModelElement me, String marker) {
        Set<GenMarkerAttributeTag<Tag>> set = _generator.getMarkerAttributeTagsForModelElement(me);
        if (set != null) {
            for (GenMarkerAttributeTag next : set) {
                if (next.getMarker().equals(marker)) {
                    return next;
                }
            }
        }
        return null;
    }

    /**
     * Appends " = <initial value>;" and a trailing comment to a buffer where the caller has
     * already written the left-hand side of the declaration.
     */
    public void processInitValue(Attribute a, String initValue, StringBuffer buffer) throws GGenException {
        buffer.append(" = ");
        buffer.append(GenMM.getInitialValueAsAssignmentRHS(a, initValue, _jmi, this));
        buffer.append("; // assign initial value from mof file attribute initialValue (Re 20041120)");
    }

    /**
     * Writes nothing unless time slices are generated. Otherwise it emits a guarded block: while a
     * time slice is active on a non-shadow object, take a read lock, fetch the existing shadow
     * without creating one, and if a shadow exists, release the lock and return its value. It then
     * opens a try block, which generateRelaseTimeSliceLock must close. Both methods are skipped
     * together when the feature is off, so blocks stay balanced.
     */
    public void generateShadowArtifactAccessor(Attribute a) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(false);
        line("aquireTimeSliceReadLock();");
        line(_jmi.type((MofClass) a.getContainer()) + " shadow = getShadowArtifact(this,false);");
        sif("shadow != null");
        line("releaseTimeSliceReadLock();");
        line("return shadow." + _jmi.accessor(a) + ";");
        eif();
        closeShadowIf();
        stry();
    }

    /**
     * Closes the try opened by the shadow accessor and releases the read lock in a finally clause.
     */
    public void generateRelaseTimeSliceLock() {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        eblock();
        line("finally");
        sblock();
        line("releaseTimeSliceReadLock();");
        eblock();
    }
    /**
     * Example: with time slices enabled, "this" becomes "getReferenceObjectForTimeSlice(this)";
     * without them, the value is returned unchanged.
     */
    public String genGetReferenceObjectForTimeSlice(String value) {
        if (!_jmi.isGenerateTimeSlice())        {
            return value;
        }
        return "getReferenceObjectForTimeSlice(" + value + ")";
    }

    /**
     * Uses the getter generated for the end's name as the call made on the shadow.
     */
    public void generateShadowArtifactAccessor(
            AssociationEnd end,
            MofClass implOfType) {
        generateShadowArtifactAccessor(end, _jmi.getter(getName(end)), implOfType);
    }

    /**
     * The same guarded block as the attribute version, but the shadow variable has the
     * implementation type of implOfType, and getCall is the complete call text made on the shadow.
     */
    public void generateShadowArtifactAccessor(AssociationEnd end,
                                               String getCall,
                                               MofClass implOfType) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(false);
        line("aquireTimeSliceReadLock();");
        line(_jmi.implType(implOfType, "", false,false) + " shadow = getShadowArtifact(this,false);");
        sif("shadow != null");
        line("releaseTimeSliceReadLock();");
        line("return shadow." + getCall + ";");
        eif();
        closeShadowIf();
        stry();
    }

    /**
     * No lock is taken and no try is opened here. The generated method must declare
     * artifactForCheckExist, which receives the shadow. The shadow's internal value is returned
     * only when it is non-null. Otherwise execution falls through to the object's own value.
     */
    public void generateShadowArtifactListAccessor(
            MofClass implOfType,
            AssociationEnd end) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(false);
        line(_jmi.implType(implOfType, "", false,false) + " shadow = getShadowArtifact(this,false);");
        sif("shadow != null");
        line("artifactForCheckExist = shadow;");
        sif("shadow." + vnameInternalValue(end) + " != null");
        line("return shadow." + vnameInternalValue(end) + ";");
        eif();
        eif();
        closeShadowIf();
    }

    /**
     * While a time slice is active, generated setters delegate to the shadow and return. They pass
     * true where the accessors pass false, both to the transaction check and to getShadowArtifact.
     */
    public void generateShadowArtifactAttributeMutator(Attribute a, String proto) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(true);
        line(_jmi.type((MofClass) a.getContainer()) + " shadow = getShadowArtifact(this,true);");
        line("shadow." + _jmi.mutator(a, proto) + ";");
        line("return;");
        closeShadowIf();
    }

    /**
     * Here proto is the complete call expression made on the shadow, whereas the attribute version
     * passes proto as the parameter part of the mutator name.
     */
    public void generateShadowArtifactRefMutator(AssociationEnd removedEnd,AssociationEnd addedEnd , String proto,
                                                 MofClass implOfType) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(true);
        line(_jmi.implType(implOfType, "", false,false) + " shadow = getShadowArtifact(this,true);");
        line("shadow." + proto + ";");
        line("return;");
        closeShadowIf();
    }

    /**
     * implOfType is already a type name string, and delegatorCall is the complete call forwarded
     * to the shadow.
     */
    public void generateShadowArtifactDelegator(
            String implOfType,
            String delegatorCall) {
        if (!_jmi.isGenerateTimeSlice())        {
            return;
        }

        generateTimeSliceCheck(true);
        line(implOfType + " shadow = getShadowArtifact(this,true);");
        line("shadow." + delegatorCall + ";");
        line("return;");
        closeShadowIf();
    }

    /**
     * Opens an if block without closing it. The caller must finish with closeShadowIf, possibly
     * after further nested blocks.
     */
    private void generateTimeSliceCheck(boolean closeTransaction)
    {
        sif("repository.isTimeSliceActive() && !isShadowObject()");
        line("checkTimeSliceTransaction(" + Boolean.toString(closeTransaction) + ");");
    }

    private void closeShadowIf() {
        eif();
    }

    /**
     * Renders an attribute's initial value as an Object expression. Booleans pass through raw.
     * Dual types are wrapped in a constructor. Strings are quoted. Enums become a constant of the
     * enum type, suffixed "Enum" when enum interface support is on. BigIntegers are built from a
     * quoted string. Dates become new java.util.Date(<millis>l), or null when unparsable. Other
     * types abort. Without a value, booleans default to Boolean.FALSE, numbers to a zero-valued
     * wrapper and everything else to null.
     */
    public String getInitValueAsObject(Attribute a) throws GGenException {
        final String initValue = a.getInitialValue();

        String result = null;

        // Null and the empty string both count as no initial value and lead to the type defaults
        // below.
        if ((initValue != null) && !initValue.equals("")) {
            if (_jmi.isBoolean(a.getType())) {
                result = initValue;
            } else if (_jmi.isDualType(a.getType())) {
                result = "new " + _jmi.type(a.getType()) + "(" + initValue + ")";
            } else if (_jmi.isString(a.getType())) {
                result = '"' + initValue + '"';
            } else if (_jmi.isEnum(a.getType())) {
                Classifier enumType = a.getType();
                String rv = type(enumType);
                rv += _jmi.hasEnumInterfaceSupport() ? "Enum." : ".";
                // The label is unprefixed for the enum type and then turned into an identifier,
                // which is appended after the type name.
                String enumConstantName = _jmi.unprefixEnumLabel((DataType) enumType, initValue);
                rv += NameUtil.getId3(enumConstantName);
                result = rv;
            } else if (_jmi.isBigInteger(a.getType())) {
                result = "new " + BigInteger.class.getCanonicalName() + "(\"" + initValue + "\")";
            } else if (_jmi.isDate(a.getType()) || _jmi.isSimpleDate(a.getType())) {
                java.util.Date date = MDFObjectUtil.convertToDate(initValue);
                if (date == null) {
                    result = "null";
                } else {
                    // The parsed date is embedded as epoch milliseconds with a long suffix.
                    // Example: a value parsing to 1000 ms gives new java.util.Date(1000l).
                    long time = date.getTime();
                    result = "new " + Date.class.getCanonicalName() + "(" + time + "l)";
                }
            } else {
                throw new GGenException("the default value could not be assigned cause the type is not implemented here! " +
                                                "attributeName=" + a.getName() + " type=" + a.getType().getName());
            }
        } else if (_jmi.isBoolean(a.getType())) {
            result = "Boolean.FALSE";
        } else if (_jmi.isFloat(a.getType()) || _jmi.isDouble(a.getType()) ||
                _jmi.isLong(a.getType()) || _jmi.isInteger(a.getType())) {
            // Each wrapper gets a zero of its own kind, for example new <Integer type>(0). Byte
            // and short need the explicit casts below because their wrapper constructors take no
            // int.
            result = "new " + _jmi.type(a.getType()) + "(0)";
        } else if (_jmi.isByte(a.getType())) {
            result = "new " + _jmi.type(a.getType()) + "((byte)0)";
        } else if (_jmi.isShort(a.getType())) {
            result = "new " + _jmi.type(a.getType()) + "((short)0)";
        } else {
            // null is by default initialized by Java!
            result = "null";
        }
        return result;
    }
}
