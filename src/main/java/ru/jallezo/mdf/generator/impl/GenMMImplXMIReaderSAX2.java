/*
 * Generates the XMI reader class of a metamodel package, a final subclass of XMI11ReaderSAX2
 * placed in the impl.repository.package package. The constructor first collects key and value
 * pairs for all classes and, with association meta access, for associations, then writes four
 * static lookup maps filled in chunks of at most PART_SIZE entries per method, lookup methods over
 * those maps, and three factories. createMDFObject resolves an element name through the local name
 * map, getEnumValue maps a label to an enumeration constant and getStructObject builds a struct
 * from its field texts. When two elements share a key, the one collected first wins.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Generates the SAX2 based XMI reader class for a metamodel package, the counterpart of the
 * writer GenMMImplXMIWriterSAX2 writes: it maps XMI element names to the generated interfaces,
 * class proxies and associations, labels to enumeration literals and field lists to structs.
 */
public class GenMMImplXMIReaderSAX2 extends GenMMImplWriter {

    /** Map entries per generated method, so large metamodels stay below the method size limit. */
    private static final int PART_SIZE = 500;

    /**
     * Each entry holds a key, written into a string literal, and a Java source expression used as
     * the map value, such as a class literal.
     */
    private final List<String[]> localNames = new ArrayList<>();
    private final List<String[]> classClasses = new ArrayList<>();
    private final List<String[]> qualifiedNames = new ArrayList<>();
    private final List<String[]> associations = new ArrayList<>();

    public GenMMImplXMIReaderSAX2( GenMM generator, JMIUtil jmi, MofPackage genPackage ) throws IOException
    {
        // The file and the package declared below come from the impl.repository.package property
        // rather than from the metamodel package.
        super( generator, generator.getProperty("impl.repository.package"),
               jmi.nameOfXMIReader(genPackage) + ".java", jmi );

        String className = _jmi.nameOfXMIReader( genPackage );

        try {
            // The name lists must be filled before generateMap writes them.
            collectNames();

            prolog();
            line("package " + generator.getProperty("impl.repository.package") + ";");
            line("import java.util.*;");
            println();

            line("public final class " + className + " extends " + XMI11ReaderSAX2.class.getCanonicalName());
            sblock();
            line("public " + className + "()");
            sblock();
            eblock();
            println();

            // Local names, class proxies and associations map to class literals; qualified names
            // map to quoted strings.
            generateMap( "LOCAL_NAMES", "Class", localNames );
            generateMap( "CLASS_CLASSES", "Class", classClasses );
            generateMap( "QUALIFIED_NAMES", "String", qualifiedNames );
            generateMap( "ASSOCIATIONS", "Class", associations );

            generateLookups();
            println();
            generateCreateMDFObject();
            println();
            generateGetEnumValue();
            println();
            generateGetStructObject();

            eblock();
        } finally {
            close();
        }
    }

    /**
     * An element is found by its simple name, by its path below the outermost package and by its
     * full MOF qualified name; the first element registered under a key keeps it.
     */
    private void collectNames()
    {
        for( MofClass cls : getGenerator().getAllClasses() ) {
            // Appending .class gives the class literal of the generated interface.
            String type = _jmi.type( cls ) + ".class";
            for( String key : keys( cls ) ) {
                localNames.add( new String[] { key, type } );
            }
            // Each class is registered as nsURI#name and as its bare name, so the generated
            // lookups can try the namespace first and fall back to the name.
            String nsURI = nsURI( cls );
            String qualifiedName = MDFObjectUtil.getMofPackagePath( cls );
            qualifiedNames.add( new String[] { nsURI + "#" + cls.getName(), "\"" + qualifiedName + "\"" } );
            qualifiedNames.add( new String[] { cls.getName(), "\"" + qualifiedName + "\"" } );
            // only public classes have a class proxy
            if( VisibilityKindEnum.PUBLIC_VIS == cls.getVisibility() ) {
                // Appending Class to the interface type gives the literal of the class proxy
                // interface.
                classClasses.add( new String[] { nsURI + "#" + cls.getName(), _jmi.type( cls ) + "Class.class" } );
                classClasses.add( new String[] { cls.getName(), _jmi.type( cls ) + "Class.class" } );
            }
        }
        // association interfaces exist only with association meta access
        if( _jmi.isAssociationMetaAccess() ) {
            for( Iterator it = getGenerator().getAllAssociations().iterator(); it.hasNext(); ) {
                Association association = (Association) it.next();
                for( String key : keys( association ) ) {
                    associations.add( new String[] { key, _jmi.type( association ) + ".class" } );
                }
            }
        }
    }

