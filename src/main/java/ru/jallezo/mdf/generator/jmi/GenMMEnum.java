package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Writes the JMI interface of an EnumerationType, a RefEnum. The class holding its literals
 * (<Name>Enum) is written by GenMMImplEnum.
 */
public final class GenMMEnum extends GenMMInterfaceWriter
{
    public GenMMEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil) throws IOException
    {
        // A top-level enumeration goes into the interface package of its container.
        this(generator, type, jmiUtil, jmiUtil.javaInterfacePackage(type.getContainer()));
    }

    /**
     * Variant for an enumeration declared inside a class: the interface goes into the package of
     * the class's interface.
     */
    public GenMMEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil, boolean nested) throws IOException
    {
        // The boolean only selects this overload; its value is not read.
        this(generator, type, jmiUtil, jmiUtil.javaInnerDataTypePackage(type));
    }

    private GenMMEnum(GenMM generator, EnumerationType type, JMIUtil jmiUtil, String packageName) throws IOException
    {
        // The file name must equal the public interface name for the generated file to compile.
        super(generator, packageName, jmiUtil.nameOfInterface(type) + ".java", jmiUtil);
        // The finally block closes the file even when writing fails.
        try
        {
            prolog();
            line("package " + packageName + ";");
            println();
            writeComment(type);
            line("public interface " + jmiUtil.nameOfInterface(type) + " extends javax.jmi.reflect.RefEnum");
            // The body stays empty: the interface adds nothing to RefEnum.
            sblock();
            eblock();
        }
        finally
        {
            close();
        }
    }
}
