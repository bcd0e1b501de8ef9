/*
 * Stores the generalization flags, visibility and both directions of the supertype link in the
 * shared feature store. It adds name lookup and type search that include inherited contents.
 * allSupertypes walks supertypes depth first into an insertion-ordered set, and both extended
 * lookups rely on that order.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.NameNotFoundException;
import javax.jmi.model.VisibilityKind;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed GeneralizableElement: supertypes and their other end, the subtypes.
 */
public abstract class MOFGeneralizableElementImpl extends MOFNamespaceImpl implements GeneralizableElement
{
	public MOFGeneralizableElementImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public boolean isRoot()
	{
		return getBoolean(MOFFeature.IS_ROOT);
	}

	public void setRoot(boolean value)
	{
		set(MOFFeature.IS_ROOT, Boolean.valueOf(value));
	}

	public boolean isLeaf()
	{
		return getBoolean(MOFFeature.IS_LEAF);
	}

	public void setLeaf(boolean value)
	{
		set(MOFFeature.IS_LEAF, Boolean.valueOf(value));
	}

	public boolean isAbstract()
	{
		return getBoolean(MOFFeature.IS_ABSTRACT);
	}

	public void setAbstract(boolean value)
	{
		set(MOFFeature.IS_ABSTRACT, Boolean.valueOf(value));
	}

	public VisibilityKind getVisibility()
	{
		return (VisibilityKind) get(MOFFeature.GE_VISIBILITY);
	}

	public void setVisibility(VisibilityKind value)
	{
		set(MOFFeature.GE_VISIBILITY, value);
	}

	public List getSupertypes()
	{
		return getList(MOFFeature.SUPERTYPES);
	}

	public Collection getSubtypes()
	{
		return getList(MOFFeature.SUBTYPES);
	}

	/**
	 * All supertypes, direct and indirect, each once, a supertype before its own supertypes.
	 */
	public List allSupertypes()
	{
		// The LinkedHashSet keeps first-visit order and ignores repeats. Example: A has supertypes
		// [B, C], and both extend D; A gives [B, D, C], and D is skipped when reached again
		// through C.
		Set result = new LinkedHashSet();
		collectSupertypes(this, result);
		return new ArrayList(result);
	}

	private static void collectSupertypes(MOFGeneralizableElementImpl element, Set result)
	{
		for (Object supertype : element.getSupertypes()) {
			// Recurses only on a newly added supertype, so a cycle of supertype links ends instead
			// of looping. The cast requires every supertype to be a MOFGeneralizableElementImpl.
			if (result.add(supertype))
				collectSupertypes((MOFGeneralizableElementImpl) supertype, result);
		}
	}

	public ModelElement lookupElementExtended(String name) throws NameNotFoundException
	{
		// Own contents are searched first, then supertypes in allSupertypes order. The first match
		// wins, so a nearer element hides an inherited one of the same name.
		ModelElement element = find(getContents(), name);
		for (Object supertype : allSupertypes()) {
			if (element != null)
				break;
			element = find(((MOFGeneralizableElementImpl) supertype).getContents(), name);
		}
		if (element == null)
			throw new NameNotFoundException(name);
		return element;
	}

	public List findElementsByTypeExtended(MofClass ofType, boolean includeSubtypes)
	{
		List elements = new ArrayList();
		// Inherited contents come before own contents, in allSupertypes order; ofType then filters
		// by type and, if asked, subtypes.
		for (Object supertype : allSupertypes())
			elements.addAll(((MOFGeneralizableElementImpl) supertype).getContents());
		elements.addAll(getContents());
		return ofType(elements, ofType, includeSubtypes);
	}

	public Class mdfGetInterfaceClass()
	{
		return GeneralizableElement.class;
	}
}
