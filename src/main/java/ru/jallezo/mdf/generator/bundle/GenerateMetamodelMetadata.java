/*
 * Generates the Java source of a class implementing IMDFMetamodelMetadata for the generated
 * plug-in. Before any output it reads the gen.mof.authorityCheck flag and gathers, sorted, the
 * fully qualified interface names of the classes tagged as model roots; the body then writes each
 * interface method with a fixed answer built from these values. Type names in the output come from
 * getCanonicalName of the library classes, so the generated source uses fully qualified names and
 * needs no imports.
 */
package ru.jallezo.mdf.generator.bundle;

import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.GeneratePlugin;

/**
 * Writes the metamodel metadata class of the generated plug-in into <buildDir>/src: authority
 * support as generated (gen.mof.authorityCheck), the interfaces of the model root classes as the
 * mandatory meta classes (the bridge loads them by name), an object creator bound to the outermost
 * package, no default value handler and no domain meta class file, so every meta class is
 * non-functional.
 */
public class GenerateMetamodelMetadata extends GenMMWriter {

    private final String packageName;

    public GenerateMetamodelMetadata(GenMM generator, String packageName) throws GGenException {
        super(generator, packageName, GeneratePlugin.getMetamodelMetadataClassName(generator) + ".java");
        this.packageName = packageName;
    }

    public void writeMetamodelMetadata() throws GGenException {
        String className = GeneratePlugin.getMetamodelMetadataClassName(_generator);
        String outermost = MDFOutermostPackage.class.getCanonicalName();
        // The nested enum type is named by appending to the interface's canonical name, giving a
        // dotted name usable in source.
        String domainType = IMDFMetamodelMetadata.class.getCanonicalName() + ".DomainMetaClassType";
        boolean authority = Boolean.valueOf(_generator.getProperties().get("gen.mof.authorityCheck"));

        List<String> mandatory = new ArrayList<String>();
        for (MofClass cls : _generator.getAllClasses()) {
            // Only classes for which hasTag reports the MODEL_ROOT tag contribute an interface
            // name.
            if (_generator.hasTag(cls, MDFTag.MODEL_ROOT, true)) {
                mandatory.add(_generator.getJMIUtil().getFullQualifiedInterfaceName(cls));
            }
        }
        // Sorting makes the generated list independent of the order getAllClasses returns, so
        // regenerating gives the same source.
        Collections.sort(mandatory);

        try {
            line("package " + packageName + ";");
            println();
            line("public class " + className + " implements " + IMDFMetamodelMetadata.class.getCanonicalName());
            sblock();

            line("public boolean supportsAuthority()");
            sblock();
            // Concatenating the boolean writes the literal true or false into the generated return
            // statement.
            line("return " + authority + ";");
            eblock();
            println();

            line("public " + IDefaultValueHandler.class.getCanonicalName() + " getDefaultValueHanlder(" + outermost + " outermostPackage)");
            sblock();
            line("return null;");
            eblock();
            println();

            line("public " + IMDFObjectCreator.class.getCanonicalName() + " getMDFObjectCreator()");
            sblock();
            line("return new " + IMDFObjectCreator.class.getCanonicalName() + "()");
            sblock();
            line("private " + outermost + " outermostPackage;");
            println();
            line("public void setOutermost(" + outermost + " outermostPackage)");
            sblock();
            line("this.outermostPackage = outermostPackage;");
            eblock();
            // The closing brace with its semicolon ends both the anonymous creator class and the
            // return statement opened above it.
            uline("};");
            eblock();
            println();

            line("public java.util.Collection<String> getMandatoryMetaClasses()");
            sblock();
            // The array elements are printed on the one line this return opens; e.g. names a.A and
            // b.B give {"a.A", "b.B"}, and no model roots give {} and so an empty list.
            sline("return java.util.Arrays.asList(new String[] {");
            for (int i = 0; i < mandatory.size(); i++) {
                print((i == 0 ? "" : ", ") + "\"" + mandatory.get(i) + "\"");
            }
            println("});");
            eblock();
            println();

            line("public Class<? extends " + RefClass.class.getCanonicalName() + "> getDomainMetaClassesClass()");
            sblock();
            line("return null;");
            eblock();
            println();

            line("public " + domainType + " getDomainMetaClassType(String metaClassName, "
                    + IMetamodelIdentifier.class.getCanonicalName() + " metamodelIdentifier)");
            sblock();
            // Every meta class name, for any metamodel identifier, is answered NONFUNCTIONAL.
            line("return " + domainType + ".NONFUNCTIONAL;");
            eblock();

            eblock();
        } finally {
            close();
        }
    }

    /**
     * The metadata class is the plug-in's own source, beside the generated sources.
     */
    @Override
    public boolean isMMSource() {
        return false;
    }
}
