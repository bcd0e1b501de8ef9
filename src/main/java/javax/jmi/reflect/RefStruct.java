package javax.jmi.reflect;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a MOF struct instance. A RefStruct is immutable, in that the
 * values for the attributes of the structure cannot be changed.
 * <P><B>5.3.3 - RefStruct</b>
 */
public interface RefStruct extends Serializable {

    /**
     * Returns the value of this instance of a RefStruct.
     *
     * @param yField A field of the struct.
     *
     * @return the object that represents the current value.
     */
    public java.lang.Object refGetValue(RefObject yField);

    /**
     * Returns the value of this instance of a RefStruct.
     *
     * @param nFieldName A field's name of the struct.
     *
     * @return the object that represents the current value.
     */
    public java.lang.Object refGetValue(java.lang.String nFieldName);

    /**
     * Returns the field name and value pairs that comprise this instance. Note that each element
     * in the list consists of a two element list containing the StructureField and the value.
     *
     * @return A list with the struct fields and the values.
     */
    public java.util.List refTypeName();

    /**
     * Compares the specified object with this object for equality (equal reference).<p>
     * It is generally necessary to override the <CODE>hashCode</CODE> method whenever this
     * method is overridden, so as to maintain the general contract for the <CODE>hashCode</CODE>
     * method, which states that equal objects|hava equal hash codes.
     *
     * @param Other Object This is to get the other object from an external object.
     *
     * @return boolean value "true" signifying that this object is same as the object passed as a parameter,
     * otherwise "false".
     */
    public boolean equals(java.lang.Object Other);

    /**
     * Returns a hash code value for the object.<p>
     * The general contract of <CODE>hashCode</CODE> is:
     * <ul><li>Whenever it's invoked on the same object more than once during an
     * execution of a Java application, the <CODE>hashCode</CODE> method
     * must consistently return the same integer, provided no information
     * used in <CODE>equals</CODE> comparisons on the object is modified.<br> This integer
     * need not remain consistent from one execution of an application
     * to another execution of the same application.</li>
     * <br>
     * <li>If two objects are equal according to the <CODE>equals(Object)</CODE>
     * method, then calling the <CODE>hashCode</CODE> method on each of the two objects
     * must produce the same integer result.</li>
     *
     * <li>It is <EM>not</EM> required that if two objects are unequal
     * according to the <CODE>equals(java.lang.Object)</CODE>
     * method, then calling the <CODE>hashCode</CODE> method on each of the two objects
     * must produce distinct integer results.<br> However, the programmer should be
     * aware that producing distinct integer results for unequal objects
     * may improve the performance of hashtables.</li>
     * </ul>
     *
     * @return the hash code value for this object.
     */
    public int hashCode();

}
