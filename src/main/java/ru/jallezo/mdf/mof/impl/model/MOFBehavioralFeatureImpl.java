/*
 * Abstract base for behavioral features. It keeps scope and visibility in the repository under
 * MOFFeature keys, and it inherits contents handling from MOFNamespaceImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed BehavioralFeature: a Feature whose parameters are its contents.
 */
public abstract class MOFBehavioralFeatureImpl extends MOFNamespaceImpl implements BehavioralFeature
{
	public MOFBehavioralFeatureImpl(MDFOutermostPackageImpl outermostPackage)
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
		// Visibility is read under the F_VISIBILITY key, not a plain VISIBILITY key.
		return (VisibilityKind) get(MOFFeature.F_VISIBILITY);
	}

	public void setVisibility(VisibilityKind value)
	{
		set(MOFFeature.F_VISIBILITY, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return BehavioralFeature.class;
	}
}
