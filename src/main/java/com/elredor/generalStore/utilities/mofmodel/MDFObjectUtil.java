package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * util class for MDFObject, access to metamodel information
 * 
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class MDFObjectUtil {

    

    /**
     * key built from the XMI id and the UUID of an object
     */
    static class ElementKey {

        private String uuid;
        private String xmiId;

        public ElementKey(MDFObject mdfObject) {
            this.xmiId = mdfObject.mdfGenXmiId();
            this.uuid = mdfObject.getUUID();
        }
    }

    public static final class ClassifierNameObjectCreator implements
            IMDFObjectCreatorReplaceClassifier<String> {

        public MDFObject createByName(MDFOutermostPackage outermostPackage, String classifierName) throws GModelBridgeException {
            IModelBridge modelBridge = outermostPackage.getBridge();
            return modelBridge.createMDFObjectByName(classifierName);
        }

        @Override
        public MDFObject create(MDFOutermostPackage outermostPackage,
                String classifiersName) throws GModelBridgeException {
            return createByName(outermostPackage, classifiersName);
        }
    }
    
    public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
        MDFObject create(MDFOutermostPackage outermostPackage,
                T_Classification anyTypeInformation)
                throws GModelBridgeException;
    }

    /**
     * A listener that collects status information from refused actions
     * 
     */
    public interface IRefuseCopyActionListener extends
            IMDFRefusedActionListener {
        MultiStatus getStatus();
    }
    
    public interface IRelationConflictHandler {

        /**
         * Handle the case when the objects at both sides of a 1 to ? relation
         * are different.
         * 
         * @param objectAtTof1Side the object on the ? side
         * @param rolename the roleName on the side of the object
         * @param currentObjectAt1Side the current object on the 1 side
         * @param newObjectAt1Side the new object on the 1 side
         * @param objectToCopy the original object to be copied in the
         *            context of which the problem occured
         * @return an IStatus object that will be added to the status of the
         *         copy operation
         */
        IStatus handleConflictAtTo1Relation(MDFObject objectAtTof1Side,
                String rolename, MDFObject currentObjectAt1Side,
                MDFObject newObjectAt1Side, MDFObject objectToCopy);

    }
    
    
    public static final class ClassObjectCreator implements
            IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> {

        public MDFObject createObject(MDFOutermostPackage outermostPackage,
                Class<? extends MDFObject> uuidInformation)
                throws GModelBridgeException {
            try {
                return outermostPackage.create(uuidInformation);
            } catch (Exception e) {
                throw new GModelBridgeException(
                        "error while creating object to classifier "
                                + uuidInformation, e);
            }
        }

        @Override
        public MDFObject create(MDFOutermostPackage outermostPackage,
                Class<? extends MDFObject> classifiersName)
                throws GModelBridgeException {
            return createObject(outermostPackage, classifiersName);
        }
    }
    
    // Read once at class load from a system property; it is false unless the property is set to
    // "true".
    private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean
            .getBoolean("disableRequiresSharedLockTag");

    private static final int LOCALCACHESIZE = 4;

    private static int cacheCounter = 0;

    public static final String DEFAULT_BRANCH_NAME = "-";

    /**
     * Default revision string of a branch.
     */
    public static final String DEFAULT_BRANCH_REVISION = "0";

    private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";

    private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    // This format is shared and not thread safe; its time zone is set to UTC in the static block
    // below.
    private static DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss,S Z");

    // Wrapper classes of the primitive types, including Void, kept for type lookups.
    private static final Set<Class<?>> BOXING_TYPES = new HashSet<Class<?>>(
            Arrays.asList(new Class<?>[] { Byte.class, Short.class,
                    Integer.class, Long.class, Float.class, Double.class,
                    Boolean.class, Character.class, Void.class }));

    static {
        DATE_TIME_FORMATTER.setTimeZone(MDFObjectUtil.TIMEZONE_UTC);
    }

    /**
     * A common instance of an IMDFObjectCreatorReplaceClassifier that just
     * creates an object by the given interface class
     */
    public static final IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> INTERFACE_CLASS_MDF_OBJECT_CREATOR = new ClassObjectCreator();

    public static final IMDFObjectCreatorReplaceClassifier<String> CLASSIFIER_STRING_MDF_OBJECT_CREATOR = new ClassifierNameObjectCreator();

    /**
     * small ring cache of the last computed super type collections
     */
    @SuppressWarnings("unchecked")
    private static Pair<MofClass, Set<MofClass>>[] superTypeCollectionCache = new Pair[LOCALCACHESIZE];

    private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm");

    private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE2 = new SimpleDateFormat(
            "dd.MM.yyyy");

    public static final String CALENDAR_CACHE = "calendarCache";

    /**
     * revision incrementor that always returns revision "0"
     */
    private static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = new MDFObject.IRevisionIncrementor() {
        @Override
        public String incrementRevision(String revision) {
            return "0";
        }
    };
	
    
    // Null is returned for any element that is not a RefObject.
    public static String getClassifiersName(IM2MModelElement um2ModelElement) {
        if (um2ModelElement instanceof RefObject) {
            return ((RefObject) um2ModelElement).refGetType();
        }

        return null;
    }
    /**
     * from meta-attribute
     * 
     */
    public static Set<Attribute> getAllAttributes(MDFObject mdfObject) {
        Collection<MofClass> allTypes = MDFObjectUtil.getAllTypes(mdfObject);
        Set<Attribute> retVal = new HashSet<Attribute>();
        for (MofClass mofClass : allTypes) {
			for (Object modelElement : mofClass.getContents()) {
	            if (modelElement instanceof Attribute) {
	                Attribute attr = (Attribute) modelElement;
	                retVal.add(attr);
	            }
	        }
		}
        return retVal;
    }
    
	@SuppressWarnings("unchecked")
	public static Set<StructuralFeature> getAllFeatures(MDFObject mdfObject) {
		Collection<MofClass> allTypes = MDFObjectUtil
				.getAllTypes(mdfObject);
		Set<StructuralFeature> retVal = new HashSet<StructuralFeature>();
		for (MofClass mofClass : allTypes) {
			for (ModelElement modelElement : (List<ModelElement>) mofClass
					.getContents()) {
				if (modelElement instanceof StructuralFeature) {
					StructuralFeature attr = (StructuralFeature) modelElement;
					retVal.add(attr);
				}
			}
		}
		return retVal;
	}

    /**
     * returns only the attributes declared in this class, not those of its
     * super classes
     * 
     * @param c
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<Attribute> getAttributesOfThisClass(MofClass c) {
        List<Attribute> results = new ArrayList<Attribute>();
        // A null class gives an empty list, not null.
        if (c == null) {
            return results;
        }

        Collection<ModelElement> contents = c.getContents();
        for (ModelElement o : contents) {
            if (o instanceof Attribute) {
                Attribute a = (Attribute) o;
                results.add(a);
            }
        }
        return results;
    }
    
    /**
     * get all metaclasses that isTypeOf a given metaclass
     * 
     * @param m
     * @return
     */
    @SuppressWarnings("unchecked")
    public static final Set<MofClass> getTypeOfClasses(
            MofClass m) {
        Set<MofClass> retVal = new HashSet<MofClass>();

        // classes already visited
        Set<MofClass> isTypeOfClasses = new HashSet<MofClass>();

        LinkedList<MofClass> classesToCheck = new LinkedList<MofClass>();
        classesToCheck.add(m);

        while (classesToCheck.size() > 0) {
            MofClass current = classesToCheck.removeFirst();
            // Each class is handled once; the set breaks cycles and repeated supertypes in the
            // hierarchy.
            if (isTypeOfClasses.add(current)) {

                for (Object t : current.getTypedElements()) {
                    if (t instanceof AssociationEnd) {
                        AssociationEnd ae = (AssociationEnd) t;
                        AssociationEnd notThisEnd = null;
                        // Only the first end other than this one is taken, which assumes a binary
                        // association.
                        for (Object elem : ((Association) ae.getContainer())
                                .getContents()) {
                            if (elem instanceof AssociationEnd && elem != ae) {
                                notThisEnd = (AssociationEnd) elem;
                                break;
                            }
                        }
                        if (notThisEnd == null) {
                            
                            // no other end in the association
                            continue;
                        }
                        // Has the other end of the current role is a tag
                        // called "isTypeOf", we have found a element belongs it
                        // a type role
                        for (Tag tag : (List<Tag>) notThisEnd.getTag()) {
                            // Only the tag id is compared; any tag value is ignored, and a class
                            // is added once per matching tag but the set keeps it single.
                            if (("isTypeOf").equals(tag.getTagId())) {
                                Classifier c = notThisEnd.getType();
                                if (c instanceof MofClass) {
                                    retVal.add((MofClass) c);
                                }
                            }
                        }
                    }
                }
                // The walk goes breadth first up through the supertypes, so typed elements of
                // inherited classes are checked too.
                classesToCheck.addAll(current.getSupertypes());
            }
        }

        return retVal;
    }


    
    /**
     * get all references objects that are role according to the element
     * containing a "isTypeOf" tag
     * 
     * 
     * @param mdfObject
     */
    public static final Set<MDFObject> getTypeObjects(MDFObject mdfObject) {

        Set<MDFObject> retVal = new HashSet<MDFObject>();

        for (String typeOfRelationName : mdfObject
                .mdfGetTypeOfRelationNames()) {
            Object value = mdfObject.mdfGetValue(typeOfRelationName);
            if (value instanceof MDFObject) {
                retVal.add((MDFObject) value);
            } else if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (element instanceof MDFObject) {
                        retVal.add((MDFObject) element);
                    }
                }
            }
        }
        return retVal;

    }

    public static final Set<MDFObject> getInstancesOfTypeObjects(
            MDFObject mdfObject) {
        // Objects of the MOF metamodel package itself have no instance-of references, so an empty,
        // unmodifiable set is returned.
        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptySet();
        }
        Set<MDFObject> retVal = new HashSet<MDFObject>();

        // Get incoming type objects by following instanceof references.
        @SuppressWarnings("unchecked")
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(
                        MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            for (MDFObject referencedObject : reference) {
                // Removed objects still reachable through a reference are left out of the result.
                if (!referencedObject.mdfIsRemoved()) {
                    retVal.add(referencedObject);
                }
            }
        }

        return retVal;
    }

    @SuppressWarnings("unchecked")
    public static final Set<MDFObject> getInstancesOfRequiresCheckinAndTypeObjects(
            MDFObject mdfObject) {
        // The same early exit as getInstancesOfTypeObjects; the returned empty set is
        // unmodifiable.
        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptySet();
        }
        Set<MDFObject> retVal = new HashSet<MDFObject>();

        // Get incoming type objects by following instanceof references.
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(
                        MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            for (MDFObject referencedObject : reference) {
                if (!referencedObject.mdfIsRemoved()) {
                    retVal.add(referencedObject);
                }
            }
        }

        // objects at the other side of relations that require a checkin
        for (String relationName : ((MDFObjectImpl) mdfObject)
                .mdfGetOtherSideRequiresCheckinRelationNames()) {
            Object value = mdfObject.mdfGetValue(relationName);
            // A multi-valued relation arrives as a feature list wrapper whose members are added
            // one by one; any other value, including null, is added as it is.
            if (value instanceof MDFFeatureListWrapper) {
                for (MDFObject relatedObject : (Iterable<MDFObject>) (MDFFeatureListWrapper) value) {
                    retVal.add(relatedObject);
                }
            } else {
                retVal.add((MDFObject) value);
            }
        }

        return retVal;
    }

    /**
     * get the instances of roles that the current object 'plays'. Only those
     * objects are considered which are in different modelContainers.
     * 
     * 
     * @param mdfObject
     * @param masterVersionMDFObject
     * @return a map with a string of the name of the role that this type plays
     *         and a set of roles
     * 
     */
    public static final Map<String, Set<MDFObject>> getRoleNamesWithInstancesOfTypeObjects(
            MDFObject mdfObject, MDFObject masterVersionMDFObject) {

        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptyMap();
        }
        Map<String, Set<MDFObject>> retVal = new HashMap<String, Set<MDFObject>>();

        // Get incoming type objects by following instanceof references.
        @SuppressWarnings("unchecked")
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(EnumSet
                        .of(MDFReferenceIteratorKind.INSTANCE_OF));
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            Set<MDFObject> instancesToAdd = new HashSet<MDFObject>();
            boolean sameModelRangeReference = false;
            for (MDFObject referencedObject : reference) {

                int referencedObjectsContextType = referencedObject
                        .mdfGetMDFContainer().mdfGetContainerType();
                int objectsContextType = masterVersionMDFObject
                        .mdfGetMDFContainer().mdfGetContainerType();

                // Only referenced objects in a different container type and not in the same
                // context as the master version object are counted.
                if (referencedObjectsContextType != objectsContextType
                        && !MDFObjectUtil.isInSameContext(referencedObject,
                                masterVersionMDFObject)) {

                    // a reference that refers to objects in different context
                    if (!sameModelRangeReference) {
                        // first object that we have found for a reference
                        // to different context
                        retVal.put(reference.getRoleName(), instancesToAdd);
                        sameModelRangeReference = true;
                    }
                    // collect all objects pointed to by this
                    // reference
                    instancesToAdd.add(referencedObject);

                }

            }
        }
        return retVal;
    }
    
	/**
	 * get a list of the AssociationEnds of the associations to which the given
	 * class is related to.
	 * 
	 * @param mdfObject
	 * @return
	 */
	public static final Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(
			MDFObject mdfObject) {
		// Without a bridge the ends are computed from the metaclass; with one, the bridge's stored
		// result is used and the computation is only the fallback when it has none.
		IMDFModelBridge bridge = (IMDFModelBridge) mdfObject
				.mdfGetOutermostPackage().getBridge();

		if (bridge == null) {
			return getAssociationEnds((MofClass) mdfObject.refMetaObject());
		} else {
			Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = bridge
					.getMetamodelDependantStorage().getAssociationEnds(
							(MofClass) mdfObject.refMetaObject());

			if (associationEnds != null) {
				return associationEnds;
			} else {
				return getAssociationEnds((MofClass) mdfObject.refMetaObject());
			}
		}
	}

	/**
	 * get a list of the AssociationEnds of the associations to which the given
	 * class is related to.
	 * 
	 * @param c
	 * @return
	 */
	public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(
			MofClass c) {
		// A linked set keeps the discovery order: ends of the class itself come before those of
		// its supertypes.
		Collection<Pair<AssociationEnd, AssociationEnd>> ret = new LinkedHashSet<Pair<AssociationEnd, AssociationEnd>>();

		// Get the direct inheritance hierarchy
		Set<MofClass> visitedMofClasses = new HashSet<MofClass>();
		LinkedList<MofClass> mofClassesToVisit = new LinkedList<MofClass>();
		mofClassesToVisit.add(c);

		while (mofClassesToVisit.size() > 0) {
			MofClass currentElement = mofClassesToVisit.removeFirst();
			if (visitedMofClasses.add(currentElement)) {
				for (Object t : currentElement.getTypedElements()) {
					if (t instanceof AssociationEnd) {
						AssociationEnd ae = (AssociationEnd) t;

						for (Object elem : ((Association) ae
								.getContainer()).getContents()) {
							if (elem instanceof AssociationEnd && elem != ae) {
								ret.add(new Pair<AssociationEnd, AssociationEnd>(
										ae, (AssociationEnd) elem));
								// Only the first other end is paired, which assumes a binary
								// association.
								break; // Continue with the next typed
										// element.
							}
						}
					}
				}

				// Add all superclasses of the current class
				mofClassesToVisit.addAll(currentElement.getSupertypes());
			}
		}

		return ret;
	}
    
    /**
     * get all attributes from the class and its inherited classes.
     * <p>
     * 
     * @param c
     * @return all attributes from class and inherited classes, may be an empty
     *         Collection but never <code>null</code>
     */
    public static Set<Attribute> getAllAttributes(MofClass c) {
        return getAllAttributes(c, false);
    }
    /**
     * @param nameOnly if true, only the names of the attributes are collected
     */
    @SuppressWarnings("unchecked")
    public static Set getAllAttributes(MofClass c, boolean nameOnly) {
        Collection<MofClass> superClasses = getAllTypes(c);
        Set retVal = new HashSet();
        for (MofClass elem : superClasses) {
            for (Object t : (List<ModelElement>) elem
                    .getContents()) {
                if (t instanceof Attribute) {
                    addFeature((Feature) t, retVal, nameOnly);
                }
            }
        }
        return retVal;
    }
    
    public static List<Attribute> getProtectedAttributesOfThisClass(MofClass c) {

        List<Attribute> genralizationAttr = new ArrayList<Attribute>();
        for (Object o : c.getContents()) {
            if ((o instanceof Attribute)) {
                Attribute a = (Attribute) o;
                if (a.getVisibility()
                        .equals(VisibilityKindEnum.PROTECTED_VIS)) {
                    genralizationAttr.add(a);
                }
            }

        }
        return genralizationAttr;
    }
    
    /**
     * this methode searched all protected attributes for only one class or for
     * all generalization classes
     * 
     * @param c
     * @param generalization
     * @return
     */
    public static List<Attribute> getProtectedAttributes(MofClass c,
            boolean generalization) {
        List<Attribute> retAttribute = new ArrayList<Attribute>();

        if (generalization) {
            for (MofClass mofClass : getAllTypes(c)) {
                retAttribute
                        .addAll(getProtectedAttributesOfThisClass(mofClass));

            }

        } else {
            // Without generalization, the list comes from this class alone.
            retAttribute = getProtectedAttributesOfThisClass(c);
        }
        return retAttribute;

    }
    
    /**
     * 
     * @param c
     * @return
     */
    public static Set<Reference> getAllReferences(MofClass c) {
        return getAllReferences(c, false);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Set getAllReferences(MofClass c, boolean nameOnly) {

        Collection<MofClass> superClasses = getAllTypes(c);

        Set retVal = new HashSet();
        for (MofClass elem : superClasses) {
            for (Object t : (List<ModelElement>) elem
                    .getContents()) {
                if (t instanceof Reference) {
                    addFeature((Feature) t, retVal, nameOnly);
                }
            }
        }

        return retVal;
    }
    
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addFeature(Feature f, Set retVal, boolean nameOnly) {
		// With nameOnly the set holds feature names, so two features of the same name in different
		// classes collapse to one entry.
		if (nameOnly) {
			retVal.add(f.getName());
		} else {
			retVal.add(f);
		}
	}
    
    public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
            MDFObject mdfObject, Class<T_Result> type, String name) {
        return getMetaClassInformation((MofClass) mdfObject.refMetaObject(),
                type, name);
    }
    
    /**
     * get the ModelElement of the metaclass and match
     * 
     * @param mdfObject
     * @param type has to be a ModelElement,which you search for attribute is
     *            the Attribute.class
     * @param name the name of the searched ModelElement
     * @param value the value, which the feature should have to match
     * @return if any, the searched metaelement
     */
    public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
            MDFObject mdfObject, Class<T_Result> type, String name, Object value) {
        Collection<T_Result> features = getMetaClassInformation(mdfObject, type,
                name);

        T_Result result = null;
        Collection<T_Result> resultCol = new HashSet<T_Result>();

        for (T_Result feature : features) {
            try {
                Object unknown = mdfObject.mdfGetValue(feature.getName());
                // A feature matches when both its current value and the wanted value are null, or
                // when the current value equals the wanted value.
                if (unknown == null && value == null) {
                    resultCol.add(feature);
                }
                if (unknown != null && unknown.equals(value)) {
                    resultCol.add(feature);
                }
            } catch (Exception e) {
                // the value of the feature could not be read
                return null;
            }
        }

        return resultCol;
    }

    @SuppressWarnings("unchecked")
	public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
			MofClass c, Class<T_Result> type, String name) {

		// The same walk as getAllTypes is repeated here so the result is also recorded in the ring
		// cache for the next lookup of this class.
		Set<MofClass> zwi = new HashSet<MofClass>();
		findSuperTypes(c, zwi, new HashSet<MofClass>());
		updateSuperTypeCache(c, zwi);

		// An empty hierarchy, or a query with neither type nor name, gives a new empty set and not
		// null.
		if (zwi.isEmpty() || (name == null && type == null)) {
			return new HashSet<T_Result>();
		}
		Collection<T_Result> retValue = new HashSet<T_Result>();

		T_Result element = null;
		for (MofClass aClass : zwi) {
			for (Object modelElement : (List<ModelElement>) aClass
					.getContents()) {
				if (modelElement instanceof ModelElement) {
					element = (T_Result) modelElement;
					// Without a type, every contained element whose name equals the given name is
					// returned; element names are assumed non-null here, since equals is called on
					// them.
					if (type == null) {
						if (element.getName().equals(name)) {
							retValue.add(element);
						}
					} else {
						if (type.isInstance(modelElement)) {
							// A null name with a type given means every element of that type in
							// the hierarchy is returned.
							if (name == null
									|| element.getName().equals(name)) {
								retValue.add(type.cast(element));
							}
						}
					}

				}
			}
		}
		return retValue;
	}
    
    private static void updateSuperTypeCache(MofClass mofClass,
			Set<MofClass> mofClasses) {
		// The pair stores the set itself, not a copy, so a later change to the returned set would
		// also change what later cache hits hand out.
		Pair<MofClass, Set<MofClass>> superTypeMofClassesPair = new Pair<MofClass, Set<MofClass>>(
				mofClass, mofClasses);
		superTypeMofClassesPair.setValue1(mofClass);
		superTypeMofClassesPair.setValue2(mofClasses);
		// The counter is kept in the range 0 to LOCALCACHESIZE - 1, so with a size of 4 the fifth
		// stored class overwrites slot 0 and the cache always holds the last four computed
		// classes.
		MDFObjectUtil.superTypeCollectionCache[cacheCounter % LOCALCACHESIZE] = superTypeMofClassesPair;
		cacheCounter = (cacheCounter + 1) % LOCALCACHESIZE;
	}

    /**
     * test if object has the metaclass-information, which is a subfeature of
     * the type
     * 
     * @param mdfObject
     * @param type
     * @param name
     * @return
     */
    public static <T_Result extends ModelElement> boolean isInMetaClass(
            MDFObject mdfObject, Class<T_Result> type, String name) {
        // True when at least one element of the hierarchy matches the type and name.
        if (getMetaClassInformation(mdfObject, type, name).size() == 0) {
            return false;
        } else {
            return true;
        }
    }
    public static Collection<MofClass> getAllTypes(MDFObject mdfObject) {
        // A null object gives an empty, unmodifiable list.
        if (mdfObject != null) {
            return getAllTypes((MofClass) mdfObject.refMetaObject());
        } else {
            return Collections.emptyList();
        }
    }

    public static Collection<MofClass> getAllTypes(MofClass c) {
        return getAllTypes(c, false);
    }

    public static Collection getAllTypes(MofClass c, boolean nameOnly) {
        if (c == null) {
            return new HashSet<MofClass>();
        }
        // The name-only walk does not use or fill the ring cache.
        if (nameOnly) {
            Set<String> retval = new HashSet<String>();
            return findSuperTypesOnlyName(c, retval,
                    new HashSet<MofClass>());
        }
        Set<MofClass> retval = new HashSet<MofClass>();
        findSuperTypes(c, retval, new HashSet<MofClass>());
        updateSuperTypeCache(c, retval);
        return retval;
    }

    @SuppressWarnings("unchecked")
    private static Collection<MofClass> findSuperTypes(MofClass c,
            Collection<MofClass> a, Set<MofClass> visited) {

        if (c == null) {
            return a;
        }
        // A hit in the ring cache copies that class's stored super type set into the result and
        // stops, so the supertypes are not walked again; the cached set already holds the class
        // itself.
        for (int i = 0; i < LOCALCACHESIZE; i++) {
            Pair<MofClass, Set<MofClass>> types = superTypeCollectionCache[i];
            if (types != null && c.equals(types.getValue1())) {
                a.addAll((Collection<MofClass>) types.getValue2());
                return a;
            }

        }

        // Reaching a class already in the result stops the walk, which keeps diamond inheritance
        // from adding or visiting a branch twice.
        if (a.contains(c)) {
            return a;
        }
        a.add(c);
        // The visited set is shared by the whole recursion, so each supertype is entered at most
        // once even when several subclasses name it.
        for (MofClass t : c.getSupertypes()) {
            if (visited.add(t)) {
                findSuperTypes(t, a, visited);
            }
        }

        return a;
    }
    
    @SuppressWarnings("unchecked")
    private static Collection findSuperTypesOnlyName(MofClass c,
            Collection a, Set<MofClass> visited) {

        if (c == null) {
            return a;
        }

        // Classes are compared by name here, so two distinct classes of the same name stop the
        // walk at the second.
        if (a.contains(c.getName())) {
            return a;
        }
        a.add(c.getName());
        for (MofClass t : c.getSupertypes()) {
            if (visited.add(t)) {
                findSuperTypesOnlyName(t, a, visited);
            }
        }
        return a;
    }

    
    public static AssociationEnd getOppositeAssociationEnd(AssociationEnd ae) {
        try {
            if (ae == null) {
                return null;
            }
            Iterator<?> iterator = ((Association) ae.getContainer())
                    .getContents().iterator();
            // This expects the association to hold its two ends as its first two contents; a
            // missing second end throws, the exception is printed and null is returned.
            AssociationEnd one = (AssociationEnd) iterator.next();
            if (one.equals(ae)) {
                return (AssociationEnd) iterator.next();
            } else if (((AssociationEnd) iterator.next()).equals(ae)) {
                return one;
            } else {
                // Null is returned when neither of the first two contents is the given end.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void addToReference(MDFObject mdfO, String rName, MDFObject toPut) {
        connectWithObject(mdfO, rName, toPut);
    }

    @SuppressWarnings("unchecked")
    private static void connectWithObject(MDFObject mdfO, String rOpp,
            MDFObject toPut) {
        // A multi-valued feature is returned as a collection and the object is appended to it; a
        // single-valued feature is overwritten instead.
        Object opp = mdfO.mdfGetValue(rOpp);
        if (opp instanceof Collection) {
            ((Collection<Object>) opp).add(toPut);
        } else {
            mdfO.mdfSetValue(rOpp, toPut);
        }
    }

    public static List<?> getPossibleEnumerationValues(MDFObject mdfO,
            String enumName) {
        return getPossibleEnumerationValues(mdfO, enumName, null);
    }
    
    public static List<?> getPossibleEnumerationValuesFromAttributeName(MDFObject mdfO,
            String attributeName, String possibleDefault) {
        Collection<?> allAttrForContainer = MDFObjectUtil.getMetaClassInformation(mdfO,
                Attribute.class, attributeName);

        // This assumes at least one attribute with the given name exists; an unknown name throws
        // from next().
        Attribute attr = (Attribute) allAttrForContainer.iterator().next();
        return getPossibleEnumerationValues(mdfO, attr.getType().getName(), possibleDefault);
    }
    
    @SuppressWarnings({ "unchecked" })
    public static List<?> getPossibleEnumerationValues(MDFObject mdfO,
            String enumName, String firstAsDefault) {
        List<?> attributes = ((IModelBridge) mdfO.mdfGetOutermostPackage()
                .getBridge()).getAllEnumerations();
        // Null, not an empty list, is returned when no enumeration has the given name.
        List<Object> retVal = null;
        for (EnumerationType ei : (List<EnumerationType>)attributes) {
            if (ei.getName().equals(enumName)) {
                retVal = new ArrayList<Object>();
                // The optional default entry always comes first, ahead of the enumeration labels.
                if (firstAsDefault != null) {
                    retVal.add(firstAsDefault);
                }
                retVal.addAll(ei.getLabels());
                break;
            }
        }
        return retVal;
    }
    
    public static boolean isEnumeratedAttribute(MDFObject mdfO,
            String attributeName) {
        Collection<Attribute> allAttrForContainer = MDFObjectUtil
                .getMetaClassInformation(mdfO, Attribute.class, attributeName);

        if (allAttrForContainer.isEmpty()) {
            return false;
        } else {
            // When several attributes in the hierarchy share the name, any one of them may be the
            // one checked, since the source is a hash set.
            Attribute attr = (Attribute) allAttrForContainer.iterator().next();
            return attr.getType() instanceof EnumerationType;
        }
    }

    public static Collection<String> getAllAttributesNames(MDFObject mdfObject) {
        Collection<Attribute> metaClassInformation = getAllAttributeMetaObjects(mdfObject);

        Collection<String> names = new HashSet<String>();
        for (Attribute attribute : metaClassInformation) {
            names.add(attribute.getName());
        }
        return names;
    }
    
    public static Collection<Attribute> getAllAttributeMetaObjects(
            MDFObject mdfObject) {
        // A null name with the Attribute type returns every attribute of the whole hierarchy.
        return getMetaClassInformation(mdfObject, Attribute.class, null);
    }

    public static MofClass getTypeClass(MDFObject mdfObject) {
        return (MofClass) mdfObject.refMetaObject();
    }

    public static String getFullType(MDFObject mdfObject) {
        // The canonical name is null for classes that have none, such as anonymous classes.
        return mdfObject.mdfGetInterfaceClass().getCanonicalName();
    }



}
/**
 * end of MDFObjectUtil class
 **/
