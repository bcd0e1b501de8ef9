package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.impl.RefEnumImpl;

/**
 * Writes the class holding the literals of an EnumerationType, a RefEnumImpl with one constant
 * per label named by NameUtil.getId3 of the unprefixed label. With enum interfaces it is
 * <Name>Enum and implements the interface GenMMEnum writes; without them it is <Name> itself. The
 * constants survive serialization as the same instances, so they can be compared with ==.
 */
public final class GenMMImplEnum extends GenMMInterfaceWriter
{
    public GenMMImplEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil) throws IOException
    {
        this(generator, type, jmiUtil, jmiUtil.javaInterfacePackage(type.getContainer()));
    }

    /**
     * Variant for an enumeration declared inside a class: the class goes into the package of the
     * class's interface.
     */
    public GenMMImplEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil, boolean nested) throws IOException
    {
        this(generator, type, jmiUtil, jmiUtil.javaInnerDataTypePackage(type));
    }

    private GenMMImplEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil, String packageName) throws IOException
    {
        // The file name uses the same className as the class header below, as Java requires for a
        // public class.
        super(generator, packageName, className(type, jmiUtil) + ".java", jmiUtil);
        try
        {
            String className = className(type, jmiUtil);
            prolog();
            line("package " + packageName + ";");
            println();
            writeComment(type);
            // The header is written in pieces so the implements clause can be left out.
            sline("public final class " + className + " extends " + RefEnumImpl.class.getCanonicalName());
            if (jmiUtil.hasEnumInterfaceSupport())
            {
                print(" implements " + jmiUtil.nameOfInterface(type));
            }
            println();
            sblock();

            String typeName = qualifiedName(type);
            // Each name segment is quoted for the Arrays.asList call. Example: [Shop, Color] gives
            // "Shop", "Color".
            StringBuffer segments = new StringBuffer();
            for (Iterator it = type.getQualifiedName().iterator(); it.hasNext();)
            {
                segments.append(segments.length() > 0 ? ", \"" : "\"").append(it.next()).append('"');
            }
            line("private static final java.util.List<String> TYPE_NAME = java.util.Collections.unmodifiableList(java.util.Arrays.asList(" + segments + "));");
            println();
            for (Iterator it = type.getLabels().iterator(); it.hasNext();)
            {
                String label = (String) it.next();
                // One constant per label, in label order. Labels must give distinct constant
                // names, or the generated class declares a field twice.
                line("public static final " + className + " " + constantName(type, label, jmiUtil)
                        + " = new " + className + "(\"" + label + "\");");
            }
            println();
            // The private constructor keeps the constants the only instances created by code.
            line("private " + className + "(String literalName)");
            sblock();
            // The type name is dotted, e.g. "Shop.Color".
            line("super(literalName, \"" + typeName + "\");");
            eblock();
            println();
            line("@Override");
            line("public java.util.List<String> refTypeName()");
            sblock();
            line("return TYPE_NAME;");
            eblock();
            println();
            // deserialization gives back the constant of the literal
            line("protected Object readResolve() throws java.io.ObjectStreamException");
            sblock();
            // Deserialization matches toString() against each label; an unknown name fails with
            // InvalidObjectException instead of producing an extra instance.
            line("String literalName = toString();");
            for (Iterator it = type.getLabels().iterator(); it.hasNext();)
            {
                String label = (String) it.next();
                sif("\"" + label + "\".equals(literalName)");
                line("return " + constantName(type, label, jmiUtil) + ";");
                eif();
            }
            line("throw new java.io.InvalidObjectException(\"unknown literal \" + literalName + \" of " + typeName + "\");");
            eblock();
            eblock();
        }
        finally
        {
            close();
        }
    }

    private static String className(EnumerationType type, JMIUtil jmiUtil)
    {
        // Example: interface Color gives ColorEnum with enum interface support, otherwise Color.
        return jmiUtil.nameOfInterface(type) + (jmiUtil.hasEnumInterfaceSupport() ? "Enum" : "");
    }

    private static String constantName(EnumerationType type, String label, JMIUtil jmiUtil)
    {
        return NameUtil.getId3(jmiUtil.unprefixEnumLabel(type, label));
    }

    /**
     * Joins the qualified name with dots: [Shop, Color] gives "Shop.Color"; an empty name gives
     * "".
     */
    private static String qualifiedName(EnumerationType type)
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = type.getQualifiedName().iterator(); it.hasNext();)
        {
            if (buf.length() > 0)
                buf.append('.');
            buf.append(it.next());
        }
        return buf.toString();
    }
}
