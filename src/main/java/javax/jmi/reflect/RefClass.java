package javax.jmi.reflect;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents an MOF Class. Each Class is visible in an altered form as a RefClass in the package
 * in which it is defined. A RefClass can be used to create instances of the specified java proxy interface
 * that represents the MOF class and to determine all instances of the class.
 * <p><B>5.3.5 - RefClass</b>
 */
public interface RefClass extends IAccessMetaRestricted, RefFeatured {

    /**
     * Creates an instance of the MOF class represented by this RefClass.
     *
     * @param yAttrValuePairs The value (Object) and its corresponding identifying attribute (String)
     * can be specified in the list in lieu of, or in addition to, calling refSetValue. However, only
     * attribute values can be set via this parameter. Association Roles cannot be set. To avoid confusion among
     * a set of objects with equal values, each element in the list consists of a two-element list containing
     * the feature name metaobject and the desired value.
     *
     * @return the new instance.
     */
    public RefObject refCreateInstance(List yAttrValuePairs);

    /** 
     * Returns a Collection containing all instances of the MOF class represented by this RefClass.
     *
     * @return The instances of the RefClass in the container.
     */
    public java.util.Collection refAllOfType();

    /**
     * Returns a Collection containing all already loaded instances of the MOF class represented by
     * this RefClass.
     *
     * @return The already loaded instances of the RefClass in the container.
     */
    public java.util.Collection refAllLoadedOfType();

    /**
     * Returns a Collection containing all instances of the MOF class represented by this RefClass
     * that either match the MOF class or which inherit from the MOF class or with which is
     * compatible.
     *
     * @return The instances of the RefClass in the container.
     */
    public java.util.Collection refAllOfClass();

    /**
     * Returns a RefStruct instance of the given type. Essentially a factory that creates the structObject
     * with the provided attribute values. Note that RefStruct is immutable, such that the values cannot be
     * modified once set.
     *
     * @param yStructMetaObject The MetaObject that describes the RefStruct.
     *
     * @param yAttrValuePairs The value and its corresponding identifying attribute can be specified in the
     * list in lieu of calling refSetValue.
     *
     * @return a new instance of a struct.
     */
    public RefStruct refCreateStruct(RefObject yStructMetaObject,java.util.List yAttrValuePairs);

    /**
     * Convenience operation that makes it easy to return a RefStruct instance of the given type. Essentially a factory that creates the structObject
     * with the provided attribute values. Note that RefStruct is immutable, such that the values cannot be
     * modified once set.
     *
     * @param nStructName The Java name of the the struct. Note that this name must be fully qualified
     * with the package name.
     *
     * @param yAttrValuePairs The value and its corresponding identifying attribute can be specified in the
     * list in lieu of calling refSetValue.
     *
     * @return  a new instance of a struct.
     */
    public RefStruct refCreateStruct(java.lang.String nStructName,java.util.List yAttrValuePairs);

    /**
     * Returns a RefEnum instance of the given type. Essentially a factory for creating enumerated instances
     * with discrete values. Note that RefEnum is immutable, such that the values cannot be modified once set.
     *
     * @param yEnumMetaObject The MetaObject that describes the the RefEnum.
     *
     * @param nAttrValue the value of the RefEnum.  This is a String Object.
     *
     * @return a new instance of an enum.
     */
    public RefEnum refCreateEnum(RefObject yEnumMetaObject,java.lang.String nAttrValue);

    /**
     * Convenience operation that makes it easy to return a RefEnum instance of the given type. Essentially a factory that creates the EnumObject
     * with the provided enumValue. Note that RefEnum is immutable, such that the values cannot be
     * modified once set.
     *
     * @param nEnumName The Java name of the the enumeration. Note that this name must be fully qualified
     * with the package name.
     *
     * @param nAttrValue the value of the RefEnum.  This is a String Object.
     *
     * @return a new instance of an enum.
     */
    public RefEnum refCreateEnum(java.lang.String nEnumName,java.lang.String nAttrValue);

    /** 
     * Returns a Collection containing all instances of the MOF class represented by this RefClass.
     *
     * @return The instances of the RefClass in the container.
     *
     * @param yMonitor A caller given progress monitor to show user how long this operation takes and allow him to cancel the operation if endless
     */
    public java.util.Collection refAllOfType(IProgressMonitor yMonitor);
}
