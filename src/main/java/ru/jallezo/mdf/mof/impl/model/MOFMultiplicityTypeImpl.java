/*
 * Holds a MOF multiplicity as a value struct: lower and upper bounds plus ordered and unique
 * flags, all set by the constructor, with no setter in this class. The values can be read through
 * primitive getters, through boxed getters, or reflectively by attribute name or by a RefObject
 * qualified under Model.MultiplicityType. Equality first checks the struct type name when the
 * other object is an MDFStruct, then compares all four values.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFStructImpl;

public final class MOFMultiplicityTypeImpl extends MDFStructImpl implements MultiplicityType
{
	private int lower, upper;
	private boolean isOrdered, isUnique;
	public MOFMultiplicityTypeImpl(int lower, int upper, boolean isOrdered, boolean isUnique)
	{
		this.lower = lower;
		this.upper = upper;
		this.isOrdered = isOrdered;
		this.isUnique = isUnique;
	}
	/**
	 * Each boxed getter builds a new wrapper on every call, so compare the results with equals,
	 * not ==.
	 */
	public java.lang.Integer getLowerObject()
	{
		return new Integer(lower);
	}
	public java.lang.Integer getUpperObject()
	{
		return new Integer(upper);
	}
	public java.lang.Boolean isOrderedObject()
	{
		return new Boolean(isOrdered);
	}
	public java.lang.Boolean isUniqueObject()
	{
		return new Boolean(isUnique);
	}
	public int getLower()
	{
		return lower;
	}
	public int getUpper()
	{
		return upper;
	}
	public boolean isOrdered()
	{
		return isOrdered;
	}
	public boolean isUnique()
	{
		return isUnique;
	}
	/**
	 * Unknown names throw InvalidCallException. Unlike the RefObject overload, this one never
	 * falls back to the superclass.
	 */
	public Object refGetValue(String attributeName)
	{
		if("lower".equals(attributeName))
			return new Integer(lower);
		else if("upper".equals(attributeName))
			return new Integer(upper);
		else if("isOrdered".equals(attributeName))
			return new Boolean(isOrdered);
		else if("isUnique".equals(attributeName))
			return new Boolean(isUnique);
		else
			throw new InvalidCallException(null);
	}

	public Object refGetValue(RefObject name)
	{
		// Each branch matches the qualified name Model, MultiplicityType and the attribute, and
		// anything else goes to the superclass.
		if(MDFBaseObjectImpl.checkQualifiedName(name,"Model","MultiplicityType","lower"))
			return getLowerObject();
		else if(MDFBaseObjectImpl.checkQualifiedName(name,"Model","MultiplicityType","upper"))
			return getUpperObject();
		else if(MDFBaseObjectImpl.checkQualifiedName(name,"Model","MultiplicityType","isOrdered"))
			return isOrderedObject();
		else if(MDFBaseObjectImpl.checkQualifiedName(name,"Model","MultiplicityType","isUnique"))
			return isUniqueObject();
		else
			return super.refGetValue(name);
	}

	private List ref_type_name=null;
	public final List refTypeName()
	{
		// Built once and cached. Callers get the cached list itself, so any change they make to it
		// shows in later calls and in equals.
		if(ref_type_name == null){
			ref_type_name = new ArrayList(2);
			ref_type_name.add("Model");
			ref_type_name.add("MultiplicityType");
		}
		return ref_type_name;
	}
	public boolean equals(Object otherObj)
	{
		if(otherObj == null)
			throw new NullPointerException();
		// For an MDFStruct, a type name of a different length or with any differing part returns
		// false. For example, [Model, MultiplicityType] against [Model, Other] fails at index 1.
		if(otherObj instanceof MDFStruct){
			MDFStruct other = (MDFStruct) otherObj;
			List otherTypeName = other.refTypeName();
			List thisTypeName = refTypeName();
			if(otherTypeName.size() != thisTypeName.size())
				return false;
			for(int i = 0; i < otherTypeName.size(); i++){
				if(!((String)otherTypeName.get(i)).equals(thisTypeName.get(i)))
					return false;
			}
		}
		// Values are compared only after the type check; an object that is not a
		// MultiplicityType is not equal. No hashCode override is shown
		// alongside this equals.
		if(!(otherObj instanceof MultiplicityType))
			return false;
		MultiplicityType other = (MultiplicityType) otherObj;
		// Both bounds and both flags must match exactly. For example, 0..1 ordered is not equal to
		// 0..1 unordered.
		if(lower == other.getLower() &&
				upper == other.getUpper() &&
				isOrdered == other.isOrdered() &&
				isUnique == other.isUnique())
			return true;
		else
			return false;
	}
}
