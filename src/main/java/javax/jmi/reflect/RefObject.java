package javax.jmi.reflect;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The base interface from which all Java proxy interfaces for MOF classes extend.
 * This interface contains operations that provide generic access to behavior such
 * as get, set and delete operations, hierarchical navigation and reflective
 * access to MOF concepts.
 * 
 * <p>
 * <B>5.3.6 - RefObject
 */
public interface RefObject extends IM2MModelElement, IAccessRestricted, RefFeatured {
	
	/**
	 * Checks whether this object is an instance of the given type.
	 *
	 * @param yRefObject The type to check against
	 * @param considerSubtypes Whether instances of subtypes count as well
	 * @return True if this object is an instance of the given type, false otherwise
	 */
	boolean refIsInstanceOf(RefObject yRefObject, boolean considerSubtypes);

	/**
	 * Gets the runtime-class on which this currently is implemented.<br>
	 * Every using Java program must use this to get the runtime class itself.<br>
	 * So, if the runtime-class has to be changed then we don't have to change
	 * using code.
	 * 
	 * @return the runtime-class on which this currently is implemented.
	 */
	RefClass refGetClass();

	/**
	 * Gets the container of this object, which
	 * is not an instance of MDFCollection. In the case
	 * of assembly values this skips the MDFCollection,
	 * unlike getContainer().
	 * 
	 * @return the container of this object.
	 */
	RefObject refImmediateComposite();

	/**
	 * Gets the top-most composite of the current object. This skips the MDFCollection,
	 * unlike getContainer().
	 * 
	 * @return The outermost object that contains this object as a subobject.
	 */
	RefObject refOutermostComposite();

	/**
	 * Deletes this object; it uses the same name as RefPackage.refDelete, which instead deletes a
	 * whole package extent.
	 */
	void refDelete();

	/**
	 * Gets the internal uuid value.<br>
	 * This method uses the correct internal logic to get values; so, if the
	 * runtime-implementation changes, then only here must be changed.
	 * 
	 * @return The internal unique identifier.
	 */
	String getUUID();

	/**
	 * Sets the internal uuid value.<br>
	 * This method uses the correct internal logic to get values; so, if the
	 * runtime-implementation changes, then only here must be changed.
	 * <p>
	 * ONLY USE THIS METHOD IN THE IMPORT.
     *
	 * @param nUUID uuid which should be used.
	 */
	void setUUID(String nUUID);

	/**
	 * Gets the xml-identifier based on the logic which is defined inside of this
	 * object.
	 * 
	 * @return the xml-identifier based on the logic which is defined inside of
	 *         this object.
	 */
	String getXMIID();

	/**
	 * Sets the given XMI-ID if the given xmi id is not <code>null</code>! <br>
	 * We can't set xids to empty/blank string.
	 * 
     * @param nXMIID
	 *            xmi id which has to be set.
	 */
	void setXMIID(String nXMIID);

	/**
	 * Returns the contents!<br>
	 * It returns all of the contained
	 * elements representing attributevalues.
	 * 
	 * @return a list of all contained elements. Only direct composite elements
	 *         are included.
	 */
	Set<MDFObject> refGetElementContents();

	/**
	 * Method to figure out if the element is at least in personal edit casually
	 * or checked out.<br>
	 * Also the right of the current user for the element will be checked in this
	 * method.
	 * 
	 * @return true if the element is allowed mutate, false if not
	 */
	boolean refIsAllowedToChange();

	/**
	 * Does the normal check AND the shared locked check.
	 *
	 * @return Answers the question if we can change the element.
	 */
	boolean refIsAllowedToChangeConsiderSharedLock();

	/**
	 * Method to figure out if the element is at least in personal edit casually
	 * or checked out.<br>
	 * Also the right of the current user for the given feature name will be
	 * checked in this method.
	 * 
	 * @param featureName name of the feature to check
	 * @return true if the element is allowed mutate, false if not
	 */
	boolean refIsAllowedToChange(String featureName);

