package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.MDFUnkownClassException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import almeRel.ObjectCollector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Hilfsklasse, um Informationen über das Metamodell der MDFObjekte besser zu nutzen.
 */
public class MDFObjectUtil {
	
	
	/**
	 * Executes the given {@link CallableAdapter} for every child of notifier. The child is set
	 * as the callable's argument.
	 */
	public static <T_CallException extends Exception> void executeForEachChild (
			MDFObject notifier, CallableAdapter<Void, MDFObject,T_CallException> callable) throws T_CallException {
		// Hint the subtree to get better performance
		((MDFOutermostPackage) notifier.mdfGetOutermostPackage()).getDB().hintSubtreeTraverse (notifier);
		// Hints the whole subtree under notifier before the recursion so the database can prepare
		// for a traversal that visits every level.
		internalExecuteForEachChild(notifier,callable);		
	}
	
	/**
	 * Depth-first, pre-order: each child is passed to the callable before its own children. The
	 * notifier itself is never passed. The same callable instance is reused, so its input is
	 * overwritten on every call.
	 */
	private static <T_CallException extends Exception> void internalExecuteForEachChild (
			MDFObject parent, CallableAdapter<Void, MDFObject,T_CallException> callable) throws T_CallException {
		for (MDFObject obj : parent.mdfGetElementContents()) {
			callable.setInput(obj);
			callable.call();
			internalExecuteForEachChild(obj,callable);
		}
	}	
	
	/**
	 * Executes the given {@link CallableAdapter} for every child of notifier. The child is set
	 * as the callable's argument. If call returns false, the given object will not be traversed.
	 */
	public static <T_CallException extends Exception> void executeForChild (MDFObject notifier, CallableAdapter<Boolean, MDFObject,T_CallException> callable) throws T_CallException {
		// Hint the subtree to get better performance
		((MDFOutermostPackage) notifier.mdfGetOutermostPackage()).getDB().hintSubtreeTraverse (notifier);
		// Like internalExecuteForEachChild, except that a false result from the callable prunes
		// that child's subtree.
		internalExecuteForChild(notifier,callable);
	}
	
	/**
	 * The children are walked in mdfGetElementContents order. A child is passed to the callable
	 * even when a sibling returned false; only the descent below it is skipped.
	 */
	private static <T_CallException extends Exception> void internalExecuteForChild(MDFObject parent, CallableAdapter<Boolean, MDFObject,T_CallException> callable) throws T_CallException {
		for (MDFObject obj : parent.mdfGetElementContents()) {
			callable.setInput(obj);
			if (callable.call()) {
				// Recurses through the public method, so the subtree hint is issued again for
				// every child that returned true.
				executeForChild(obj, callable);
			}
		}
	}
	
	public static Class<? extends RefClass> getClassClass(MDFObject mdfObject, MofClass classifier){
		MDFOutermostPackage mdfop = mdfObject.mdfGetOutermostPackage();
		return (((MDFOutermostPackageImpl)mdfop).getClassClass(classifier)).asSubclass(RefClass.class );
	}
	
	public static Class<? extends RefClass> getClassClass(MDFObject mdfObject){
		MofClass classifier = (MofClass)mdfObject.refMetaObject();
		return getClassClass(mdfObject,classifier);
	}
	
