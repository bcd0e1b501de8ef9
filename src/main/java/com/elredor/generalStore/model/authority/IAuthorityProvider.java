package com.elredor.generalStore.model.authority;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Type parameters tie authority values, lifecycle owners and roles to one concrete model;
 * implementations fix all three.
 */
public interface IAuthorityProvider<T_AuthorityEnum extends RefEnum, T_LifeCycleOwner extends MDFObject, T_Role extends MDFObject> {

	/**
	 * Returns the authority for a given metaclass.
	 *
	 * @return the metacalss authority
	 */
	T_AuthorityEnum getMetaClassAuthority(RefClass metaclass);

	/**
	 * Returns the authority for a given attribute.
	 *
	 * @return the attribute authority
	 */
	T_AuthorityEnum getMetaAttributeAuthority(RefClass metaclass, String attributename);

	/**
	 * Looks up the metaclasses in the named intent whose authority is one of the given values.
	 */
	Set<RefObject> getMetaClassesByAuthority(String containingIntentName, Set<? extends T_AuthorityEnum> authorities);

	/**
	 * Returns the effective authority in the moment for an object depending the roles.
	 *
	 * @return the effective authority
	 */
	T_AuthorityEnum getObjectAuthority(RefObject belongsToObject, Map<String, RefEnum> restrictions);

	/**
	 * Returns authority restrictions for the lifecycle status (object lifecycle status) and lifecycle phase
	 * (LifeCycleOwner lifecycle status).<br>
	 * Note, the restrictions affect read and write authority. Do not use restrictions for write authority when checking read authority only or
	 * vice versa.
	 *
	 * @param lifeCycleOwner
	 * @param belongsToObject
	 * @param restrictions
	 *            Empty Map, values are put into
	 *
	 * @return Authority which may be taken as restriction or <code>null</code> if there is no match.
	 */
	T_AuthorityEnum getLifecycleAuthorityRestriction(T_LifeCycleOwner lifeCycleOwner, MDFObject belongsToObject, Map<String, RefEnum> restrictions);

	/**
	 * Returns true if an object can be checked out or created branched.
	 *
	 * @param object
	 *            the MDFObject to check
	 * @return true - can be checkout/branched
	 */
	boolean isCheckoutBranchDenied(RefObject object);

	/**
	 * Returns true if an object can be created revisioned or revisioned out.
	 *
	 * @param object
	 *            the MDFObject to check
	 * @return true - can be created revisioned/revoisined out
	 */
	boolean isCheckoutRevisionDenied(RefObject object);

	/**
	 * Returns true if an object can be reused.
	 *
	 * @param object
	 *            the MDFObject to check
	 * @return true - can be reused
	 */
	boolean isReuseDenied(RefObject object);

	/**
	 * Returns true if an object can be checked in.
	 *
	 * @param object
	 *            the MDFObject to check
	 * @return true - It's allowed to checked in all revisons and create a revision
	 */
	boolean isCheckinDenied(RefObject object);

	/**
	 * Returns true if this class is reusable. This is only to check for simple root objects as value for "Reuse..." which is linked in the TO a D-Object metaclass.
	 *
	 * @param belongsToObject
	 *            the MDFObject to check
	 * @return true - is Reusable
	 */
	boolean isReuseDenied(MDFClass belongsToObject);

	/**
	 * Returns true if the attribute is modifyable without lock.
	 *
	 * @param metaclassName
	 *            the metaclass name
	 * @param attributeName
	 *            the attribute name of this metaclass
	 * @return true - attribute is modifyable without lock
	 */
	boolean isWriteWithoutLock(RefClass metaclassName, final String attributeName);

	/**
	 * Returns true if the current user is allowed to read and write Objects.
	 *
	 * @return the admin authority
	 */
	boolean hasAdminObjectAuthority();

	/**
	 * Returns the current logged user Object.
	 *
	 * @return the current user
	 */
	T_Role getCurrentUserRole();
	
	/**
	 * The read and write sets group the authority values that grant each kind of access; the
	 * wildcard stops callers from adding to them.
	 */
	EnumSet<? extends RefEnum> getReadAccessEnumSet();

	EnumSet<? extends RefEnum> getWriteAccessEnumSet();

	/**
	 * returns Authority rule object access authority for create of that object
	 * 
	 * @return Authority rule object access authority for create of that object
	 */
	RefEnum getCreationAuthorityEnum();	

	/**
	 * Returns Authority rule object access authority for create without lock of that object
	 * 
	 * @return Authority rule object access authority for create without lock of that object
	 */
	RefEnum getCreationWithoutLockAuthorityEnum();

	/**
	 * Returns the artefact via which the role-based authorization is made (SO in the case of OD).
	 * 
	 * @param assignment
	 * @return
	 */
	MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject assignment);

	/**
	 * Returns true if a class is containable by a class. This is only to check for single root objects as values
	 * for a containment feature.
	 * 
	 * 
	 * @param metaclass
	 * @param relationName
	 * @return true - the given subElement is allowed 
	 */
	boolean isMetaclassWithRelationWritable(MDFClass metaclass, String relationName);

	/**
	 * @param metaclass
	 * @return true if the given class is creatable
	 */
	boolean isMetaclassWritable(MDFClass metaclass);
	
	/**
	 * Set that there is invisible elements in Creation Dialog.
	 * 
	 * @param b
	 */
	void setHasInvisibleCreationElements(boolean b);
	
	/**
	 * @return true - if there are invisible elements in the Creation Dialog
	 */
	boolean hasInvisibleCreationElements();
	
	/**
	 * Switches the provider into whitelist check mode; isEnabledWhitelistMode reports the current
	 * state.
	 */
	void setEnableWhitelistCheckMode(boolean b);
	
	/**
	 * @return true - if the enable whitelist mode is aktive
	 */
	boolean isEnabledWhitelistMode();
}