	/**
	 * Method to figure out if the object is already checked out.
	 * 
	 * @return <code>true</code> if the object is checked out,
	 *        <code>false</code> otherwise
	 */
	boolean refIsLockedByCurrentUser();

	/**
	 * Is this object already shared locked by the current user.
     *
	 * @return <code>true</code> if the object is shared locked,
	 *        <code>false</code> otherwise
	 */
	boolean refIsSharedLockedByCurrentUser();

	/**
	 * Is this object already shared locked by another user.
     *
	 * @return <code>true</code>, if this element is currently shared locked,
	 *        <code>false</code> otherwise.
	 */
	boolean refIsSharedLockedByOtherUser();

	/**
	 * Is this object already shared locked by any user.
     *
	 * @return <code>true</code>, if this element is currently shared locked,
	 *        <code>false</code> otherwise.
	 */
	boolean refIsSharedLockedByAnyUser();

	/**
	 * Tells if object is "new object" or not. <b> "New object" is:</b> <br>
	 * - object is created/imported in own environment and is not stored. <br>
	 * - object is created in foreign environment(Shared locked). <br>
	 * 
	 * @return <code>true</code>if object is new,<code>false</code> otherwise.
	 */
	boolean refIsNewObject();

	/**
	 * Tells if object is locked by the current user, but the lock is only local
	 * saved.<br>
	 * <b>Checks only the status of the "deepest" object!!</b>
	 * 
	 * @return <code>true</code> if object is {@link Status#lockedCasually} ,
	 *        <code>false</code> otherwise
	 */
	boolean refIsCheckedoutLocally();

	/**
	 * tells if object is checked out by any User.
     *
	 * @return <code>true</code> if object is {@link Status#lockedInEnvironment}
	 *         or {@link Status#lockedInRepository} or
	 *         {@link Status#locked}, <code>false</code>
	 *         otherwise
	 */
	boolean refIsLockedByAnyUser();

	/**
	 * Tells if this object is contained inside of a collection or removed
	 * directly.
     *
	 * @return <code>true</code> if the object is removed, <code>false</code>
	 *        otherwise.
	 */
	boolean refIsRemoved();

	/**
	 * Checks if the object could be checked out by the current user.<br>
	 * If the object is in foreign environment(in environment where the current
	 * user is not opened in) or element is checked out by another user, then
	 * the method returns <code>false</code>.
	 * 
	 * @return <code>true</code> if the object could be checked out by current
	 *        user, <code>false</code> otherwise.
	 */
	boolean refIsPossible2Lock();

	/**
	 * Removes this object from the current container, if there is a container
	 * and the container role is changeable!! <br> Calling object is left untouched.
	 * Because of trigger events this has to be done via this framework method!<br>
	 * 
	 * <b>This method Should only be called by Framework!! So, in the extending
	 * classes there must be an implementation in this way:</b><br>
	 * container.getChildren().remove(this)
	 */
	void refUnrefFromParent();

  /**
   * This method should be used to add an child reference to a new user defined role.<br>
   * To remove a user defined attribute use refSetValueAttribute with value NULL.
   *
   * @param refRolenameKind
   *          roleName to be added
   * @param newChild
   *        The new child which must be added to the object
   */
  @Deprecated
	void refAddChild(String refRolenameKind, RefObject newChild);

  /**
   * This method should be used to add a reference to a new user defined role.<br>
   * Within the call of this method all the triggers that are defined in the meta-model are
   * called, e.g.: Multiplicities and/or derived values are determined automatically by the
   * call to this method!
   * <br>
   * To remove a user defined attribute use refSetValueAttribute with value NULL.
   *
   * @param refTypeKind
   *          roleName to be added
   * @param refTypeKindInstance
   *        The new reference which must be added to the object
   */
	void refAddToReference(String refTypeKind, RefObject refTypeKindInstance);

