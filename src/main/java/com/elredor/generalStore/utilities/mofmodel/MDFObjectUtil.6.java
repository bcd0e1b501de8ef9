package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.Classifier;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import almeRel.CheckedOutInDatabaseState;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

// Helpers that find open association ends, clone objects for reuse, remove package prefixes from names,
// and collect the reuses of an object across container instances.
public class MDFObjectUtil {

    /**
     * The class is added before its supertypes, depth first. A supertype that can be reached
     * through several paths is added once per path unless the collection removes duplicates.
     */
    private static void getAllSuperClasses(Collection<Classifier> list, Classifier cls) {
        list.add(cls);

        for (MofClass superClass : cls.getSupertypes()) {
            getAllSuperClasses(list, superClass);
        }
    }

    /**
     * Find all association ends of an object which still have links to objects outside the context to clone.
     * @param sourceOutermostPackage The outermost package where the given object exists.
     * @param objectsToClone Objects which will be cloned for a reusage in another assembly. The mesh opened because of the clone process will be calculated
     * @param ddmOutermostPackage Destination outermost package
     * @param associationFilter Filter which allows to change which association ends should be considered in the end
     * @return Map of objects with list of association ends for which open links were detected.
     */
    public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage sourceOutermostPackage, List<MDFObject> objectsToClone, MDFOutermostPackage ddmOutermostPackage, IAssociationFilter associationFilter) {
        // Only the open association ends are returned. The map of relations whose targets need no
        // lock is dropped.
        return findOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter).getValue1();
    }

    public static Pair<Map<MDFObject,Set<String>>,Map<MDFObject,Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> rootObjectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter)
    {
        return findOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, rootObjectsToClone, ddmOutermostPackage, associationFilter,false);
    }

    public static Pair<Map<MDFObject,Set<String>>,Map<MDFObject,Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter,boolean copyObligatoryRelations)
    {
        // A null or empty list gives two empty, immutable maps, and no clone run takes place.
        if ( null==objectsToClone || 0==objectsToClone.size()) {
            Map<MDFObject,Set<String>> emptyMap=Collections.emptyMap();
            return new Pair<>(emptyMap,emptyMap);
        }

        MDFObjectImpl.CloneEnvironment cloneEnvironment=internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter,copyObligatoryRelations);
        if ( null==cloneEnvironment)
        {
            Map<MDFObject,Set<String>> emptyMap=Collections.emptyMap();
            return new Pair<>(emptyMap,emptyMap);
        }
        // Either map can be missing in the environment. In that case an empty immutable map is
        // returned in its place, so callers never get null.
        Map<MDFObject,Set<String>> openAssociationEnds=Collections.emptyMap();
        Map<MDFObject,Set<String>> associationEndsWithoutNeedForExternalRelations=Collections.emptyMap();
        if ( null!=cloneEnvironment._openAssociationMap) {
            openAssociationEnds=cloneEnvironment._openAssociationMap;
        }
        if ( null!=cloneEnvironment._relationsSetByTargetNeedNoLock) {
            associationEndsWithoutNeedForExternalRelations = cloneEnvironment._relationsSetByTargetNeedNoLock;
        }
        return new Pair<>(openAssociationEnds, associationEndsWithoutNeedForExternalRelations);
    }

    /**
     * @return set of ids associated with given objectsToClone, these object relations own lock and thus external objects attached to these relations do not need to retain their lock.
     */
    public static Set<String> findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter)
    {
        // The associations found for every object are merged into one set. If the run yields no
        // environment, the result is an immutable empty set.
        Set<String> ret=new HashSet<>();

        MDFObjectImpl.CloneEnvironment cloneEnvironment=internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter,false);
        if ( null!=cloneEnvironment) {
            for (Set<String> associationIds : cloneEnvironment._relationsSetByTargetNeedNoLock.values()) {
                ret.addAll(associationIds);
            }
        }else{
            ret=Collections.emptySet();
        }
        return ret;
    }
    
    public static Map<MDFObject, Set<String>> findOpenAssociationEndsAndExternalRelationsAsSet(MDFOutermostPackage srcOp, List<MDFObject> objectsToClone, MDFOutermostPackage ddmOp, IAssociationFilter associationFilter) {
        
        // Obligatory relations are included in this run. The result is the environment's external
        // relation table when there is one, and otherwise an empty immutable map.
        MDFObjectImpl.CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(srcOp, objectsToClone, ddmOp, associationFilter, true);
        if ( cloneEnvironment != null && cloneEnvironment._allExternalRelations != null) {
            return cloneEnvironment._allExternalRelations;
        } 
        return Collections.emptyMap();
    }

    private static MDFObjectImpl.CloneEnvironment internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter,boolean copyObligatoryRelations)
    {
        try {
            if ( null==objectsToClone || 0==objectsToClone.size())
            {
                return null;
            }

            // Do not send event while this run through
            MDFOutermostPackage.EVENT_POLICY oldPolicy = sourceOutermostPackage.getEventPolicy();
            try {
                sourceOutermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);

                MDFObjectImpl.CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(sourceOutermostPackage);
                boolean oldMode=cloneEnvironment._openExternalRelationTable;
                // The previous value is kept in oldMode and written back just before the
                // environment is returned, so callers see the original setting.
                cloneEnvironment._openExternalRelationTable=false; // We only want to detect open Associations, therefore it is enough to have unlinked elements in the open association lists
                cloneEnvironment._withAttributes = false;
                cloneEnvironment._copyExternalRelations = false;

                cloneEnvironment._fillOpenAssociationsSet = true;
                // With these flags the clone run only records association ends that would stay
                // open. Attributes and external relations are not copied, because the clones are
                // thrown away.
                cloneEnvironment._onlyFillOpenAssociationSet = true;
                cloneEnvironment._destinationOutermostPackage = ddmOutermostPackage; // Needed for calculating open association ends
                // The destination counts as foreign when it differs from the package of the first
                // object to clone. The other objects are not checked, so they are assumed to share
                // that first object's package. The list is known to be non-empty here because of
                // the check above.
                cloneEnvironment._foreignDestinationOutermostPackage=!ddmOutermostPackage.equals(objectsToClone.iterator().next().mdfGetOutermostPackage());
                cloneEnvironment._copyObligatoryRelations=copyObligatoryRelations;

                MDFOutermostPackageImpl outermostPackageImpl=(MDFOutermostPackageImpl)ddmOutermostPackage;
                try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable=outermostPackageImpl.execWithDisabledStructuredSyncCheck()){
                    try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2=outermostPackageImpl.execWithChangeDocumentationDisabled())

                    {
                        // operationStarted is paired with operationFinished in the finally block
                        // below, so the destination package leaves the operation even if cloning
                        // or deleting fails.
                        outermostPackageImpl.operationStarted();

                        boolean oldCheckLockState = ((MDFOutermostPackageImpl)sourceOutermostPackage).isCheckLockState();
                        try
                        {
                            // Lock checks are disabled since the clones are deleted right afterwards.
                            ((MDFOutermostPackageImpl)sourceOutermostPackage).setCheckLockState(false);
                            // The clones exist only so that the clone run fills the open
                            // association map. They are deleted straight away, so lock checks can
                            // be switched off for the source package during this step.
                            List<MDFObject> clonedObjects=cloneForReusage(sourceOutermostPackage, objectsToClone, cloneEnvironment);
                            for(MDFObject object:clonedObjects)
                            {
                                object.mdfDeleteInContext();
                            }
                        }
                        finally
                        {
                            ((MDFOutermostPackageImpl)sourceOutermostPackage).setCheckLockState(oldCheckLockState);
                            outermostPackageImpl.operationFinished();
                        }

                        // The filter is applied only after the clones are gone and only when open
                        // ends were recorded. A null filter leaves the map exactly as the clone
                        // run produced it.
                        if (cloneEnvironment._openAssociationMap != null && associationFilter!=null)
                        {
                            associationFilter.filterAssociationsEnd(sourceOutermostPackage,cloneEnvironment);
                        }

                        cloneEnvironment._openExternalRelationTable=oldMode;
                        return cloneEnvironment;
                    }
                }
            } catch (Exception e) {
                // Any failure during the run is logged and turns into a null result. The public
                // callers map that null to empty results, so a failed run looks the same as a run
                // that found no open ends.
                Log.logException("", e);
            } finally {
                // The event policy is restored on every path, including when an exception is
                // thrown, so events are only suppressed for the length of this run.
                sourceOutermostPackage.setEventPolicy(oldPolicy);
            }
            return null;
        } catch (Throwable undeclared) {
            // Checked throwables that escape are passed on unchecked, so this method declares no
            // exceptions.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Generates a name without package path.
     * @param objectName The full object name
     * @param containsInstanceName If the package contains an instance name
     * @return The name without the package prefix
     */
    public static String removePackagePrefix(String objectName, boolean containsInstanceName) {
        // For example, "a.b.C" gives "C", or "b.C" when containsInstanceName is true. A name with
        // no dot, a name whose only dot is at index 0, or, when containsInstanceName is true, a
        // name with no second dot before the last one, gives null.
        if(objectName==null)
            return null;
        String className;
        // Find last '.'
        int lastPos = objectName.lastIndexOf(".");
        // A dot at index 0 is treated the same as no dot at all, so ".C" gives null.
        if (lastPos>0) {
            if (containsInstanceName) {
                String tmp = objectName.substring(0, lastPos);
                // Find last '.'
                int lastPos2 = tmp.lastIndexOf(".");
                if (lastPos2>0) {
                    // The cut is made on the full name, so the instance part after the last dot is
                    // kept together with the class name.
                    className = objectName.substring(lastPos2+1);
                } else {
                    className = null;
                }
            } else {
                className = objectName.substring(lastPos+1);
            }
        } else {
            className = null;
        }
        return className;
    }

    /**
     * Generates a copy of the given object for reusage.
     *
     * @param destinationOutermostPackage The context of the cloned stuff
     * @param objectToClone The object which is cloned
     * @return Clone of the object
     */
    public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage destinationOutermostPackage, T_Result objectToClone) {
        // The single-object overloads return the first clone cast to the interface class of the
        // source object. They return null only when the clone list is empty.
        List<MDFObject> list = cloneForReusage(destinationOutermostPackage, java.util.Collections.singletonList(objectToClone));
        if (!list.isEmpty())
            return (T_Result) objectToClone.mdfGetInterfaceClass().cast(list.get(0));
        else
            return null;
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param destinationOutermostPackage The context of the cloned stuff
     * @param objectsToClone The objects which will be cloned
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, List<MDFObject> objectsToClone) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(destinationOutermostPackage);
        return cloneForReusage(destinationOutermostPackage, objectsToClone,cloneEnvironment);
    }

    public static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, MDFObject objectToClone,boolean copyExternalRelationsIfTargetNeedsNoLock) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(destinationOutermostPackage);
        cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock=copyExternalRelationsIfTargetNeedsNoLock;
        return cloneForReusage(destinationOutermostPackage, Collections.singletonList(objectToClone),cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param outermostPackage The outer package where the files will be copying to
     * @param cloneAttributes If relations to elements outside the objects to copy should be copied
     * @param cloneContextAttributes If context attributes should be copied
     * @param copyExternalRelationsIfTargetNeedsNoLock Do create cloned relations to objects which do not own a checkout state
     *
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> objectsToClone, boolean cloneAttributes, boolean cloneContextAttributes,boolean copyExternalRelationsIfTargetNeedsNoLock) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=cloneAttributes;
        cloneEnvironment._copyContextAttributes=cloneContextAttributes;
        cloneEnvironment._fillOpenAssociationsSet=true;
        cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock=copyExternalRelationsIfTargetNeedsNoLock;
        return cloneForReusage(outermostPackage, objectsToClone,cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param outermostPackage The outer package where the files will be copying to
     * @param cloneAttributes If relations to elements outside the objects to copy should be copied
     * @param cloneContextAttributes If context attributes should be copied
     *
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> objectsToClone, boolean cloneAttributes, boolean cloneContextAttributes) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=cloneAttributes;
        cloneEnvironment._copyContextAttributes=cloneContextAttributes;
        cloneEnvironment._fillOpenAssociationsSet=true;
        return cloneForReusage(outermostPackage, objectsToClone,cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param cloneEnvironment Reusage policy
     * @return Clones of all elements
     */
    private static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, List<MDFObject> objectsToClone, MDFObjectImpl.CloneEnvironment cloneEnvironment) {
        try {
            List<MDFObject> ret = new ArrayList<>(objectsToClone.size());
            // Relations are not cloned object by object inside mdfClone. They are handled in one
            // pass after every object has been cloned, so links between objects in the same batch
            // can be resolved.
            cloneEnvironment._cloneRelations = false;
            // Rich text reloading stays disabled only while the try-with-resources block runs, and
            // it is restored even if cloning throws.
            try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable=((MDFOutermostPackageImpl)destinationOutermostPackage).execWithDisabledReloadingOfRichTexts()){
                // Rich texts are not reloaded while cloning
                MDFObject clonedObject=null;
                for (MDFObject object : objectsToClone) {
                    // The clones come back in the same order as objectsToClone, so index 0 is the
                    // clone of the first input.
                    clonedObject=((MDFObjectImpl)object).mdfClone(cloneEnvironment);
                    ret.add(clonedObject);
                }

                // Calculate the elements relations
                if(null!=clonedObject) {
                    ((MDFObjectImpl) clonedObject).cloneRelations(cloneEnvironment);
                }
            }

            return ret;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Creates the base of a MDFCloneEnvironment.
     * @param destinationOutermostPackage Outer package which will be used when new ids are generated inside the clones.
     * @return MDFCloneEnvironment instance with the default filter configuration.
     */
    private static MDFObjectImpl.CloneEnvironment createDefaultCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
        return MDFObjectImpl.generateDefaultReusageCloneEnvironment(destinationOutermostPackage);
    }

    /**
     * Generates a copy of the given object for reusage, including its external relations.
     *
     * @param outermostPackage The outer package where the file will be copying to
     * @param objectToClone The object which will be cloned
     * @return Clones of the object
     */
    public static <T_Result extends MDFObject> T_Result cloneForReusageWithExternalRelations(MDFOutermostPackage outermostPackage, T_Result objectToClone) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=true;
        List<MDFObject> list = cloneForReusage(outermostPackage, java.util.Collections.singletonList(objectToClone), cloneEnvironment);
        if (!list.isEmpty())
            return (T_Result) objectToClone.mdfGetInterfaceClass().cast(list.get(0));
        else
            return null;
    }

    /**
     * Returns all possible composite references from the given parent to an element of the given mdfclass.
     * @param child Child object which is about to be  inserted to the parent object.
     * @param parent The parent object to insert the child object to.
     * @return Set of all references between parent and child
     */
    public static Set<Reference> getPossibleCompositeReferences(MDFObject child, MDFObject parent) {
        // The runtime class of the child is used, so references typed to any supertype or
        // interface of it also match.
        return getPossibleCompositeReferences(child.getClass(), parent);
    }

    /**
     * Returns all possible composite references from the given parent to an element of the given mdfclass.
     * @param mdfClass Type of child object which is about to be  inserted to the parent object.
     * @param parent The parent object to insert the child object to.
     * @return Set of all references between parent and child
     */
    public static Set<Reference> getPossibleCompositeReferences(Class<? extends MDFObject> mdfClass, MDFObject parent) {

        Set<Reference> references = new HashSet<Reference>();
        List<Reference> containerReferences = getAvailableChildrenReferences(parent);
        MDFObjectImpl parentObject = (MDFObjectImpl) parent;
        for (Reference containerReference : containerReferences) {
            // For a multi-valued reference the feature type is a Collection, so the element type
            // is checked instead.
            Class clName = parentObject.mdfGetFeatureType(containerReference.getName());
            if(Collection.class.isAssignableFrom(clName)) {
                clName = parentObject.mdfGetFeatureElementType(containerReference.getName());
            }
            // A reference matches when its type is mdfClass itself or one of its supertypes.
            if (clName.isAssignableFrom(mdfClass) ) {
                references.add(containerReference);
            }
        }
        return references;

    }

    /**
     * Returns a composite reference from the given parent to an element of the given mdfclass.
     * @param parent The parent object to insert the child object to.
     * @param mdfClass Type of child object which is about to be inserted to the parent object.
     * @param referenceName Name of the wanted reference, or null to take the first possible one.
     * @return The matching reference, or null if none was found
     */
    public static Reference getCompositReferenceFromParentToChild(MDFObject parent, Class<? extends MDFObject> mdfClass, String referenceName) {
        Set<Reference> references = getPossibleCompositeReferences(mdfClass, parent);
        // Null is returned when no reference fits, or when a name is given and no fitting
        // reference has that name.
        if (references != null && !references.isEmpty()) {
            Reference result = null;
            if (referenceName != null) {
                for (Reference reference : references) {
                    if (reference.getName().equals(referenceName)) {
                        result = reference;
                        break;
                    }
                }
                if (result == null) {
                    return null;
                }
                return result;
            }
            // Without a name, the first element of a HashSet is taken. When several references
            // match, which one is returned is not fixed.
            result = references.iterator().next();
            return result;
        }
        return null;
    }

    /**
     * Check if this object is reused (RU>1).
     * Besides the instances of the containing container type, CheckedOutInDatabaseState#hasReuse() is checked as well.
     * @param element Object to check for a reuse.
     * @return True if the element is reused
     */
    public static boolean isReUsed(MDFObject element) {
        // An element is reused when its container type has more than one instance, or when the
        // element itself reports a reuse. An element without a container, or whose container has
        // no type, is never reused.
        MContainer container = element.mdfGetMDFContainer();
        if(container != null) {
            MContainerType container_type = container.mdfGetContainerType();
            if(container_type != null) {
                int reusageCounter = container_type.mdfGetInstances().size();
                //More than one instance of the container type
                if(reusageCounter > 1)
                    return true;
                else { //Check if the element itself reports a reuse
                    if(element instanceof CheckedOutInDatabaseState) {
                        if(((CheckedOutInDatabaseState)element).hasReuse()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the parent container of this object is reused (RU>1).
     * @param element Object to check for a reuse of its parent.
     * @return True if the parent container type has more than one instance
     */
    public static boolean isParentReUsed(MDFObject element) {
        // Only the direct parent container is checked. Reuse further up the hierarchy is not
        // looked at here.
        MContainer container = element.mdfGetMDFContainer();
        if(container != null) {
            MContainer parentContainer = container.mdfGetParentContainer();
            if(parentContainer != null) {
                MContainerType container_type = parentContainer.mdfGetContainerType();
                if(container_type != null) {
                    int reusageCounter = container_type.mdfGetInstances().size();
                    //More than one instance of the parent container type
                    if(reusageCounter > 1)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Provide a list with all possible reuses of the contained element, also inclusive the original element.
     *
     * @param element Element to check
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element) {
       return  getReUsesOfObject(element,true);
    }


    /**
     * Provide a list with all possible reuses of the contained element
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal) {
        return  getReUsesOfObject(element,inclusiveOriginal,false);
    }

    /**
     * Provide a list with all possible reuses of the contained element
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuse will be returned which are in the same context, otherwise all reuses are returned.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv) {
        return getReUsesOfObject(element,inclusiveOriginal,contextSensitiv,false);
    }

    /**
     * Provide a list with all possible reuses of the contained element
     * If no reuses exist and inclusiveOriginal is false, nothing is returned, but if inclusiveOriginal==true then the element itself is returned alone.
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuses will be returned which are in the same context, otherwise all reuses are returned.
     * @param inclusiveExtChilds if true, the element where the context of the given element is above the root of given element also the coresponding reuses of the element are checked, so the given element will be returned even the context does not match, otherwise only the reuses of the context root are considered.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv,boolean inclusiveExtChilds) {
        // The runtime class of the element is used for the casts, so every reuse found must be an
        // instance of that same class.
        return (Set<T_Result>)getReUsesOfObject(element,inclusiveOriginal,contextSensitiv,inclusiveExtChilds,(Class<T_Result>) element.getClass());
    }

    /**
     * Provide a list with all possible reuses of the contained element
     * If no reuses exists and inclusiveOriginal is false, nothing is returned, but if inclusiveOriginal==true then the element itself is returned alone.
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuses will be returned which are in the same context, otherwise all reuses are returned.
     * @param inclusiveExtChilds if true, the element where the context of the given element is above the root of given element also the coresponding reuses of the element are checked, so the given element will be returned even the context does not match, otherwise only the reuses of the context root are considered.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv,boolean inclusiveExtChilds,Class<T_Result> specificClass) {
        // Elements that are not reused skip the instance scan. They give either a singleton of the
        // element or an immutable empty set.
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<T_Result>();
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();
            MDFOutermostPackage outerPackage = element.mdfGetOutermostPackage();
            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                if (inclusiveOriginal || !actContainer.equals(temp)) {
                    MContainerInstance instanceContainer = (MContainerInstance) temp;
                    MDFObject act = null;
                    // A container root maps to the root of each instance. Any other element is
                    // found by rewriting the context part of its composed UUID to the UUID of the
                    // instance.
                    if (element.mdfIsMDFContainerRoot()) {//here to are the roots in the specific containers
                        act = instanceContainer.mdfGetRoot();
                    } else {
                        ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
                        oid.setContextUUID(instanceContainer.getUUID());
                        act = (MDFObject) outerPackage.getElementByUUID(oid.toString());
                    }
                    if (act != null) {
                        // An object that was found is kept when context checks are off. It is also
                        // kept when contextSensitiv is set without inclusiveExtChilds and the
                        // element is not a container root. Otherwise it must pass isInSameContext.
                        if (!contextSensitiv || (contextSensitiv && !inclusiveExtChilds && !element.mdfIsMDFContainerRoot()) || isInSameContext(element, act, inclusiveExtChilds))
                            retVal.add((T_Result) specificClass.cast(act));
                    }
                }
            }
            // The original is added again at the end. In a set this has no effect if the scan
            // already found it.
            if (inclusiveOriginal)
                retVal.add(element);
            // The returned set is unmodifiable.
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Additional function for checking the checkout state for new children of reused parents. Here the checkout is considered inclusive the reused parents.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the original element should be added in the returned set
     * @return Reuses of the element
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForNewChildren(T_Result element, boolean inclusiveOriginal) {
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<>();
            ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();

            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                    if (inclusiveOriginal || !actContainer.equals(temp)) {
                        MContainerInstance instanceContainer = (MContainerInstance) temp;
                        MDFObject act = null;
                        // Here reuses are looked up by object UUID inside each instance, not
                        // through a rewritten composed UUID as getReUsesOfObject does.
                        act = (MDFObject) instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                        if (act != null) {
                            // A reuse is kept only if it is checked out, or if its reused parent
                            // that is the same as the element's is checked out.
                            if(MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                retVal.add((T_Result) element.getClass().cast(act));
                            }
                        }
                    }
            }
            if(inclusiveOriginal) {
                retVal.add(element);
            }
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Additional function for checking the checkout state for deleted reused parents. Here the checkout is considered inclusive the reused parents.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the original element should be added in the returned set
     * @return Reuses of the element
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForDelete(T_Result element, boolean inclusiveOriginal) {
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<>();
            ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();

            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                    if (inclusiveOriginal || !actContainer.equals(temp)) {
                        MContainerInstance instanceContainer = (MContainerInstance) temp;
                        MDFObject act = null;
                        act = (MDFObject) instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                        if (act != null) {
                            // Roots of other instances need the shared reused parent to be checked
                            // out. Their own checkout is not enough, unlike non-root reuses.
                            if(act.mdfIsMDFContainerRoot()) {
                                if(MContainerTypeImpl.isSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                    retVal.add((T_Result) element.getClass().cast(act));
                                }
                            } else {
                                if(MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                    retVal.add((T_Result) element.getClass().cast(act));
                                }
                            }
                        }
                    }
            }
            if(inclusiveOriginal) {
                retVal.add(element);
            }
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Get all reuses of an object which have the same parent path.
     *
     * @param elementToCheck Element to get reuses from.
     * @param object Object which parent chain should be compared to the given object.
     * @param replacement Object which should represent the object. If the given replacement is not null only this item will be compared instead of the reuses of the object.
     * @return Set of reuses which have the same parent chain structure compared to the given object.
     */
    public static Set<MDFObject> getReusesWithSameParentPath(MDFObject elementToCheck, MDFObject object, MDFObject replacement) {
        Set<MDFObject> retVal = new HashSet<MDFObject>();
        // Without a replacement, the reuses of object are used, not counting object itself.
        Set<MDFObject> replacements = replacement == null ? getReUsesOfObject(object, false) : Collections.singleton(replacement);
        //Same parent? Directly return here replacement or neighbours
        if(elementToCheck == object)
            return replacements;
        // Only reuses of elementToCheck that are in the same context are considered, and
        // elementToCheck itself is left out.
        Set<MDFObject> reusesOfIterate = getReUsesOfObject(elementToCheck, false, true);
        //Go through the reuses of the given object
        nextCheck: for(MDFObject actToCheck:reusesOfIterate) {
            for(MDFObject possibleParent:replacements) {
                if(isParent(possibleParent, actToCheck) && hasSamePathToParent(elementToCheck, object, actToCheck, possibleParent)) {
                    retVal.add(actToCheck);
                    continue nextCheck;
                }
            }
        }

        return retVal;
    }

    /**
     * The function walks up from child and childReuse in step through refImmediateComposite until
     * it reaches checkToChild or parentReuse. At every level the two parents must be reuses of
     * each other.
     */
    private static boolean hasSamePathToParent(MDFObject child, MDFObject checkToChild, MDFObject childReuse, MDFObject parentReuse) {
        //case child parent founded?
        if(child == checkToChild || childReuse == parentReuse) {
            return isReuse(checkToChild, parentReuse);
        }
        //Check the parent
        MDFObject parent = child.refImmediateComposite();
        MDFObject parent2 = childReuse.refImmediateComposite();
        if(!isReuse(parent, parent2))
            return false;
        //If the child is a container root, check whether the local ru-sequences are equal.
        if(child.mdfIsMDFContainerRoot()) {
            MContainer actContainer = child.mdfGetMDFContainer();
            MContainer reuseContainer = childReuse.mdfGetMDFContainer();
            if(actContainer.mdfGetLocalReuseSequence() != reuseContainer.mdfGetLocalReuseSequence())
                return false;
        }
        //Reuse and check also grand parents
        return hasSamePathToParent(parent, checkToChild, parent2, parentReuse);

    }

    /**
     * Give all reuses of an object which are in the same context and have the same local reuse sequence.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the orignial element should be added in the returned set
     * @return List of Objects with same LRS as the given object
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectWithSameLRS(T_Result element, boolean inclusiveOriginal) {
        // Unlike the other reuse lookups, isReUsed is not checked first here, and the returned set
        // can be modified.
        Set<T_Result> retVal = new HashSet<T_Result>();
        ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
        MContainer actContainer = element.mdfGetMDFContainer();
        Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();
        for(Object temp:container) {
            if(temp instanceof MContainerInstance)
            if(!actContainer.equals(temp)) {
                MContainerInstance instanceContainer = (MContainerInstance)temp;
                MDFObject act = null;
                act = (MDFObject) instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                if(act != null) {
                    //Compare the context and the local reuse sequence
                    if(isInSameContext(element, act) && oid.getLocalReuseSequence() == instanceContainer.mdfGetLocalReuseSequence())
                        retVal.add((T_Result)element.mdfGetInterfaceClass().cast(act));
                }
            }
        }
        if(inclusiveOriginal)
            retVal.add(element);
        return retVal;
    }

}
