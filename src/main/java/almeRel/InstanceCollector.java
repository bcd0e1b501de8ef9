/*
 * Gathers model objects in two levels. For each type class in order, every object that
 * MDFObjectUtil returns for that type in the outermost package is taken as a type instance. Then
 * every elementClass object returned for that type instance is run through the optional filter
 * extension and kept or dropped. The first two constructors both end in the four-argument one, and
 * a single type class is wrapped in a one-element list.
 */
package almeRel;

import vellavex.mdf.util.filter.IFilterExtension;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class  InstanceCollector {
	private MDFOutermostPackage _outermostPackage;
	/**
	 * The outer loop of getAllInstances iterates this collection, so a null collection makes that
	 * method throw a NullPointerException.
	 */
	private Collection<Class<? extends RefClass>> typeClasses;
	protected Class<? extends RefClass> elementClass;
	/**
	 * When null, filter passes every instance through, so every element is kept.
	 */
	private IFilterExtension filterExtension = null;

	public InstanceCollector(final MDFOutermostPackage omp, final Class<? extends RefClass> typeClass,
			final Class<? extends RefClass> elementClass) {
		// Passes no filter extension, so getAllInstances keeps every element found.
		this(omp, typeClass, elementClass, null);
	}

	public InstanceCollector(final MDFOutermostPackage omp, final Class<? extends RefClass> typeClass,
			final Class<? extends RefClass> elementClass, final IFilterExtension filterExtension) {
		this(omp, toCollection(typeClass), elementClass, filterExtension);
	}

	public InstanceCollector(final MDFOutermostPackage omp, final Collection<Class<? extends RefClass>> typeClasses, final Class<? extends RefClass> elementClass,
		final IFilterExtension filterExtension
	) {
		_outermostPackage = omp;
		this.typeClasses = typeClasses;
		this.elementClass = elementClass;
		this.filterExtension = filterExtension;
	}
	
	/**
	 * Wraps one type class in a new mutable one-element list; a null argument gives a list holding
	 * null, which the outer loop then passes to MDFObjectUtil.
	 */
	private static Collection<Class<? extends RefClass>> toCollection(final Class<? extends RefClass> typeClass) {
		final Collection<Class<? extends RefClass>> result = new ArrayList<>();
		result.add(typeClass);
		return result;
	}

	/**
	 * Results are ordered by type class, then type instance, then element; nothing removes
	 * duplicates, so an element returned under two type instances is added twice.
	 */
	public List<MDFObject> getAllInstances() {
		// @formatter:off
		final List<MDFObject> instances = new ArrayList<MDFObject>();
		for (Class<? extends RefClass> typeClass : typeClasses) {
			for (Iterator j = MDFObjectUtil.getAllLoadedOfTypeSafe(_outermostPackage, typeClass).iterator(); j.hasNext();) {
				final RefObject typeInstance = (RefObject) j.next();
				// The type instance is passed as the third argument, so the element lookup is done
				// per type instance.
				for (Iterator k = MDFObjectUtil.getAllLoadedOfType(_outermostPackage, elementClass, typeInstance).iterator(); k.hasNext();) {
					final RefObject refObject = (RefObject) k.next();
					// Assumes every returned object is an MDFObject; anything else throws
					// ClassCastException.
					final MDFObject instance = (MDFObject) refObject;
					// the filter only decides whether the instance is kept
					if(filter(instance) == null) continue;
					instances.add(instance);
				}
			}
		}
		// @formatter:on
		return instances;
	}
	
	/**
	 * Returns the instance itself when no extension is set, otherwise the extension's result cast
	 * to MDFObject, called with a null second argument; only null matters to the caller, which
	 * adds the original instance.
	 */
	private MDFObject filter(final MDFObject instance) {
		if (filterExtension == null)
			return instance;
		return (MDFObject) filterExtension.filter(instance, null);
	}

}
