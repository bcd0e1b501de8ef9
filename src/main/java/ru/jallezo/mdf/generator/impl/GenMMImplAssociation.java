/*
 * Generates the implementation class of an association: it extends MDFAssociationImpl, implements
 * the association's JMI interface, and takes the first two association ends in content order as
 * the left and right end. Every generated method casts an end object to its implementation class
 * and calls the getter or setter of the opposite end under its generated name, so exists, the
 * navigable end getters, add and remove reach the links only through those objects. The reflective
 * refLinkExists, refAddLink and refRemoveLink cast their Object arguments and delegate to the
 * typed methods, and refQuery picks the result end by the MOF name of the query end.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelElement;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Writes the implementation of the association interface that GenMMAssociation writes. The links
 * are held by the objects at the ends: each implementation class has the accessors of the
 * opposite end of every end typed by it (under the generated end name), so the association reads
 * and changes the links through them, and the objects keep both ends, undo and events in step.
 */
public class GenMMImplAssociation extends GenMMImplWriter {

    /**
     * Kept so the private helpers, which the constructor calls, can build type and member names.
     */
    private final JMIUtil jmi;

    public GenMMImplAssociation(GenMM generator, Association association, JMIUtil jmi) throws IOException {
        super(generator, jmi.javaClassPackage(association.getContainer()),
                jmi.nameOfClass(getName(jmi, association)) + ".java", jmi);
        this.jmi = jmi;
        try {
            String className = jmi.nameOfClass(getName(association));
            String interfaceName = jmi.type(association);

            // the first two ends in content order, as in GenMMAssociation
            AssociationEnd left = null;
            AssociationEnd right = null;
            // The loop stops as soon as a second end is found; any further ends are ignored.
            for (Iterator it = association.getContents().iterator(); it.hasNext() && right == null;) {
                Object o = it.next();
                if (o instanceof AssociationEnd) {
                    if (left == null) {
                        left = (AssociationEnd) o;
                    } else {
                        right = (AssociationEnd) o;
                    }
                }
            }

            prolog();
            line("package " + jmi.javaClassPackage(association.getContainer()) + ";");
            println();
            line("import java.util.*;");
            println();
            line("public class " + className + " extends " + MDFAssociationImpl.class.getCanonicalName()
                    + " implements " + interfaceName);
            sblock();

            line("public " + className + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)");
            sblock();
            line("super(r);");
            eblock();

            refBaseObjectMethods(association);

            line("public Class mdfGetInterfaceClass()");
            sblock();
            line("return " + interfaceName + ".class;");
            eblock();

            // The left end is passed first everywhere, so generated signatures list the left end's
            // type before the right end's.
            generateMethods(left, right);
            generateReflectiveMethods(left, right);

            eblock();
        } finally {
            close();
        }
    }

    /**
     * The expression for the objects at end <code>to</code> linked to <code>object</code>, an
     * object at the opposite end.
     */
    private String linked(String object, AssociationEnd to) {
        // The object sits at the end opposite to; e.g. with ends a typed A and b typed B,
        // linked("x", b) casts x to the implementation type of A and calls the getter of b's
        // generated name, giving the b objects linked to x.
        AssociationEnd from = jmi.oppositeEnd(to);
        return "((" + jmi.implType(from.getType()) + ") " + object + ")." + jmi.getter(jmi.genName(to));
    }

    private String arg(AssociationEnd end) {
        return vname(jmi.nameOfInterface(end));
    }

    private String params(AssociationEnd thisEnd, AssociationEnd thatEnd) {
        return jmi.type(thisEnd.getType()) + " " + arg(thisEnd) + ", " + jmi.type(thatEnd.getType()) + " " + arg(thatEnd);
    }