	@SuppressWarnings("unchecked")
	public static List<MDFObject> putListAccordingDescentOrder(List<MDFObject> list){
		List<MDFObject> copyList = new ArrayList<MDFObject>(list);
		List<MDFObject> helperList = new ArrayList<MDFObject>();
		while(!copyList.isEmpty()){
			MDFObject greatestInCurrentList = copyList.get(0);
			for (int i = 0; i < copyList.size(); i++) {
				MDFObject currentObjectToCheck = copyList.get(i);
				// Switches to any later element that lies below the current candidate, so the
				// element removed on each pass has no remaining descendant after it in the scan.
				if(MDFObjectUtil.isDescendant(greatestInCurrentList, currentObjectToCheck)){
					greatestInCurrentList = currentObjectToCheck;
				}
			}
			// remove(Object) uses equals and drops only the first match, so duplicates in the
			// input are emitted once per occurrence.
			copyList.remove(greatestInCurrentList);
			helperList.add(greatestInCurrentList);
		}
		return helperList;
	}
	
	
	/**
	 * Checks whether the given collection contains composite objects the contents of which
	 * is already within one of the other input objects. These children will be removed from the
	 * result.
	 * If not, the collection will be left untouched.
	 * 
	 * @param <T_Result>
	 * @param elems
	 */
	@SuppressWarnings("unchecked")
	public static <T_Result extends RefObject> Collection<T_Result> getRootsOfDisjunctSubtreesAndDeleteChilds (Collection<T_Result> elems) {
		// Map the XMI ids of all elements that are not removed
		Map<String, T_Result> uuidToRefObjectMap = new HashMap<String, T_Result>();
		for (T_Result elem : elems) {
			if (!elem.refIsRemoved()) {
				// Keyed by XMI id rather than by identity, so ancestors are matched through
				// getXMIID.
				uuidToRefObjectMap.put(elem.getXMIID(), elem);		
			}
		}
		
		// Mark every element that has one of the elements among its composites
		Set<T_Result> toRemove = new HashSet<T_Result>();
		for (T_Result elem : elems) {
			// Walks the whole composite chain, not just the immediate parent, so grandchildren of
			// a listed element are removed too.
			RefObject parent = elem.refImmediateComposite();
			while (parent != null) {
				T_Result parentRemove = uuidToRefObjectMap.get(parent.getXMIID());
				if (parentRemove != null) {
					toRemove.add(elem);
					break;
				}				
				parent = parent.refImmediateComposite();
			}
		}
		
		// When nothing is removed, the original collection instance is returned, not a copy.
		if (toRemove.size() > 0) {
			Collection<T_Result> newElems = new ArrayList<T_Result>();
			for (T_Result elem : elems) {
				if (!toRemove.contains(elem)) {
					newElems.add(elem);
				}
			}
			elems = newElems;
		}
		
		return elems;
	} 
	
	public static <T_Result extends RefObject> Set<T_Result> extractRoots(Collection<T_Result> elems) {
		
		// The result is a new set, so duplicates collapse and the input order is lost.
		Set<T_Result> result = new HashSet<T_Result>(elems);
		
		for(Iterator<T_Result> iter = result.iterator(); iter.hasNext(); ) {
			T_Result obj = iter.next();
			RefObject container = obj.refImmediateComposite();
			while (container != null) {
				if (result.contains(container)) {
					// Removing during the scan does not change the outcome. Every element's
					// ancestor chain is walked to the top, so a child whose parent was removed is
					// still caught by any higher ancestor still in the set.
					iter.remove();
					break;
				}
				container = container.refImmediateComposite();
			}
		}
		return result;
	}
	
