/*
 * Writes the Java source of the class proxy for one MOF class: a generated class that extends
 * MDFClassImpl and implements the class's "Class" interface. The constructor drives all output in
 * a fixed order. It gathers classifier-scope attributes, writes the package, imports and class
 * declaration, and hands shared writer state to helper generators for the MDF and attribute APIs.
 * It then emits constructors, factory methods, struct and enum creators, reflective ref methods,
 * metadata info tables and tag-driven overrides. The fields instanceAttributes,
 * generatedReferences and classifierAttributes are filled or rebuilt by earlier emitters and read
 * by later ones, so the order of those calls matters.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class GenMMImplClassProxy extends GenMMInterfaceWriter
{

    /**
     * The MOF class being proxied; package, names and most emitted methods are derived from it.
     */
    private final MofClass thisCls;

    /**
     * Rebuilt by resetInstanceAttributes for each class being processed. It is read by
     * generateCreateMethodWithAttributes and buildParameterList, so it must hold the right class's
     * attributes when they run. The list keeps supertype attributes ahead of the class's own.
     */
    private List<Attribute> instanceAttributes = new ArrayList<Attribute>();
    /**
     * Accumulates across generateTemplates calls, so a classifier-level reference reached through
     * several supertypes is emitted only once.
     */
    private Set generatedReferences = new HashSet();
    /**
     * Filled by collectClassifierAttributes and then swapped for an unmodifiable view, so no
     * attributes can be added after construction begins.
     */
    private Set classifierAttributes = new HashSet();

    /**
     * Both flags are true only when the generator property is exactly the lowercase string "true";
     * a missing property yields false because "true".equals(null) is false.
     */
    private boolean businessHookEnabled;
    private boolean behaviorHookEnabled;

    public GenMMImplClassProxy( GenMM mm, MofClass cls, JMIUtil jmi ) throws IOException,
            GGenException
    {
        // Only static helpers can be used here, because the instance fields are not assigned until
        // the super constructor returns.
        super( mm, packageOf( cls ), proxyClassName( jmi, cls ) + ".java", jmi );
        this.thisCls = cls;

        this.businessHookEnabled = "true".equals( mm.getProperty( "generateBuisinessHook" ) );
        this.behaviorHookEnabled = "true".equals( mm.getProperty( "simpleBehaviorHook.generate" ) );

        try
        {
            // Must run before GenMdfAPI is built below, which receives the finished
            // classifierAttributes set.
            collectClassifierAttributes();
            prolog();
            line( "package " + packageName() + ";" );
            line( "import java.util.*;" );
            line( "import java.lang.reflect.*;" );

            proxyDeclaration();
            sblock();
            // Bundles the writer's buffer, iteration counter and indent level so that the helper
            // generators write into the same output at the current nesting.
            CommonState commonState = new CommonState( mm, jmi, this._charArray,
                    this._iterNum, this._indentLevel );

            GenMdfAPI mdfApi = new GenMdfAPI( commonState, cls, classifierAttributes,
                    Collections.emptySet(), true );
            GenAttributeAPI attrApi = new GenAttributeAPI( commonState, cls,
                    ScopeKindEnum.CLASSIFIER_LEVEL );

            mdfApi.generate();
            attrApi.generate();
            generateConstructors( this.thisCls, "Class" );
            generateInstanceImplTypeMethod();
            generateNewInstanceMethods();
            generateStructure();
            generateClassifierOperations( cls );
            mdfGetInterfaceClass( cls );
            generateMdfInfoMethods();
            generatePropagateChangeMethod();
            generateReadObjectMethod();
            generateProhibitsFilesMethod();
            // Closes the class body opened by sblock after the declaration.
            eblock();
        }
        finally
        {
            // Runs even when a GGenException or RuntimeException escapes a step, so the output is
            // closed at whatever point generation stopped.
            close();
        }
    }

    /**
     * Picks only operations that are both public and classifier-scoped, and only from the class's
     * own contents. Instance-level or non-public operations are not emitted here. The selected
     * operations are passed to GenImplOperation, which writes through the shared state.
     */
    private void generateClassifierOperations(MofClass metaObject) throws IOException
    {
        Collection<Operation> operations = new ArrayList<>();
        for (Object content : metaObject.getContents())
        {
            if (content instanceof Operation)
            {
                Operation op = (Operation) content;
                if ((op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS)
                        && (op.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL))
                {
                    operations.add(op);
                }
            }
        }
        // A new CommonState is captured at call time so the helper sees the writer's state as it
        // stands after everything emitted so far.
        CommonState commonState = new CommonState(this.getGenerator(), this._jmi, this._charArray, this._iterNum,
                this._indentLevel );
        GenImplOperation generator = new GenImplOperation(commonState, operations);
        generator.generate();
    }

    /** Generate code for public Collection refAllOfType() method. */
    public void generateRefAllOfType()
    {
        line( "private java.util.Collection allOfType__ = null;" );
        line( "public java.util.Collection refAllOfType()" );
        sblock();

        sif( "allOfType__ == null" );
        line( "java.util.List proxies = new java.util.ArrayList();" );

        // The set is seeded with thisCls so that collectSubtypes can add any class that has a
        // supertype already in the set.
        Set types = new HashSet();
        types.add( thisCls );

        // Every root namespace is searched, so subtypes defined in any model package are included.
        Collection roots = getGenerator().getRoots();
        for (Object root : roots) {
            if (root instanceof Namespace) {
                collectTypesInNamespace((Namespace) root, types);
            }
        }

        for (Object type : types) {
            // Only MofClass entries can produce a getMetaObject line; any other generalizable
            // element that reached the set aborts generation.
            if (!(type instanceof MofClass)) {
                throw new RuntimeException( "Object "
                        + ((GeneralizableElement) type).getName()
                        + " is not instance of MofClass and not defined as "
                        + "primitive type or enumeration." );
            }

            MofClass geType = (MofClass) type;
            // Lines come out in HashSet iteration order, which is not sorted.
            line( "proxies.add( repository.getMetaObject( "
                    + _jmi.type( geType ) + "Class.class) );" );
        }

        line( "allOfType__ = new " + MDFAllTypeCollection.class.getCanonicalName() + "( proxies );" );
        eif();
        line( "return allOfType__;" );
        eblock();
    }

    /**
     * Depth-first: nested namespaces are searched before the namespace itself is tested as a
     * possible subtype.
     */
    private void collectTypesInNamespace(Namespace namespace, Set set)
    {
        for (Object content : namespace.getContents()) {
            if (content instanceof Namespace) {
                collectTypesInNamespace((Namespace) content, set);
            }
        }

        if (namespace instanceof GeneralizableElement) {
            collectSubtypes((GeneralizableElement) namespace, set);
        }
    }

    /**
     * Supertypes are resolved first so that whole chains are caught. Example with thisCls A and
     * chain C extends B extends A, set {A}: visiting C recurses into B, which recurses into A. A
     * has no supertypes, then B sees A in the set and is added, then C sees B and is added.
     */
    private void collectSubtypes(GeneralizableElement cls, Set set)
    {
        Collection supertypes = cls.getSupertypes();
        //first fill all collection
        for (Object supertype : supertypes) {
            GeneralizableElement superCls = (GeneralizableElement) supertype;
            collectSubtypes(superCls, set);
        }

        //then check all elements
        for (Object supertype : supertypes) {
            GeneralizableElement superCls = (GeneralizableElement) supertype;
            if (set.contains(superCls)) {
                set.add(cls);
                // One matching supertype is enough to mark the class as a subtype.
                break;
            }
        }
    }

    /** Collect all classifier attributes from this and all extended classes. */
    private void collectClassifierAttributes()
    {
        // Uses the same class set as getClassesToGenerate, so the attributes match the classes
        // whose create methods are generated.
        Set clss = utilNotImpl( thisCls, extendedClass( thisCls ) );
        for (Object cls : clss) {
            MofClass mofCls = (MofClass) cls;
            addClassifierAttributes(mofCls);
        }
        // After this line addClassifierAttributes can no longer be called, because adding to the
        // unmodifiable view throws UnsupportedOperationException.
        classifierAttributes = Collections.unmodifiableSet( classifierAttributes );
    }

    private void addClassifierAttributes(MofClass cls)
    {
        Collection contents = cls.getContents();
        for (Object content : contents) {
            if (content instanceof Attribute) {
                Attribute attr = (Attribute) content;
                // Only stored attributes count: derived or instance-scope attributes are skipped.
                if (!attr.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope()) {
                    classifierAttributes.add(attr);
                }
            }
        }
    }

    /**
     * For each class to generate, instanceAttributes is rebuilt first, because the create methods
     * below read it. Concrete classes get a parameterless create method, plus an attribute-taking
     * one when at least one instance attribute exists. Struct and enum creators and classifier
     * references follow for every class, abstract or not, and the abstract/reflective methods come
     * last.
     */
    public void generateStructure() throws GGenException
    {
        Set proxyInterfacesToGen = getClassesToGenerate();
        for (Object aProxyInterfacesToGen : proxyInterfacesToGen) {
            MofClass mc = (MofClass) aProxyInterfacesToGen;
            resetInstanceAttributes( mc );
            if (!mc.isAbstract()) {
                generateCreateMethod( mc );
                if (!instanceAttributes.isEmpty()) {
                    generateCreateMethodWithAttributes( mc );
                }
            }

            generateOtherCreateMethods( mc );
            generateTemplates( mc );
        }

        generateAbstractMethods();
    }

    public void generateAbstractMethods() throws GGenException
    {
        // Both branches currently produce the same output, because
        // generateInheritedAbstractMethods delegates to rootAbstractMethods.
        if (superTypes( thisCls ).size() == 0) {
            rootAbstractMethods();
        } else {
            generateInheritedAbstractMethods();
        }
    }

    /**
     * Post-order walk: supertype attributes are added before the class's own, which fixes the
     * parameter order of the generated create method. Attributes reached twice through a diamond
     * are dropped by the contains check in addInstanceAttributes.
     */
    public void collectInstanceAttributes(MofClass jmiClass)
    {
        List superclasses = jmiClass.getSupertypes();
        for (Object superclasse : superclasses) {
            MofClass superClass = (MofClass) superclasse;
            collectInstanceAttributes( superClass );
        }
        addInstanceAttributes( jmiClass );
    }

    /**
     * Supertypes are visited before the class itself; repeats across paths are filtered by
     * generatedReferences.
     */
    public void generateTemplates(MofClass cls)
    {
        List supertypes = superTypes( cls );
        for (Object supertype1 : supertypes) {
            MofClass supertype = (MofClass) supertype1;
            generateTemplates( supertype );
        }
        generateReferenceMethods( cls );
    }

    public void mdfFeaturedMethods()
    {
        // Each of the three signatures is followed by block() rather than sblock/eblock, so no
        // body statements are written here.
        line( "public void mdfAddValueBefore(String s, Object obj, " + "Object obj1)" );
        block();

        line( "public void mdfModifyValue(String s, Object obj, Object "
                + "obj1)" );
        block();

        line( "public Object mdfInvokeOperation(String s, java.util.List args)" );
        block();
    }

    public void proxyDeclaration()
    {
        // Produces "public class <proxy name> extends <MDFClassImpl> implements <type>Class",
        // using the same name as the file name passed to the super constructor.
        StringBuffer buf = new StringBuffer( "public " );
        buf.append( "class " );
        String className = proxyClassName( _jmi, thisCls );
        buf.append( className );
        buf.append( " extends " + MDFClassImpl.class.getCanonicalName() + " implements " );
        buf.append( type( thisCls ) );
        buf.append( "Class" );
        line( buf.toString() );
    }

    public void generateOtherCreateMethods(MofClass mc)
    {
        // Only structure and enumeration contents get creator methods; other contained elements
        // are ignored here.
        Collection<?> internalElements = mc.getContents();
        for (Object internalElement : internalElements) {
            if (_jmi.isStruct( internalElement )) {
                generateCreateStructMethod( (StructureType) internalElement );
            } else if (_jmi.isEnum( internalElement )) {
                generateCreateEnumMethod( (EnumerationType) internalElement );
            }
        }
    }

    public void generateCreateStructMethod(DataType type)
    {
        declareStructCreateMethod( type );
        sblock();

        StringBuffer buf = new StringBuffer();
        buf.append( "return new " );

        // Inner data types live in the package of their container's outer element, so the
        // constructor call must be qualified with that package rather than the direct container's.
        if (isDataTypeInner( type )) {
            buf.append( _jmi.javaClassPackage( outerOfContainer( type ) ) );
        } else {
            buf.append( _jmi.javaClassPackage( container( type ) ) );
        }
        buf.append( "." );
        buf.append( _jmi.nameOfClass( getName( type ) ) );
        buf.append( "(" );
        buf.append( fieldsParamInvokeList( (StructureType) type ) );
        buf.append( ");" );
        line( buf );

        eblock();
    }

    /**
     * The generated method compares the argument with each label, with its prefix removed, and
     * returns the matching constant. With enum interface support the constant is reached through
     * the "Enum" class. An unmatched string or null falls through to "return null", since a
     * literal's equals(null) is false.
     */
    public void generateCreateEnumMethod(EnumerationType type)
    {
        StringBuffer buf = createMethodDeclaration( type );
        buf.append( "(String value)" );
        line( buf );
        sblock();

        List constants = type.getLabels();
        for (Object constant : constants) {
            String label = (String) constant;
            buf.append( "\"" );
            buf.append( _jmi.unprefixEnumLabel( type, label ) );
            buf.append( "\".equals(value)" );
            sif( buf.toString() );
            clearBuf( buf );

            buf.append( "return " );
            buf.append( _jmi.typeInnerDataType( type ) );
            buf.append( _jmi.hasEnumInterfaceSupport() ? "Enum." : "." );
            // The constant name is derived from the unprefixed label through NameUtil.getId3, so
            // it may differ from the string the comparison above uses.
            buf.append( NameUtil.getId3( _jmi.unprefixEnumLabel( type, label ) ) );
            buf.append( ";" );
            line( buf );
            eif();
        }

        line( "return null;" );
        eblock();
    }

    private void declareStructCreateMethod(DataType type)
    {
        StringBuffer buf = createMethodDeclaration( type );
        buf.append( "(" );
        buf.append( fieldsParamList( type ) );
        buf.append( ")" );
        line( buf );
    }

    /**
     * Only classifier-scoped references belong on the class proxy; instance-scoped references are
     * skipped.
     */
    private void generateReferenceMethods(MofClass cls)
    {
        Collection contents = cls.getContents();
        for (Object content : contents) {
            if (content instanceof Reference) {
                if (!generatedReferences.contains( content )) {
                    Reference ref = (Reference) content;
                    if (ScopeKindEnum.CLASSIFIER_LEVEL == ref.getScope()) {
                        generatedReferences.add( ref );
                        generateReference( ref );
                    }
                }
            }
        }

    }

    /**
     * The early return tests thisCls, not mc, so no create method is written for any class when
     * the proxied class is abstract.
     */
    private void generateCreateMethod(MofClass mc)
    {
        if (thisCls.isAbstract()) {
            return;
        }
        StringBuffer buf = new StringBuffer( "public final " );
        buf.append( type( mc ) );
        buf.append( " " );
        buf.append( nameOfCreateMethod( mc ) );
        buf.append( "()" );
        line( buf );
        sblock();

        // With the behavior hook, the instance is obtained from the repository and init() is
        // called before it is returned; otherwise the implementation class is constructed directly
        // with the repository.
        if (behaviorHookEnabled) {
            line( _jmi.implType( mc ) + " o = (" + _jmi.implType( mc ) + ")repository.create("
                    + type( mc ) + ".class);" );
            line( "o.init();" );
            line( "return o;" );
        } else {
            String instanceName = _jmi.javaClassPackage( container( thisCls ) ) + "."
                    + _jmi.nameOfClass( name( thisCls ) );
            buf.append( "return new " + instanceName + "(repository);" );
            line( buf.toString() );
        }
        eblock();
    }

    /**
     * Emitted for abstract classes too; the returned class literal is built from the container's
     * Java package and nameOfClass, the same way the non-hook newInstance does.
     */
    private void generateInstanceImplTypeMethod()
    {
        String instanceName = _jmi.javaClassPackage( container( thisCls ) ) + "."
                + _jmi.nameOfClass( name( thisCls ) );
        line( "public final " + Class.class.getCanonicalName() + "<? extends "
                + MDFObject.class.getCanonicalName() + ">" + " mdfGetInstanceImplType()" );
        sblock();
        line( "return " + instanceName + ".class;" );
        eblock();
    }

    /**
     * Both overloads are skipped for abstract classes. The implementation type is worked out
     * identically for each: the business-hook type when the flag is set, otherwise the plain
     * implementation class.
     */
    private void generateNewInstanceMethods()
    {
        if (thisCls.isAbstract()) {
            return;
        }

        String implType;
        line( "public final " + type( thisCls ) + " newInstance()" );
        sblock();

        implType = "";
        if (businessHookEnabled) {
            implType = _jmi.implType( thisCls, _jmi.getGenerateHookPrefix(), true, true );
            // A trailing "Helper" is removed, e.g. "pkg.FooHelper" becomes "pkg.Foo" by cutting
            // its last six characters.
            if (implType.endsWith( "Helper" )) {
                implType = implType.substring( 0, implType.length() - "Helper".length() );
            }
        } else {
            implType = _jmi.javaClassPackage( container( thisCls ) ) + "."
                    + _jmi.nameOfClass( name( thisCls ) );
        }
        line( "return new " + implType + "(repository);" );
        eblock();

        override();
        line( "public final " + MDFObjectImpl.class.getCanonicalName() +
                " newInstance(String uuid, String xmiid)" );
        sblock();
        implType = "";
        if (businessHookEnabled) {
            implType = _jmi.implType( thisCls, _jmi.getGenerateHookPrefix(), true, true );
            if (implType.endsWith( "Helper" )) {
                implType = implType.substring( 0, implType.length() - "Helper".length() );
            }
        } else {
            implType = _jmi.javaClassPackage( container( thisCls ) ) + "."
                    + _jmi.nameOfClass( name( thisCls ) );
        }
        // This overload passes the uuid and xmiid through to the implementation constructor
        // together with the repository.
        line( "return new " + implType + "(repository,uuid,xmiid);" );
        eblock();
    }

    /**
     * An attribute is added only if it is not yet present, not derived, and not classifier-scoped.
     * The list keeps insertion order, which becomes the parameter order.
     */
    private void addInstanceAttributes(MofClass mc)
    {
        Collection contents = mc.getContents();
        for (Object content : contents) {
            if (content instanceof Attribute) {
                if (!instanceAttributes.contains( content )) {
                    Attribute attr = (Attribute) content;
                    if (!attr.isDerived()) {
                        if (ScopeKindEnum.CLASSIFIER_LEVEL != attr.getScope()) {
                            instanceAttributes.add( attr );
                        }
                    }
                }
            }
        }

    }

    private void resetInstanceAttributes(MofClass mc)
    {
        // Clearing first keeps one class's attributes from leaking into the list built for the
        // next class.
        instanceAttributes.clear();
        collectInstanceAttributes( mc );
    }

    private String packageName()
    {
        // Matches packageOf used for the file location, so the package statement and the output
        // directory agree.
        return _jmi.javaClassPackage( thisCls.getContainer() );
    }

    /**
     * Creates the object through the repository, then copies each non-INTERNAL instance attribute
     * from its "__"-prefixed parameter. Multi-valued attributes are copied with addAll on the
     * accessor's collection, single-valued ones through the mutator. The parameter names come from
     * buildParameterList, so both must use the same "__" + name scheme.
     */
    private void generateCreateMethodWithAttributes(MofClass mc)
    {
        if (thisCls.isAbstract()) {
            return;
        }

        String implType = _jmi.implType( mc );
        String methodName = createMethodDeclaration( mc ).append( "(" ).append(
                instanceAttributeParams() ).append( ")" )
                .toString();
        line( methodName );
        sblock();
        line( implType + " o = (" + implType + ")repository.create(" + type( mc ) + ".class);" );

        boolean isMultiple;

        for (Attribute instanceAttribute : instanceAttributes) {
            Attribute attr = instanceAttribute;
            if (_generator.hasTag( attr, MDFTag.INTERNAL )) {
                continue;
            }

            isMultiple = _jmi.isMultiple( attr );
            if (isMultiple) {
                line( "o." + _jmi.accessor( attr ) + ".addAll(__" + getName( attr ) + ");" );
            } else {
                line( "o." + _jmi.mutator( attr, "__" + getName( attr ) ) + ";" );
            }
        }

        // The business hook takes precedence: with it only initInstance() is called, with the
        // behavior hook both initInstance() and init(), and with neither flag the object is
        // returned as created.
        if (businessHookEnabled) {
            String hookClassName = _jmi.implType( mc, _jmi.getGenerateHookPrefix(), true, true );
            if (hookClassName.endsWith( "Helper" )) {
                hookClassName = hookClassName.substring( 0, hookClassName.length()
                        - "Helper".length() );
            }

            line( hookClassName + " impl = (" + hookClassName + ") o;" );
            line( "impl.initInstance();" );
        } else if (behaviorHookEnabled) {
            // The behavior hook class is fully qualified with its own package, unlike the business
            // hook branch, which uses implType directly.
            String hookClassName = _jmi.getNameOfBehaviorHookClass( mc,
                    this.behaviorHookEnabled );
            String hookPackageName = _jmi.getPackageOfBehaviorHookClass( mc,
                    this.behaviorHookEnabled );

            if (hookClassName.endsWith( "Helper" )) {
                hookClassName = hookClassName.substring( 0, hookClassName.length()
                        - "Helper".length() );
            }
            line( hookPackageName + "." + hookClassName + " impl = (" + hookPackageName
                    + "." + hookClassName + ") o;" );
            line( "impl.initInstance();" );
            line( "impl.init();" );
        }
        line( "return o;" );
        eblock();
    }

    /**
     * The returned buffer stops after the method name, so callers append the parameter list
     * themselves.
     */
    private StringBuffer createMethodDeclaration(Classifier type)
    {
        StringBuffer buf = new StringBuffer( "public final " );
        buf.append( type( type ) );
        buf.append( " " );
        buf.append( nameOfCreateMethod( type ) );

        return buf;
    }

    /**
     * DataTypes simply get "create" plus the interface name. For a MofClass, supertypes with the
     * same simple name cause a collision, and a package segment is appended to tell the methods
     * apart. Any other classifier, such as an association, is rejected with a RuntimeException.
     */
    public static String nameOfCreateMethod(Classifier type)
    {
        if (type instanceof DataType) {
            return nameOfCreateMethod( (DataType) type );
        } else if (type instanceof MofClass) {

            Set allSuperTypes = GenMMInterfaceWriter.getAllSuperTypes(
                    (MofClass) type, new ITypesFilter()
                    {
                        @Override
                        public boolean shouldAddType(MofClass cls)
                        {
                            // Admits only supertypes whose simple name equals this class's name,
                            // i.e. exactly the ones that would produce the same create method
                            // name.
                            if (cls.getName().equals( type.getName() )) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    } );
            // Removes the class itself in case the collected set includes it, so that only real
            // colliding supertypes remain.
            allSuperTypes.remove( type );
            if (allSuperTypes.isEmpty()) {
                return "create" + _jmi.nameOfInterface( type );
            }

            // Collision detected

            boolean  isDone       = false;
            MofClass mc           = (MofClass) type;
            int      packageIndex = 1;
            // The path is split on dots, and the comparison below starts at segment index 1, so
            // segment 0 is never used to tell classes apart.
            String   mofPackagePath = MDFObjectUtil.getMofPackagePath( mc );
            String[] packagePath  = mofPackagePath.split( "\\." );

            // Determine a package name
            // which is not equals to the package name of any Super Classe.
            String packageName = mc.getContainer().getName();
            // Compares the segment at packageIndex with each colliding supertype; on a tie it
            // moves one level deeper and rechecks all of them. Example: own path "a.b.c" against
            // "a.d.c" gives "b" at once; against "a.b.e" index 1 ties, so index 2 gives "c". The
            // result is "create" + interface name + uname of that segment.
            while (!isDone) {
                isDone = true;
                for (Object allSuperType : allSuperTypes) {
                    MofClass superMc = (MofClass) allSuperType;
                    final String spMofPackagePath       = MDFObjectUtil.getMofPackagePath( superMc );
                    final String[] superclassPackagePath = spMofPackagePath.split("\\.");

                    // Two same-named classes with identical package paths cannot be told apart by
                    // any segment, so generation stops.
                    if (spMofPackagePath.equals( mofPackagePath )) {
                        throw new RuntimeException( "Duplicate class " + mc.getName()
                                + " in same package path " + mofPackagePath );
                    }

                    if (!packagePath[packageIndex].equals( superclassPackagePath[packageIndex] )) {
                        packageName = packagePath[packageIndex];
                    } else {
                        // Try next collistion package level.
                        isDone = false;
                        ++packageIndex;

                        break;
                    }
                }
            }

            return "create" + _jmi.nameOfInterface( type ) + NameUtil.uname( packageName );
        } else {
            throw new RuntimeException( "association until don't supported." );
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// rootAbstractMethods

    private void rootAbstractMethods() throws GGenException
    {
        generateRefGetValue();
        generateRefSetValue();

        refFeaturedMethods( thisCls );
        generateRefFactoryMethods();

        refBaseObjectMethods( thisCls );
        generateGetInstanceInterfaceClass( thisCls );

        mdfFeaturedMethods();
    }

    /**
     * Emits an if/else-if chain with one branch per own classifier attribute; each branch ends by
     * printing "else ". The block opened afterwards therefore becomes the final else, which calls
     * super.refSetValue. With no classifier attributes, only that delegating block is left.
     */
    private void generateRefSetValue() throws GGenException
    {
        line( "public void refSetValue(" + REF_OBJECT
                + " feature, Object value)" );
        sblock();
        sline();

        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (isClassifierAttribute( content )) {
                generateSetValueBranch( (Attribute) content );
            }
        }
        println();
        sblock();
        line( "super.refSetValue( feature, value  );" );
        eblock();
        eblock();
        // MDF compatibility for name-based reflection
        line( "public void refSetValue(String feature, Object value)" );
        sblock();
        // The name-based overload does no matching of its own and defers to mdfSetValue.
        line( "mdfSetValue(feature, value);" );
        eblock();
    }

    private void generateSetValueBranch(Attribute attr) throws GGenException
    {
        pelseIf( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, "
                + _jmi.getQualifiedNameAsParamList( attr ) + " )" );

        // A multi-valued value replaces the collection's contents rather than merging into it. The
        // argument is cast to the Java collection interface, so a wrong type fails with a
        // ClassCastException in the generated code.
        if (_jmi.isMultiple( attr )) {
            // first clear existing collection
            line( vnameValue( attr ) + ".clear();" );
            // now add new values to collection
            line( vnameValue( attr ) + ".addAll( ("
                    + _jmi.javaCollectionInterface( _jmi.type( attr.getType() ), attr )
                    + ")value );" );
        } else {
            line( _jmi.mutator( attr, "(" + _jmi.type( attr.getType() ) + ") value" ) + ";" );
        }
        eif();
        sline( "else " );
    }

    ///////////////////////////////////////////////////////////////////////////

    private void generateRefGetValue()
    {
        line( "public Object refGetValue(" + REF_OBJECT + " feature)" );
        sblock();
        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (isClassifierAttribute( content )) {

                Attribute attr = (Attribute) content;
                sif( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, "
                        + _jmi.getQualifiedNameAsParamList( attr ) + ")" );

                if (_jmi.isDualType( attr.getType() ))
                    line( "return " + _jmi.accessor( attr ) + ";" );
                else
                    line( "return " + convertExpressionToAutoBoxedObject( attr.getType(),
                            _jmi.accessor( attr ) ) + ";" );

                eif();
            }
        }
        line( "return super.refGetValue(feature);" );
        eblock();
        // MDF compatibility for name-based reflection
        line( "public Object refGetValue(String feature)" );
        sblock();
        line( "return mdfGetValue(feature);" );
        eblock();
    }

    ///////////////////////////////////////////////////////////////////////////

    private void mdfGetInterfaceClass(MofClass cls)
    {
        line( "public Class mdfGetInterfaceClass()" );
        sblock();
        line( "return " + _jmi.javaInterfacePackage( container( cls ) ) + "."
                + _jmi.nameOfInterface( cls ) + "Class.class;" );
        eblock();
    }

    /**
     * Same rule as addClassifierAttributes: classifier scope and not derived; anything that is not
     * an Attribute gives false.
     */
    private boolean isClassifierAttribute(Object object)
    {
        if (object instanceof Attribute) {
            Attribute attr = (Attribute) object;
            return ((ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope()) && !attr.isDerived());
        }
        return false;
    }

    private void generateGetInstanceInterfaceClass(MofClass cls)
    {
        line( "public Class mdfGetInstanceInterfaceClass()" );
        sblock();
        line( "return " + _jmi.javaInterfacePackage( container( cls ) ) + "."
                + _jmi.nameOfInterface( cls ) + ".class;" );

        eblock();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// inheritedAbstractMethods

    /*
     * generate setValue() and getValue() methods according to Set of Classifier
     * scope attributes.
     */
    private void generateInheritedAbstractMethods() throws GGenException
    {
        rootAbstractMethods();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// refAbstractMethods

    private void generateRefFactoryMethods()
    {
        // Overwrites whatever instanceAttributes generateStructure last left behind, leaving it
        // set to thisCls's attributes.
        resetInstanceAttributes( thisCls );
        generateRefCreateInstance();
        generateRefCreateStructByName();
        generateRefCreateStructByType();
        generateRefCreateEnumByName();
        generateRefCreateEnumByMetaEnum();
    }

    /**
     * A null metaEnum throws NullPointerException. Each own enumeration gets a qualified-name
     * check that delegates to its create method. Because the create method returns null for an
     * unknown literal, this method can return null, while an unknown metaEnum throws
     * TypeMismatchException with null arguments.
     */
    private void generateRefCreateEnumByMetaEnum()
    {
        line( "public " + REF_ENUM + " refCreateEnum(" + REF_OBJECT
                + " metaEnum, String literalName)" );

        sblock();
        sif( "metaEnum == null" );
        line( "throw new NullPointerException();" );
        eif();

        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (_jmi.isEnum( content )) {
                EnumerationType enumType = (EnumerationType) content;
                sif( "checkQualifiedName( metaEnum, "
                        + _jmi.getQualifiedNameAsParamList( enumType ) + ")" );
                line( "return create" + _jmi.nameOfInterface( enumType ) + "( literalName );" );
                eif();
            }
        }

        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
    }

    private void generateRefCreateEnumByName()
    {
        line( "public " + REF_ENUM + " refCreateEnum( String enumName, String literalName)" );
        sblock();
        sif( "enumName == null" );
        line( "throw new NullPointerException();" );
        eif();

        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (_jmi.isEnum( content )) {
                EnumerationType enumType = (EnumerationType) content;
                // Matches by the enumeration's simple name, unlike the qualified-name check of the
                // metaEnum overload.
                sif( "\"" + getName( enumType ) + "\".equals(enumName)" );
                line( "return create" + _jmi.nameOfInterface( enumType ) + "( literalName );" );
                eif();
            }
        }
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
    }

    /**
     * Each field is converted from the args element at the same position. For a struct with two
     * fields the emitted line is createX( conv(args.get(0)), conv(args.get(1)));. A shorter args
     * list makes List.get throw at runtime.
     */
    private void generateRefCreateStructByType()
    {
        line( "public " + REF_STRUCT + " refCreateStruct(" + REF_OBJECT
                + " dataType, java.util.List args)" );
        sblock();

        sif( "dataType == null" );
        line( "throw new NullPointerException();" );
        eif();

        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (_jmi.isStruct( content )) {
                StructureType structType = (StructureType) content;
                sif( "checkQualifiedName( dataType, "
                        + _jmi.getQualifiedNameAsParamList( structType ) + ")" );
                sline( "return create" + _jmi.nameOfInterface( structType ) + "( " );
                List fields = getFields( structType );
                for (int i = 0; i < fields.size(); i++) {
                    StructureField structField = (StructureField) fields.get( i );
                    print( convertObjectToExpression( structField.getType(),
                            "args.get(" + i + ")" ) );
                    // A separator is printed after each field but the last.
                    print( i != fields.size() - 1 ? ", " : "" );
                }
                println( ");" );
                eif();
            }
        }
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
    }

    private void generateRefCreateStructByName()
    {
        line( "public " + REF_STRUCT + " refCreateStruct(String structName, java.util.List args)" );
        sblock();

        sif( "structName == null" );
        line( "throw new NullPointerException();" );
        eif();

        Collection contents = thisCls.getContents();
        for (Object content : contents) {
            if (_jmi.isStruct( content )) {
                StructureType structType = (StructureType) content;
                // Matches the simple struct name; field conversion follows the same positional
                // scheme as refCreateStruct by type.
                sif( "\"" + getName( structType ) + "\".equals( structName )" );
                sline( "return create" + _jmi.nameOfInterface( structType ) + "( " );
                List fields = getFields( structType );
                for (int i = 0; i < fields.size(); i++) {
                    StructureField structField = (StructureField) fields.get( i );
                    print( convertObjectToExpression( structField.getType(),
                            "args.get(" + i + ")" ) );
                    print( i != fields.size() - 1 ? ", " : "" );
                }
                println( ");" );
                eif();
            }
        }
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
    }

    private void generateRefCreateInstance()
    {
        line( "public " + REF_OBJECT + " refCreateInstance(java.util.List args)" );
        // For an abstract class, the signature is followed by block() and the method returns
        // before any of the checks below are written.
        if (thisCls.isAbstract()) {
            block();
            return;
        }

        sblock();
        sif( "args == null" );
        line( "throw new NullPointerException();" );
        eif();
        // Only an empty argument list is accepted; the instance is then made by the parameterless
        // create method, whose name comes from nameOfCreateMethod.
        sif( "args.size() != 0" );
        line( "throw new "
                + UnsupportedOperationException.class.getCanonicalName() +
                "(\"Creation with parameters is not supported, create artifact without parameters and set attributes then\");" );
        pelse();
        line( "return " + nameOfCreateMethod( thisCls ) + "();" );
        eif();

        eblock();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// helpers

    /*
     * utility method to retrieve the classes to generate code for.
     */
    private Set<MofClass> getClassesToGenerate()
    {
        // Also used by collectClassifierAttributes, so the create methods and the classifier
        // attributes cover the same classes.
        return this.utilNotImpl( thisCls, extendedClass( thisCls ) );
    }

    private String instanceAttributeParams()
    {
        return buildParameterList( instanceAttributes );
    }

    /**
     * The parameter type depends on multiplicity. Optional attributes use the element type, single
     * attributes use scalarOrDualType, and others use the collection interface of the element
     * type. Inner data types name their type through typeInnerDataType, matching the class proxy
     * interface.
     */
    private String buildParameterList(List attributes)
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get( i );
            // The same types as in the create method of the class proxy interface.
            String elementType = isInnerDataType( attr ) ? _jmi.typeInnerDataType( (DataType) attr.getType() ) : type( attr );
            if (_jmi.isOptional( attr )) {
                buf.append( elementType );
            } else if (_jmi.isSingle( attr )) {
                buf.append( scalarOrDualType( attr ) );
            } else {
                buf.append( _jmi.javaCollectionInterface( elementType, attr ) );
            }

            buf.append( " __" );
            buf.append( getName( attr ) );
            if (i != instanceAttributes.size() - 1) {
                buf.append( ", " );
            }
        }
        return buf.toString();
    }

    /**
     * Shared by the struct and enum creators and by the ref create methods, so their generated
     * call sites agree.
     */
    public static String nameOfCreateMethod(DataType datatype)
    {
        return "create" + _jmi.nameOfInterface( datatype );
    }

    /**
     * Static because it is called inside the super constructor call, before the instance exists.
     */
    private static String packageOf(MofClass cls)
    {
        return _jmi.javaClassPackage( cls.getContainer() );
    }

    private static String proxyClassName(JMIUtil jmi, MofClass cls)
    {
        return jmi.nameOfClass( getName( jmi, cls ), "Class" );
    }

    /**
     * Walks thisCls and all of its supertypes. TreeSets ordered by ModelElementComparator give a
     * sorted order and drop elements the comparator treats as equal. References contribute their
     * referenced association ends. Attributes are split into ordinary ones and INTERNAL-tagged
     * ones; both scopes and derived attributes are included.
     */
    private void generateMdfInfoMethods()
    {
        Set                  relationEnds             = new TreeSet( new ModelElementComparator() );
        Set                  attributes               = new TreeSet( new ModelElementComparator() );
        Set                  internalAttributes       = new TreeSet( new ModelElementComparator() );
        Set<MofClass>        classesInHierarchy       = new HashSet();

        GenMM.getAllSupertypes( thisCls, classesInHierarchy );
        classesInHierarchy.add(thisCls);

        Iterator<MofClass> classesIterator = classesInHierarchy.iterator();
        while (classesIterator.hasNext()) {
            MofClass cls = classesIterator.next();

            Collection<?> contents = cls.getContents();
            Iterator<?> contentsIterator = contents.iterator();
            while (contentsIterator.hasNext()) {
                Object object = contentsIterator.next();
                if (object instanceof Reference) {
                    Reference ref = (Reference)object;
                    AssociationEnd end = ref.getReferencedEnd();
                    relationEnds.add(end);
                } else if (object instanceof Attribute) {
                    Attribute attr = (Attribute)object;  
                    if (!_generator.hasTag(attr, MDFTag.INTERNAL)) {
                        attributes.add( attr );
                    } else {
                        internalAttributes.add(attr);
                    }
                }
            }
        }
        generateAttributeInfoMethods( attributes, internalAttributes );
        generateRelationInfos( relationEnds );
        generateFeatureInfoMethod( relationEnds, attributes );
    }

    /**
     * With no ends, the method returns the shared EMPTY_RELATION_INFO and no array or lookup is
     * generated. Otherwise an array field, a public lookup and a private switch lookup are
     * written. An unknown name makes the private method return null and the public one throw
     * IllegalArgumentException.
     */
    private void generateRelationInfos(Set<AssociationEnd> relationEnds)
    {
        if (relationEnds.isEmpty()) {
            override();
            line( "public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()" );
            sblock();
            line( "return EMPTY_RELATION_INFO;" );
            eblock();
            return;
        }

        line( "private " + MDFRelationInfo.class.getCanonicalName() + "[] _relationInfos = new "
                + MDFRelationInfo.class.getCanonicalName() + "[]" );
        sblock();

        int              i     = 0;
        AssociationEnd   end1  = null;
        AssociationEnd   end2  = null;
        Iterator<AssociationEnd> iterator = relationEnds.iterator();
        while (iterator.hasNext()) {
            end2 = iterator.next();
            // Each info entry is built from the referenced end together with its opposite end.
            end1 = _jmi.oppositeEnd( end2 );

            String info = _jmi.getRelationInfoFullyQualified( end1, end2 );
            ++i;
            // Commas go after every entry but the last; with three ends, entries one and two get
            // commas.
            if (i < relationEnds.size()) info += ",";
            line(info);
        }

        // Closes the array initializer opened by sblock after the field declaration.
        uline( "};" );

        override();
        line( "public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()" );
        sblock();
        line( "return _relationInfos;" );
        eblock();

        override();
        line( "public " + MDFRelationInfo.class.getName() + " mdfGetRelationInfo(String relationName)" );
        sblock();
        line( MDFRelationInfo.class.getCanonicalName() + " relationInfo = internalMDFGetRelationInfo(relationName);" );
        sif( "relationInfo == null" );
        line( "throw new " + IllegalArgumentException.class.getCanonicalName() + "(relationName);" );
        eif();
        line( "return relationInfo;" );
        eblock();

        line( "private " + MDFRelationInfo.class.getCanonicalName() + " internalMDFGetRelationInfo(String relationName)" );
        sblock();
        sswitch( "relationName" );
        Iterator caseIterator = relationEnds.iterator();
        while (caseIterator.hasNext()) {
            AssociationEnd end = (AssociationEnd)caseIterator.next();
            end1 = _jmi.oppositeEnd( end );

            scase(_jmi.getConstantFullyQualified( end1, end));
            ecaseReturn(_jmi.getRelationInfoFullyQualified( end1, end));
        }
        sDefaultCase();
        line( "return null;" );
        eDefaultCase();
        eswitch();
        eblock();
    }

    /**
     * Attributes are tried before relations. Each internal lookup is called only when its set is
     * non-empty, because the matching private method is generated only in that case; a call to it
     * otherwise would not compile. With both sets empty the method only throws.
     */
    private void generateFeatureInfoMethod(Set<AssociationEnd> relationEnds,Set<Attribute> attributes)
    {
        override();
        line( "public " + MDFFeatureInfo.class.getCanonicalName() + " mdfGetFeatureInfo(String featureName)" );
        sblock();

        if (attributes.isEmpty() && relationEnds.isEmpty()) {
            line( "throw new " + IllegalArgumentException.class.getCanonicalName() + "(featureName);" );
        } else {
            line( MDFFeatureInfo.class.getCanonicalName() + " featureInfo = null;" );
            if (!attributes.isEmpty()) {
                line( "featureInfo = internalMDFGetAttributeInfo(featureName);" );
                sif( "featureInfo != null" );
                line( "return featureInfo;" );
                eif();
            }
            if (!relationEnds.isEmpty()) {
                line( "featureInfo = internalMDFGetRelationInfo(featureName);" );
                sif( "featureInfo != null" );
                line( "return featureInfo;" );
                eif();
            }
            line( "throw new " + IllegalArgumentException.class.getCanonicalName() + "(featureName);" );
        }
        eblock();
    }

    /**
     * Ordinary attributes come first in the array, then internal ones. With no ordinary attributes
     * the method returns EMPTY_ATTRIBUTE_INFO and writes no array or lookups.
     */
    private void generateAttributeInfoMethods(Set<Attribute> attributes, Set<Attribute> internalAttributes)
    {
        if (attributes.isEmpty()) {
            override();
            line( "public " + MDFAttributeInfo.class.getCanonicalName() + "[] mdfGetAttributeInfos()" );
            sblock();
            line( "return EMPTY_ATTRIBUTE_INFO;" );
            eblock();
            return;
        }

        line( "private " + MDFAttributeInfo.class.getCanonicalName() + "[] _attributeInfos = new "
                + MDFAttributeInfo.class.getCanonicalName() + "[]" );
        sblock();

        int          i         = 0;
        Iterator<Attribute>     iterator  = attributes.iterator();
        while (iterator.hasNext()) {
            Attribute attr = iterator.next();
            String info = _jmi.getAttributeInfoConstantFullyQualified(attr);
            ++i;
            // The last ordinary entry still gets a comma when internal entries follow. With two
            // ordinary and one internal attribute, both ordinary entries get commas and the
            // internal one does not.
            if (i < attributes.size() || !internalAttributes.isEmpty()) {
                info += ",";
            }
            line(info);
        }
        int i1 = 0;
        Iterator<Attribute> iterator1 = internalAttributes.iterator();
        while (iterator1.hasNext()) {
            Attribute attr = iterator1.next();
            String info    = _jmi.getAttributeInfoConstantFullyQualified(attr);
            ++i1;
            if (i1 < internalAttributes.size()) {
                info += ",";
            }
            line(info);
        }
        uline( "};" );

        override();
        line( "public " + MDFAttributeInfo.class.getCanonicalName() + "[] mdfGetAttributeInfos()" );
        sblock();
        line( "return _attributeInfos;" );
        eblock();

        override();
        line( "public " + MDFAttributeInfo.class.getCanonicalName() + " mdfGetAttributeInfo(String attributeName)" );
        sblock();
        line( MDFAttributeInfo.class.getCanonicalName() + " attributeInfo = internalMDFGetAttributeInfo(attributeName);" );
        sif( "attributeInfo == null" );
        line( "throw new " + IllegalArgumentException.class.getCanonicalName() + "(attributeName);" );
        eif();
        line( "return attributeInfo;" );
        eblock();

        line( "private " + MDFAttributeInfo.class.getCanonicalName() + " internalMDFGetAttributeInfo(String attributeName)" );
        sblock();
        sswitch( "attributeName" );
        Iterator caseIterator = attributes.iterator();
        while (caseIterator.hasNext()) {
            Attribute attr1 = (Attribute)caseIterator.next();       
            // Ordinary attributes are switched on their quoted simple name, internal ones on a
            // generated constant.
            scase( '\"' + getName( attr1 ) + '\"' );
            ecaseReturn(_jmi.getAttributeInfoConstantFullyQualified(attr1));
        }
        Iterator iterator2 = internalAttributes.iterator();
        while (iterator2.hasNext()) {
            Attribute attr1 = (Attribute) iterator2.next();
            scase(_jmi.getConstantFullyQualified(attr1));
            ecaseReturn(_jmi.getAttributeInfoConstantFullyQualified(attr1));
        }
        sDefaultCase();
        line( "return null;" );
        eDefaultCase();
        eswitch();
        eblock();
    }

    /**
     * Unless the class itself has the stop marker, the override is written when any supertype has
     * the propagate tag. When it is not written, the inherited behaviour applies.
     */
    private void generatePropagateChangeMethod()
    {
        boolean propagateChanges = false;

        if (!_generator.hasTag(thisCls, MDFTag.STOP_PROPAGATE_MARKER_TO_PARENT)) {
            // A null filter is passed, so every supertype is examined.
            for (Iterator classesIterator = getAllSuperTypes(thisCls, null).iterator(); classesIterator.hasNext();) {
                MofClass cls = (MofClass) classesIterator.next();
                if (_generator.hasTag(cls, MDFTag.PROPAGATE_CHANGE_TO_PARENT)) {
                    propagateChanges = true;
                    break;
                }
            }
        }

        if (propagateChanges) {
            override();
            line("public boolean isPropagateChangeToParent()");
            sblock();
            line("return true;");
            eblock();
        }
    }

    /**
     * The generated override reads the next object straight from the given stream.
     */
    private void generateReadObjectMethod()
    {
        override();
        line("protected Object readObject(" + ObjectInputStream.class.getCanonicalName() + " inputStream)" +
                " throws " + ClassNotFoundException.class.getCanonicalName() +
                "," + IOException.class.getCanonicalName());
        sblock();
        line("return inputStream.readObject();");
        eblock();
    }

    /**
     * The class's own tag takes precedence, and its boolean value is read via hasTag(..., true).
     * Only untagged classes fall back to the inherited result.
     */
    private void generateProhibitsFilesMethod() throws GGenException
    {
        boolean prohibitFiles = false;

        if (_generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES)) {
            prohibitFiles = _generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES, true);
        } else {
            prohibitFiles = inheritsProhibitFiles(thisCls);
        }

        if (prohibitFiles) {
            override();
            line("public boolean mdfProhibitsFiles()");
            sblock();
            line("return true;");
            eblock();
        }
    }

    /**
     * Recursive over direct supertypes. A supertype tagged false goes into the "final" set. One
     * tagged otherwise, or one that inherits the restriction through its own supertypes, goes into
     * the returning set. The result is true when any supertype returns.
     */
    private boolean inheritsProhibitFiles(MofClass cls) throws GGenException
    {
        final List<MofClass> superClasses = cls.getSupertypes();

        // Super Classes, which can be returned
        Set<MofClass> returningSuperTypes = new HashSet<MofClass>();

        // Super Classes, which were final marked with no prohibited files
        Set<MofClass> finalNotPropagetedSuperTypes = new HashSet<MofClass>();

        for (final MofClass superClass : superClasses) {
            if (_generator.hasTag(superClass, MDFTag.PROHIBIT_FILES)) {
                if (_generator.hasTag(superClass, MDFTag.PROHIBIT_FILES, false)) {
                    finalNotPropagetedSuperTypes.add(superClass);
                } else {
                    returningSuperTypes.add(superClass);
                }
            } else {
                if (inheritsProhibitFiles(superClass)) {
                    returningSuperTypes.add(superClass);
                }
            }
        }

        boolean result = !returningSuperTypes.isEmpty();
        // Mixed answers are rejected. Example: supertype S1 tagged true and S2 tagged false throws
        // GGenException; S2 alone gives false.
        if (result && !finalNotPropagetedSuperTypes.isEmpty()) {
            String msg = MessageFormat.format("Class {0} has inconsistent " +
                    "SuperType-Hierarchie: SuperTypes {1} (tagged as {3}=true), " +
                    "{2} (tagged as {3}=false)", thisCls.getName(),
                            returningSuperTypes.toArray().toString(),
                            finalNotPropagetedSuperTypes.toArray().toString());
            throw new GGenException(msg);
        }

        return result;
    }

}
