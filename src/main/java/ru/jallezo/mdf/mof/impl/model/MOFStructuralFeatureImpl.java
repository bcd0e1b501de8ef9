/*
 * Holds the scope, visibility, multiplicity and changeability of a structural feature in
 * repository feature slots. Each getter reads its slot with get or getBoolean and casts the
 * result, and each setter writes the slot with set. Typed-element state comes from the superclass,
 * and concrete subclasses build on this class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MultiplicityType;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed StructuralFeature: a typed Feature with a multiplicity.
 */
public abstract class MOFStructuralFeatureImpl extends MOFTypedElementImpl implements StructuralFeature
{
	public MOFStructuralFeatureImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public ScopeKind getScope()
	{
		return (ScopeKind) get(MOFFeature.SCOPE);
	}

	public void setScope(ScopeKind value)
	{
		set(MOFFeature.SCOPE, value);
	}

	public VisibilityKind getVisibility()
	{
		return (VisibilityKind) get(MOFFeature.F_VISIBILITY);
	}

	public void setVisibility(VisibilityKind value)
	{
		set(MOFFeature.F_VISIBILITY, value);
	}

	public MultiplicityType getMultiplicity()
	{
		return (MultiplicityType) get(MOFFeature.SF_MULTIPLICITY);
	}

	public void setMultiplicity(MultiplicityType value)
	{
		set(MOFFeature.SF_MULTIPLICITY, value);
	}

	public boolean isChangeable()
	{
		return getBoolean(MOFFeature.SF_IS_CHANGEABLE);
	}

	/**
	 * The primitive is boxed because set takes an object, and isChangeable reads it back through
	 * getBoolean.
	 */
	public void setChangeable(boolean value)
	{
		set(MOFFeature.SF_IS_CHANGEABLE, Boolean.valueOf(value));
	}

	/**
	 * Names StructuralFeature as the JMI interface unless a subclass overrides this.
	 */
	public Class mdfGetInterfaceClass()
	{
		return StructuralFeature.class;
	}
}
