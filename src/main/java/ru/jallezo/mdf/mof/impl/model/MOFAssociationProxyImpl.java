package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Shared part of the MOF associations. The links are not stored here: they are the values of the
 * features that the association ends are kept in on the linked objects, so a query reads the
 * feature of the object at the queried end, and adding or removing a link changes that feature
 * (its other end follows). An end without a feature is found by searching the extent of its
 * type.
 */
public abstract class MOFAssociationProxyImpl extends MDFAssociationImpl
{
	private final String mofName;
	private final String end1Name;
	private final String end2Name;
	private final Class<?> end1Type;
	private final Class<?> end2Type;
	/** feature of end1 objects holding the linked end2 objects, or null */
	private final String end1ToEnd2;
	/** feature of end2 objects holding the linked end1 objects, or null */
	private final String end2ToEnd1;

	/**
	 * At least one of end1ToEnd2 and end2ToEnd1 must be non-null. The end that lacks a feature is
	 * found by searching with the other one.
	 */
	protected MOFAssociationProxyImpl(MDFOutermostPackageImpl outermostPackage, String mofName,
			String end1Name, Class<?> end1Type, String end1ToEnd2,
			String end2Name, Class<?> end2Type, String end2ToEnd1)
	{
		super(outermostPackage);
		this.mofName = mofName;
		this.end1Name = end1Name;
		this.end1Type = end1Type;
		this.end1ToEnd2 = end1ToEnd2;
		this.end2Name = end2Name;
		this.end2Type = end2Type;
		this.end2ToEnd1 = end2ToEnd1;
	}

	/**
	 * The values of the feature as a collection: a multi-valued feature gives its live list, a
	 * single-valued one a list of its value, or an empty list while unset.
	 */
	private static Collection linked(Object element, String feature)
	{
		// The element must be an MDFObject, or the cast throws ClassCastException.
		Object value = ((MDFObject) element).mdfGetValue(feature);
		// The live list goes back as is, so changing the result changes the feature. The empty and
		// singleton lists are immutable.
		if (value instanceof Collection)
			return (Collection) value;
		if (value == null)
			return Collections.EMPTY_LIST;
		return Collections.singletonList(value);
	}

	/**
	 * The objects of the given type whose feature holds element.
	 */
	private Collection search(Class<?> type, String feature, Object element)
	{
		List result = new ArrayList();
		// Scans the whole extent of the type on every call, so cost grows with the number of
		// instances.
		RefClass proxy = (RefClass) repository.getMetaObject(MOFModelPackageImpl.getClassProxyInterface(type));
		for (Object candidate : proxy.refAllOfType()) {
			if (linked(candidate, feature).contains(element))
				result.add(candidate);
		}
		return result;
	}

	protected Collection end2Of(Object end1Element)
	{
		// The stored feature is read directly. The extent is searched only when this end keeps no
		// feature.
		if (end1ToEnd2 != null)
			return linked(end1Element, end1ToEnd2);
		return search(end2Type, end2ToEnd1, end1Element);
	}

	protected Collection end1Of(Object end2Element)
	{
		if (end2ToEnd1 != null)
			return linked(end2Element, end2ToEnd1);
		return search(end1Type, end1ToEnd2, end2Element);
	}

	protected static Object single(Collection values)
	{
		// For a multi-valued end this is whichever value iterates first; an empty collection gives
		// null.
		return values.isEmpty() ? null : values.iterator().next();
	}

	protected boolean linkExists(Object end1Element, Object end2Element)
	{
		// Always asked from the end1 side, so it becomes a search when end1 objects keep no
		// feature.
		return end2Of(end1Element).contains(end2Element);
	}

	private static void put(Object element, String feature, Object value)
	{
		// A single-valued feature is overwritten, which drops the link to its previous value.
		Object current = ((MDFObject) element).mdfGetValue(feature);
		if (current instanceof Collection)
			((Collection) current).add(value);
		else
			((MDFObject) element).mdfSetValue(feature, value);
	}

	private static void take(Object element, String feature, Object value)
	{
		Object current = ((MDFObject) element).mdfGetValue(feature);
		// A single value is cleared only when it is the same object, not merely equal. Otherwise
		// the feature is left as it is.
		if (current instanceof Collection)
			((Collection) current).remove(value);
		else if (current == value)
			((MDFObject) element).mdfSetValue(feature, null);
	}

	/**
	 * Links the two objects; false when they are linked already.
	 */
	protected boolean addLink(Object end1Element, Object end2Element)
	{
		// Checking first keeps a multi-valued feature from getting the same object twice.
		if (linkExists(end1Element, end2Element))
			return false;
		// Only one side is written, the end1 side whenever it has a feature. The other end follows
		// through the feature's own wiring.
		if (end1ToEnd2 != null)
			put(end1Element, end1ToEnd2, end2Element);
		else
			put(end2Element, end2ToEnd1, end1Element);
		return true;
	}

	protected boolean removeLink(Object end1Element, Object end2Element)
	{
		if (!linkExists(end1Element, end2Element))
			return false;
		if (end1ToEnd2 != null)
			take(end1Element, end1ToEnd2, end2Element);
		else
			take(end2Element, end2ToEnd1, end1Element);
		return true;
	}

	public boolean refLinkExists(Object end1Element, Object end2Element)
	{
		return linkExists(end1Element, end2Element);
	}

	/**
	 * The objects linked to queryObject, which sits at the end given by its AssociationEnd or its
	 * name.
	 */
	public Collection refQuery(Object queryEnd, Object queryObject)
	{
		// Any queryEnd that is not an AssociationEnd must be a String, or the cast throws.
		String endName = queryEnd instanceof AssociationEnd ? ((AssociationEnd) queryEnd).getName() : (String) queryEnd;
		return refQuery(endName, queryObject);
	}

	public Collection refQuery(String endName, Object queryObject)
	{
		// The name is the end queryObject sits at, and the result is the opposite end. A null or
		// unknown name throws IllegalArgumentException.
		if (end1Name.equals(endName))
			return end2Of(queryObject);
		if (end2Name.equals(endName))
			return end1Of(queryObject);
		throw new IllegalArgumentException(endName);
	}

	public void refAddLink(Object end1Element, Object end2Element)
	{
		// The result is dropped, so adding an existing link does nothing silently.
		addLink(end1Element, end2Element);
	}

	public void refRemoveLink(Object end1Element, Object end2Element)
	{
		removeLink(end1Element, end2Element);
	}

	public String mdfGetMofName()
	{
		return mofName;
	}

	/**
	 * The association interface, which each association implements as its only direct interface.
	 */
	public Class mdfGetInterfaceClass()
	{
		// A subclass that declares no interface of its own would make this throw
		// ArrayIndexOutOfBoundsException.
		return getClass().getInterfaces()[0];
	}

	public RefPackage refImmediatePackage()
	{
		// The immediate and outermost packages are both the ModelPackage.
		return (ModelPackage) repository.getMetaObject(ModelPackage.class);
	}

	public RefPackage refOutermostPackage()
	{
		return (ModelPackage) repository.getMetaObject(ModelPackage.class);
	}

	public String refMofId()
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
}
