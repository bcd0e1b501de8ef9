/*
 * Abstract base for MOF namespaces. Its contents and importers are list features, and every lookup
 * is a linear scan of the contents with the static find, which compares names with equals.
 * lookupElement and nameIsValid look only at the direct contents. resolveQualifiedName repeats
 * find one level per name, and findElementsByType filters with ofType. find and ofType are
 * package-visible statics that work on any collection of model elements.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.NameNotFoundException;
import javax.jmi.model.NameNotResolvedException;
import javax.jmi.model.Namespace;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Namespace: its contents are the composite parts; lookups go by name.
 */
public abstract class MOFNamespaceImpl extends MOFModelElementImpl implements Namespace
{
	public MOFNamespaceImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public List getContents()
	{
		return getList(MOFFeature.CONTENTS);
	}

	public Collection<Import> getImporter()
	{
		return getList(MOFFeature.IMPORTER);
	}

	public ModelElement lookupElement(String name) throws NameNotFoundException
	{
		// Searches only the direct contents and never descends into nested namespaces.
		ModelElement element = find(getContents(), name);
		if (element == null)
			throw new NameNotFoundException(name);
		return element;
	}

	/**
	 * Returns the first element whose name equals name, or null. When names repeat, the earlier
	 * element wins. On a non-empty collection a null name throws NullPointerException, and an
	 * element that is not a ModelElement throws ClassCastException.
	 */
	static ModelElement find(Collection elements, String name)
	{
		for (Object o : elements) {
			if (name.equals(((ModelElement) o).getName()))
				return (ModelElement) o;
		}
		return null;
	}

	/**
	 * Walks the names down through nested namespaces, starting in this one.
	 */
	public ModelElement resolveQualifiedName(List qualifiedName) throws NameNotResolvedException
	{
		// Example with the path [A, B]: A is found in this namespace's contents, then B in A's
		// contents. An empty path returns this namespace itself.
		ModelElement current = this;
		for (int i = 0; i < qualifiedName.size(); i++) {
			// A non-namespace in the middle of the path yields null, so it fails the same way as a
			// missing name.
			ModelElement next = current instanceof MOFNamespaceImpl ? find(((MOFNamespaceImpl) current).getContents(), (String) qualifiedName.get(i)) : null;
			// The exception carries the unresolved rest of the path. Failing at index 1 of [A, B,
			// C] reports [B, C].
			if (next == null)
				throw new NameNotResolvedException("NotFound", qualifiedName.subList(i, qualifiedName.size()));
			current = next;
		}
		return current;
	}

	public List findElementsByType(MofClass ofType, boolean includeSubtypes)
	{
		return ofType(getContents(), ofType, includeSubtypes);
	}

	/**
	 * The elements whose MOF metaclass is the one named like ofType; with includeSubtypes also
	 * those of its subclasses.
	 */
	static List ofType(Collection elements, MofClass ofType, boolean includeSubtypes)
	{
		List result = new ArrayList();
		// The metaclass is matched by name, not by identity, so any MofClass named like a MOF
		// metaclass selects that interface. An unknown name gives null, and then the result is
		// empty.
		Class type = MOFModelPackageImpl.getInterfaceForMofName(ofType.getName());
		for (Object o : elements) {
			// With includeSubtypes the test is isInstance on the interface. Otherwise the
			// element's own mdfGetInterfaceClass must equal it exactly, which casts every element
			// to MOFModelElementImpl.
			if (type != null && (includeSubtypes ? type.isInstance(o) : ((MOFModelElementImpl) o).mdfGetInterfaceClass() == type))
				result.add(o);
		}
		return result;
	}

	public boolean nameIsValid(String proposedName)
	{
		// A name is valid exactly when no direct content already carries it. Nested namespaces are
		// not checked.
		return find(getContents(), proposedName) == null;
	}

	public Class mdfGetInterfaceClass()
	{
		return Namespace.class;
	}
}
