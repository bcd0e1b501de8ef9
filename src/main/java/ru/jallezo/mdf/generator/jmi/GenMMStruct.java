/*
 * Generates a Java interface for one MOF structure type, extending javax.jmi.reflect.RefStruct,
 * with accessor declarations for each structure field. The two constructors differ only in which
 * model element supplies the Java package: the type's container, or its container's container.
 * Each constructor writes the whole file at construction time and closes it in a finally block.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;

public final class GenMMStruct extends GenMMInterfaceWriter
{
	
    private GenMMInterfaceWriter _w;
    private JMIUtil              _jmi;

    public GenMMStruct(GenMM generator,
                       StructureType  type,
                       JMIUtil jmiUtil)
            throws IOException
    {
        // The package and file location come from the direct container of the structure type.
        super(generator, jmiUtil.javaInterfacePackage(type.getContainer()),
              jmiUtil.nameOfInterface(type) + ".java", jmiUtil);
        try
        {
        	_jmi            = jmiUtil;
            String tname    = _jmi.nameOfInterface(type);
            prolog();
            line("package " + _jmi.javaInterfacePackage(type.getContainer()) + ";");
            println();
            line("public interface " + tname + " extends javax.jmi.reflect.RefStruct");
            sblock();
            writeAccessors(type);
            eblock();

        }
        finally
        {
            close();          
        }        
    }

    public GenMMStruct(GenMM generator, StructureType  type,
                       JMIUtil jmiUtil, boolean nested)
            throws IOException
    {
        // Here the package is resolved two levels up, from the container of the type's container.
        // The same package is used both for the output location and for the package statement.
        super(generator,
              jmiUtil.javaInterfacePackage(type.getContainer().getContainer()),
              jmiUtil.nameOfInterface(type) + ".java", jmiUtil);
        try
        {
            _jmi            = jmiUtil;
            String sname    = _jmi.nameOfInterface(type);
            prolog();
            line("package " +
                 _jmi.javaInterfacePackage(type.getContainer().getContainer()) + ";");
            println();
            line("public interface " + sname + " extends javax.jmi.reflect.RefStruct");
            sblock();
            writeAccessors(type);
            eblock();                                 
        }
        finally
        {
            close();           
        }
    }
    
    /**
     * Each field gets a scalar-typed accessor. A non-string field first also gets an object-typed
     * accessor from accessorObject, so it yields two declarations, while a string field yields
     * one.
     */
    private void writeAccessors(StructureType  type)
    {     
    	java.util.List fields = getFields(type);
   	
        for (Iterator i = fields.iterator(); i.hasNext(); )
        {
            StructureField field = (StructureField) i.next();  
            if (!_jmi.isString(field.getType()))
            	line("public " + _jmi.type(field.getType())
            			+ " " + _jmi.accessorObject(field) + ";");
            line("public " + _jmi.scalarType(field.getType())
                    + " " + _jmi.accessor(field) + ";");
            
            
        }
    }
    
}