    private void generateMethods(AssociationEnd thisEnd, AssociationEnd thatEnd) {
        String thisArg = arg(thisEnd);
        String thatArg = arg(thatEnd);

        line("public boolean exists(" + params(thisEnd, thatEnd) + ")");
        sblock();
        // A null on either side answers false before any cast or call.
        sif(thisArg + " == null || " + thatArg + " == null");
        line("return false;");
        eif();
        // A many-valued end is checked with contains on the collection, a single-valued one by
        // identity (==) with the stored object.
        if (jmi.isMulti(thatEnd)) {
            line("return " + linked(thisArg, thatEnd) + ".contains(" + thatArg + ");");
        } else {
            line("return " + linked(thisArg, thatEnd) + " == " + thatArg + ";");
        }
        eblock();

        // Each end gets its getter only when navigable, so one association can yield zero, one or
        // two getters.
        generateGetter(thisEnd, thatEnd);
        generateGetter(thatEnd, thisEnd);

        line("public void add(" + params(thisEnd, thatEnd) + ")");
        sblock();
        // For a many-valued end the link is added to the collection the getter returns; a
        // single-valued end is set through its setter, replacing any previous link of thisArg.
        if (jmi.isMulti(thatEnd)) {
            line(linked(thisArg, thatEnd) + ".add(" + thatArg + ");");
        } else {
            line("((" + jmi.implType(thisEnd.getType()) + ") " + thisArg + ")."
                    + jmi.setter(jmi.genName(thatEnd), thatArg) + ";");
        }
        eblock();

        line("public void remove(" + params(thisEnd, thatEnd) + ")");
        sblock();
        if (jmi.isMulti(thatEnd)) {
            line(linked(thisArg, thatEnd) + ".remove(" + thatArg + ");");
        } else {
            // The single-valued link is cleared only when it currently points to thatArg, so
            // removing a link that does not exist leaves another link in place; the null is cast
            // to the end's type so the setter call resolves for that type.
            sif(linked(thisArg, thatEnd) + " == " + thatArg);
            line("((" + jmi.implType(thisEnd.getType()) + ") " + thisArg + ")."
                    + jmi.setter(jmi.genName(thatEnd), "(" + jmi.type(thatEnd.getType()) + ") null") + ";");
            eif();
        }
        eblock();
    }

    /**
     * The getter GenMMAssociation declares for a navigable end: the objects at <code>end</code>
     * linked to an object at the other end.
     */
    private void generateGetter(AssociationEnd end, AssociationEnd other) {
        if (!end.isNavigable()) {
            return;
        }
        String returnType;
        // The return type follows the end's multiplicity: the end type when single, List for
        // ordered and Collection for unordered multi ends; an end that JMIUtil reports as neither
        // gets no getter.
        if (jmi.isSingle(end)) {
            returnType = jmi.type(end.getType());
        } else if (jmi.isMulti(end)) {
            returnType = jmi.isOrdered(end) ? "java.util.List" : "java.util.Collection";
        } else {
            return;
        }
        String param = jmi.type(other.getType()) + " " + arg(other);
        line("public " + returnType + " " + jmi.getter(jmi.nameOfInterface(end), new String[] {param}));
        sblock();
        line("return (" + returnType + ") " + linked(arg(other), end) + ";");
        eblock();
    }

    private void generateReflectiveMethods(AssociationEnd thisEnd, AssociationEnd thatEnd) {
        // end1 is cast to the left end's type and end2 to the right end's; an argument of another
        // type fails with ClassCastException in the generated code.
        String casts = "(" + jmi.type(thisEnd.getType()) + ") end1, (" + jmi.type(thatEnd.getType()) + ") end2";

        line("public boolean refLinkExists(Object end1, Object end2)");
        sblock();
        line("return exists(" + casts + ");");
        eblock();

        line("public void refAddLink(Object end1, Object end2)");
        sblock();
        line("add(" + casts + ");");
        eblock();

        line("public void refRemoveLink(Object end1, Object end2)");
        sblock();
        line("remove(" + casts + ");");
        eblock();

        // the query end is the end of the query object; the result are the objects at the other end
        line("public Collection refQuery(Object queryEnd, Object queryObject)");
        sblock();
        // The end's MOF name selects the case in the String overload below.
        line("return refQuery(((" + ModelElement.class.getCanonicalName() + ") queryEnd).getName(), queryObject);");
        eblock();

        line("public Collection refQuery(String queryEnd, Object queryObject)");
        sblock();
        generateQueryCase(thisEnd, thatEnd);
        generateQueryCase(thatEnd, thisEnd);
        // A name matching neither end reaches this throw.
        line("throw new IllegalArgumentException(\"unknown association end: \" + queryEnd);");
        eblock();
    }

    private void generateQueryCase(AssociationEnd queryEnd, AssociationEnd resultEnd) {
        // The query end is matched by its MOF name, not by the generated Java name.
        sif("\"" + queryEnd.getName() + "\".equals(queryEnd)");
        String value = linked("(" + jmi.type(queryEnd.getType()) + ") queryObject", resultEnd);
        if (jmi.isMulti(resultEnd)) {
            line("return " + value + ";");
        } else {
            line("Object linked = " + value + ";");
            line("return linked == null ? Collections.emptyList() : Collections.singletonList(linked);");
        }
        eif();
    }
}
