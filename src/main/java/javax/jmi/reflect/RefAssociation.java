package javax.jmi.reflect;

import java.util.Collection;

/**
 * The base interface from which all Java proxy interfaces for MOF associations extend. This interface
 * contains operations for creating, deleting, and quering a MOF Association.<P><B>5.3.2 - RefAssociation</b>
 */
public interface RefAssociation extends RefBaseObject {

    /**
     * Returns a Collection containing all links of the given association.
     *
     * @return a java.util.Collection containing RefAssociationLink objects.
     */
    public java.util.Collection refAllLinks();

    /**
     * Returns <CODE>true</CODE> if the <CODE>object1</CODE> and <CODE>object2</CODE> are linked
     * by means of an association.
     * For links of n-ary associations, either the corresponding Object or null should be passed in
     * for each role, where null is treated as a wildcard.
     *
     * @param yObject1 Instance of the class bound to one end of the association.
     *
     * @param yObject2 Instance of the class bound to the second end of the association.
     *
     * @return true if the <CODE>object1</CODE> and <CODE>object2</CODE> are linked by way
     * of this association; false otherwise.
     */
    public boolean refLinkExists(java.lang.Object yObject1, java.lang.Object yObject2);

    /**
     * Returns a collection of all objects connected to the first argument the Association.
     *
     * @param yObject1 Instance of class bound to the one end of the association whose
     * corresponding objects are to be returned.
     *
     * @param yObject2 Instance of class bound to the second end of the association. Allows
     * identification of specific linked objects.
     *
     * @return A Collection of links involving <CODE>object1</CODE> in this association.
     */
    public Collection refQuery(java.lang.Object yObject1,java.lang.Object yObject2);

    /**
     * Returns a collection of all objects connected to the first argument the Association.
     *
     * @param yRoleName The name of a ref feature.
     *
     * @param yObject Instance of class bound to the second end of the association. Allows
     * identification of specific linked objects.
     *
     * @return A Collection of links involving <CODE>object1</CODE> in this association.
     */
    public Collection refQuery(java.lang.String yRoleName,java.lang.Object yObject);
  
    /**
     * Connects the pair of objects by means of an association
     *
     * @param yObject1 The instance bound to one end of the Java representation the association
     *
     * @param yObject2 The instance bound to the other end of the Java representation of the
     * association.
     */
    public void refAddLink(java.lang.Object yObject1,java.lang.Object yObject2);

    /**
     * Disconnects pair of objects that were linked by means of the association
     *
     * @param yObject1 The instance bound to one end of the Java representation the association
     *
     * @param yObject2 The instance bound to the other end of the Java representation of the
     * association.
     */
    public void refRemoveLink(java.lang.Object yObject1,java.lang.Object yObject2);
}