    private static List<String> keys( ModelElement element )
    {
        // The keys are the element's name, then its package path when not null, then its qualified
        // name joined with dots, each added only if not already present; e.g. an element A with
        // qualified name [Model, Core, A] gives A and Model.Core.A, plus the path when it differs
        // from both.
        List<String> keys = new ArrayList<>();
        keys.add( element.getName() );
        String path = MDFObjectUtil.getMofPackagePath( element );
        if( path != null && !keys.contains( path ) ) {
            keys.add( path );
        }
        // The qualified name list is cast unchecked to a list of strings for joining.
        String qualifiedName = String.join( ".", (List<String>) element.getQualifiedName() );
        if( !keys.contains( qualifiedName ) ) {
            keys.add( qualifiedName );
        }
        return keys;
    }

    private static String nsURI( MofClass cls )
    {
        // The namespace parent is taken as a MofPackage; its nsURI forms the prefix of the
        // namespaced keys.
        return ( (MofPackage) MDFObjectUtil.getNamespaceParent( cls ) ).getNsURI();
    }

    private void generateMap( String name, String valueType, List<String[]> entries )
    {
        line("private static final Map<String, " + valueType + "> " + name + " = new HashMap<String, " + valueType + ">();");
        // Rounding up gives the chunk count: 1201 entries give (1201 + 499) / 500 = 3 methods
        // holding 500, 500 and 201 entries; no entries give no methods and an empty static block.
        int parts = ( entries.size() + PART_SIZE - 1 ) / PART_SIZE;
        line("static");
        sblock();
        for( int i = 0; i < parts; i++ ) {
            line("fill" + name + "_" + i + "();");
        }
        eblock();
        for( int i = 0; i < parts; i++ ) {
            line("private static void fill" + name + "_" + i + "()");
            sblock();
            // The Math.min bound keeps the last chunk from reading past the end of the list.
            for( String[] entry : entries.subList( i * PART_SIZE, Math.min( entries.size(), ( i + 1 ) * PART_SIZE ) ) ) {
                // The containsKey guard makes the first entry with a key win, following the order
                // in which collectNames added them.
                line("if (!" + name + ".containsKey(\"" + entry[0] + "\")) " + name + ".put(\"" + entry[0] + "\", " + entry[1] + ");");
            }
            eblock();
        }
        println();
    }

    private void generateLookups()
    {
        line("public Class<?> getClass4LocalName( String localName )");
        sblock();
        line("return LOCAL_NAMES.get( localName );");
        eblock();
        println();

        line("public Class<?> getClassClass( String nsURI, String name )");
        sblock();
        // Tries the namespaced key first, then the bare name; getQualifiedName below falls back
        // the same way.
        line("Class<?> result = CLASS_CLASSES.get( nsURI + \"#\" + name );");
        line("return result != null ? result : CLASS_CLASSES.get( name );");
        eblock();
        println();

        line("public String getQualifiedName( String nsURI, String name )");
        sblock();
        line("String result = QUALIFIED_NAMES.get( nsURI + \"#\" + name );");
        line("return result != null ? result : QUALIFIED_NAMES.get( name );");
        eblock();
        println();

        line("public Class<?> getAssociationClass( String namespace, String localName )");
        sblock();
        // The namespace argument is not used; associations are looked up by local name alone.
        line("return ASSOCIATIONS.get( localName );");
        eblock();
    }

    /**
     * An element whose name is no class yields null; the reader then treats it as an association.
     */
    private void generateCreateMDFObject()
    {
        line("public " + ru.jallezo.mdf.ext.MDFObject.class.getCanonicalName() + " createMDFObject( String namespace, String localName )");
        sblock();
        // Only the local name is used; the namespace is not consulted.
        line("Class<?> cls = getClass4LocalName( localName );");
        sif("cls == null");
        line("return null;");
        eif();
        line("return repository.create( cls );");
        eblock();
    }

