/*
 * Generates the Java source of a package proxy interface for one MOF package. The constructor
 * writes the header and an extends clause built from public supertypes. It then writes a body by
 * walking the package contents in order. Each content element becomes one declaration: getters for
 * clustered imports, nested packages, classes and, when association meta access is enabled,
 * associations; and create methods for structures and enumerations. Exceptions are not declared in
 * this interface; each one produces a separate GenTemplateException file. The output is closed in
 * a finally block even if writing fails.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GenMM;

public final class GenMMPackage extends GenMMInterfaceWriter
{
    private JMIUtil _jmi;

    public GenMMPackage(GenMM generator, MofPackage pack,
                        JMIUtil jmi) throws IOException
    {
        super(generator,
              jmi.javaInterfacePackage(pack),
              jmi.nameOfInterface(pack) + "Package.java", jmi);
        // _jmi must be set before the writing calls below, since writeContents and the getter
        // writers read it.
        _jmi = jmi;

        try {
            prolog();
            line("package " + _jmi.javaInterfacePackage(pack) + ";");
            println();
            writePackageInterface(pack);
            sblock();
            writeContents(pack);
            eblock();
        } finally {
            close();
        }
    }

    private void writeContents(MofPackage pack)throws IOException
    {
        // Contents are handled in model order, so the declarations appear in the order the
        // elements are stored in the package.
        Iterator i = pack.getContents().iterator();

        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof Import) {
                writeImportGetter((Import)o);
            } else if (o instanceof MofPackage) {
                writePackageGetter((MofPackage)o);
            } else if (o instanceof MofClass) {
                writeClassGetter((MofClass)o);
            } else if (o instanceof Association) {
                // Without association meta access, associations produce no getter at all.
                if (_jmi.isAssociationMetaAccess()) {
                    writeAssociationGetter((Association)o);
                } // end of if ()
            } else if (_jmi.isStruct((ModelElement)o)) {
                writeStructFactory((StructureType)o);
            } else if (_jmi.isEnum((ModelElement)o)) {
                writeEnumFactory((EnumerationType)o);
            } else if (o instanceof MofException) {
                String package_name;

                // The Java package of an exception comes from its container when that container is
                // a package; otherwise, as for an exception declared inside a class, it comes from
                // the container's container.
                if (((MofException)o).getContainer() instanceof MofPackage) {
                    package_name = _jmi.javaInterfacePackage(((MofException)o).getContainer());
                } else {
                    package_name = _jmi.javaInterfacePackage(((MofException)o).getContainer().getContainer());
                }

                String class_name = _jmi.nameOfInterface((ModelElement)o) + "Exception.java";
                // The exception class goes to its own file through GenTemplateException, which
                // opens and closes that file independently of this interface file.
                GenTemplateException out = new GenTemplateException(getGenerator(),_jmi,(MofException)o, package_name, class_name);
                out.generate();
            }


        }
    }

    /**
     * Emits one abstract factory declaration "public <pkg>.<Name> create<Name>(...);" with one
     * parameter per structure field, typed by JMIUtil.scalarType. sline starts the line, print
     * calls append to it and println ends it.
     */
    private void writeStructFactory(StructureType st)
    {
        sline("public "); print(_jmi.javaInterfacePackage(st.getContainer()));
        print("."); print(_jmi.nameOfInterface(st));
        print(" create"); print(getName(st));
        print("(");

        List fields = getFields(st);
        for (int i = 0; i < fields.size(); i++) {
            StructureField f = (StructureField)fields.get(i);
            print(_jmi.scalarType(f.getType()));
            print(" ");
            print(getName(f));
            // The separator goes only between fields. With two fields, i=0 gets ", " and i=1
            // (size-1) does not; with no fields the parameter list is empty.
            if (i != fields.size() - 1) {
                print(", ");
            } // end of if ()
        } // end of for (int i = 0; i < fields.size(); i++)

        println(");");
    }

    /**
     * The enumeration factory takes the literal as a string: "create<Name>(String value);".
     */
    private void writeEnumFactory(EnumerationType e)
    {
        sline("public "); print(_jmi.javaInterfacePackage(e.getContainer()));
        print("."); print(_jmi.nameOfInterface(e));
        print(" create"); print(getName(e));
        println("(String value);");
    }

    /**
     * Only public supertypes are listed; with no public supertypes the interface extends
     * RefPackage.
     */
    private void writePackageInterface(MofPackage pack)
    {
        String p_name = _jmi.nameOfInterface(pack);
        sline("public interface "); print(p_name); print("Package");
        print(" extends ");
        List supertypes = pack.getSupertypes();
        // written drives both comma placement and the fallback. For supertypes A (public), B (not
        // public) and C (public), the clause becomes "APackage, CPackage", with names from
        // jmi.type. If no supertype is public, written stays false and RefPackage is used.
        boolean written = false;
        if (supertypes.size()!=0) {
            for (int i = 0; i < supertypes.size(); i++) {
                MofPackage p = (MofPackage)supertypes.get(i);
                if (VisibilityKindEnum.PUBLIC_VIS == p.getVisibility()) {
                    if (written) {
                        print(", ");
                    } // end of if ()
                    print(_jmi.type(p)+"Package");
                    written = true;
                } // end of if ()
            } // end of for (int i = 0; i < supertypes.size(); i++)
        }
        if (!written) {
            print("javax.jmi.reflect.RefPackage");
        }

        println();
    }

    private void writeImportGetter(Import i)
    {
        Namespace importedNamespace = i.getImportedNamespace();
        // Only clustered imports get a getter. The getter is named after the import but typed as
        // the imported package's proxy, and imports of namespaces that are not packages produce
        // nothing.
        if (!i.isClustered()) return;

        if (importedNamespace instanceof MofPackage) {
            MofPackage pack = (MofPackage)importedNamespace;
            sline("public "+
                  _jmi.javaInterfacePackage(pack) + ".");

            print(_jmi.nameOfInterface(pack) + "Package ");
            println("get" + _jmi.nameOfInterface(i) +"();");
        }

    }

    /**
     * The nested package getter returns the fully qualified "<Name>Package" proxy and is named
     * "get<Name>()".
     */
    private void writePackageGetter(MofPackage pack)
    {
        sline("public "+
              _jmi.javaInterfacePackage(pack) + ".");

        print(_jmi.nameOfInterface(pack) + "Package ");
        println("get" +_jmi.nameOfInterface(pack)+"();");
    }

    /**
     * The class getter returns the "<type>Class" proxy, using jmi.type for the qualified name.
     */
    private void writeClassGetter(MofClass className)
    {
        sline("public "+
              _jmi.type(className)+"Class ");
        println("get"+_jmi.nameOfInterface(className)+"();");
    }

    /**
     * The association getter returns the association type exactly as jmi.type gives it, with no
     * suffix added.
     */
    private void writeAssociationGetter(Association a)
    {
        sline("public "+
              _jmi.type(a));
        println(" get" + _jmi.nameOfInterface(a)+"();");
    }
}
