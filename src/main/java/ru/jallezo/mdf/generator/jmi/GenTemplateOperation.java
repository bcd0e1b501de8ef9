/*
 * Writes method declarations for a collection of MOF operations into an interface being generated
 * through a shared CommonState. generate goes through the copied operations in order, building
 * each signature in writeOperation and ending it with finish, which prints the closing semicolon.
 * Argument and throws text is collected in two reusable buffers that are cleared after every
 * signature.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.impl.CommonState;

public class GenTemplateOperation extends GenMMInterfaceWriter
{
    protected JMIUtil jmi;
    protected Collection operations;
    protected GenMM generator;
    private StringBuffer paramsBuffer;
    private StringBuffer throwsBuffer;

    public GenTemplateOperation(CommonState commonState, Collection operations)
            throws IOException
    {
        super(commonState);
        this.jmi              = commonState.jmi;
        // The operations are copied, so later changes to the caller's collection do not affect
        // generate.
        this.operations       = new ArrayList(operations);
        this.generator        = commonState._generator;
        this.paramsBuffer     = new StringBuffer();
        this.throwsBuffer     = new StringBuffer();
    }

    public void generate()
    {
        Iterator i = operations.iterator();

        while (i.hasNext())
        {
            Operation op = (Operation)i.next();
            writeOperation(op);
            finish();
        }
    }

    private void writeOperation(Operation op)
    {
        //the parameters of the operation.
        String constructor = "void ";
        for (Iterator i = op.getContents().iterator(); i.hasNext(); )
        {
            Object o = i.next();
            if (o instanceof Parameter)
            {
                Parameter p = (Parameter) o;
                // A RETURN_DIR parameter sets the return type instead of adding an argument; if
                // there is none, the method returns void. Multi-valued types use colType.
                if (p.getDirection() == DirectionKindEnum.RETURN_DIR)
                {
                    if (jmi.isMultiple(p))
                        constructor = colType(p) + " ";
                    else
                        constructor = jmi.type(p.getType()) + " ";
                    
                }
                else
                {
                    if (jmi.isMultiple(p))
                    {                        
                        paramsBuffer.append(colType(p));
                    }
                    else
                        paramsBuffer.append(jmi.type(p.getType()));
                    paramsBuffer.append(" ");
                    // Argument names use the raw model name from getName(), unlike the operation
                    // name, which goes through getName(op).
                    paramsBuffer.append(p.getName());
                    paramsBuffer.append(", ");
                }
            }
            else if (o instanceof MofException)
            {
                MofException e = (MofException) o;
                throwsBuffer.append(jmi.type(e));
                throwsBuffer.append(", ");
            }
        }
        // Every argument is followed by ", ", so the last two characters are removed: "int a,
        // String b, " becomes "int a, String b". An empty buffer stays empty.
        if (paramsBuffer.length() > 2)
             paramsBuffer.delete(paramsBuffer.length() - 2,paramsBuffer.length());

        // JmiException is always appended last, so the throws clause is never empty. It also
        // follows the trailing ", " left by each model exception, as in "FooException,
        // javax.jmi.reflect.JmiException".
        throwsBuffer.append("javax.jmi.reflect.JmiException"); // this is constant !

        sline("public " + constructor + getName(op) + "(" + paramsBuffer + ") throws " + throwsBuffer);
        // The buffers are fields reused across operations, so they must be emptied here; otherwise
        // the next signature would inherit this one's arguments and exceptions.
        paramsBuffer.delete(0, paramsBuffer.length());
        throwsBuffer.delete(0, throwsBuffer.length());
    }


    public void finish()
    {
        println(";");
    }

}
