package ru.jallezo.mdf.ext;

import java.util.Set;

import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * <p>
 * Extension to the JMI {@link RefClass RefClass}.
 * </p>
 */
public interface MDFClass extends RefClass, MDFFeatured
{
	/**
	 * <p>
	 * Returns the interface class of the instances of this class. An instance of a class does not have to implement its class interface, though most instances do. The instance class usually has the same package name as the class
	 * interface and a class name suffixed with "Impl". The instance class package usually is a sub-package of the class interface package.
	 * </p>
	 * 
	 * @return the interface class of the instances of this class.
	 * @see javax.jmi.reflect.RefClass
	 */
	Class mdfGetInstanceInterfaceClass();

	/**
	 * Cached relation name sets, to avoid rescanning metadata.
	 */
	Set<String> mdfGetCachedTypeOfRelationNames();

	Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames();

	/**
	 * Metadata lookup by role name.
	 */
	MDFRelationInfo mdfGetRelationInfo(final String roleName);

	MDFAttributeInfo mdfGetAttributeInfo(final String roleName);

	MDFFeatureInfo mdfGetFeatureInfo(final String roleName);

	/**
	 * Creates an instance of this class.
	 */
	MDFObject newInstance();

	String mdfGetNSUriOfFeature(String roleName);

	String mdfGetMofName();

	String mdfGetQualifiedMofName();

	/**
	 * True means changes are propagated to the parent object.
	 */
	boolean isPropagateChangeToParent();

	MDFAttributeInfo[] mdfGetAttributeInfos();

	MDFRelationInfo[] mdfGetRelationInfos();

	/**
	 * True means instances may not hold files.
	 */
	public boolean mdfProhibitsFiles();
}
