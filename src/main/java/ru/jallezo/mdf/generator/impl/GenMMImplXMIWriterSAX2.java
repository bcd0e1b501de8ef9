/*
 * Writes the Java source of an XMI writer class for one metamodel package, emitting it through the
 * line, block and if helpers inherited from GenMMImplWriter. The constructor drives the whole
 * emission in a fixed order (prolog, package, imports, class header, then each generate step) and
 * closes the output in a finally block. The fields carry state between steps: generateAssociations
 * fills compositeTypes and emits the extent Set fields that collectAttributesPart refers to
 * through extentName, and getXMINamespace adds to xmiNamespaces, which generateNamespaceConstants
 * and generateForceNSInfo turn into constants and a prefix/URI table. Several emitted methods have
 * bodies that only throw UnsupportedOperationException, while getAttributes, getValueForEnum,
 * getLinkedWithAttributeValues and getMDFRichTextAttributes get per-class branches built from the
 * metamodel.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.impl.xmi.writers.XMLWriter;
import ru.jallezo.mdf.mof.MOF;

/**
 *  Generates the SAX2 based XMI writer class for a metamodel package.
 */
public class GenMMImplXMIWriterSAX2 extends GenMMImplWriter {

    // XMI namespaces collected while resolving namespaces
    private Set<String> xmiNamespaces = new HashSet<>();
    /**
     * Struct types for which generateProcessStructs emits one processStruct overload each.
     */
    private Set<DataType> structTypes = new HashSet<>();
    // types that need an extent set in the generated writer
    private Set<Classifier> compositeTypes = new HashSet<>();

    /**
     * The generated class name comes from jmi.nameOfXMIWriter(genPackage) and is written into the
     * package named by the impl.repository.package property.
     */
    public GenMMImplXMIWriterSAX2( GenMM generator, MDFOutermostPackage package_,
                                JMIUtil jmi, MofPackage genPackage ) throws IOException
    {
        // The output file name is the writer name plus ".java". For example, a writer name
        // FooXMIWriter gives FooXMIWriter.java, which matches the public class declared below, as
        // Java requires.
        super( generator, generator.getProperty("impl.repository.package"),
               jmi.nameOfXMIWriter(genPackage) + ".java", jmi );

        // Recomputed with the same call used for the file name, so the class header and the file
        // name cannot disagree.
        String className = _jmi.nameOfXMIWriter( genPackage );

        // Every generate step writes into the same open output, so their call order is the member
        // order of the generated class.
        try {
            prolog();

            // package name
            line("package " + generator.getProperty("impl.repository.package") + ";");

            // imports
            line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
            // Wildcard imports let the generated code use unqualified names such as SAXException,
            // AttributesImpl, Map, HashMap and HashSet, and MDFObject.
            line("import " + "javax.jmi.xmi" + ".*;");
            line("import " + MDFObject.class.getPackage().getName() + ".*;");
            line("import " + XMLWriter.class.getPackage().getName() + ".*;");
            line("import " + "org.xml.sax" + ".*;");
            line("import " + "org.xml.sax.helpers" + ".*;");
            line("import " + "java.util.*;");
            println();

            // class header
            line("public final class "+ className + " extends " + XMI11WriterSAX2.class.getCanonicalName());
            // Each sblock opens a brace that a later eblock must close. The eblock after
            // generateForceNSInfo closes this class body.
            sblock();
            // constructor
            line("public "+ className + "()");
            // Emits an empty public no-argument constructor.
            sblock();
            eblock();
            println();

            // Emits the processContentAsElements stub first, so it is the first method in the
            // generated class.
            generateProcessContentAsElements();

            // generateAssociations must run before any code that reads compositeTypes, because it
            // both fills that set and declares the extent_* Set fields that the emitted code adds
            // to.
            println();

            // generate code to process associations
            generateAssociations();

            println();

            // The enum lookup is placed after the association code. It needs no state from the
            // earlier steps.
            generateGetValueForEnum();

            println();

           // generate code to collect attributes
            generateCollectAttributes();

            println();

            // getAttributes may split its output into several chained methods, so everything it
            // emits sits between this point and the next generated member.
            getAttributes();

            println();

            generateGetLinkedWithAttributeValues();

            println();

            generateGetMDFRichTextAttributes();

            println();

            // generate getElementName stub
            generateGetElementName();

            // generate code to process structs
            println();
            // Emits one processStruct overload per entry in structTypes. With an empty set,
            // nothing is written here.
            generateProcessStructs();

            println();
            // generate namespace info constants
            generateNamespaceConstants();

            // forceNSInfo refers by name to the _NAMESPACE_PREFIX and _NAMESPACE_URI constants
            // emitted just above. Both steps iterate the same unchanged xmiNamespaces set, so
            // every row of the table has its constants.
            println();
            // generate code to process force namespace info
            generateForceNSInfo();


            // close class
            eblock();

        } finally {
            // Runs even when a step throws, for example on an unknown data type or a missing
            // namespace URI property, so the output is always closed.
            close();
        }

    }