  /**
   * This method should be used to remove a reference to a user defined role.<br>
   * Within the call of this method all the triggers that are defined in the meta-model are
   * called, e.g.: Multiplicities and/or derived values are determined automatically by the
   * call to refSetValueAttribute!
   *<br>
   * To remove a user defined attribute use refSetValueAttribute with value NULL.
   *
   * @param refTypeKind
   *          roleName to be removed
   * @param refTypeKindInstance
   *        The new reference which must be dereferenced from the object; just if it was
   *        still referenced!
   */
	void refDereferenceRefObject(String refTypeKind, RefObject refTypeKindInstance);

  /**
   * This method must be used to get a user defined extension of the meta
   * model. Access to Attributes <b>MUST NOT</b> be done in any other way.
   * If the given feature does't exist, OutOfBoundsException is thrown!<br>
   * <br>
   * Note: It would be better to throw, if the attribute doesn't exist. But then
   * any using code would have to handle this deeply inherited method like this:<br>
   * ...
   * try:{}catch...
   * ...
   * So this would be a disaster; and when ever the access on some feature type or name
   * was invalid, code would not meet the check in.
   *
   * @param yFeatureName Feature name under which the value will return.
   * @return Object of JMI conform type
   */
	Object refGetAttributeValue(String yFeatureName);

	/**
	 * Returns true if the extension which has the given name is available for
	 * this element; and false if not.
	 * 
	 * @param refAttributeName Name of the Attribute for which the Object must be checked
	 * @return True if it exists, false otherwise
	 */
	@Deprecated
	boolean refHasAttribute(String refAttributeName);

  /**
   * Returns true if a composite value was filled by a user.<br>
   *
   * @param refRoleName Name of the Role for which the validation must be done
   * @return True if role name exists, false otherwise
   */
  @Deprecated
	boolean refHasRole(String refRoleName);

  /**
   * This method must be used to set a user defined extension of the meta
   * model. Access to Attributes <b>MUST NOT</b> be done in any other way.
   *
   * The only update mechanism to modify the values of an instance of a class.
   *
   * @param in_sFeatureName Name of the attribute feature.
   *
   * @param in_oNewFeatureValue The new value as <code>java.lang.Object</code>.
   *
   */
  @Deprecated
	void refSetAttributeValue(String in_sFeatureName, Object in_oNewFeatureValue);

  /**
   * Returns a List containing the values that refer must be.<p>
   * A list of the possible values of an enumeration feature.
   *
   * @param refAttributeKey Name of the attribute for which the values must be known.
   *
   * @return List Containing all possible values of the enumeration.
   */
  @Deprecated
	List refGetPossibleEnumerationValues(String refAttributeKey);

  /**
   * Test to find if the feature with the name in_sFeatureName is an
   * enumeration.
   *
   * @param in_sFeatureName Name of the feature to test.
   *
   * @return True or False based on whether the feature is an enumeration or not.
   */
  @Deprecated
	boolean refIsEnumeratedAttribute(String in_sFeatureName);

  /**
   * Returns a List containing the filtered names of all available attributes
   * for an object.
   *
   * @return List  List containing the filtered names of all available attributes.
   */
  @Deprecated
	List refGetAllAttributesNames();

	/**
	 * Returns a Collection containing the meta objects of all available
	 * attributes for an object.
	 * 
	 * @return java.util.Collection  List containing the meta objects of all available attributes.
	 */
	@Deprecated
	Collection refGetAllAttributeMetaObjects();

	/**
	 * Gets a collection with all children of this element.
	 * 
	 * @return Collection with all children of this element.
	 */
	@Deprecated
	Collection refGetChildren();

  /**
	 * Gets a collection with all children with the given name of this element.
     *
	 * @param keyName Name of the role which children are sought
	 * @return Collection with all children of this element.
	 */
  @Deprecated
	Collection refGetChildren(String keyName);

	/**
	 * Gets the parent of an object, searching via the associations.
	 * 
	 * @return Superior of the current object
	 */
	@Deprecated
	RefObject refGetParent();

