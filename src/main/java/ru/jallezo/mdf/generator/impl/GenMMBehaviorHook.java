package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

import java.io.IOException;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Writes the behavior hook class of a MofClass: the class the repository instantiates in place of
 * the generated implementation class, so that behaviour (operations, init, initInstance, the
 * business hook data) can be added by overriding. The business hook is named with the hook prefix
 * and lives beside the implementation class; the simple behavior hook takes its name and package
 * from the simpleBehaviorHook properties.
 */
public class GenMMBehaviorHook extends GenMMImplWriter {

    /**
     * simple selects the simple behavior hook's name and package from its properties instead of
     * the business hook beside the implementation class.
     */
    public GenMMBehaviorHook(GenMM generator, MofClass cls, JMIUtil jmi, boolean simple) throws IOException {
        super(generator, jmi.getPackageOfBehaviorHookClass(cls, simple),
                jmi.getNameOfBehaviorHookClass(cls, simple) + ".java", jmi);
        try {
            String className = jmi.getNameOfBehaviorHookClass(cls, simple);
            // The hook extends the generated implementation class, found in the class package of
            // the MofClass's container.
            String implClass = jmi.javaClassPackage(container(cls)) + "." + jmi.nameOfClass(getName(cls));
            String repository = MDFOutermostPackageImpl.class.getCanonicalName();

            prolog();
            line("package " + jmi.getPackageOfBehaviorHookClass(cls, simple) + ";");
            println();
            writeComment(cls);
            // An abstract MofClass keeps an abstract hook, like its implementation class.
            line("public " + (cls.isAbstract() ? "abstract " : "") + "class " + className + " extends " + implClass);
            sblock();

            // Each constructor only passes on to super, so the repository can create the hook
            // wherever it would create the implementation class.
            line("public " + className + "(" + repository + " r)");
            sblock();
            line("super(r);");
            eblock();

            line("public " + className + "(" + repository + " r, String uuid, String xmiid)");
            sblock();
            line("super(r, uuid, xmiid);");
            eblock();

            // the implementation class has these constructors only with container support
            if (jmi.isGenerateContainerSupport()) {
                line("public " + className + "(" + repository + " r, " + MContainer.class.getCanonicalName() + " mdfContainer)");
                sblock();
                line("super(r, mdfContainer);");
                eblock();

                line("public " + className + "(" + repository + " r, " + MContainerType.class.getCanonicalName()
                        + "<?> containerType, boolean createContainer, String contextUUID)");
                sblock();
                line("super(r, containerType, createContainer, contextUUID);");
                eblock();
            }

            eblock();
        } finally {
            // The file is closed even if writing the class fails.
            close();
        }
    }
}
