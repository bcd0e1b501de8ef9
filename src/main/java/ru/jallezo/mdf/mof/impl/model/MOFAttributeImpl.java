/*
 * Stores each Attribute property in the repository under its MOFFeature key through the inherited
 * get and set. The only local state is the cached class proxy that refGetClass returns. Features
 * shared with other structural features come from MOFStructuralFeatureImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Attribute, with the initial value, placement order, attribute kind and
 * volatile flag of the extended MOF.
 */
public class MOFAttributeImpl extends MOFStructuralFeatureImpl implements Attribute
{
	public MOFAttributeImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isDerived()
	{
		// Reads the derived flag under the A_IS_DERIVED key, which is kept apart from other
		// features that share the name.
		return getBoolean(MOFFeature.A_IS_DERIVED);
	}

	public void setDerived(boolean value)
	{
		set(MOFFeature.A_IS_DERIVED, Boolean.valueOf(value));
	}

	public boolean isVolatile()
	{
		return getBoolean(MOFFeature.IS_VOLATILE);
	}

	public void setVolatile(boolean value)
	{
		set(MOFFeature.IS_VOLATILE, Boolean.valueOf(value));
	}

	public String getInitialValue()
	{
		return (String) get(MOFFeature.INITIAL_VALUE);
	}

	public void setInitialValue(String value)
	{
		set(MOFFeature.INITIAL_VALUE, value);
	}

	public int getPlacementOrder()
	{
		// The cast and unboxing need an Integer to have been stored under PLACEMENT_ORDER before
		// this is read.
		return ((Integer) get(MOFFeature.PLACEMENT_ORDER)).intValue();
	}

	public void setPlacementOrder(int value)
	{
		set(MOFFeature.PLACEMENT_ORDER, Integer.valueOf(value));
	}

	public AttributeKind getAttributeKind()
	{
		return (AttributeKind) get(MOFFeature.ATTRIBUTE_KIND);
	}

	public void setAttributeKind(AttributeKind value)
	{
		set(MOFFeature.ATTRIBUTE_KIND, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return Attribute.class;
	}

	/**
	 * Filled on the first call to refGetClass and kept, so the repository lookup runs once per
	 * instance.
	 */
	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			// The proxy is found by its JMI proxy interface, AttributeClass, not by the Attribute
			// instance interface.
			cachedMetaClass = (MDFClass) repository.getMetaObject(AttributeClass.class);
		}
		return cachedMetaClass;
	}
}