	/**
	 * Get the rolename, that this object has on its parent.
	 * 
	 * @return String containing the rolename under which this object is
	 *         contained in the parent. If there's NO parent, then null is
	 *         returned!
	 */
	String refGetContainingRolenameFromParent();

  /**
   * Gets a reference by given refTypeKindNamy. If the role doesn't exist or is not initialized
   * Exception will be thrown
   *
   * @param refTypeKindNamy Name of the role which value is requested
   * @return MDFObject Returns the member
   */
  @Deprecated
	RefObject refGetReference(String refTypeKindNamy);

  /**
   * Gets a reference by given refTypeKindNamy. If the role doesn't exist or is not initialized
   * Exception will be thrown
   *
   * @param refTypeKindNamy Name of the role which value is requested
   * @return MDFObject Returns the member
   */
  @Deprecated
	Collection refGetReferences(String refTypeKindNamy);

  /**
   * Searches inside of the collection for the role and gives all references
   * which are from the given type.
   *
   * @param refTypeKindNamy Name of the role which contains references.
   * @param refTypeKindNamespace Namespace of the references.
   *
   * @return List with referenced elements.
   */
	@Deprecated
	Collection refGetReferencesOfType(String refTypeKindNamy, String refTypeKindNamespace);

	/**
	 * Gets the type of the current object.
	 * 
	 * @return Type of the object.
	 */
	String refGetType();

  /**
	 * Gets the MODEL object of the type of the object.
     *
	 * @return Type of the object.
	 */
  @Deprecated
	MofClass refGetTypeClass ();

	/**
	 * Gets the fully namespaced type of this object.
	 * The type-name is prefixed with the fully packagepath.
	 * 
	 * @return String containing the fully qualified type of this object
	 */
	@Deprecated
	String refGetFullType();

	/**
	 * Returns the names of all children roles.
	 * 
	 * @return List containing the names of all children roles.
	 * 
	 */
	@Deprecated
	List refGetAllChildrenRoleNames();

  /**
   * Returns the association end object with role kind name and function namespace.
   *
   * @param keyName The name of the association class.
   *
   * @return The AssociationEnd object to which this Role belongs to..
   *
   */
	@Deprecated
	AssociationEnd refGetAssociationEnd(String keyName);

  /**
   * Decides if this dataobject is subtype of {@param nType}.
   *
   * @param nType Element for comparison
   * @return True if this instance is of the given type, false otherwise
   */
  @Deprecated
  boolean refIsSubtypeOf(RefObject nType);

  /**
   * Decides
   * if this dataobject is subtype of {@param nType}. Type must not be
   * instance of {@link IMetaMetaElement} or {@link IMetaElement}. This compare 
   * match just with the RuntimeType class. This means, if a class has 2 inherits
   * and it should be ask if one of that inherits type, in this method must a RuntimeType.getInstance(yInheritType)
   * be used instead a RuntimeType.getInstance(this).
   *
   * @param nType MDFObject for comparison
   * @return True if this instance is of the given type, false otherwise
   */
  @Deprecated
  boolean refIsSubtypeOf(MDFObject nType);

  /**
   * Decides if this dataobject is subtype of {@param nClassName}.
   *
   * @param nClassName Name of the class for comparison
   * @return True if this instance is of the given type, false otherwise
   */
  @Deprecated
  boolean refIsSubtypeOf(String nClassName);

	/**
	 * Decides if a rolename is a child role or an reference role.
	 * 
	 * @param nRoleName Rolename which must be checked
	 * @return True if a role is a entity role or false if it is a reference role.
	 */
	@Deprecated
	boolean refIsChildRole(String nRoleName);

	/**
	 * Gets the fully namespaced model path with whom this object is identified.
	 * 
	 * @return Fully namespaced path to this object.
	 */
	@Deprecated
	String refGetModelPath();

	/**
	 * Gets the label of the refObject depending on the user defined label attribute,
	 * otherwise on the element name.
	 * @return the label of the refObject depending on the user defined label attribute,  otherwise on the element name.
	 */
	String refGetElementName();	
}
