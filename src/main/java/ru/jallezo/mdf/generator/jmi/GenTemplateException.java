/*
 * Generates a Java exception class for one MOF exception, extending
 * javax.jmi.reflect.RefException. The constructor only records the target, and generate writes the
 * file: private fields for the exception's parameters, a no-argument constructor, a constructor
 * taking every parameter, and a getter per parameter. It then closes the output. writeFields fills
 * the shared parameters set, which the constructor and getter writers read afterwards, so it must
 * run first.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.jmi.model.MofException;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

public class GenTemplateException extends GenMMInterfaceWriter{
    private JMIUtil      jmi;
    private GenMM      generator;
    private MofException     _e;
    /**
     * Filled by writeFields and cleared at the end of generate. As a HashSet, its iteration order,
     * and so the order of the generated constructor arguments and getters, need not match the
     * model order.
     */
    private HashSet parameters = new HashSet();
    private String packageName;

    public GenTemplateException(GenMM generator, JMIUtil jmi,
                                MofException e, String packageName,
                                String fileName)
            throws IOException
    {
        super(generator, packageName, fileName, jmi);
        this.jmi    = jmi;
        this.generator = generator;
        this.packageName = packageName;
        _e          = e;
    }

    public void generate() {
        try
        {
            line("package " + packageName + ";");
            line("public class " + jmi.nameOfInterface(_e)
                 + "Exception" + " extends javax.jmi.reflect.RefException");
            sblock();
            writeFields();
            writeConstructors();
            writeGetters();
            eblock();   
            // Emptied once the class body is written, so the set does not carry parameters into a
            // later generate call.
            parameters.clear();
        }
        finally
        {
            close();
        }    	
    }

    /**
     * Writes only the signature line; writeConstructors opens the body afterwards. A parameter
     * with upper multiplicity 1 gets its plain type, and any other upper bound gets a collection
     * interface from javaCollectionInterface.
     */
    private void writeParamConstructor() {
        sline("public ");
        print(jmi.nameOfInterface(_e) + "Exception" + "(");

        for (int i = 0; i < parameters.size(); i++) {
            // A fresh list is copied from the set on each pass. Since the set is not changed in
            // between, index i refers to the same element here and in the assignment loop of
            // writeConstructors.
            Parameter p = (Parameter) new ArrayList(parameters).get(i);
            MultiplicityType mult = p.getMultiplicity();
            if (mult.getUpper() == 1)
                print(jmi.type(p.getType()) + " " + getName(p));
            else print(jmi.javaCollectionInterface(jmi.type(p.getType()), mult) + " " + getName(p));
            // The comma goes only between arguments, never after the last one.
            if (i != parameters.size() - 1) print(", ");
        } // end of for (int i = 0; i < parameters.size(); i++)
        println(")");
    }

    private void writeFields() {
        for (Iterator i = _e.getContents().iterator(); i.hasNext(); ) {
            Object o = i.next();

            // Only Parameter contents become fields; all other contents of the exception are
            // ignored.
            if (o instanceof Parameter) {

                parameters.add(o);
                MultiplicityType mult = (((Parameter) o).getMultiplicity());
                if (mult.getUpper() == 1)
                    line("private "+jmi.type(((Parameter)o).getType())+" "+getName((Parameter)o)+";");
                else
                    line("private "+jmi.javaCollectionInterface(jmi.type(((Parameter)o).getType()), mult)+" "+getName((Parameter)o)+";");
            }//end of if ()
        }//end for
    }//end of method

    private void writeConstructors(){
        line();
        line("public "+ jmi.nameOfInterface(_e) + "Exception" + "()");
        sblock();
        line("super();");
        eblock();
        // The argument constructor is written only when there is at least one parameter. With
        // none, its signature would be "()" and would clash with the no-argument constructor
        // above.
        if (parameters.size() != 0) {
            writeParamConstructor();
            sblock();
            line("super();");
            for (int i = 0; i < parameters.size(); i++) {
                Parameter p = (Parameter) new ArrayList(parameters).get(i);
                // Each assignment copies the constructor argument of the same name into its field.
                line("this." + getName(p) + " = " + getName(p) + ";");
            } // end of for (int i = 0; i < parameters.size(); i++)
            eblock();
        }//end of if ()
    }

    /**
     * Each getter is named "get" followed by NameUtil.getId1 applied to the parameter name. Its
     * return type follows the same single-versus-collection rule as the field.
     */
    private void writeGetters() {
        Iterator i = parameters.iterator();
        while (i.hasNext()) {
            Parameter p = (Parameter) i.next();
            MultiplicityType mult = p.getMultiplicity();
            if (mult.getUpper() == 1)
                line("public " + jmi.type(p.getType()) + " get" +
                     NameUtil.getId1(getName(p)) + "()");
            else
                line("public "+jmi.javaCollectionInterface(jmi.type(p.getType()), mult)+" get"+ NameUtil.getId1(getName(p))+"()");
            sblock();
            line("return this."+getName(p)+";");
            eblock();
        } // end of while (i.hasNext())
    }//end of method
}//end of class