    /**
     * The label may come with or without the prefix that org.omg.xmi.enumerationUnprefix names.
     */
    private void generateGetEnumValue()
    {
        line("public javax.jmi.reflect.RefEnum getEnumValue( Class enumClass, String value )");
        sblock();
        // Enumeration types found directly in a class's contents are added to the package-level
        // list, so they get a branch too.
        List<EnumerationType> enums = new ArrayList<>( getGenerator().getAllEnumerationTypes() );
        for( MofClass cls : getGenerator().getAllClasses() ) {
            for( Object content : cls.getContents() ) {
                if( content instanceof EnumerationType ) {
                    enums.add( (EnumerationType) content );
                }
            }
        }
        for( EnumerationType et : enums ) {
            String type = _jmi.typeDataType( et );
            // One branch per enumeration, chosen by comparing the requested class with the enum
            // type's class literal.
            sif("enumClass == " + type + ".class");
            for( String label : (List<String>) et.getLabels() ) {
                String ul = _jmi.unprefixEnumLabel( et, label );
                // A label matches in its unprefixed or its original form.
                sif("\"" + ul + "\".equals( value ) || \"" + label + "\".equals( value )");
                // The constant name is the unprefixed label in format 3, e.g. public_vis gives
                // PUBLIC_VIS; with enum interface support the constant is taken from the type's
                // Enum class.
                line("return " + type + ( _jmi.hasEnumInterfaceSupport() ? "Enum." : "." ) + NameUtil.getId3( ul ) + ";");
                eif();
            }
            eif();
        }
        // Reached for an unknown enum class and also for a known class none of whose labels
        // matched.
        line("throw new IllegalArgumentException( \"Enumeration constant \" + value + \" of \" + enumClass );");
        eblock();
    }

    /**
     * The XMI fields arrive as text in the order of the struct's fields and are converted to the
     * field types.
     */
    private void generateGetStructObject()
    {
        line("public javax.jmi.reflect.RefStruct getStructObject( Class structClass, List fields )");
        sblock();
        for( Iterator it = getGenerator().getAllStructureTypes().iterator(); it.hasNext(); ) {
            StructureType st = (StructureType) it.next();
            List<StructureField> structFields = fields( st );
            List<String> args = new ArrayList<>();
            for( int i = 0; i < structFields.size(); i++ ) {
                // Each field text is read at its position i and converted to the field's scalar
                // primitive type.
                String arg = convert( _jmi.scalarPrimitiveType( structFields.get( i ).getType() ), "(String) fields.get(" + i + ")" );
                // A field type that convert cannot handle drops the whole struct, so a request for
                // it ends at the throw below.
                if( arg == null ) {
                    args = null;
                    break;
                }
                args.add( arg );
            }
            if( args == null ) {
                continue;
            }
            // The struct is recognised by its interface class and built through the constructor of
            // its implementation class, with the converted fields in declaration order.
            sif("structClass == " + _jmi.javaInterfacePackage( st.getContainer() ) + "." + _jmi.nameOfInterface( st ) + ".class");
            line("return new " + _jmi.javaClassPackage( st.getContainer() ) + "." + _jmi.nameOfClass( name( st ) )
                    + "(" + String.join( ", ", args ) + ");");
            eif();
        }
        line("throw new IllegalArgumentException( \"Struct \" + structClass );");
        eblock();
    }

    private static String convert( String scalarType, String value )
    {
        // A null type yields null, which the caller treats as unsupported.
        if( scalarType == null ) {
            return null;
        }
        // Each known type name wraps the value in its parse call, e.g. int with (String)
        // fields.get(2) gives Integer.parseInt((String) fields.get(2)); String passes the value
        // through and other names give null.
        switch( scalarType ) {
            case "String":
                return value;
            case "boolean":
                return "Boolean.parseBoolean(" + value + ")";
            case "int":
                return "Integer.parseInt(" + value + ")";
            case "long":
                return "Long.parseLong(" + value + ")";
            case "short":
                return "Short.parseShort(" + value + ")";
            case "byte":
                return "Byte.parseByte(" + value + ")";
            case "float":
                return "Float.parseFloat(" + value + ")";
            case "double":
                return "Double.parseDouble(" + value + ")";
            default:
                return null;
        }
    }
}
