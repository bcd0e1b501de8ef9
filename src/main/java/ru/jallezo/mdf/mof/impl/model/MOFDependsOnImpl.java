/*
 * Computes the DependsOn association instead of storing it. The provider side delegates to each
 * element's getRequiredElements, and the dependent side scans every model element. addLink and
 * removeLink are overridden to refuse changes.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.DependsOn;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The derived MOF association DependsOn: the providers of an element are its required elements
 * (ModelElement.getRequiredElements). Being derived, it cannot be changed.
 */
public class MOFDependsOnImpl extends MOFAssociationProxyImpl implements DependsOn
{
	public MOFDependsOnImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Both reference names are null; only the end names dependent and provider, and their
		// types, are given.
		super(outermostPackage, "DependsOn", "dependent", ModelElement.class, null, "provider", ModelElement.class, null);
	}

	protected Collection end2Of(Object dependent)
	{
		// The providers are whatever getRequiredElements returns for the dependent.
		return ((ModelElement) dependent).getRequiredElements();
	}

	protected Collection end1Of(Object provider)
	{
		// Builds a new list on each call. For example, if A and C require B and D does not,
		// getDependent(B) returns A and C in the order of the extent.
		List result = new ArrayList();
		// The extent of ModelElementClass covers the instances of every subclass, so no model
		// element is missed.
		for (Object element : ((RefClass) repository.getMetaObject(ModelElementClass.class)).refAllOfType()) {
			if (((ModelElement) element).getRequiredElements().contains(provider))
				result.add(element);
		}
		return result;
	}

	public boolean exists(ModelElement dependent, ModelElement provider)
	{
		return linkExists(dependent, provider);
	}

	public Collection getDependent(ModelElement provider)
	{
		return end1Of(provider);
	}

	public Collection getProvider(ModelElement dependent)
	{
		return end2Of(dependent);
	}

	protected boolean addLink(Object dependent, Object provider)
	{
		// The overrides make add and remove fail instead of writing a link.
		throw new UnsupportedOperationException("DependsOn is derived");
	}

	protected boolean removeLink(Object dependent, Object provider)
	{
		throw new UnsupportedOperationException("DependsOn is derived");
	}
}
