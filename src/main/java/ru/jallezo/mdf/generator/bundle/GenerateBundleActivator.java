/*
 * Generates the Java source of the generated plug-in's activator, a subclass of
 * org.eclipse.core.runtime.Plugin whose start stores the running instance in a static field and
 * whose stop clears it. When generate.new.metamodelMetadata.class is on, start also registers a
 * new instance of the metadata class under the IMetamodelMetadata interface name, with the model
 * name as its "metamodel" property, and stop unregisters it first. The file name and the declared
 * class name both come from GeneratePlugin.getActivatorName, so they match.
 */
package ru.jallezo.mdf.generator.bundle;

import vellavex.mmregistry.IMetamodelMetadata;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.GeneratePlugin;

/**
 * Writes the activator of the generated plug-in into <buildDir>/src: it keeps the running
 * instance and, when the plug-in gets a metamodel metadata class, registers it as the
 * IMetamodelMetadata service of the metamodel (service property "metamodel": the model name of the
 * XMI.header, which the generated outermost package returns as its metamodel id).
 */
public class GenerateBundleActivator extends GenMMWriter {

    private final String packageName;

    public GenerateBundleActivator(GenMM generator, String packageName) throws GGenException {
        super(generator, packageName, GeneratePlugin.getActivatorName(generator) + ".java");
        this.packageName = packageName;
    }

    public void writeActivator() throws GGenException {
        String className = GeneratePlugin.getActivatorName(_generator);
        // Boolean.valueOf turns the flag on only for the text true in any case; null or any other
        // text leaves registration out of the generated class.
        boolean registerMetadata = Boolean.valueOf(_generator.getProperties().get("generate.new.metamodelMetadata.class"));
        try {
            line("package " + packageName + ";");
            println();
            line("import org.osgi.framework.BundleContext;");
            line("import org.osgi.framework.ServiceRegistration;");
            println();
            line("public class " + className + " extends org.eclipse.core.runtime.Plugin");
            sblock();
            // The plug-in id is copied verbatim between the quotes of the generated string
            // literal.
            line("public static final String PLUGIN_ID = \"" + _generator.getProperties().get("gen.plugin.id") + "\";");
            println();
            line("private static " + className + " plugin;");
            println();
            if (registerMetadata) {
                // The field is declared only when registration is on, since only then do the
                // generated start and stop bodies use it.
                line("private ServiceRegistration<?> metadataRegistration;");
                println();
            }
            line("public void start(BundleContext context) throws Exception");
            sblock();
            line("super.start(context);");
            line("plugin = this;");
            if (registerMetadata) {
                line("java.util.Hashtable<String, Object> properties = new java.util.Hashtable<String, Object>();");
                line("properties.put(\"metamodel\", \"" + _generator.getConverter().getModelName() + "\");");
                // The interface name is written as a class literal followed by getName(), so the
                // generated code names the service through the interface class itself.
                line("metadataRegistration = context.registerService(" + IMetamodelMetadata.class.getCanonicalName() + ".class.getName(), new "
                        + GeneratePlugin.getMetamodelMetadataClassName(_generator) + "(), properties);");
            }
            eblock();
            println();
            line("public void stop(BundleContext context) throws Exception");
            sblock();
            if (registerMetadata) {
                // Stop skips unregistering when start stored no registration.
                sif("metadataRegistration != null");
                line("metadataRegistration.unregister();");
                line("metadataRegistration = null;");
                eif();
            }
            // Stop undoes start in reverse order: the service goes first, then the static
            // instance, then the superclass stop.
            line("plugin = null;");
            line("super.stop(context);");
            eblock();
            println();
            line("public static " + className + " getDefault()");
            sblock();
            line("return plugin;");
            eblock();
            eblock();
        } finally {
            // Closing in finally releases the writer even when a write throws.
            close();
        }
    }

    /**
     * The metamodel's outermost package, picked as JMIUtil#resolveOutermostPackageName does.
     */
    static javax.jmi.model.MofPackage outermostPackage(GenMM generator) {
        // Returns the first package, in getAllPackages order, that no package imports and whose
        // name is not PrimitiveTypes in any case; with none, an IllegalStateException stops
        // generation.
        for (javax.jmi.model.MofPackage p : generator.getAllPackages()) {
            if (p.getImporter().isEmpty() && !p.getName().equalsIgnoreCase("PrimitiveTypes")) {
                return p;
            }
        }
        throw new IllegalStateException("the metamodel has no outermost package");
    }

    /**
     * The activator is the plug-in's own source, beside the generated sources.
     */
    @Override
    public boolean isMMSource() {
        return false;
    }
}
