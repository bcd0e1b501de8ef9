package javax.jmi.reflect;

import java.util.Collection;
import java.util.List;

/**
 * Represents a collection of MOF constructs such as classes, associations, and other packages.
 * RefPackage itself contains operations to create, delete and query these types
 * within the package and delete the extent of the package. RefPackage also contains
 * a tags attribute to support tag/value pairs.
 * <P>
 * <B>5.3.4 - RefPackage
 */
public interface RefPackage extends RefBaseObject {

    /**
     * Returns an Object with value RefClass that represents the specified class
     * represented by the yClassDef instance. This Object can subsequently be used to
     * create and query instances of the objects. Note that the object that represent
     * classes in the package are created using lazy evaluation, so within a RefPackage,
     * multiple calls to retrieve the same class will return the same Object.
     *
     * @param yClassDef The instance that represents the class.
     *
     * @return the reference to a class.
     */
    public RefClass refGetClass(RefObject yClassDef);

    /**
     * Convenience method - same functionality as refGetClass(RefObject) except that string name
     * rather than java representation is used to identify import.
     *
     * @param nClassName The name of the class for which the reference is requested.
     *
     * @return the instance that represents the class.
     */
    public RefClass refGetClass(java.lang.String nClassName);   

    /**
     * Returns an Object representing the specified package in which this package is contained.
     * Note that the object that represent imported and nested packages are created using lazy evaluation.
     *
     * @param yPackageDef The package of which the reference is requested.
     *
     * @return Reference to a package.
     */
    public RefPackage refGetPackage(RefObject yPackageDef);

    /**
     * Convenience method - same functionality as refGetPackage(RefObject) except that string name
     * rather than java representation is used to identify import.
     *
     * @param nPackageName The name of the package for which the reference is requested.
     *
     * @return Reference to a package.
     */
    public RefPackage refGetPackage(java.lang.String nPackageName);

    /**
     * Returns an object representing the specified association. This Object can subsequently be used to
     * create and query instances of the Objects. Note that the Object that represent associations in
     * the package are created using lazy evaluation; therefore, within a RefPackage, multiple calls to
     * retrieve the same association will return the same object.
     *
     * @param yAssociationDef The Object that represents the MOF Association.
     *
     * @return Reference to an association corresponding to the assocDef instance.
     */
    public RefAssociation refGetAssociation(RefObject yAssociationDef);

    /**
     * Convenience method - same functionality as refGetAssociation(RefObject) except that string name
     * rather than java representation is used to identify import.
     *
     * @param nAssociationName The name of the association for which the reference is requested.
     *
     * @return Reference to an association.
     */
    public RefAssociation refGetAssociation(java.lang.String nAssociationName);

    /**
     * Returns a Collection of RefPackage objects representing the packages of which the current instance
     * is an immediate component. Note that the object that represent enclosed packages are created using lazy evaluation.
     *
     * @return A collection of RefPackage objects that belong to this RefPackage.
     */
    public Collection<RefPackage> refGetAllPackages();

    /**
     * Returns a Collection of Class that are members of the package. Note that the objects that represent classes in
     * the package are created using lazy evaluation.
     *
     * @return Collection of class objects.
     */
    public Collection<RefClass> refGetAllClasses();

    /**
     * Returns a Collection containing all the associations that are in the RefPackage.
     * Note that the objects that represent associations in the package are created using lazy evaluation.
     * @return The collection of associations.
     */
    public Collection<?> refGetAllAssociations();

    /**
     * Returns a RefStruct instance of the given type. Essentially a factory that creates the structObject with the
     * provided fieldValues. Note that RefStruct is immutable, such that the values cannot be modified once set.
     *
     * @param yStructTypeDef The instance of a structType or a MOF Class describes the type of RefStruct.
     *
     * @param nFieldValues A list of structField Objects and their corresponding values. Each element in the list is
     * itself a list containing a StructField and value.
     *
     * @return the new struct Object
     */
    public RefStruct refCreateStruct(RefObject yStructTypeDef,List<?> nFieldValues);

    /**
     * Convenience method that makes it easy to return a RefStruct instance of the given type. Essentially a factory
     * that creates the structObject with the provided fieldValues. Note that RefStruct is immutable,
     * such that the values cannot be modified once set.
     *
     * @param nStructName The instance of a structType or a MOF Class describes the type of RefStruct.
     *
     * @param nFieldValues A list of structField Objects and their corresponding values. Each element in the list is
     * itself a list containing a StructField and value.
     *
     * @return the new struct Object
     */
    public RefStruct refCreateStruct(java.lang.String nStructName,List<?> nFieldValues);

    /**
     * Returns a RefEnum instance of the given type and value. Essentially a factory for creating enumerated instances
     * with discrete values. Note that RefEnum is immutable, such that the values cannot be
     * modified once set.
     *
     * @param yEnumTypeDef This Parameter allows you to create a different RefEnum for an EnumType.
     * The MOF Class describes the type of RefEnum.
     *
     * @param nEnumLabel The value of RefEnum a java.lang.String Object.
     *
     * @return the new enum Object
     */
    public RefEnum refCreateEnum(RefObject yEnumTypeDef,java.lang.String nEnumLabel);

    /**
     * Convenience method that makes it easy to return a RefEnum instance of the given type and value.
     * Essentially a factory that creates the EnumObject with the provided enumValue . Note that RefEnum is
     * immutable, such that it cannot be modified once set.
     *
     * @param nEnumName The instance of an enumeration or an MOF Class describes the type of RefStruct.
     *
     * @param nEnumValue This String Object represents the value of the RefEnum; for instance, "Home, Office, Cell".
     *
     * @return The new enum Object
     */
    public RefEnum refCreateEnum(java.lang.String nEnumName,java.lang.String nEnumValue);

    /**
     * Deletes the extent of the RefPackage from the MOF repository. This deletes all of the instances of the objects
     * within the scope of the RefPackage, as defined by outermost package or package within the outermost package, allowing an overlay to be completely uninstalled.
     */
    public void refDelete();

    /**
     * @return The namespace uri of this package
     */
    public String getNsURI();

}