    /**
     * The generated getValueForEnum is a flat run of if statements, one per label of every
     * enumeration type the generator knows. Each compares val by identity with the JMI constant
     * and returns the unprefixed label as the string.
     */
    public void generateGetValueForEnum()
    {
        println();
        line("/**");
        line(" * Returns string presentation of enumeration value.");
        line(" * ");
        line(" * @param val     enumeration value");
        line(" * @return        string presentation of enumeration value");
        line(" */");
        line("public String getValueForEnum( Object val )");
        sblock();

        // Types come from all enumeration types of the generator, not only those of the generated
        // package.
        for( EnumerationType et : getGenerator().getAllEnumerationTypes() ) {

            for( String label: (List<String>)et.getLabels() ) {
                // The returned string is the label with its prefix removed. The constant name is
                // NameUtil.getId3 applied to that same unprefixed label.
                String ul = _jmi.unprefixEnumLabel( et, label );
                // With enum interface support, the constant is looked up on the "<Interface>Enum"
                // type; otherwise it is looked up on the interface itself.
                sif(
                    "val == "+_jmi.javaInterfacePackage( et.getContainer() ) +
                    "."+_jmi.nameOfInterface( et ) +
                    ( _jmi.hasEnumInterfaceSupport() ? "Enum." : "." ) + NameUtil.getId3( ul )
                );
                line(
                    "return \"" + ul + "\";"
                );
                // Each if is closed before the next label, so the generated checks are sequential
                // rather than nested.
                eif();
            }
        }

        // Reached at run time when no constant matched, including for null or for a model with no
        // enumeration types at all.
        line(
            "throw new RuntimeException(\"Enumeration constant: \" + val);"
        );

        eblock();
    }


    /**
     * The generated collectAttributes only throws UnsupportedOperationException, so any caller of
     * it on the generated writer fails at run time.
     */
    public void generateCollectAttributes() {

        line("public void collectAttributes( MDFObject me, AttributesImpl xe ) throws SAXException" );
        sblock();

        line( "throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"generated XMIWriter is no longer supported\");" );

        eblock();

    }