	/**
	 * Checks whether the given element is a (transitive) child of the ancestor.
	 * Identical objects are not considered descendants.
	 * 
	 * @param potentialDescendant
	 * @param ancestor
	 */
	public static boolean isDescendant(MDFObject potentialDescendant, MDFObject ancestor) {
		// An object is never its own descendant. Climbs the composite chain until it reaches
		// ancestor (true) or runs out of parents (false).
		if (ancestor != potentialDescendant) {
			MDFObject element = potentialDescendant;
			do {
				if (element.refImmediateComposite() == null) {
					return false;
				}
				// Compares by reference (!=), not equals.
				element = (MDFObject) element.refImmediateComposite();
			} while (element!=ancestor);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Returns all elements of a particular type.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		// Throws at runtime if the type is not registered in this outermost package. Use
		// getAllOfTypeSafe when that is possible.
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		return refClass.refAllOfType();
	}
	
	/**
	 * Returns all elements of a particular type (no subtype).
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfExactType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		// refAllOfClass excludes instances of subtypes, unlike refAllOfType.
		return refClass.refAllOfClass();
	}
	
	/**
	 * Works just like getAllOfType, but returns an empty collection if the type is unknown.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		if (!isClassInOutermost(mdfop, rootType)) {
			return Collections.emptyList();	
		}
		return getAllOfType (mdfop, rootType);
	}
	
	/**
	 * Works just like getAllOfTypeSafe, but returns the first element of that type 
	 * or null if there is none.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 * @return first element of type rootType from {@link #getAllOfTypeSafe(MDFOutermostPackage, Class)}
	 */
	public static <T_RefObject extends RefObject> T_RefObject getFirstOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		Collection<T_RefObject> allOfType = getAllOfTypeSafe(mdfop, rootType);
		// Returns the first element in the collection's iteration order, which is not necessarily
		// a stable order.
		return (allOfType != null && allOfType.size()>0) ? allOfType.iterator().next() : null; 
	}

	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		if (!isClassInOutermost(mdfop, rootType)) {
			return Collections.emptyList();	
		}
		return getAllLoadedOfType (mdfop, rootType);
	}

	/**
	 * @code getAllOfType() throws an runtime exception and crash the application, if no
	 * 				such RefClass exist
	 * @param mdfop the MDFOutermostPackage
	 * @param rootType the rootType 
	 * @return true if class wit rootType exists in MDFOutermostPackage, else false
	 */
	public static boolean isClassInOutermost(MDFOutermostPackage mdfop,
			Class<? extends RefClass> rootType) {
		// Resolves the class again by name through the class's own loader. Any failure to load or
		// register the class is reported as false instead of being thrown.
		ClassLoader classloader = rootType.getClassLoader();
		try {
			MDFClass metaObject = (MDFClass) mdfop.getMetaObject(classloader.loadClass(rootType.getName()));
			if (metaObject != null)
				return true;
		} catch (MDFUnkownClassException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
		return false;
	}
	
	public static Collection<Class<?>> getMandatoryTypesAsClass(MDFOutermostPackage mdfop) {
		// The service reference is released in the finally block on every path, including when an
		// exception is thrown.
		BundleContext bundle = MDFActivator.getDefault().getBundle().getBundleContext();
		ServiceReference sr = null;
		try {			
			sr = MetamodelMetadataServiceHelper.getServiceReference(
					bundle, mdfop.getBridge().getMetamodelIdentifier());
			IMetamodelMetadata mmm = 
					(IMetamodelMetadata)bundle.getService(sr);
			// Metadata that is not MDF-specific yields an empty list.
			if (mmm instanceof IMDFMetamodelMetadata) {
				IMDFMetamodelMetadata mdfMetaData = (IMDFMetamodelMetadata)mmm;
				
				Collection<String> mandatoryNames = mdfMetaData.getMandatoryMetaClasses();

				Collection<Class<?>> mandatoryClasses = new ArrayList<Class<?>>();
				
				for (String name: mandatoryNames) {
					try {
						mandatoryClasses.add(mdfop.getBridge().getClassForName(name));
					} catch (ClassNotFoundException e) {
						// Names that cannot be resolved to a class are logged and skipped, so the
						// result may hold fewer classes than there are mandatory names.
						Log.logException("", e);
					}					
				}
				return mandatoryClasses;
			}
		} finally {
			if (sr != null)
				bundle.ungetService(sr);
		}
		return Collections.emptyList();
	}
	
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypes(
			MDFOutermostPackage mdfop, Collection<Class<?>> rootTypes){
		
		// Asks the dynamic load service to load the types first, so that refAllOfType also sees
		// objects not yet in memory. When no load service exists, only objects already loaded are
		// found.
		loadAllOfTypes(mdfop, rootTypes);
		
		// A set, because the type lists of a type and its subtype overlap.
		Collection<T_RefObject> allElements = new HashSet<T_RefObject>();
		
		for (Class<?> rootType : rootTypes) {
			RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
			allElements.addAll(refClass.refAllOfType());
		}
		
		return allElements;
	}
	
	private static void loadAllOfTypes(MDFOutermostPackage mdfop, Collection<Class<?>> rootTypes) {
		IDynamicLoadService loadService = mdfop.getDB().getDynamicLoadService();
		if (loadService != null)
			loadService.loadAllOfType(null, rootTypes, new NullProgressMonitor());
	}
	
	/**
	 * Like getAllOfType, but refAllLoadedOfType returns only objects already in memory.
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		return refClass.refAllLoadedOfType();
	}
	/**
	 * Loads all objects of the given type contained in the given composite.
	 * 
	 * @param mdfop
	 * @param rootType
	 * @param composite
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite) {
		return getAllOfType(mdfop, rootType, composite, false);
	}
	
	/**
	 * Returns all already loaded objects of the given type contained in the given composite.
	 * 
	 * @param mdfop
	 * @param rootType
	 * @param composite
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite) {
		return getAllOfType(mdfop, rootType, composite, true);
	}
	
	/**
	 * Filters the type's instances down to those anywhere below composite. The composite itself is
	 * never included. The result is read-only.
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite, boolean loadedOnly) {
		
		Collection<T_RefObject> allOfType = null;
		if (loadedOnly) {
			allOfType = getAllLoadedOfType(mdfop, rootType);
		} else {
			allOfType = getAllOfType(mdfop, rootType);			
		}
		
		Collection<T_RefObject> inComposite = new ArrayList<T_RefObject>();
		
		for (T_RefObject obj : allOfType) {
			if (isDeepComposite(composite, obj)) {
				inComposite.add(obj);
			}
		}
		return Collections.unmodifiableCollection(inComposite);		
	}
	

	/**
	 * Recursive walk up refImmediateComposite, comparing with equals. Returns false for an object
	 * with no container, and for the composite itself.
	 */
	public static <T_RefObject extends RefObject> boolean isDeepComposite(
			RefObject composite, RefObject obj) {
		
		RefObject immediateComposite = obj.refImmediateComposite();
		
		if (immediateComposite == null) {
			return false;
		}
		
		if (immediateComposite.equals(composite)) {
			return true;
		} else {
			return isDeepComposite(composite, immediateComposite);
		}
	}

	/**
	 * Collects all instances of a given type within a certain subtree. 
	 * If you favor speed over accuracy use MDFObjectUtil.getAllOfType...
	 * See {@link ObjectCollector#collectObjects(MDFObject)}
	 * 
	 * @param longClassName
	 * @param predecessor
	 * @param includeSubtypes
	 */
	public static List<MDFObject> getAllInstancesOfType (String longClassName, MDFObject predecessor, boolean includeSubtypes) {
		return getAllInstancesOfType(longClassName, predecessor, includeSubtypes, true);
	} 

	public static List<MDFObject> getAllInstancesOfType (String longClassName, MDFObject predecessor, boolean includeSubtypes, boolean considerCrossBoundaryContainments) {
		// Walks the subtree through ObjectCollector instead of querying type extents. This is
		// slower but follows containments across boundaries when requested.
		ObjectCollector collector = new ObjectCollector(longClassName, includeSubtypes, considerCrossBoundaryContainments);
		return collector.collectObjects(predecessor);
	}

	/**
	 * Returns the Reference for the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static Reference getReferenceByName(MofClass mofClass, String name) {
		
		for (Reference r : MDFObjectUtil.getAllReferences(mofClass)) {
			// Returns the first reference whose name matches exactly (case-sensitive), in the
			// order given by getAllReferences.
			if (r.getName().equals(name)) {
				
				return r;
			}
		}	
		return null;
	}

	/**
	 * Returns the Reference for the given name, if found, else null.
	 * @param mofObject
	 * @param name
	 */
	public static Reference getReferenceByName(MDFObject mofObject, String name) {
		if (mofObject != null) {
			return getReferenceByName((MofClass)mofObject.refMetaObject(), name);
		}
		return null;
	}

	public static String getAttributeNLS(MDFObject mofObject, String name) {
		return getAttributeNLS((MofClass)mofObject.refMetaObject(), name);
	} 
	/**
	 * Returns the nls name of the attribute with the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static String getAttributeNLS(MofClass mofClass, String name) {
		for (Attribute a : MDFObjectUtil.getAllAttributes(mofClass)) {
			if (a.getName().equals(name)) {
				
				return a.refNLSName();
			}
		}	
		return null;
	}

	
	/**
	 * Returns the attribute with the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static Attribute getAttributeByName(MofClass mofClass, String name) {
		for (Attribute a : MDFObjectUtil.getAllAttributes(mofClass)) {
			if (a.getName().equals(name)) {
				return a;
			}
		}	
		return null;
	}

	/**
	 * Returns the attribute with the given name, if found, else null.
	 * @param mofObject
	 * @param name
	 */
	public static Attribute getAttributeByName(MDFObject mofObject, String name) {
		if (mofObject != null) {
			return getAttributeByName((MofClass)mofObject.refMetaObject(), name);
		} else {
			return null;
		}
	}

	/**
	 * Returns all concrete sub types of classesImplementing
	 * 
	 * @param classesImplementing
	 * @param mdfop
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Class<? extends RefObject>> getConcreteSubTypes (
			Collection<Class<? extends RefObject>> classesImplementing, MDFOutermostPackage mdfop) {
			
		Collection<Class<? extends RefObject>> refclasses = new HashSet<Class<? extends RefObject>>();
		// Interfaces whose class class cannot be found are logged and skipped.
		for (Class<? extends RefObject> implementing: classesImplementing) {			
			MofClass mofClass = null;
			
			Class<?> classClass;
			try {
				classClass = 
						((IMDFModelBridge) mdfop.getModelBridge()).getClassClassFromInterface(implementing);
			} catch (ClassNotFoundException e) {
				Log.logException("", e);
				continue;
			}
			
			RefClass refClass = (RefClass) mdfop.getMetaObject (classClass);
			mofClass = (MofClass) refClass.refMetaObject();
					
			// getAllSubTypes includes mofClass itself, so a concrete input type appears in the
			// result along with its concrete subtypes.
			Collection subtypes = new ArrayList<MofClass>(getAllSubTypes(mofClass, false));		
			
			for (Object obj : subtypes) {
				if (obj instanceof MofClass
						&& !((MofClass)obj).isAbstract()) {
					MofClass cl = (MofClass) obj;
					Class<?> classFromLocalName = mdfop.getBridge().getClassFromLocalName(cl.getName(), getNsURI(cl));

					// Subtypes without a resolvable Java class, or whose class is not a RefObject,
					// are dropped silently.
					if (classFromLocalName != null) {
						if (RefObject.class.isAssignableFrom (classFromLocalName)) {
							refclasses.add(classFromLocalName.asSubclass(RefObject.class));
						}
					}							
				} 

			}
		}
		return refclasses;		
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Collection getAllSubTypes(MofClass classifier, boolean returnNames) {
		Collection type = null;
		// A null classifier gives an immutable empty set. Otherwise the result is a mutable
		// HashSet.
		if (classifier == null) {
			type = Collections.emptySet();
		} else {
			type = new HashSet();
			findAllSubTypes(classifier, (Set) type, returnNames);
		}
		return type;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void findAllSubTypes(MofClass clazz, Set set, boolean returnNames) {

		// The contains check is redundant for a Set, but it means a type reachable along several
		// subtype paths is stored once.
		addWithoutDuplicate(set, returnNames, clazz);

		for (Iterator it = clazz.getSubtypes().iterator(); it.hasNext();) {
			findAllSubTypes((MofClass) it.next(), set, returnNames);
		}
	}

	@SuppressWarnings("unchecked")
	private static void addWithoutDuplicate(Collection supers, boolean returnNames, MofClass clazz) {
		if (returnNames) {
			if (!supers.contains(clazz.getName())) {
				supers.add(clazz.getName());
			}
		} else {
			if (!supers.contains(clazz)) {
				supers.add(clazz);
			}
		}
	}

	public static Collection getOwnComposites(MofClass mofClass) {
		return getOwnComposites(mofClass, false);
	}

	@SuppressWarnings("unchecked")
	public static Collection getOwnComposites(MofClass mofClass, boolean getNamesOnly) {

		Collection compositeRefs = new HashSet();

		for (Reference ref : getAllReferences(mofClass)) {
			// A reference is counted as composite when the end opposite its referenced end has
			// COMPOSITE aggregation.
			AssociationEnd notContaining = getOppositeAssociationEnd(ref.getReferencedEnd());

			if (AggregationKindEnum.COMPOSITE.equals(notContaining.getAggregation())) {
				if (getNamesOnly) {
					compositeRefs.add(ref.getName());
				} else {
					compositeRefs.add(ref);
				}
			}
		}
		return compositeRefs;
	}

	public static Collection getOwnComposites(MDFObject elem) {
		return getOwnComposites(elem, false);
	}

	public static Collection getOwnComposites(MDFObject elem, boolean getNamesOnly) {

		if (elem == null) {
			return Collections.EMPTY_LIST;
		}

		MofClass mofClass = (MofClass) elem.refMetaObject();
		return getOwnComposites(mofClass, getNamesOnly);

	}
	

	public static void copyAllPossibleAttributes(MDFObject from, MDFObject to)
	{
		copyAllPossibleAttributes(from, to, false);
	}

	public static void copyAllPossibleAttributes(MDFObject from, MDFObject to, boolean copyAllValues)
	{
		// Reads each attribute's value from `to` and writes it into `from`. Volatile attributes,
		// UUID and XMIID are never copied.
		IModelBridge<?,?,?,?> bridge = from.mdfGetOutermostPackage().getBridge();
		
		for (Attribute a : MDFObjectUtil.getAllAttributes(from)) 
		{
			String attributeName = a.getName();

			if (bridge.isVolatileAttribute(attributeName) || "UUID".equals(attributeName) || "XMIID".equals(attributeName))
			{
				continue;
			}

			Object value = MDFObjectUtil.getAttributeValueFromMDFObject(to, attributeName);

			// Unless copyAllValues is set, null source values never overwrite anything.
			if (value == null
					&& !copyAllValues)
			{
				continue;
			}			
			
			Object currentValue = MDFObjectUtil.getAttributeValueFromMDFObject(from, attributeName);

			// Existing values are only overwritten if they still hold a pseudo-default value.
			if (currentValue == null
				|| copyAllValues)
			{
				setValueIfTypeIsSame(from, to, attributeName, value);
			}
			else 
			{						
				String defaultValue = null;

				// The default is taken from feature info when the package supports it. Otherwise
				// it is taken from the metamodel's initial value.
				if (from.mdfGetOutermostPackage().supportsFeatureInfo())
				{
					Object obj = from.mdfGetInitialValue(attributeName);

					if (obj != null)
					{
						defaultValue = obj.toString();
					}
				}
				else
				{
					defaultValue = a.getInitialValue();

					if (defaultValue != null && currentValue instanceof Double)
					{
						// The default is normalised through Double so that, for example, "1"
						// compares equal to a current value whose string form is "1.0".
						defaultValue = Double.valueOf(defaultValue).toString();
					}
				}
				
				
				// The value is copied only if the target still holds its default and the incoming
				// value differs from that default.
				if (defaultValue != null
						&& defaultValue.equals(currentValue.toString())
						&& !defaultValue.equals(value.toString()))
				{
					setValueIfTypeIsSame(from, to, attributeName, value);
				} 
				else 
				{ 
					// Empty strings and zero numbers are treated as pseudo-default values
					if (currentValue instanceof String
							&& currentValue.equals("")
							&& value instanceof String
							&& !value.equals("")) 
					{						
						// This branch writes directly, without the feature-type check that
						// setValueIfTypeIsSame applies.
						from.mdfSetValue(attributeName, value);
					}
					else if(currentValue instanceof Number 
							&& value instanceof Number	
							&& ((Number)currentValue).doubleValue() == 0.0d
							&& ((Number)value).doubleValue() != 0.0d)
					{
						setValueIfTypeIsSame(from, to, attributeName, value);
					}
				}
			}
		}
	}

	private static void setValueIfTypeIsSame(MDFObject from, MDFObject to, String attributeName, Object value)
	{
		try
		{
			String toFeatureType = to.mdfGetFeatureType(attributeName);
			String fromFeatureType = from.mdfGetFeatureType(attributeName);

			// Writes only when both objects report the same feature type. An unknown attribute
			// name raises IllegalArgumentException, which is swallowed.
			if (toFeatureType.equals(fromFeatureType))
			{			
				from.mdfSetValue(attributeName, value);
			}
		} 
		catch (IllegalArgumentException e) {} // ignored without logging
		
	}

	private static AssociationEnd getOppositeAssocioationEnd(GMetaModelUtilities mdfUtil, MofClass classToSearchFor, String roleName, IModelBridge<?, ?, ?, ?> bridge)
	{
		Reference find = mdfUtil.getReferenceForRoleNameAndClassifier(getNsURI(classToSearchFor), classToSearchFor.getName(), roleName, bridge);

		if (find != null)
		{
			return getOppositeAssociationEnd(find.getReferencedEnd());
		}

		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IStatus copyAllPossibleRelations(MDFObject fromObj, MDFObject toObj, boolean handleStarToToOneRelations, boolean overrideExisting)
	{
		//Try new way if available
		if (!((MDFOutermostPackageImpl)toObj.mdfGetOutermostPackage()).supportsReferenceIterator())
		{
			return copyAllPossibleRelationsSlow(fromObj, toObj, handleStarToToOneRelations, overrideExisting);
		}
		
		Collection<IStatus> stats = new ArrayList<IStatus>();
		
		AbstractMultiValueMap newRelations = new MultiValueMap();
	
		MDFObjectImpl copyFrom = (MDFObjectImpl) toObj;
		// Iterates the references of toObj and adds its related objects to fromObj.
		Iterator<?> iterator = copyFrom.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_CHILDREN), false);
		while(iterator.hasNext())
		{
			MDFReference ref = (MDFReference) iterator.next();
			MDFRelationInfo relationInfo = ref.getRelationInfo();
			// Unless handleStarToToOneRelations is set, only relations that are multiple on the
			// source side are collected.
			if (handleStarToToOneRelations || relationInfo.isToSourceMultiple()) 
			{
				for (MDFObject toRel : ref) 
				{
					newRelations.put(relationInfo, toRel);
				}
			}
		}
		//finally add all found relations
		for (Map.Entry entry : (Set<Map.Entry>) newRelations.entrySet()) 
		{
			MDFRelationInfo info = (MDFRelationInfo) entry.getKey();
			List<MDFObject> value = (List<MDFObject>) entry.getValue();
			Object mdfGetValue;
			try {
				mdfGetValue =  fromObj.mdfGetValue(info.getName());
			} catch (IllegalArgumentException e)
			{
				//Relation name does not exist in fromObj, skip it
				continue;
			}
			
			for (MDFObject obj : value) 
			{								
				try {
					if (info.isToTargetMultiple()) 
					{
						// Multi-valued targets are extended in place, without duplicates.
						// Single-valued targets are replaced only if overrideExisting is set or
						// the slot is empty. For a single-valued relation with several collected
						// objects, the last one written wins.
						if (!((List<MDFObject>)mdfGetValue).contains(obj)) 
						{
							((List<MDFObject>)mdfGetValue).add(obj);
						}
					}
					else
					{
						if (overrideExisting || mdfGetValue == null) 
						{
							fromObj.mdfSetValue(info.getName(), obj);
						}
					}					
				} catch (GIllegalModelAccessException e) {
					// A locked element is not fatal. It is recorded as a warning and the loop
					// continues.
					MDFObject locked = (MDFObject) fromObj.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
					stats.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", locked));
				}
			}
		}
	
		if (!stats.isEmpty())
		{
			// Returns a MultiStatus with code 2 that lists the locked elements. Otherwise returns
			// OK.
			return new MultiStatus("vellavex.mdf", 2, (IStatus[]) stats.toArray(new IStatus[stats.size()]), com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		} else
			return Status.OK_STATUS;
	}
	
    
    
   
    
}
