package ru.jallezo.mdf.generator.jmi;

import vellavex.log.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AliasType;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AttachesTo;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Parameter;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Generator utilities for JMI code generation.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JMIUtil implements Constants {

    public static final boolean DEBUG = false;

    public GenMM getGenerator() {
        return _generator;
    }

    /**
     * Constructor.
     *
     * @param repository The repository.
     * @param properties Properties for the environments, needed to get additional
     *                   environment dependent information.
     * @param generator  The generator is needed to get further information
     *                   from the models (like class hierarchy in this case).
     */
    public JMIUtil(final MDFOutermostPackage repository, final Properties properties,
                   final GenMM generator) {
        _repository = repository;
        this.properties = properties;
        _generator = generator;

        implPrefix = this.properties.getProperty("impl.prefix");
        implSuffix = this.properties.getProperty("impl.suffix");
        interfacesPrefix = this.properties.getProperty("interfaces.prefix");
        interfacesSuffix = this.properties.getProperty("interfaces.suffix");
    }

    /**
     * @param indexedFeatureName
     * @param index
     * @param arg
     * @return String
     */
    public String setterAt(final String indexedFeatureName, final String index, final String arg) {
        return setterAtName(indexedFeatureName) + "(" + index + ", " + arg + ")";
    }

    /**
     * @param featureName
     * @param arg
     * @return String
     */
    public String setter(final String featureName, final String arg) {
        return setterName(featureName) + "(" + arg + ")";
    }

    /**
     * @param featureName
     * @return String
     */
    public String setterName(final String featureName) {
        return "set" + NameUtil.getId1(featureName);
    }

    /**
     * @param featureName
     * @return String
     */
    public String setterAtName(final String featureName) {
        return "set" + NameUtil.getId1(featureName) + "At";
    }

    public boolean isDualType(final Classifier type) {
        final Classifier deref = dereference(type);
        if (deref instanceof PrimitiveType) {
            final DataType classifier = (DataType) deref;
            // Only the numeric and boolean primitives listed here count as dual types; String,
            // dates and boxed types do not.
            if (isDouble(classifier) || isInteger(classifier) || isFloat(classifier) ||
                    isBoolean(classifier) || isLong(classifier) || isByte(classifier) || isShort(classifier)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean isDualFeatureType(final StructuralFeature feature) {
        return isDualType(feature.getType());
    }

    /**
     * @param featureName
     * @return String
     */
    public String getter(final String featureName) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(nameOfGetter(featureName));
        buffer.append("()");
        return buffer.toString();
    }

    /**
     * @param featureName
     * @param args the parameter declarations or arguments, joined with ", "
     * @return String "getFeatureName(args)"
     */
    public String getter(final String featureName, final String[] args) {
        return nameOfGetter(featureName) + "(" + String.join(", ", args) + ")";
    }

    /**
     * @param featureName
     * @return String
     */
    public String getterInternal(final String featureName) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(nameOfInternalGetter(featureName));
        buffer.append("()");
        return buffer.toString();
    }

    /**
     * @param indexedFeatureName
     * @param index
     * @return String
     */
    public String getterAt(final String indexedFeatureName, final String index) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(nameOfGetterAt(indexedFeatureName));
        buffer.append("(");
        buffer.append(index);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * @param indexedFeatureName
     * @param index
     * @return String
     */
    public String getter(final String indexedFeatureName, final String index) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(nameOfGetter(indexedFeatureName));
        buffer.append("(");
        buffer.append(index);
        buffer.append(")");
        return buffer.toString();
    }

    final public boolean isEnum(final Object element) {
        return element instanceof EnumerationType;
    }

    final public boolean isStruct(final Object element) {
        return element instanceof StructureType;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isBoolean(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Boolean".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isByte(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Byte".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isFloat(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Float".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isDouble(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Double".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isInteger(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            final String name = getQualifiedName((PrimitiveType) deref);
            // Octal, binary and hexadecimal primitives are all mapped to Java int, the same as
            // Integer.
            if ("PrimitiveTypes.Integer".equals(name) ||
                    "PrimitiveTypes.Octal".equals(name) ||
                    "PrimitiveTypes.Binary".equals(name) ||
                    "PrimitiveTypes.Hexadecimal".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isShort(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Short".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isLong(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Long".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isDate(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.Date".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isSimpleDate(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.SimpleDate".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isBoxed(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return getQualifiedName(deref).startsWith("PrimitiveTypes.Boxed");
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isBigInteger(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.BigInteger".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param classifier
     * @return <code>boolean</code>
     */
    public boolean isBigDecimal(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.BigDecimal".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * @param feature
     * @return <code>boolean</code>
     */
    public boolean isBoolean(final StructuralFeature feature) {
        return isBoolean(feature.getType());
    }

    /**
     * @param element
     * @return <code>boolean</code>
     */
    public boolean isString(final Object element) {
        if (element instanceof PrimitiveType) {
            final PrimitiveType classifier = (PrimitiveType) element;
            // String is compared without regard to case, while the other string-like names must
            // match exactly. isString does not dereference aliases, unlike the other type tests.
            if ("PrimitiveTypes.String".equalsIgnoreCase(getQualifiedName(classifier)) ||
                    "PrimitiveTypes.Text".equals(getQualifiedName(classifier)) ||
                    "PrimitiveTypes.Number".equals(getQualifiedName(classifier)) ||
                    "PrimitiveTypes.RGB".equals(getQualifiedName(classifier)) ||
                    "PrimitiveTypes.File".equals(getQualifiedName(classifier))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param classifier
     * @return boolean
     */
    public boolean isRichText(final Classifier classifier) {
        final Classifier deref = dereference(classifier);
        if (deref instanceof PrimitiveType) {
            return "PrimitiveTypes.RichText".equals(getQualifiedName(deref));
        }
        return false;
    }

    /**
     * Calculate the qualified name of modelelement.
     *
     * @param modelElement <code>javax.jmi.model.ModelElement</code>
     * @return <code>String</code> The fully qualified name.
     */
    final public String getQualifiedName(final ModelElement modelElement) {
        Namespace namespace = modelElement.getContainer();
        String name = getName(modelElement);

        while (namespace != null) {
            name = getName(namespace) + '.' + name;
            namespace = namespace.getContainer();
        }

        return name;
    }

    /**
     * @param attribute
     * @return <code>boolean</code>
     */
    public boolean isOptional(final Attribute attribute) {
        return "optional".equals(multiplicityKind(attribute));
    }

    /**
     * @param referenceEnd
     * @return <code>boolean</code>
     */
    public boolean isOptional(final AssociationEnd referenceEnd) {
        return "optional".equals(endMultiplicityKind(referenceEnd));
    }

    /**
     * @param attribute
     * @return <code>boolean</code>
     */
    public boolean isSingle(final Attribute attribute) {
        return "single".equals(multiplicityKind(attribute));
    }

    /**
     * @param referenceEnd
     * @return <code>boolean</code>
     */
    public boolean isSingle(final AssociationEnd referenceEnd) {
        return "single".equals(endMultiplicityKind(referenceEnd));
    }

    /**
     * @param attribute
     * @return <code>boolean</code>
     */
    public boolean isMulti(final Attribute attribute) {
        return "multi".equals(multiplicityKind(attribute));
    }

    /**
     * @param referenceEnd
     * @return <code>boolean</code>
     */
    public boolean isMulti(final AssociationEnd referenceEnd) {
        return "multi".equals(endMultiplicityKind(referenceEnd));
    }

    /**
     * @param cl
     * @return <code>Collection</code>
     */
    public Collection elementsByType(final Classifier cl) {
        // Results are sorted with ModelElementComparator, so iteration order is fixed no matter
        // what order the repository returns typed elements in.
        final MDFOutermostPackage repos = ((MDFObject) cl).mdfGetOutermostPackage();

        IsOfType isOfType = (IsOfType) repos.getMetaObject_2(IsOfType.class);
        Set result = new TreeSet(new ModelElementComparator());
        result.addAll(isOfType.getTypedElements(cl));
        return result;
    }

    /**
     * @param featureName <code>String</code>
     * @return String "getFeatureName"
     */
    public String nameOfGetter(final String featureName) {
        return "get" + NameUtil.getId1(featureName);
    }

    /**
     * @param featureName <code>String</code>
     * @return String "getInternalFeatureName"
     */
    public String nameOfInternalGetter(final String featureName) {
        return "getInternal" + NameUtil.getId1(featureName);
    }

    /**
     * @param indexedFeatureName <code>String</code>
     * @return String "getFeatureNameAt"
     */
    public String nameOfGetterAt(final String indexedFeatureName) {
        return "get" + NameUtil.getId1(indexedFeatureName) + "At";
    }

    /**
     * @param end <code>AssociationEnd</code>
     * @return AssociationEnd The opposite AssociationEnd.
     */
    public AssociationEnd oppositeEnd(final AssociationEnd end) {
        // Returns the first end in the association that is not this one, compared by identity.
        // Only two-ended associations give a meaningful result.
        final Association association = (Association) end.getContainer();
        for (java.util.Iterator it = association.getContents().iterator();
             it.hasNext(); ) {
            final Object another = it.next();
            if (another instanceof AssociationEnd && another != end) {
                return (AssociationEnd) another;
            }
        }
        throw new RuntimeException("bad model, association only with one end.");
    }

    /**
     * Return the reference which may be used in the given context.
     *
     * @param associationEnd <code>AssociationEnd</code>
     * @return Reference
     */
    public Reference referenceTo(final AssociationEnd associationEnd) {
        final Collection refTo =
                ((RefersTo) ((MDFObject) associationEnd).mdfGetOutermostPackage().getMetaObject_2(RefersTo.class)).
                        getReferent(associationEnd);
        // More than one referent aborts generation, so the method returns only a single Reference
        // or null.
        checkSingleReference(refTo);
        if (1 == refTo.size()) {
            return (Reference) refTo.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Return the primary reference which has the type of the referenced opposite
     * AssociationEnd.
     *
     * @param associationEnd <code>AssociationEnd</code>
     * @return Reference
     */
    public Reference primaryReferenceTo(final AssociationEnd associationEnd) {
        final Collection refTo =
                ((RefersTo) ((MDFObject) associationEnd).mdfGetOutermostPackage().getMetaObject_2(RefersTo.class)).
                        getReferent(associationEnd);

        final AssociationEnd end = oppositeEnd(associationEnd);

        Reference result = null;
        for (java.util.Iterator it = refTo.iterator(); it.hasNext(); ) {
            final Reference ref = (Reference) it.next();
            // Only references held by the type of the opposite end count. A second match is a
            // model error and aborts generation.
            if (ref.getContainer() == end.getType()) {

                if (null != result) {
                    throw new RuntimeException("too many primiary references for end: " + associationEnd.getContainer().
                            getName() + '.' + associationEnd.getName());
                }
                result = ref;
            }
        }

        return result;
    }

    /**
     * @param ae <code>AssociationEnd</code>
     * @return String
     */
    public String genMethodName(final AssociationEnd ae) {
        return genName(ae);
    }

    /**
     * scalarType
     *
     * @param classifier
     * @return String
     */
    public String scalarType(
            final Classifier classifier) {
        final String primitive = scalarPrimitiveType(classifier);
        if (primitive != null)
            return primitive;
        throw new RuntimeException("Unknown primitive type: " + classifier);
    }

    // MofClass, enumeration, structure or other data type
    public String type(
            final Classifier classifier) {
        final Classifier c = dereference(classifier);
        if (c instanceof MofClass || isEnum(c) || isStruct(c)) {
            return javaInterfacePackage(c.getContainer()) + '.' +
                    nameOfInterface(c);
        } else if (c instanceof DataType) {
            return type((DataType) c);
        } else {
            throw new RuntimeException("could not handle classifier: " + c +
                    " with name " + name(c));
        }
    }

    /**
     * @param modelElement ModelElement
     * @return String
     */
    public String implType(final ModelElement modelElement) {
        return implType(modelElement, "");
    }

    /**
     * @param modelElement ModelElement
     * @param prefix       String placed before the class name
     * @return String
     */
    public String implType(final ModelElement modelElement, final String prefix) {
        return implType(modelElement, prefix, false, true);
    }

    /**
     * @param modelElement ModelElement
     * @param prefix       String placed before the class name
     * @return String
     */
    public String implType(final ModelElement modelElement, final String prefix, final boolean getConcrete, final boolean classSuffix) {
        if (modelElement instanceof MofPackage) {
            return javaClassPackage((Namespace) modelElement) + '.' + nameOfClass(name(modelElement), "Package");
        }
        if (modelElement instanceof EnumerationType) {
            return javaClassPackage(modelElement.getContainer()) + '.' + nameOfInterface(modelElement) + "Enum";
        }

        String result;
        // When getConcrete is set, the business name is used, which carries no impl suffix. The
        // "Helper" suffix applies only to MofClasses that the generator marks for helper
        // generation.
        if(getConcrete) {
            result = javaClassPackage(modelElement.getContainer()) + '.' + prefix + nameOfBusinessClass(getName(modelElement));
        } else {
            result = javaClassPackage(modelElement.getContainer()) + '.' + prefix + nameOfClass(getName(modelElement));
        }
        if (classSuffix && modelElement instanceof MofClass && getGenerator().needGenerateHelper((MofClass) modelElement)) {
            result += "Helper";
        }
        return result;
    }

    /**
     * Returns the name of the setter method for the given attribute. A single
     * boolean attribute starting with "is" drops that prefix.
     *
     * @param attribute the attribute
     * @return the setter method name
     */
    public String nameOfMutator(final Attribute attribute) {
        final StringBuffer tag = new StringBuffer();

        tag.append("set");

        // Only single-valued boolean attributes named "is..." drop the prefix. For example,
        // "isOpen" becomes "setOpen", while a boolean list "isOpen" keeps "setIsOpen".
        if (upper(attribute) == 1 && isBoolean(attribute) && hasIsPrefix(name(attribute))) {
            tag.append(NameUtil.getId1(name(attribute).substring(2)));
        } else {
            tag.append(NameUtil.getId1(name(attribute)));
        }
        return tag.toString();
    }

    /**
     * Returns the setter call for the given attribute with the given value expression.
     *
     * @param attribute the attribute
     * @param value     the value expression
     * @return the setter call
     */
    public String mutator(final Attribute attribute,
                          final String value) {
        final StringBuffer buf = new StringBuffer();
        buf.append(nameOfMutator(attribute));
        buf.append("(");
        buf.append(value);
        buf.append(")");
        return buf.toString();
    }

    private String packagePrefix = "";

    /**
     * @param prefix String
     */
    public void setPackagePrefix(String prefix) {
        packagePrefix = prefix;
    }

    private boolean autoGeneratedPackagesUsed = false;

    /**
     * @return boolean
     */
    public boolean isAutoGeneratedPackagesUsed() {
        return autoGeneratedPackagesUsed;
    }

    private String outermostPackageName = "";
    private String outermostPackageSimpleName = "";

    /**
     * Takes the first package without importers, except "PrimitiveTypes", as the outermost package.
     */
    public void resolveOutermostPackageName() {
        // The first package in getAllPackages order that has no importers wins, so which package
        // is chosen depends on that order. "PrimitiveTypes" is skipped, compared without regard to
        // case.
        for (MofPackage mp : getGenerator().getAllPackages()) {
            Collection importers = mp.getImporter();
            if ((importers == null || importers.size() == 0) && !mp.getName().equalsIgnoreCase("PrimitiveTypes")) {
                outermostPackageName = mp.getName().toLowerCase();
                outermostPackageSimpleName = getName(mp);
                break;
            }
        }
    }

    public String getOutermostPackageInterfaceName() {
        return getInterfacesPrefix() + NameUtil.getId1(outermostPackageSimpleName) + getInterfacesSuffix();
    }

    /**
     * Package path collected while walking up the importers.
     */
    private String packagePath = "";

    // This walks up through importers, prepending each imported package name, until it reaches a
    // package that nothing imports. The path collected so far is kept in the packagePath field, so
    // the method is not reentrant.
    private void collectPackagePath(Namespace namespace) {
        // At the root the collected path must already be lower case; a mixed-case package name
        // makes the walk fail.
        if (namespace.getImporter().size() == 0) {
            if(!packagePath.toLowerCase().equals(packagePath)) {
                String msg = "Package " + packagePath + " contains upper case letters.";
                System.err.println(msg);
                throw new RuntimeException(msg);
            }
            return;
        }
        // With more than one importer the walk stops quietly after the message, so the path holds
        // only the segments collected before that point.
        if (namespace.getImporter().size() == 1) {
            Import import_element = namespace.getImporter().iterator().next();
            packagePath = "." + namespace.getName() + packagePath;
            collectPackagePath(import_element.getContainer());
        } else {
            System.err.println("package has more than one importer!");
        }
    }

    // Every path builder resets the shared packagePath field before walking, so results from an
    // earlier call do not leak in. Example: prefix "a", outermost "m", importer chain giving ".x"
    // gives "a.m.x".
    public String getPackagePath(Namespace namespace) {
        autoGeneratedPackagesUsed = true;
        packagePath = "";
        collectPackagePath(namespace);
        // The outermost name comes from resolveOutermostPackageName; if that has not run, it is
        // empty and the result reads "prefix." followed by the path.
        packagePath = packagePrefix + '.' + outermostPackageName.toLowerCase() + packagePath.toLowerCase();
        return packagePath;
    }

    public String getMMJavaPrefix() {
        return packagePrefix + '.' + outermostPackageName.toLowerCase();
    }

    public String getVersionObjectPackagePath(Namespace namespace) {
        autoGeneratedPackagesUsed = true;
        packagePath = "";
        collectPackagePath(namespace);
        packagePath = packagePrefix + ".versionobjects." +
                _repository.getMetaModelName().toLowerCase() + "." +
                outermostPackageName.toLowerCase() + packagePath.toLowerCase();
        return packagePath;
    }

    private String implPackagePath(Namespace namespace) {
        autoGeneratedPackagesUsed = true;
        packagePath = "";
        collectPackagePath(namespace);
        packagePath = packagePrefix + '.' + outermostPackageName.toLowerCase() + ".impl" + packagePath.toLowerCase();
        return packagePath;
    }

    /**
     * @param namespace <code>javax.jmi.model.Namespace</code>
     * @return <code>String</code>
     */
    public String javaInterfacePackage(final Namespace namespace) {
        // The tag id used to look up the package comes from "interfaces.package.prefix.tagId",
        // with "interfaces.package.tagId" as the fallback. If both are missing, the tagId is null
        // and tagValue ends up in its NullPointerException catch, so it returns null.
        String packageTagId;

        packageTagId = properties.getProperty("interfaces.package.prefix.tagId");
        if (packageTagId == null) {
            packageTagId = properties.getProperty("interfaces.package.tagId");
        }

        // With no tag, the package is built by recursing up the containment chain, and the
        // top-level namespace uses the importer-based path. With a tag, the value selects a
        // property mapping "interfaces.package.map.<key>.<name>".
        final String key = (String) tagValue(namespace, packageTagId);
        String result = null;
        if (key == null) {
            if (namespace.getContainer() != null) {
                result = javaInterfacePackage(namespace.getContainer()) +
                        '.' + NameUtil.getId2(name(namespace));
            } else {
                result = getPackagePath(namespace);
            }
        } else {
            final String pack = properties.getProperty("interfaces.package.map." +
                    key + '.' +
                    name(namespace));
            if (pack == null) {
                result = getPackagePath(namespace);
            } else {
                result = pack;
            }
        }
        return result;
    }

    public String mdfContainerPackage(final Namespace namespace) {
        String packageTagId;

        packageTagId = properties.getProperty("interfaces.package.prefix.tagId");
        if (packageTagId == null) {
            packageTagId = properties.getProperty("interfaces.package.tagId");
        }

        final String key = (String) tagValue(namespace, packageTagId);
        String result = null;
        if (key == null) {
            if (namespace.getContainer() != null) {
                // Nested namespaces take their package from javaInterfacePackage, not from this
                // method, so only the top level uses the version-object path.
                result = javaInterfacePackage(namespace.getContainer()) +
                        '.' + NameUtil.getId2(name(namespace));
            } else {
                result = getVersionObjectPackagePath(namespace);
            }
        } else {
            final String pack = properties.getProperty("interfaces.package.map." +
                    key + '.' +
                    name(namespace));
            if (pack == null) {
                result = getVersionObjectPackagePath(namespace);
            } else {
                result = pack;
            }
        }
        return result;
    }

    public final String mofPrefixedPackageName(final Namespace namespace) {
        String packageTagId;
        packageTagId = properties.getProperty("interfaces.package.prefix.tagId");
        if (packageTagId == null) {
            packageTagId = properties.getProperty("interfaces.package.tagId");
        }
        final String key = (String) tagValue(namespace, packageTagId);
        // When the namespace has no tag, the key is null and the result starts with the text
        // "null".
        return key + '.' + namespace.getName();
    }

    /**
     * @param dataType <code>javax.jmi.model.DataType</code>
     * @return <code>String</code>
     */
    final public String javaInnerDataTypePackage(final DataType dataType) {
        return javaInterfacePackage(dataType.getContainer().getContainer());
    }

    /**
     * @param dataType <code>javax.jmi.model.DataType</code>
     * @return <code>String</code>
     */
    public String implTypeInnerDataType(final DataType dataType) {
        final String container = javaClassPackage(dataType.getContainer().getContainer()) + '.';
        if (dataType instanceof EnumerationType) {
            return container + nameOfInterface(dataType) + "Enum";
        } else {
            return container + nameOfClass(getName(dataType));
        }
    }

    /**
     * @param dataType <code>javax.jmi.model.DataType</code>
     * @return <code>String</code>
     */
    final public String typeInnerDataType(final DataType dataType) {
        if (dataType instanceof EnumerationType) {
            return javaInnerDataTypePackage(dataType) + '.' +
                    nameOfInterface(dataType);
        } else {
            return javaInnerDataTypePackage(dataType) + '.' +
                    getInterfacesPrefix() + getName(dataType);
        }
    }

    /**
     * @param dataType <code>javax.jmi.model.DataType</code>
     * @return <code>String</code>
     */
    public String typeDataType(final DataType dataType) {
        if (dataType.getContainer() instanceof MofPackage) {
            return type(dataType);
        } else {
            return typeInnerDataType(dataType);
        }
    }
    //
    //*-----------------------------------------------------------------------*
    //|                              Utilities                                |
    //*-----------------------------------------------------------------------*
    //

    /**
     * @param namespace <code>javax.jmi.model.Namespace</code>
     * @return <code>String</code>
     */
    public String javaClassPackage(final Namespace namespace) {
        String packageTagId;

        packageTagId = properties.getProperty("impl.package.prefix.tagId");
        if (packageTagId == null) {
            packageTagId = properties.getProperty("impl.package.tagId");
        }

        // This works like javaInterfacePackage but uses the "impl." properties, and at the top
        // level it uses the path with ".impl" inserted.
        final String key = (String) tagValue(namespace, packageTagId);
        String result = null;
        if (key == null) {
            if (namespace.getContainer() != null) {
                result = javaClassPackage(namespace.getContainer()) + '.' +
                        NameUtil.getId2(name(namespace));
            } else {
                result = implPackagePath(namespace);
            }
        } else {
            final String pack = properties.getProperty("impl.package.map." +
                    key + '.' +
                    name(namespace));
            if (pack == null) {
                result = implPackagePath(namespace);
            } else {
                result = pack;
            }
        }
        return result;
    }

    /**
     * Constructs the java interface name for the given model element,
     * prefixed and suffixed using the interfaces prefix / suffix.
     * Does not check collisions with builtin java names!
     * @param modelElement <code>ModelElement</code>
     * @return <code>String</code>
     */
    public String nameOfInterface(final ModelElement modelElement) {
        final StringBuffer buf = new StringBuffer();
        String tmp = null;
        if (modelElement instanceof MofPackage) {
            tmp = properties.getProperty("interfaces.package.prefix." +
                    mofPrefixedPackageName((Namespace) modelElement));
        }
        // A package's own "interfaces.package.prefix.<key>.<name>" property takes precedence, then
        // the one for the container, then the global interfaces prefix. The suffix below is
        // resolved the same way.
        if (tmp == null && modelElement.getContainer() != null) {
            tmp = properties.getProperty("interfaces.package.prefix." +
                    mofPrefixedPackageName(modelElement.getContainer()));
        }
        if (tmp == null) {
            tmp = getInterfacesPrefix();
        }

        buf.append(tmp);
        buf.append(NameUtil.getId1(name(modelElement)));

        tmp = null;
        if (modelElement instanceof MofPackage) {
            tmp = properties.getProperty("interfaces.package.suffix." +
                    mofPrefixedPackageName((Namespace) modelElement));
        }
        if (tmp == null && modelElement.getContainer() != null) {
            tmp = properties.getProperty("interfaces.package.suffix." +
                    mofPrefixedPackageName(modelElement.getContainer()));
        }
        if (tmp == null) {
            tmp = getInterfacesSuffix();
        }
        buf.append(tmp);
        return buf.toString();
    }

    /**
     * Constructs the java classname for the given MOF instance name.
     * There can be more than one java class name for one model element.
     * Does not check collisions with builtin java names!
     * @param name <code>String</code>
     * @return <code>String</code>
     */
    public String nameOfClass(final String name) {
        final StringBuffer buf = new StringBuffer();
        buf.append(getImplPrefix());
        buf.append(NameUtil.getId1(name));
        buf.append(getImplSuffix());
        return buf.toString();
    }

    public String nameOfClass(final String name, final String suffix) {
        final StringBuffer buf = new StringBuffer();
        buf.append(getImplPrefix());
        buf.append(NameUtil.getId1(name));
        buf.append(suffix);
        buf.append(getImplSuffix());
        return buf.toString();
    }

    public String nameOfBusinessClass(final String name) {
        final StringBuffer buf = new StringBuffer();

        buf.append(getImplPrefix());
        buf.append(NameUtil.getId1(name));
        return buf.toString();
    }

    /**
     * Constructs the java type for the given MOF association. An association
     * is only of one type! So there is only one java type.
     * The clean type is really the fully qualified name, for example (!):
     * "javax.jmi.model.Parameter".
     * Does not check collisions with builtin java names!
     * @param association <code>javax.jmi.model.Association</code>
     * @return <code>String</code>
     */
    public String type(final Association association) {
        final StringBuffer buf = new StringBuffer();
        buf.append(javaInterfacePackage(association.getContainer()));
        buf.append('.');
        buf.append(nameOfInterface(association));
        return buf.toString();
    }

    /**
     * Implementation of the type function for package implementation.
     * Here only the package structure and name is transformed.
     * Does not check collisions with builtin java names!
     * @param mofPackage <code>javax.jmi.MofPackage</code> include a MofPackage
     * @return <code>String</code>
     */
    public String type(final MofPackage mofPackage) {
        final StringBuffer buf = new StringBuffer();
        buf.append(javaInterfacePackage(mofPackage));
        buf.append('.');
        buf.append(nameOfInterface(mofPackage));
        return buf.toString();
    }

    /**
     * Implementation of the type function for exceptions.
     * Does not check collisions with builtin java names!
     * @param mofException <code>javax.jmi.model.MofException</code>
     * @return <code>String</code>
     */
    public String type(final MofException mofException) {
        return javaInterfacePackage(mofException.getContainer()) + '.' +
                nameOfInterface(mofException);
    }

    /**
     * Special enumeration literals may start with prefixes. These are not
     * used as fields in the java enumeration interfaces. The prefix is taken
     * from the tag org.omg.xmi.enumerationUnprefix.
     *
     * @param dataType
     * @param label
     * @return String
     */
    public String unprefixEnumLabel(final DataType dataType, final String label) {
        final String unprefix = (String) tagValue(dataType, "org.omg.xmi.enumerationUnprefix");
        if (unprefix != null) {
            // The prefix is removed only when the label starts with it; otherwise the label is
            // returned unchanged.
            if (label.startsWith(unprefix)) {
                return label.substring(unprefix.length());
            }
        }
        return label;
    }

    /**
     * Returns the getter call for the given structural feature.
     *
     * @param feature <code>javax.jmi.model.StructuralFeature</code>
     * @return <code>String</code> the getter call
     */
    public String accessor(final StructuralFeature feature) {
        return accessorName(feature) + "()";
    }

    /**
     *
     * @param attribute boolean attribute
     * @return String
     */
    public String internalBooleanFlagFieldAccessorName(Attribute attribute) {
        if (!isBoolean(attribute.getType())) {
            // Only boolean attributes have flag getters; any other type is rejected here.
            throw new IllegalArgumentException("Attribute " + attribute.getName() + " is no boolean attribute");
        }

        StringBuffer accessorNameBuf = new StringBuffer("internalGetFlagValueFor");
        accessorNameBuf.append(NameUtil.getId1(getName(attribute)));
        accessorNameBuf.append("()");
        return accessorNameBuf.toString();
    }

    /**
     * The java primitive types can be wrapped to objects if a method is
     * invoked using them. This method creates the object wrapped version of
     * the primitive access for dynamic full support of a structural feature.
     * (Special interface methods with staic parameter switches.)
     * @param feature <code>javax.jmi.model.StructuralFeature</code>
     * @return <code>String</code>
     */
    public String accessorObject(final StructuralFeature feature) {
        return accessorName(feature) + "Object()";
    }

    /**
     * Returns the getter call for the given structure field.
     * @param structuralField <code>javax.jmi.model.StructureField</code>
     * @return <code>String</code> the getter call
     */
    public String accessor(final StructureField structuralField) {
        return structFieldAccessorName(structuralField) + "()";
    }

    /**
     * The java primitive types can be wrapped to objects if a method is
     * invoked using them. This method creates the object wrapped version of
     * the primitive access for dynamic full support of a structural field.
     * (Special interface methods with staic parameter switches.)
     * @param structuralField <code>javax.jmi.model.StructureField</code>
     * @return <code>String</code>
     */
    public String accessorObject(final StructureField structuralField) {
        return structFieldAccessorName(structuralField) + "Object()";
    }

    /**
     * @param element
     * @return String
     */
    public String scalarOrObjectType(final Classifier element) {
        if (element instanceof DataType) {
            final String primitive = primitiveType((DataType) dereference(element));
            if (primitive != null) {
                return primitive;
            } else {
                return type((DataType) dereference(element));
            }
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * For resolution of aliases refer to ISO OMG MOF specification.
     * @param implDataType <code>javax.jmi.model.DataType</code>
     * @return String
     */
    public String type(final DataType implDataType) {
        // Wrapper names come before String and object types, so numeric primitives become object
        // types such as "Integer" rather than "int".
        final String object = objectPrimitiveType(implDataType);
        if (object != null) {
            return object;
        }

        final String boxed = boxedPrimitiveType(implDataType);
        if (boxed != null) {
            return boxed;
        }

        if (isString(implDataType)) {
            return "String";
        } else if (isBigInteger(implDataType)) {
            return BigInteger.class.getCanonicalName();
        } else if (isBigDecimal(implDataType)) {
            return BigDecimal.class.getCanonicalName();
        } else if (isEnum(implDataType)) {
            return javaInterfacePackage(implDataType.getContainer()) + '.' +
                    nameOfInterface(implDataType);
        } else if (isStruct(implDataType)) {
            return javaInterfacePackage(implDataType.getContainer()) + '.' +
                    getInterfacesPrefix() + name(implDataType);
        } else if (implDataType instanceof AliasType) {
            return javaInterfacePackage(implDataType.getContainer()) + '.' +
                    getInterfacesPrefix() + name(implDataType);
        } else if (isDate(implDataType)) {
            return Date.class.getCanonicalName();
        } else if (isSimpleDate(implDataType)) {
            return SimpleDate.class.getCanonicalName();
        } else if (isRichText(implDataType)) {
            return MDFRichText.class.getCanonicalName();
        } else {
            throw new RuntimeException("Unknown data type: " + name(implDataType));
        }
    }

    /**
     * @param elementType String
     * @param mult MultiplicityType
     * @return String
     */
    public String javaCollectionInterface(final String elementType, final MultiplicityType mult) {
        if (mult.isOrdered()) {
            return "java.util.List<" + elementType + ">";
        } else {
            return "java.util.Collection<" + elementType + ">";
        }
    }

    /**
     * @param elementType String
     * @param feature StructuralFeature
     * @return String
     */
    public String javaCollectionInterface(final String elementType, final StructuralFeature feature) {
        return javaCollectionInterface(elementType, feature.getMultiplicity());
    }

    /**
     * @param mult MultiplicityType
     * @return String
     */
    public String javaCollectionClass(final MultiplicityType mult) {
        // Ordered multiplicities map to a list even when they are unique. Only unique unordered
        // ones become sets.
        if (mult.isOrdered()) {
            return "java.util.ArrayList";
        } else if (mult.isUnique()) {
            return "java.util.HashSet";
        } else {
            return "java.util.ArrayList";
        }
    }

    /**
     * @param featureName <code>String</code>
     * @param key <code>String</code>
     * @param getter <code>String</code>
     * @return String "modifyFeatureName(key, getter)"
     */
    public String modifier(final String featureName, final String key, final String getter) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(modifierName(featureName));
        buffer.append("(");
        buffer.append(key);
        buffer.append(", ");
        buffer.append(getter);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * @param indexedFeatureName <code>String</code>
     * @param indexVar <code>String</code>
     * @param getter <code>String</code>
     * @return The expression which would modify the element at the given index.
     */
    public String modifierAt(final String indexedFeatureName, final String indexVar, final String getter) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(modifierName(indexedFeatureName));
        buffer.append("At(");
        buffer.append(indexVar);
        buffer.append(", ");
        buffer.append(getter);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Returns the name of the remove method for the given feature.
     * @param feature
     * @return String
     */
    public String nameOfRemover(final StructuralFeature feature) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("remove");
        buffer.append(NameUtil.getId1(name(feature)));
        return buffer.toString();
    }

    /**
     * @param datatype
     * @return String
     */
    public String scalarType(
            final DataType datatype) {
        // primitives
        final String primitive = scalarPrimitiveType(datatype);
        if (primitive != null) {
            return primitive;
        }

        final String boxed = boxedPrimitiveType(datatype);
        if (boxed != null) {
            return boxed;
        }

        // objects
        if (isString(datatype)) {
            return "String";
        } else if (isRichText(datatype)) {
            return MDFRichText.class.getCanonicalName();
        } else if (isDate(datatype)) {
            return Date.class.getCanonicalName();
        } else if (isSimpleDate(datatype)) {
            return SimpleDate.class.getCanonicalName();
        } else if (isBigInteger(datatype)) {
            return BigInteger.class.getCanonicalName();
        } else if (isBigDecimal(datatype)) {
            return BigDecimal.class.getCanonicalName();
        } else {
            throw new RuntimeException("Unknown data type: " + name(datatype));
        }
    }

    /**
     * @param directionName <code>String</code>
     * @param contextExpr <code>String</code>
     * @return String accessor method.
     */
    public String unref(final String directionName, final String contextExpr) {
        final StringBuffer buf = new StringBuffer();
        buf.append("internalUnrefBy");
        buf.append(NameUtil.getId1(directionName));
        buf.append("(");
        buf.append(contextExpr);
        buf.append(")");
        return buf.toString();
    }

    /**
     * @param directionName <code>String</code>
     * @param contextExpr <code>String</code>
     * @return String accessor method.
     */
    public String ref(final String directionName, final String contextExpr) {
        final StringBuffer buf = new StringBuffer();
        buf.append("internalRefBy");
        buf.append(NameUtil.getId1(directionName));
        buf.append("(");
        buf.append(contextExpr);
        buf.append(")");
        return buf.toString();
    }

    /**
     * Can an attribute refer to an inner structural element?
     * @param attribute Attribute
     * @return boolean
     */
    private boolean isInnerDataType(final Attribute attribute) {
        final Classifier type = attribute.getType();
        // is a struct field?
        if (type instanceof DataType) {
            // A data type declared inside the same class as the attribute is treated as an inner
            // type and resolved relative to that class.
            if (type.getContainer() == attribute.getContainer()) {
                // inner classifier
                return true;
            }
        }
        return false;
    }

    /**
     * @param attribute Attribute
     * @return String
     */
    final public String type(final Attribute attribute) {
        if (isInnerDataType(attribute)) {
            return typeInnerDataType((DataType) attribute.getType());
        } else {
            return this.type(attribute.getType());
        }
    }

    private Set<Integer> usedNameHashes = new HashSet<Integer>();

    private Map<ModelElement, String> elementNames = new HashMap<ModelElement, String>();

    private long nameHashBase = 100;

    /**
     *
     * @param element ModelElement
     * @return String
     */
    public String genName(final ModelElement element) {

        // A collection id is registered first, so an element that is neither an AssociationEnd nor
        // an Attribute fails here before any name is made.
        genCollectionId(element);

        String ret = elementNames.get(element);

        if (ret == null) {
            // The suffix is the absolute hash of the fully qualified name, so the same element
            // gets the same generated name in every run. Math.abs of Integer.MIN_VALUE stays
            // negative, so a suffix can carry a minus sign.
            int suffix = Math.abs(getFullyQualifiedName(element).hashCode());
            // A hash that was already used by another element would give two elements the same
            // generated name, so this fails instead of emitting duplicates.
            if (!usedNameHashes.add(suffix)) {
                throw new RuntimeException("collection ID collision 2");
            }
            ret = getName(element) + suffix;
            elementNames.put(element, ret);
        }
        return ret;
    }

    /**
     * @param featureName <code>String</code>
     * @param arg String
     * @return String
     */
    public String adder(final String featureName, final String arg) {
        return nameOfAdder(featureName) + "(" + arg + ")";
    }

    /**
     * @param indexedFeatureName <code>String</code>
     * @param key String
     * @param arg String
     * @return String
     */
    public String adderAt(final String indexedFeatureName, final String key, final String arg) {
        return nameOfAdderAt(indexedFeatureName) + "(" + key + ", " + arg + ")";
    }

    /**
     *
     * @param indexedFeatureName String
     * @param key String
     * @param arg String
     * @return String
     */
    public String adderBefore(final String indexedFeatureName, final String key, final String arg) {
        return nameOfAdderBefore(indexedFeatureName) + "(" + key + ", " + arg + ")";
    }

    /**
     * @param featureName <code>String</code>
     * @return String
     */
    public String nameOfAdder(final String featureName) {
        return "add" + NameUtil.getId1(featureName);
    }

    /**
     * @param indexedFeatureName <code>String</code>
     * @return String
     */
    public String nameOfAdderAt(final String indexedFeatureName) {
        return "add" + NameUtil.getId1(indexedFeatureName) + "At";
    }

    /**
     * @param indexedFeatureName String
     * @return String
     */
    public String nameOfAdderBefore(final String indexedFeatureName) {
        return "add" + NameUtil.getId1(indexedFeatureName) + "Before";
    }

    /**
     * @param featureName <code>String</code>
     * @param elementVar String
     * @return String
     */
    public String remover(final String featureName, final String elementVar) {
        return nameOfRemover(featureName) + "(" + elementVar + ")";
    }

    /**
     * @param indexedFeatureName String
     * @param keyVar String
     * @return String
     */
    public String removerAt(final String indexedFeatureName, final String keyVar) {
        return removerAtName(indexedFeatureName) + "(" + keyVar + ")";
    }

    /**
     * @param featureName
     * @return String
     */
    public String nameOfRemover(final String featureName) {
        return "remove" + NameUtil.getId1(featureName);
    }

    /**
     * @param indexedFeatureName
     * @return String
     */
    public String removerAtName(final String indexedFeatureName) {
        return "remove" + NameUtil.getId1(indexedFeatureName) + "At";
    }

    /**
     * @param datatype
     * @return String
     */
    public String objectPrimitiveType(final Classifier datatype) {
        if (isInteger(datatype)) {
            return "Integer";
        } else if (isFloat(datatype)) {
            return "Float";
        } else if (isDouble(datatype)) {
            return "Double";
        } else if (isBoolean(datatype)) {
            return "Boolean";
        } else if (isLong(datatype)) {
            return "Long";
        } else if(isShort(datatype)) {
            return "Short";
        } else if (isByte(datatype)) {
            return "Byte";
        } else {
            return null;
        }
    }

    /**
     * @param datatype
     * @return String
     */
    public String primitiveType(final DataType datatype) {
        if (isInteger(datatype)) {
            return "int";
        } else if (isFloat(datatype)) {
            return "float";
        } else if (isDouble(datatype)) {
            return "double";
        } else if (isBoolean(datatype)) {
            return "boolean";
        } else if (isLong(datatype)) {
            return "long";
        } else if (isDate(datatype)) {
            return "Date";
        } else if (isSimpleDate(datatype)) {
            return "SimpleDate";
        } else if (isRichText(datatype)) {
            return "RichText";
        } else if (isByte(datatype)) {
            return "byte";
        } else {
            return null;
        }
    }

    /**
     * @param primitive
     * @return String
     */
    public String boxedPrimitiveType(final Classifier primitive) {
        if (isBoxed(primitive)) {
            // For example, "BoxedInteger" becomes "Integer". Only the first "Boxed" is removed,
            // and the substitute name tag is applied first.
            return getName(primitive).replaceFirst("Boxed", "");
        } else {
            return null;
        }
    }

    private String multiplicityKind(
            final Attribute attribute) {

        final int lower = attribute.getMultiplicity().getLower();

        // Lower 0 with upper 1 gives "optional", and lower 1 with upper 1 gives "single". Every
        // other pairing, including lower 2 with upper 1, gives "multi".
        if (lower == 0 && upper(attribute) == 1) {
            return "optional";
        } else if (lower == 1 && upper(attribute) == 1) {
            return "single";
        } else {
            return "multi";
        }
    }

    private String endMultiplicityKind(
            final AssociationEnd referenceEnd) {

        // Association ends are never "optional"; only the upper bound is checked.
        if (upper(referenceEnd) == 1) {
            return "single";
        } else {
            return "multi";
        }
    }

    // ---------------------------------------------------------------------
    // tags

    /**
     * @param element
     * @param tagId
     * @return the single value of the tag, or null if the element has no such tag
     */
    public Object tagValue(final ModelElement element, final String tagId) {
        Collection values = null;

        try {
            final MDFOutermostPackage repos = ((MDFObject) element).mdfGetOutermostPackage();

            values = ((AttachesTo) repos.getMetaObject_2(AttachesTo.class)).
                    getTag(element);

            for (java.util.Iterator it = values.iterator();
                 it.hasNext(); ) {
                final Tag tag = (Tag) it.next();
                if (tagId.equals(tag.getTagId())) {
                    values = tag.getValues();
                    // Multi-valued tags are rejected here; an empty value list fails the same way.
                    if (values.size() != 1) {
                        throw new RuntimeException(
                                "Too many values for tag use other method: " + values);
                    }

                    return values.iterator().next();
                }
            }
        } catch (NullPointerException e) {
            System.err.println("Couldn't evaluate tags of element " + element.getUUID());
        }
        return null;
    }

    /**
     * @param datatype Classifier
     * @return String
     */
    public String scalarPrimitiveType(final Classifier datatype) {
        if (isInteger(datatype)) {
            return "int";
        } else if (isFloat(datatype)) {
            return "float";
        } else if (isDouble(datatype)) {
            return "double";
        } else if (isBoolean(datatype)) {
            return "boolean";
        } else if (isLong(datatype)) {
            return "long";
        } else if (isString(datatype)) {
            return "String";
        } else if(isByte(datatype)) {
            return "byte";
        } else if(isShort(datatype)) {
            return "short";
        } else {
            return null;
        }
    }

    /**
     * @param refs Collection
     */
    private void checkSingleReference(final Collection refs) {
        if (refs.size() > 1) {
            final StringBuffer buf = new StringBuffer();
            for (java.util.Iterator it = refs.iterator(); it.hasNext(); ) {
                final Reference ref = (Reference) it.next();
                buf.append("Too many references. The program need redesign to handle this model. ");
                buf.append(name(ref.getContainer()));
                buf.append('.').append(name(ref)).append(":");
                buf.append(name(ref.getType()));
            }
            throw new RuntimeException(buf.toString());
        }
    }

    //
    //*-----------------------------------------------------------------------*
    //|                       Configuration Methods                           |
    //*-----------------------------------------------------------------------*
    //

    /**
     * Retrieve the prefix for java generation of implementation classes.
     * @return String
     */
    public String getImplPrefix() {
        return implPrefix;
    }

    /**
     * Retrieve the suffix for java generation of implementation classes.
     * @return String
     */
    public String getImplSuffix() {
        return implSuffix;
    }

    /**
     * Retrieve the prefix for java generation of interfaces.
     * @return <code>String</code>
     */
    public String getInterfacesPrefix() {
        return interfacesPrefix;
    }

    /**
     * Retrieve the suffix for java generation of interfaces.
     * @return <code>String</code>
     */
    public String getInterfacesSuffix() {
        return interfacesSuffix;
    }

    //
    //*-----------------------------------------------------------------------*
    //|                     Private helpers                                   |
    //*-----------------------------------------------------------------------*
    //

    /**
     * @param featureName String
     * @return String
     */
    private String modifierName(final String featureName) {
        return "modify" + NameUtil.getId1(featureName);
    }

    /**
     * @param feature
     * @return String accessor name
     */
    private String accessorName(final StructuralFeature feature) {
        final StringBuffer accessorNameBuf = new StringBuffer();
        // Accessors follow the same rule but use "is" instead of "get". For example, "isOpen"
        // becomes "isOpen" and "open" becomes "getOpen".
        if (upper(feature) == 1 && isBoolean(feature) && hasIsPrefix(name(feature))) {
            accessorNameBuf.append("is");
            accessorNameBuf.append(NameUtil.getId1(name(feature).substring(2)));
        } else {
            accessorNameBuf.append("get");
            accessorNameBuf.append(NameUtil.getId1(name(feature)));
        }
        return accessorNameBuf.toString();
    }

    /**
     * @param featureName String
     * @return boolean
     */
    private boolean hasIsPrefix(final String featureName) {
        // A plain startsWith check, so a name like "issue" also counts as having the prefix.
        return featureName.startsWith("is");
    }

    /**
     * @param multi MultiplicityType
     * @return int
     */
    public int upper(MultiplicityType multi) {
        return multi.getUpper();
    }

    /**
     * @param feature StructuralFeature
     * @return int
     */
    public int upper(final StructuralFeature feature) {
        return upper(feature.getMultiplicity());
    }

    /**
     * @param structuralField <code>javax.jmi.model.StructureField</code>
     * @return <code>String</code> the getter name
     */
    private String structFieldAccessorName(final StructureField structuralField) {
        final StringBuffer accessorNameBuf = new StringBuffer();
        // Struct fields have no multiplicity here, so any boolean field beginning with "is" takes
        // the "is" accessor.
        if (isBoolean(structuralField.getType()) && hasIsPrefix(name(structuralField))) {
            accessorNameBuf.append("is");
            accessorNameBuf.append(NameUtil.getId1(name(structuralField).substring(2)));
        } else {
            accessorNameBuf.append("get");
            accessorNameBuf.append(NameUtil.getId1(name(structuralField)));
        }
        return accessorNameBuf.toString();
    }

    /**
     * @param modelElement javax.jmi.model.ModelElement
     * @return String
     */
    private String name(final ModelElement modelElement) {
        return getName(modelElement);
    }

    /**
     * @param multi MultiplicityType
     * @return boolean
     */
    public boolean isMultiple(MultiplicityType multi) {
        // An upper bound of -1 means unbounded, so -1 counts as multiple even though it is at most
        // 1.
        if ((upper(multi) <= 1) && (upper(multi) != -1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param toe
     * @return boolean
     */
    public boolean isMultiple(final TypedElement toe) {
        if ((upper(toe) <= 1) && (upper(toe) != -1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param toe
     * @return int upper multiplicity
     */
    public int upper(final TypedElement toe) {
        int result = 0;
        if (toe instanceof AssociationEnd) {
            result = upper(((AssociationEnd) toe).getMultiplicity());
        } else if (toe instanceof StructuralFeature) {
            result = upper(((StructuralFeature) toe).getMultiplicity());
        } else if (toe instanceof Parameter) {
            result = upper(((Parameter) toe).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
        return result;
    }

    /**
     *
     * @param inElement ModelElement
     * @return String
     */
    public String getQualifiedNameAsParamList(final ModelElement inElement) {

        String result = "";
        int arrayGenThreshold = 7;
        ModelElement element = inElement;

        int counter = 1;
        StringBuffer sbResult = new StringBuffer("\"" + getName(element) + "\"");

        Namespace namespace = element.getContainer();
        // Each enclosing namespace is prepended as a quoted argument. More than 7 names in total
        // are wrapped in a String array instead of being passed as separate arguments.
        while (namespace != null) {
            sbResult.insert(0, "\"" + getName(namespace) + "\",");
            counter++;
            namespace = namespace.getContainer();
        }

        if (counter > arrayGenThreshold) { // let's use array, if counter is large enough.
            result = " new String[]{" + sbResult + "} ";
        } else {
            result = sbResult.toString();
        }

        return result;
    }

    /**
     *
     * @param namespace Namespace
     * @return Namespace
     */
    private static Namespace enclosingNamespace(final Namespace namespace) {

        // At a top-level namespace, the walk continues through its single importer. With zero or
        // several importers it stops.
        Namespace result = namespace.getContainer();

        if (result == null) {

            Collection<Import> importers = namespace.getImporter();

            if (importers.size() == 1) {
                Import imp = importers.iterator().next();
                result = imp.getContainer();
            }
        }

        return result;
    }

    /**
     *
     * @param element ModelElement
     * @return String[]
     */
    public String[] getQualifiedNameAsRevertedArray(final ModelElement element) {

        // The array runs from the element outwards. Namespace names here come from getName() on
        // the model element, not from the substitute name tag.
        List<String> result = new ArrayList<String>();

        result.add(getName(element));

        Namespace lastNamepace = element.getContainer();
        while (lastNamepace != null) {
            result.add(lastNamepace.getName());
            lastNamepace = enclosingNamespace(lastNamepace);
        }

        return result.toArray(new String[0]);
    }

    private Map<ModelElement, String> collectionIds = new HashMap<ModelElement, String>();
    private long collectionIdBase = 100;
    private Set<Integer> usedCollectionIds = new HashSet<Integer>();

    /**
     *
     * @param feature AssociationEnd or Attribute
     * @return String
     */
    public String genCollectionId(Object feature) {

        if (!(feature instanceof AssociationEnd || feature instanceof Attribute)) {
            // Only AssociationEnd and Attribute have collection ids; anything else, including
            // null, is rejected.
            throw new RuntimeException();
        }

        // Ids are cached per element, so asking again for the same feature returns the first id
        // and does not count as a collision.
        String ret = collectionIds.get(feature);

        if (ret == null) {

            // The id is the absolute hash of the fully qualified name. Two features with the same
            // qualified name, or two names whose hashes collide, end up at the same value and fail
            // below.
            int hash = Math.abs(getFullyQualifiedName((ModelElement) feature).hashCode());
            // Set.add returns false for a value already present, which detects a collision across
            // all features seen by this instance.
            if (!usedCollectionIds.add(hash)) {
                System.err.println("Feature Name :" + ((ModelElement) feature).getName());
                System.err.println("Container (Class) Name :" + ((ModelElement) feature).getContainer().getName());
                throw new RuntimeException("Collection ID collision (possibly: fully qualified name is the same for two references or two attributes!)");
            }

            ret = Integer.toString(hash);
            collectionIds.put((ModelElement) feature, ret);
        }

        return ret;
    }

    /**
     *
     * @param toe TypedElement
     * @return boolean
     */
    protected boolean isUnique(final TypedElement toe) {

        if (toe instanceof StructuralFeature) {
            return isUnique(((StructuralFeature) toe).getMultiplicity());
        } else if (toe instanceof AssociationEnd) {
            return isUnique(((AssociationEnd) toe).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
    }

    /**
     *
     * @param mult MultiplicityType
     * @return boolean
     */
    protected boolean isUnique(MultiplicityType mult) {
        return mult.isUnique();
    }

    /**
     *
     * @param toe TypedElement
     * @return boolean
     */
    public boolean isOrdered(final TypedElement toe) {
        if (toe instanceof AssociationEnd) {
            return isOrdered(((AssociationEnd) toe).getMultiplicity());
        } else if (toe instanceof StructuralFeature) {
            return isOrdered(((StructuralFeature) toe).getMultiplicity());
        } else {
            throw new RuntimeException();
        }
    }

    /**
     *
     * @param mult MultiplicityType
     * @return boolean
     */
    protected boolean isOrdered(MultiplicityType mult) {
        return mult.isOrdered();
    }

    /**
     *
     * @param ae AssociationEnd
     * @return boolean
     */
    public boolean isSet(final AssociationEnd ae) {
        if (isMultiple(ae) && isUnique(ae) && !isOrdered(ae)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param toe TypedElement
     * @return boolean
     */
    public boolean isSet(final TypedElement toe) {
        if (isMultiple(toe) && isUnique(toe) && !isOrdered(toe)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param ae AssociationEnd
     * @return boolean
     */
    public boolean isList(final AssociationEnd ae) {

        if (isMultiple(ae) && !isSet(ae)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param toe TypedElement
     * @return boolean
     */
    public boolean isList(final TypedElement toe) {

        if (isMultiple(toe) && !isSet(toe)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param element ModelElement
     * @return String
     */
    final public String getName(final ModelElement element) {
        // The "javax.jmi.substituteName" tag overrides the model name everywhere getName is used.
        final String substituteName = (String) tagValue(element, "javax.jmi.substituteName");
        if (substituteName != null) {
            return substituteName;
        }
        return element.getName();
    }

    public Classifier dereference(Classifier classifier) {
        // Alias chains are followed to the end, so an alias of an alias resolves to the final
        // type. A cycle of aliases would loop forever.
        while (classifier instanceof AliasType) {
            classifier = ((AliasType) classifier).getType();
        }
        return classifier;
    }

    public String getFullyQualifiedName(final ModelElement modelElement) {
        String result = "";
        String name = modelElement.getName();

        // Packages use the importer-based Java package path, so every element name is rooted in
        // that path rather than in plain MOF names.
        if (modelElement instanceof MofPackage) {
            return getPackagePath((MofPackage) modelElement);
        }

        Namespace container = modelElement.getContainer();

        if (container != null) {
            result = getFullyQualifiedName(container);
            if (!"".equals(result)) {
                result += '.';
            }
        }
        return result + name;
    }

    public String getPackagePath(final String elemQualName) {
        String result = "";
        // find root package
        // - root packages may import other packages into this composite model
        // - find path to root package by looking up the referenced packages
        String pkgName = elemQualName;

        // self-made "import" of the other package - the name
        Map<String, String> imports = new HashMap<String, String>();
        for (MofPackage pkg : getGenerator().getAllPackages()) {
            for (Object o : pkg.getContents()) {
                ModelElement me = (ModelElement) o;
                if (me instanceof Import) {
                    Import i = (Import) me;
                    Namespace ns = i.getImportedNamespace();
                    // The map is keyed by simple name, so a later importer of the same name
                    // replaces the earlier one after the warning.
                    Object old = imports.put(ns.getName(), pkg.getName());
                    if (old != null) {
                        Log.warning("duplicate entry for import {3}: old {0} -> {1}, new -> {2}",
                                new Object[]{ns.getName(), old, pkg.getName(), i.getName()});
                    }
                }
            }
        }
        String path = pkgName;
        String curName = elemQualName;

        // Climbs the import map while a grandparent exists, so the topmost importer is never
        // prepended. For example, with imports A->B and B->C, "A" gives "B.A".
        while (true) {
            String parent = imports.get(curName);
            if (parent == null) {
                break;
            }
            String grandParent = imports.get(parent);
            if (grandParent == null) {
                break;
            }
            path = parent + '.' + path;
            curName = parent;
        }
        return path;
    }

    /**
     * Returns whether the feature is a collection or not.
     * Collections can have more than one value the multiplicity is either "*" or above 1.
     *
     * @param feature
     * @return boolean
     */
    public boolean isCollection(final StructuralFeature feature) {
        final int upper = feature.getMultiplicity().getUpper();
        // An upper bound of -1 counts as unbounded.
        if (-1 == upper || upper > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param modelElement ModelElement
     * @param bSimpleHook boolean
     * @return String
     */
    public String getNameOfBehaviorHookClass(final ModelElement modelElement, final boolean bSimpleHook) {
        String result = "";
        if (bSimpleHook) {
            String suffix = properties.getProperty("simpleBehaviorHook.suffix");
            if (suffix == null) {
                suffix = "";
            }

            // If the prefix property is missing, the name begins with the text "null"; a missing
            // suffix is treated as empty.
            result = properties.getProperty("simpleBehaviorHook.prefix") + NameUtil.getId1(getName(modelElement)) + suffix;
        } else {
            result = hookPrefix + nameOfBusinessClass(getName(modelElement));
        }

        return result;
    }

    /**
     *
     * @param modelElement ModelElement
     * @param bSimpleHook boolean
     * @return String
     */
    public String getPackageOfBehaviorHookClass(final ModelElement modelElement, final boolean bSimpleHook) {

        final Namespace container = modelElement.getContainer();
        String result = "";

        if (bSimpleHook) {

            String packageTagId = properties.getProperty("simpleBehaviorHook.package.prefix.tagId");

            if (packageTagId == null) {
                packageTagId = properties.getProperty("simpleBehaviorHook.package.tagId");
            }

            final String key = (String) tagValue(container, packageTagId);

            // Without a tag, the hook package is built from the container's parent; a top-level
            // container cannot be handled.
            if (key == null) {
                Namespace parent = container.getContainer();
                if (parent != null) {
                    result = javaClassPackage(parent) + '.' +
                            NameUtil.getId2(name(container));
                } else {
                    throw new RuntimeException("cannot generate name for package: " + name(container));
                }
            } else {
                final String pack = properties.getProperty("simpleBehaviorHook.package.map." +
                        key + '.' +
                        name(container));
                if (pack == null) {
                    result = javaClassPackage(container);
                } else {
                    result = pack;
                }
            }
        } else {
            result = javaClassPackage(container);
        }

        return result;
    }

    private String hookPrefix = "G";

    /**
     *
     * @param pHookPrefix String
     */
    public void setHookPrefix(String pHookPrefix) {
        hookPrefix = pHookPrefix;
    }

    /**
     *
     * @return String
     */
    public String getGenerateHookPrefix() {
        return hookPrefix;
    }

    /**
     *
     * @param pResultFile String
     */
    public void saveCollectionIds(String pResultFile) {
        // This local Properties hides the configuration field of the same name; only the collected
        // ids are written.
        Properties properties = new Properties();

        for (Iterator iter = collectionIds.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            properties.put(getFullyQualifiedName((ModelElement) entry.getKey()), entry.getValue());
        }

        try {
            // The stream is never closed here; failures are only printed, and the caller gets no
            // exception.
            properties.store(new FileOutputStream(pResultFile), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param mc MofClass
     * @return String
     */
    public String getFullQualifiedInterfaceName(MofClass mc) {
        return javaInterfacePackage(mc.getContainer()) + '.' +
                         nameOfInterface(mc);
    }

    private boolean generateContainerSupport = true;

    public boolean isGenerateContainerSupport() {
        return generateContainerSupport;
    }

    public void setGenerateContainerSupport(boolean b) {
        generateContainerSupport = b;
    }

    // ------------------------------------------------------------------------
    private String implPrefix;
    private String implSuffix;
    private String interfacesPrefix;
    private String interfacesSuffix;

    private boolean containerSupportInOutermostEnabled = true;

    private boolean implHierarchieEnabled = true;

    public boolean isImplHierarchieEnabled() {
        return implHierarchieEnabled;
    }

    public void setImplHierarchieEnabled(boolean b) {
        implHierarchieEnabled = b;
    }

    private boolean associationMetaAccess = false;

    /**
     * True, if interface objects for associations should be generated.
     *
     * @return boolean
     */
    public boolean isAssociationMetaAccess() {
        return associationMetaAccess;
    }

    public void setAssociationMetaAccess(boolean b) {
        associationMetaAccess = b;
    }

    private boolean namespaceSupport = false;

    /**
     * True, if namespace support for all containers is needed.
     *
     * @return boolean
     */
    public boolean isNamespaceSupport() {
        return namespaceSupport;
    }

    public void setNamespaceSupport(boolean b) {
        namespaceSupport = b;
    }

    private boolean authorityCheck = true;

    /**
     * True, if authority checks are needed.
     *
     * @return boolean
     */
    public boolean isAuthorityCheck() {
        return authorityCheck;
    }

    public void setAuthorityCheck(boolean b) {
        authorityCheck = b;
    }

    /**
     * Returns if Containersupport is allowed for the Outermost Package
     *
     * @return boolean
     */
    public boolean isContainerSupportInOutermostEnabled() {
        return containerSupportInOutermostEnabled;
    }

    public void setContainerSupportInOutermostEnabled(boolean b) {
        containerSupportInOutermostEnabled = b;
    }

    private boolean authorityCheckEnabled = true;

    /**
     * Returns if AuthorityCheck is enabled or not
     *
     * @return boolean
     */
    public boolean isAuthorityCheckEnabled() {
        return authorityCheckEnabled;
    }

    public void setAuthorityCheckEnabled(boolean b) {
        authorityCheckEnabled = b;
    }

    /**
     * @param mpackage javax.jmi.model.MofPackage
     * @return boolean
     */
    public boolean isOutermostPackage(MofPackage mpackage) {
        // Any clustered import of the package makes it not outermost, even if it is its own
        // outermost composite.
        ModelPackage outermost = (ModelPackage) mpackage.refOutermostPackage();
        java.util.Iterator it = outermost.getAliases().getImporter(mpackage).iterator();
        while (it.hasNext()) {
            if (((Import) it.next()).isClustered()) {
                return false;
            }
        }
        if (mpackage.refOutermostComposite() == mpackage) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param attribute Attribute
     * @return String
     */
    public String getLinkedWithMethodName(Attribute attribute) {
        return "mdfGetLinked" + NameUtil.getId1(attribute.getName()) + "()";
    }

    /**
     *
     * @param otherEnd javax.jmi.model.AssociationEnd
     * @return java.lang.String
     */
    public String getRelationInfoConstant(AssociationEnd otherEnd) {
        return getRelationInfoConstant(getName(otherEnd));
    }

    /**
     *
     * @param name java.lang.String
     * @return java.lang.String
     */
    public String getRelationInfoConstant(String name) {
        return NameUtil.getConstantName(name) + "_RELATION_INFO";
    }

    /**
     *
     * @param attribute javax.jmi.model.Attribute
     * @return java.lang.String
     */
    public String getAttributeInfoConstant(Attribute attribute) {
        return NameUtil.getConstantName(getName(attribute)) + "_ATTRIBUTE_INFO";
    }

    /**
     * Returns constant name of markedAttribute, won't work, if markedAttribute doesn't exist.
     *
     * @param attribute
     * @return String
     */
    public String getMarkedAttributeConstant(Attribute attribute) throws GGenException {

        // get marker attribute
        if (!_generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE)) {
            throw new GGenException("attribute " + attribute.getName() + " is no marker attribute!");
        }

        GenMarkerAttributeTag tag = MofMarkerAttributeTagParser.parseTag(_generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE));

        // get marked  attribute name

        String markedAttributeName = getName(attribute).substring(0, getName(attribute).lastIndexOf(tag.getMarker()));

        // get marked attribute name constant from attribute container
        Iterator it = attribute.getContainer().getContents().iterator();

        boolean bAttribute = false;
        while (it.hasNext()) {
            ModelElement me = (ModelElement) it.next();
            // If no sibling matches, bAttribute stays false and a relation-info constant is
            // returned.
            if (getName(me).equals(markedAttributeName)) {
                bAttribute = (me instanceof Attribute);
                if (_generator.hasTag(me, MDFTag.INTERNAL)) {
                    Log.warning("Found marker attribute {0} for internal feature {1} - skipping get feature info",
                            new Object[]{getName(attribute), getName(me)});
                    // A quoted "null" literal is returned so that the generated code compiles with
                    // no info constant.
                    return "null";
                }
                break;
            }
        }

        return NameUtil.getConstantName(markedAttributeName) + (bAttribute ? "_ATTRIBUTE_INFO" : "_RELATION_INFO");
    }

    /**
     *
     * @param name java.lang.String
     * @return java.lang.String
     */
    public String getAttributeInfoConstant(String name) {
        return NameUtil.getConstantName(name) + "_ATTRIBUTE_INFO";
    }

    /**
     * @param end      end whose type holds the constant
     * @param otherEnd end the constant is named after
     * @return the fully qualified relation info constant
     */
    public String getRelationInfoFullyQualified(AssociationEnd end, AssociationEnd otherEnd) {
        // The constant lives on the interface of the end's type, and it is named after the other
        // end.
        String typeName = javaInterfacePackage(end.getType().getContainer()) + "." + nameOfInterface(end.getType());
        return typeName + "." + getRelationInfoConstant(getName(otherEnd));
    }

    /**
     * @param attribute Attribute
     * @return the fully qualified attribute info constant
     */
    public String getAttributeInfoConstantFullyQualified(Attribute attribute) {
        // The constant is assumed to sit in the attribute's containing class, whose own container
        // supplies the package.
        String typeName = javaInterfacePackage(attribute.getContainer().getContainer()) + "." + nameOfInterface(attribute.getContainer());
        return typeName + "." + getAttributeInfoConstant(attribute);
    }

    /**
     * @param end      end whose type holds the constant
     * @param otherEnd end the constant is named after
     * @return the fully qualified constant
     */
    public String getConstantFullyQualified(AssociationEnd end, AssociationEnd otherEnd) {
        String typeName = javaInterfacePackage(end.getType().getContainer()) + "." + nameOfInterface(end.getType());
        return typeName + "." + NameUtil.getConstantName(getName(otherEnd));
    }

    /**
     * @param attribute Attribute
     * @return the fully qualified constant
     */
    public String getConstantFullyQualified(Attribute attribute) {
        String typeName = javaInterfacePackage(attribute.getContainer().getContainer()) + "." + nameOfInterface(attribute.getContainer());
        return typeName + "." + NameUtil.getConstantName(getName(attribute));
    }

    public String getBooleanValueFromByte(String byteValue, String mask) {
        return getBooleanValueFromByte(byteValue, mask, true);
    }

    /**
     * Builds the expression "(mask&byteValue)==mask", optionally terminated by a semicolon.
     *
     * @param byteValue       expression of the flag byte
     * @param mask            expression of the flag mask
     * @param appendSemicolon whether to end the expression with ';'
     * @return String
     */
    public String getBooleanValueFromByte(String byteValue, String mask, boolean appendSemicolon) {
        StringBuffer buf = new StringBuffer();
        // Requires every mask bit to be set; a mask with several bits is false when only some of
        // them are set.
        buf.append("(");
        buf.append(mask);
        buf.append("&");
        buf.append(byteValue);
        buf.append(")");
        buf.append("==");
        buf.append(mask);
        if (appendSemicolon) {
            buf.append(";");
        }
        return buf.toString();
    }

    /**
     * Builds the expression that sets or clears the mask bits in the flags depending on the condition.
     *
     * @param flags     expression of the flag byte
     * @param mask      expression of the flag mask
     * @param condition boolean expression
     * @return String
     */
    public String setFlags(String flags, String mask, String condition) {
        StringBuffer buf = new StringBuffer();
        buf.append(condition);
        buf.append("?");
        buf.append("(byte)");
        buf.append("(");
        buf.append(flags);
        buf.append("|");
        buf.append(mask);
        buf.append(")");
        buf.append(":");
        buf.append("(byte)");
        buf.append("(");
        buf.append(flags);
        buf.append("&~");
        buf.append(mask);
        // The generated expression already ends with ';'. The byte casts are needed because | and
        // & promote the operands to int.
        buf.append(");");
        return buf.toString();
    }

    /**
     * answers the question from outside whether a lazy generation behavior
     * that use Maps as a lazy loading strategy should be used if a feature is
     * defined to be lazy
     *
     * @return boolean
     */
    public boolean isLazyFeaturesAsDefault() {
        return lazyFeaturesAsDefault;
    }

    private boolean lazyFeaturesAsDefault = false;

    /**
     * this preference can be set from the outside and by default is set to false
     * (supposing features are small enough not to warrant lazy instantiation
     * via maps)
     *
     * @param lazyFeaturesAsDefault boolean
     */
    public void setLazyFeaturesAsDefault(boolean lazyFeaturesAsDefault) {
        this.lazyFeaturesAsDefault = lazyFeaturesAsDefault;
    }

    /**
     *
     * @param modelElement ModelElement
     * @return String
     */
    public String nameOfXMIReader(ModelElement modelElement) {
        return nameOfClass(getName(modelElement), "XMIReader");
    }

    /**
     *
     * @param modelElement ModelElement
     * @return String
     */
    public String nameOfXMIWriter(ModelElement modelElement) {
        return nameOfClass(getName(modelElement), "XMIWriter");
    }

    /**
     * @return String
     */
    public String getFullyQualifiedOuterMostName() {
        return javaInterfacePackage(outermostPackage) + "." + nameOfInterface(outermostPackage);
    }

    public String getMarkerAttributeTagConstant(MarkerAttributeTag tag) {
        return NameUtil.getConstantName(tag.getMarker()) + "_TAG";
    }

    public String getFullyQualifiedTagConstantsName() {
        return getFullyQualifiedOuterMostName() + "TagConstants";
    }

    public String getMarkerAttributeTagConstanfFullyQualified(MarkerAttributeTag tag) {

        return getFullyQualifiedTagConstantsName() + "." + getMarkerAttributeTagConstant(tag);
    }

    private MofPackage outermostPackage;

    public void setOutermostPackage(MofPackage outermostPackage) {
        this.outermostPackage = outermostPackage;
    }

    private boolean generateTimeSlice;

    public boolean isGenerateTimeSlice() {
        return generateTimeSlice;
    }

    /**
     *
     * @param generateTimeSlice boolean
     */
    public void setGenerateTimeSlice(boolean generateTimeSlice) {
        this.generateTimeSlice = generateTimeSlice;
    }

    private boolean enumInterfaceSupport = true;

    /**
     *
     * @return boolean
     */
    public boolean hasEnumInterfaceSupport() {
        return enumInterfaceSupport;
    }

    public void setEnumInterfaceSupport(boolean enumInterfaceSupport) {
        this.enumInterfaceSupport = enumInterfaceSupport;
    }


    // /////////////////////////////////////////////////////////////////////////
    // instance variables

    private final MDFOutermostPackage
            _repository;

    private final Properties properties;

    private GenMM _generator = null;
}