    /**
     * Emits collectAttributesPart_<partNumber>, which holds one instanceof-guarded block per class
     * in collectedClasses. Each block contains a process* call for every single-valued,
     * non-derived, non-internal data attribute and for every reference whose association is
     * neither derived nor composite on either end.
     */
    private void collectAttributesPart( List<MofClass> collectedClasses, int partNumber )
    {
        println();
        line("protected void collectAttributesPart_"+partNumber+"( MDFObject me, AttributesImpl xe ) throws SAXException" );
        sblock();

        // proxy is assigned in the emitted code only inside the composite-type branch below.
        // Class-scoped features are read through it with a cast to the class proxy type
        // "<type>Class".
        line( MDFClass.class.getCanonicalName() + " proxy = null;" );

        for( MofClass mc: collectedClasses  ) {

            String t = _jmi.type( mc );

            boolean firstOne = true;

            // For composite types, the guard is opened right away and the object is added to that
            // type's extent set, declared as a field by generateAssociations. Setting firstOne to
            // false stops openInstanceCheck from opening a second guard.
            if (compositeTypes.contains(mc)) {
              firstOne = false;
              sif( "me instanceof " + t );
              line( "proxy = ("+MDFClass.class.getCanonicalName() + ")me.refGetClass();" );
              line( extentName(mc)+".add(me);" );

            }

            // A class's contents can hold elements other than structural features, such as
            // operations or tags, so these are filtered out.
            for (Object o : mc.getContents()) {
                MDFObject feature = (MDFObject) o;
                if (!(feature instanceof StructuralFeature)) continue;

                StructuralFeature sf = (StructuralFeature) feature;

                // a feature typed by a class implies a MOF association,
                // otherwise it is a data value
                final boolean isAssociation = sf.getType()  instanceof MofClass;

                // condition set to true means the feature is skipped. For attributes it is true
                // when the attribute is typed by a class.
                boolean condition;
                if (feature instanceof Reference) {
                    Reference r = (Reference) feature;
                    // The referenced end is the far end, and oppositeEnd gives the end on the
                    // referencing class's side. A composite aggregation on either of the two ends
                    // excludes the reference.
                    AssociationEnd ae = _jmi.oppositeEnd(r.getReferencedEnd());

                    // if assoc is derived
                    if (((Association) ae.getContainer()).isDerived())
                        continue;

                    // composite properties are not collected as attributes
                    condition = AggregationKindEnum.COMPOSITE == ae.getAggregation() ||
                                AggregationKindEnum.COMPOSITE == r.getReferencedEnd().getAggregation();
                } else if( !(feature instanceof Attribute) )
                {
                    continue;
                } else {
                    // skip derived and internal attributes
                    Attribute a = (Attribute) feature;
                    if (a.isDerived() ||
                        _generator.hasTag( a, MDFTag.INTERNAL ))
                    {
                        continue;
                    }
                    // Attributes typed by a class are skipped through condition. That leaves
                    // references as the only features that reach the isAssociation branch.
                    condition = isAssociation;
                }

                // Any upper bound other than 1 counts as multi-valued. For example, [0..1] is
                // single, [0..*] (upper -1) is multi, and [1..5] is multi.
                boolean isMulti = !(sf.getMultiplicity().getUpper() == 1);

                if ( condition )
                    continue;

                // Example of the emitted call for a multi-valued instance-scoped reference owner
                // on type p.Node: processReferenceList(xe, "owner", ((p.Node)me).<getter> ); with
                // classifier scope, it reads ((p.NodeClass)proxy) instead.
                if ( isAssociation )
                {
                    // 1. foo[1] = CCC    => jmi: processReference
                    // 2. foo[*] = [CCC]  => jmi: processReferenceList
                    final boolean isList = isMulti;
                    final String JMIMethodName = (isList) ?
                                            "processReferenceList" :
                                            "processReference";

                    // openInstanceCheck returns false once it has opened the guard, so each class
                    // gets at most one "if (me instanceof T)" block.
                    firstOne = openInstanceCheck(firstOne,t);

                    sline(JMIMethodName+"(xe, \""+getName(sf)+"\", (("+t);
                    // The cast is closed differently by scope: ")me)." for instance-level
                    // features, "Class)proxy)." for classifier-level ones.
                    print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                    println(_jmi.getter(getName(sf))+" );");
                    continue;
                }

                // if just simple attribute...
                final DataType sfDataType = (DataType)_jmi.dereference( sf.getType() );

                // multi-valued data attributes are not collected
                if (!isMulti)
                {
                    // From here on, the type checks are tried in order and the first match wins.
                    // Each known simple type emits process<Type>(xe, "<name>", <owner>.<accessor>
                    // ).
                    firstOne = openInstanceCheck(firstOne,t);

                    if( _jmi.isString( sfDataType ) ) {
                        sline( "processString(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isBoolean( sfDataType ) ) {
                        sline( "processBoolean(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isInteger( sfDataType ) ) {
                        sline( "processInt(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isLong( sfDataType ) ) {
                        sline( "processLong(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isShort( sfDataType ) ) {
                        sline( "processShort(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isFloat( sfDataType ) ) {
                        sline( "processFloat(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isDouble( sfDataType ) ) {
                        sline( "processDouble(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isEnum( sfDataType ) ) {
                        sline( "processEnum(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isDate( sfDataType ) ) {
                        sline( "processDate(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    if( _jmi.isSimpleDate( sfDataType ) ) {
                        sline( "processSimpleDate(xe, \""+getName(sf)+"\", (("+t );
                        print( isInstanceScoped(sf) ? ")me)." : "Class)proxy)." );
                        println( _jmi.accessor(sf) + " );" );
                        continue;
                    }

                    // Rich text, BigInteger, BigDecimal, boxed and byte types do not fail
                    // generation. They emit a run-time unsupportedDataType call naming the type
                    // instead.
                    if( _jmi.isRichText( sfDataType ) ) {
                        line( "unsupportedDataType(\""
                              + name(sfDataType)
                              + "\");" );
                        continue;
                    }

                    // A single-valued struct attribute falls through this block and emits nothing
                    // here.
                    if( !_jmi.isStruct( sfDataType ) )
                    {

                        if( _jmi.isBigInteger( sfDataType ) ) {
                            line( "unsupportedDataType(\""
                                  + name(sfDataType)
                                  + "\");" );
                            continue;
                        }

                        if( _jmi.isBigDecimal( sfDataType ) ) {
                            line( "unsupportedDataType(\""
                                  + name(sfDataType)
                                  + "\");" );
                            continue;
                        }

                        if( _jmi.isBoxed( sfDataType ) ) {
                            line( "unsupportedDataType(\""
                                  + name(sfDataType)
                                  + "\");" );
                            continue;
                        }

                        if( _jmi.isByte( sfDataType ) ) {
                            line( "unsupportedDataType(\""
                                  + name(sfDataType)
                                  + "\");" );
                            continue;
                        }


                        // Any single-valued non-struct type not matched above stops generation
                        // with this exception, which the constructor's finally lets through after
                        // closing the file.
                        throw new RuntimeException(
                            "do not know how to handle "+sfDataType
                        );
                    }
                }
            }

            // The guard is closed only if it was opened, so classes with no emitted feature leave
            // no empty if block.
            if( !firstOne )
                eif();

        }
        eblock();
    }


    /**
     * Emits getAttributes(me), which starts from super.getAttributes(me) and, for each class whose
     * instance me is, puts getStringValue of each single-valued, non-derived, non-internal data
     * attribute, keyed by the attribute's fully qualified name. Class branches are spread across
     * chained methods of 200 classes each.
     */
    public void getAttributes()
    {
        println();
        line("public Map getAttributes( MDFObject me) throws SAXException");
        sblock();

        boolean needsReturn = true;
        line("Map result = super.getAttributes(me);");

        // The counter is incremented before the hasAttributes skip, so classes without attributes
        // also count toward each block of 200.
        int classCount = 0;
        for( Object classObject : getGenerator().getAllClasses() ) {

            classCount++;

            // split the generated code into chained methods of 200 classes each
            if( classCount % 200 == 0 ) {
                line( "internalGetAttributes_" + (classCount / 200) + "(me,result);" );
                // Only the first split emits "return result;". The chained internal methods are
                // void, and they fill the map passed to them.
                if( needsReturn ) {
                    needsReturn = false;
                    line("return result;");
                }
                eblock();
                line( "public void internalGetAttributes_" + (classCount / 200) + "( MDFObject me, Map result) throws SAXException" );
                sblock();
            }

            MofClass mc = ( MofClass )classObject;

            final String t = _jmi.type( mc );

            boolean firstOne = true;

            // Classes whose contents hold no attribute, or only internal ones, are skipped
            // entirely, so no empty guard is emitted for them. Derived attributes still count
            // here.
            boolean hasAttributes = false;
            for (Object o : mc.getContents()) {
                if( o instanceof Attribute && !_generator.hasTag( (ModelElement)o, MDFTag.INTERNAL ) ) {
                    hasAttributes = true;
                    break;
                }
            }

            if( !hasAttributes )
                continue;

            for (Object o : mc.getContents()) {
                MDFObject feature = (MDFObject) o;
                if (!(feature instanceof StructuralFeature)) continue;

                // The guard opens at the first structural feature, before any filtering, so a
                // class that passed the check above always gets its if block even if every feature
                // is skipped below.
                firstOne = openInstanceCheck(firstOne, t);

                StructuralFeature sf = (StructuralFeature) feature;

                final boolean isAssociation = sf.getType()  instanceof MofClass;

                boolean condition;
                if (feature instanceof Reference) {
                    Reference r = (Reference) feature;
                    AssociationEnd ae = _jmi.oppositeEnd(r.getReferencedEnd());

                    // if assoc is derived
                    if (((Association) ae.getContainer()).isDerived())
                        continue;

                    condition = AggregationKindEnum.COMPOSITE == ae.getAggregation() ||
                                AggregationKindEnum.COMPOSITE == r.getReferencedEnd().getAggregation();
                } else if( !(feature instanceof Attribute) )
                {
                    continue;
                } else {
                    Attribute a = (Attribute) feature;
                    if (a.isDerived() ||
                        _generator.hasTag( a, MDFTag.INTERNAL ))
                    {
                        continue;
                    }

                    // Writes a comment into the generated code with the attribute's name,
                    // qualified name, type and multiplicity as lower:upper. For example, an
                    // unbounded optional attribute shows multi=0:-1.
                    line("// attribute Re = "+a.getName()
                            + " fully:" + _jmi.getFullyQualifiedName( sf )
                            + " type=" + a.getType().getName()
                            + " multi=" + a.getMultiplicity().getLower() + ":" + a.getMultiplicity().getUpper()
                    );

                    // An unbounded attribute (upper -1) gets one put here, followed by a trailing
                    // comment, before the isMulti check below skips it. Bounded multi-valued
                    // attributes, such as [1..5], get nothing.
                    if( a.getMultiplicity().getUpper() == -1 ) {
                        putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ),
                                "// todo: check if attribute is correct Re 20030812" );
                    }
                    condition = isAssociation;
                }

                boolean isMulti = !(sf.getMultiplicity().getUpper() == 1);

                // Every remaining reference stops here, because a reference is typed by a class.
                // So getAttributes collects data attributes only.
                if( condition || isAssociation )
                    continue;

                final DataType sfDataType = (DataType)_jmi.dereference( sf.getType() );

                if( isMulti )
                    continue;

                // All recognised types emit the same putAttributeValue call. The chain only
                // decides whether the type is known, so that unknown types fail generation below.
                if( _jmi.isString( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isBoolean( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isInteger( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isLong( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isShort( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isFloat( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isDouble( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isEnum( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isDate( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isSimpleDate( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                if( _jmi.isRichText( sfDataType ) ) {
                    putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                    continue;
                }

                // Struct-typed single-valued attributes pass through this block without any put.
                if( !_jmi.isStruct( sfDataType ) )
                {
                    if( _jmi.isBigInteger( sfDataType ) ) {
                        putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                        continue;
                    }

                    if( _jmi.isBigDecimal( sfDataType ) ) {
                        putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                        continue;
                    }

                    if( _jmi.isBoxed( sfDataType ) ) {
                        putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                        continue;
                    }

                    if( _jmi.isByte( sfDataType ) ) {
                        putAttributeValue( sf, t, _jmi.getFullyQualifiedName( sf ), "" );
                        continue;
                    }

                    throw new RuntimeException(
                        "do not know how to handle "+sfDataType
                    );
                }
            }

            if( !firstOne )
                eif();
        }

        // If a split happened, the return was already emitted in getAttributes, and the chained
        // method being closed here is void.
        if( needsReturn ) {
            line("return result;");
        }
        eblock();
    }


    /**
     * The generated processContentAsElements only throws UnsupportedOperationException.
     */
    public void generateProcessContentAsElements()
    {
        line("public void processContentAsElements( MDFObject me) throws SAXException");
        sblock();

        line( "throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"generated XMIWriter is no longer supported\");" );

        eblock();

    }


    /**
     * Emits Javadoc and a getElementName whose body only throws UnsupportedOperationException,
     * whatever the Javadoc says it fills in.
     */
    public void generateGetElementName()
    {
        line("/**");
        line(" * Initialize string array 'vals' by two values: class uri and class name.");
        line(" * ");
        line(" * @param cls      class, information about whose must be contains in 'vals'");
        line(" *                 after method performed.");
        line(" * @param vals     string array that must be initialized.");
        line(" * @author         jmorrow");
        line(" */");
        line("public void getElementName(Class cls, String[] vals)");
        sblock();

        line( "throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"generated XMIWriter is no longer supported\");" );

        eblock();
    }

    /**
     * Generates name for extent of the class.
     */
    String extentName( Classifier mClass )
    {
        // Dots become underscores so the name is a valid field identifier. For example, if
        // _jmi.type yields p.q.Node, this returns extent_p_q_Node. generateAssociations declares
        // the field, and collectAttributesPart adds to it under the same name.
        return "extent_" + _jmi.type( mClass ).replace( '.', '_' );
    }

    /**
     * Returns XMI uri for package regarding given model element (package or class)
     * that knows about uri tag.
     * NOTE: Side-Effect! : added namespace is put into xmiNamespaces set
     *
     * @param me        model element (package or class)
     * @return          XMI uri
     */
    public String getXMINamespace( ModelElement me )
    {
        // first - explicit tag definition
        String ns = (String)_jmi.tagValue( me, "org.omg.xmi.namespace" );

        // second - explicit config.prp entry
        if( ns == null )
            ns = getGenerator().getProperty(
                "org.omg.xmi.namespace."
                +
                getName( me )
            );

        // Only a namespace found by tag or by the org.omg.xmi.namespace.<name> property is
        // recorded and returned. Otherwise, the lookup recurses into the container, so a class
        // inherits its package's namespace.
        if( ns != null )
        {
            xmiNamespaces.add( ns );
            return ns;
        }

        // third: use tag from toplevel package
        if( me.getContainer() != null )
            return (getXMINamespace( me.getContainer() ));

        // 4'th: if no toplevel package => default is hardcode!
        if( me.getContainer() == null )
        {
            // A top-level element with neither tag nor property falls back to the fixed name
            // "UML", which is also recorded, so generateNamespaceConstants then needs an
            // impl.xmi.namespace.map.UML property.
            String ns2 = "UML";
            xmiNamespaces.add( ns2 );
            return ns2;
        }

        throw new RuntimeException(
            "Model is possibly incomplete, no namespace for package: " + getName( me.getContainer() )
        );
    }


    /**
     * Walks all non-derived associations of the generator to pick the class types that need an
     * extent set. It emits one "Set extent_<type> = new HashSet();" field per distinct type, then
     * emits processAssociations with Javadoc and a body that only throws
     * UnsupportedOperationException.
     */
    public void generateAssociations()
    {
        Set allAssociations = getGenerator().getAllAssociations();

        Set aggregations = new HashSet();
        Set compositions = new HashSet();

        for( Iterator i = allAssociations.iterator(); i.hasNext(); ) {

            Association a = (Association)i.next();

            if (a.isDerived()) continue;

            // MOF associations are binary, so the two array slots are the two ends.
            AssociationEnd[] ends = MOF.getAssociationEnds( a );
            AssociationEnd e1 = ends[0];
            AssociationEnd e2 = ends[1];

            Reference r1 = _jmi.primaryReferenceTo( e1 );
            Reference r2 = _jmi.primaryReferenceTo( e2 );

            // With no primary reference on either end, fin is chosen by these rules: an ordered e1
            // first, then an ordered e2, else the end opposite a composite end, else e1. The
            // extent is kept for the type of the end opposite fin.
            if (r1 == null && r2 == null) {

                AssociationEnd fin = null;

                if( MOF.isOrdered( e1 ) ) {

                    aggregations.add( e1 );
                    fin = e1;

                } else if( MOF.isOrdered( e2 ) ) {

                    aggregations.add( e2 );
                    fin = e2;

                } else {

                    // Trace: if e1 is composite and neither end is ordered, then fin is e2 and op
                    // is e1, so the set is for e1's type. If neither end is composite, then fin is
                    // e1 and op is e2.
                    if( isComposite( e1 ) ) {

                        aggregations.add( e2 );
                        fin = e2;

                    } else if( isComposite( e2 ) ) {

                        aggregations.add( e1 );
                        fin = e1;

                    } else {

                        aggregations.add( e1 );
                        fin = e1;

                    }
                }

                AssociationEnd op = _jmi.oppositeEnd( fin );

                // The contains check keeps one field per type even when several associations
                // resolve to the same class, since a repeated declaration would not compile.
                if( !compositeTypes.contains( op.getType() ) )
                {
                    compositeTypes.add(op.getType() );
                    line( "Set "+extentName( op.getType() )+" = new HashSet();" );
                }

                // Associations handled by the no-reference branch do not also go through the
                // composite check below.
                continue;
            }
            // The second case is a composite end whose opposite end has no primary reference. All
            // other associations are skipped.
            if (isComposite(e1) && r2 == null ||
                isComposite(e2) && r1 == null)
            {
            } else
            {
              continue;
            }

            // The composite end itself is chosen, and its type receives the extent set.
            final AssociationEnd e = isComposite(e1) ? e1 : e2;

            if( !compositeTypes.contains( e.getType() ) )
            {
                compositeTypes.add(e.getType() );
                line( "Set "+extentName( e.getType() )+" = new HashSet();" );
            }

            // find composition
            compositions.add( e );

        }

        // The Javadoc is written after the loop, because the loop emits field declarations
        // directly into the class body ahead of this method.
        line("/**");
        line(" * Processes associations. It's invoked only after all model elements was processed.");
        line(" * ");
        line(" * @exception     SAXException");
        line(" * @author        tquinn & jmorrow");
        line(" */");
        line("public void processAssociations() throws SAXException");
        sblock();

        line( "throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"generated XMIWriter is no longer supported\");" );

      eblock();
    }


    /**
     * For each struct type, emits an overload processStruct(uri, localName, qName, <StructType>
     * arg). The overloads differ only by the last parameter's type. Each writes the start element,
     * one processField per field in getFields order, and then the end element.
     */
    void generateProcessStructs()
    {
        for( Iterator i = structTypes.iterator(); i.hasNext(); ) {

            final StructureType st = (StructureType)i.next();
            println();
            line("/**");
            line(" * Processes structs.");
            line(" * ");
            line(" * @param uri           struct owner element uri");
            line(" * @param localName     struct name in form 'class_name.struct_name'");
            line(" * @param qName         full struct name in form 'prefix:local_name'");
            line(" * @param arg           struct value");
            line(" * @exception           SAXException");
            line(" */");
            line(
                "protected void processStruct( String uri, String localName, String qName, "+_jmi.type( st )+" arg)"
                + " throws SAXException"
            );

            sblock();

            line(
                "createStartFieldElement(uri, localName, qName);"
            );

            for( StructureField sf : getFields( st ) ) {
                line(
                    "processField( arg."+_jmi.accessor( sf )  + ");"
                );
            }

            line(
                "createEndFieldElement(uri, localName, qName);"
            );

            eblock();
        }
    }

    /**
     * Each namespace name is used directly as an identifier prefix, so it must be a valid Java
     * identifier start. Example: for ns UML with property value U, this emits UML_NAMESPACE_PREFIX
     * = "UML" and UML_NAMESPACE_URI = "U".
     */
    void generateNamespaceConstants()
    {
        for( Iterator i = xmiNamespaces.iterator(); i.hasNext(); )
        {
            final String nsName = (String)i.next();
            final String v = getGenerator().getProperty("impl.xmi.namespace.map."+nsName );
            // A missing or empty impl.xmi.namespace.map.<ns> property stops generation. The
            // message shows the namespace name and the value found.
            if( v == null || v.equals("") )
            {
                throw new RuntimeException( "namespace is null or empty : " + nsName + "_NAMESPACE.put( \"uri\", \"" + v + "\");" );
            }
            line(
                "public static final String "
                + nsName
                + "_NAMESPACE_PREFIX = \""
                + nsName
                + "\";"
            );
            line(
                "public static final String "
                + nsName
                + "_NAMESPACE_URI = \""
                + v
                + "\";"
            );
        }
    }

    /**
     * Emits getLinkedWithAttributeValues, which maps attribute name to the object returned by each
     * LINKED_WITH-tagged attribute's linked-with method. Derived and internal attributes are not
     * filtered out. Entries are keyed by the simple attribute name, so a later matching class
     * branch that puts the same name replaces the earlier value.
     */
    private void generateGetLinkedWithAttributeValues() {
        line("public Map<String,"+ MDFObject.class.getCanonicalName() + "> getLinkedWithAttributeValues( MDFObject me, boolean includeEmpty)");
        sblock();
        line("Map<String,"+ MDFObject.class.getCanonicalName() + "> result = new HashMap<String,"+ MDFObject.class.getCanonicalName() + ">();");

        for( Object classObject : getGenerator().getAllClasses() ) {

            MofClass mc = ( MofClass )classObject;

            final String t = _jmi.type( mc );

            boolean firstOne = true;

            for (Object o : mc.getContents()) {

                if( !(o instanceof Attribute) ) {
                    continue;
                }

                if( _generator.hasTag( (ModelElement) o, MDFTag.LINKED_WITH ) )
                {
                    Attribute a = (Attribute) o;

                    // The local linkedWith is declared by the first tagged attribute inside each
                    // class's if block. Later attributes of the same class reuse it, and the next
                    // class declares its own in its own block.
                    if( firstOne ) {
                        sif(
                            "me instanceof " + t
                        );
                        firstOne = false;

                        line( "MDFObject linkedWith =  ((" + t + ")me)." + _jmi.getLinkedWithMethodName(a) + ";");
                    } else {
                        line( "linkedWith =  ((" + t + ")me)." + _jmi.getLinkedWithMethodName(a) + ";");
                    }
                    // Null results are left out unless includeEmpty is true.
                    sif("includeEmpty || linkedWith != null");
                    line("result.put(\"" + a.getName() + "\", linkedWith);");
                    eif();
                }
            }

            if( firstOne == false ) {
                eif();
            }

        }

        line("return result;");
        eblock();
    }

    /**
     * Emits getMDFRichTextAttributes, which maps simple attribute name to the current value of
     * every non-derived rich-text attribute of each class me is an instance of. Internal-tagged
     * attributes are not excluded here.
     */
    private void generateGetMDFRichTextAttributes() {
        line("public Map<String,"+ MDFRichText.class.getCanonicalName() + "> getMDFRichTextAttributes("
                + MDFObject.class.getSimpleName() + " me, "
                + "boolean includeEmptyAttributes"
                + ") throws SAXException"
        );

        sblock();

        line("Map<String,"+ MDFRichText.class.getCanonicalName() + "> result = new HashMap<String,"+ MDFRichText.class.getCanonicalName() + ">();");

        for( Object classObject : getGenerator().getAllClasses() ) {

            MofClass mc = ( MofClass )classObject;

            final String t = _jmi.type( mc );

            boolean firstOne = true;
            boolean firstRichTextAttribute = true;

            for (Object o : mc.getContents()) {
                MDFObject feature = (MDFObject) o;

                if( !(feature instanceof StructuralFeature) ) {
                    continue;
                }

                if( !(feature instanceof Attribute) ) {
                    continue;
                }

                Attribute a = (Attribute) feature;
                StructuralFeature sf = (StructuralFeature) feature;

                if( a.isDerived() == false && _jmi.isRichText( a.getType() ) )
                {
                    // The guard is opened only when the class has at least one rich-text
                    // attribute, so classes without one emit nothing.
                    if( firstRichTextAttribute ) {
                        firstOne = openInstanceCheck(firstOne, t);
                        firstRichTextAttribute = false;
                    }

                    line("// attribute Re = "+a.getName()
                            + " fully:" + _jmi.getFullyQualifiedName( sf )
                            + " type=" + a.getType().getName()
                            + " multi=" + a.getMultiplicity().getLower() + ":" + a.getMultiplicity().getUpper()
                    );

                    // A null value is skipped unless includeEmptyAttributes is true. The accessor
                    // is called twice in the emitted code, once for the check and once for the
                    // put.
                    sif("includeEmptyAttributes || ((" + t + ")me)." + _jmi.accessor( sf ) + " != null");
                    line("result.put(\"" + a.getName() + "\",((" + t + ")me)." + _jmi.accessor( sf ) + ");");
                    eif();
                }

            }

            if( !firstOne ) {
                eif();
            }

        }

        line("return result;");
        eblock();

    }

    /**
     * Emits result.put("<linkName>", getStringValue(((<className>)me).<accessor>) ); followed on
     * the same line by suffix. So suffix must be empty or a line comment.
     */
    private void putAttributeValue(StructuralFeature feature, String className, String linkName, String suffix) {
        line( "result.put(\"" + linkName + "\", "
             +"getStringValue(((" + className + ")me)."+_jmi.accessor( feature )+") );"+suffix
        );
    }

    /**
     * Emits forceNSInfo returning a literal String[][] with one {PREFIX, URI} row per recorded
     * namespace. An empty set yields an empty array.
     */
    public void generateForceNSInfo()
    {
        line("/**");
        line(" * Returns element_prefix/element_uri string pair array. This values");
        line(" * are given in the config.prp file and read from it as properties.");
        line(" * ");
        line(" * @return     prefix/uri string pair array.");
        line(" * @author     jmorrow");
        line(" */");
        line("public String[][] forceNSInfo()");
        sblock();

        line("return new String[][]{");

        for( Iterator i = xmiNamespaces.iterator(); i.hasNext(); ) {
            String nsName = (String)i.next();

            // The comma is left off the last row by checking hasNext, so the emitted literal has
            // no trailing comma.
            if (i.hasNext())
                line("{" + nsName + "_NAMESPACE_PREFIX, "
                         + nsName + "_NAMESPACE_URI}, "
                );
            else
                line("{" + nsName + "_NAMESPACE_PREFIX, "
                         + nsName + "_NAMESPACE_URI}"
                );
        }

        line("};");

        eblock();
    }

    /**
     * Opens "if (me instanceof t)" only when firstOne is true and returns false afterwards. The
     * caller must store the result and later call eif once when it is false.
     */
    private boolean openInstanceCheck(boolean firstOne, final String t) {
        if( firstOne ) {
            sif(
                "me instanceof " + t
            );
            firstOne = false;
        }
        return firstOne;
    }

    /**
     * Classifier-level features return false, and the emitted code then reads them through the
     * class proxy instead of me.
     */
    private boolean isInstanceScoped(StructuralFeature sf) {
        if (sf.getScope() == ScopeKindEnum.INSTANCE_LEVEL)
            return true;
        return false;
    }

}
