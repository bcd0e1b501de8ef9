package com.elredor.generalStore.utilities.mofmodel;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IModelBridge;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import javax.jmi.model.Attribute;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Static helpers for reuse-aware MDF models: locating reuses of an object across container
 * instances, rewriting UUIDs of reusable containers, and checking UUID consistency.
 */
public class MDFObjectUtil {

    /**
     * Boxed wrapper types that isPrimitive treats like primitives. It is read by isPrimitive, so
     * it must be filled before that method is first called.
     */
    private static final Set<Class<?>> BOXING_TYPES;

    /**
     * Collects everything contained in the instances of the reusable container type one revision
     * before the given UUID. An empty set comes back for a null or relative revision, or a
     * revision of 0 or less.
     */
    public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermostPackage, ComposedUUID uuid) {
        Set<MDFObject> result = new HashSet<MDFObject>();
        if (uuid.isRevisionNullOrRelativeRevision()) {
            return result;
        }
        if (uuid.isRelativeRevision()) {
            return result;
        }
        if (uuid.getRevisionAsNumber() <= 0) {
            return result;
        }
        // For example, revision 5 looks up revision 4. A revision of 1 looks up revision 0.
        long revision = uuid.getRevisionAsNumber() - 1;
        // This overwrites the revision on the caller's ComposedUUID, so the caller sees the
        // lowered revision after the call.
        uuid.setRevision(String.valueOf(revision));
        String rcUUID = uuid.getVersionID();
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(rcUUID);
        if (type != null) {
            for (Object containerInstanceAsObject : type.mdfGetInstances()) {
                MContainerInstance<?> containerInstance = (MContainerInstance<?>) containerInstanceAsObject;
                result.addAll(containerInstance.mdfGetContained());
            }
        }

        return result;
    }

    /**
     * Searches for every reference of a reused Object These are objects with
     * the same SuperUUID (UUID without LocalReusageNumber and ContextUUID) and
     * the same MContainerType (ReusableContainerType)
     *
     * @param instance The Requested MDFObject
     * @return the reuses grouped by their parent container, including the requested object itself
     */
    public static <T_Result extends MDFObject> Map<MContainer<?>, Set<T_Result>> getReusesOfObjectContextSensitive(
            T_Result instance) {
        // A HashMap keyed by container, so several reuses under the same parent container end up
        // in one set.
        Map<MContainer<?>, Set<T_Result>> result = new HashMap<MContainer<?>, Set<T_Result>>();
        if (isReUsed(instance)) {
            ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(instance.getUUID());
            MContainer<?> instancecontainer = instance.mdfGetMDFContainer();
            MContainerType<?> containertype = instancecontainer.mdfGetContainerType();

            // The instance's own container is skipped here. The instance itself is added after the
            // loop.
            for (Object reusableContainerInstanceAsObject : containertype.mdfGetInstances()) {
                if (!(reusableContainerInstanceAsObject instanceof MContainerInstance<?>)
                        || instancecontainer.equals(reusableContainerInstanceAsObject)) {
                    continue;
                }
                MContainerInstance<?> reusableContainerInstance = (MContainerInstance<?>) reusableContainerInstanceAsObject;
                // Reuses are matched by the object part of the UUID alone, so each container
                // instance gives at most one candidate.
                MDFObject reuseObject = reusableContainerInstance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
                if (reuseObject != null) {
                    if (isInSameContext(instance, reuseObject)) {
                        MContainer<?> container = reuseObject.mdfGetMDFContainer().mdfGetParentContainer();
                        if (!result.containsKey(container)) {
                            result.put(container, new HashSet<T_Result>());
                        }
                        @SuppressWarnings("unchecked")
                        final T_Result cast = (T_Result) instance.mdfGetInterfaceClass().cast(reuseObject);
                        result.get(container).add(cast);
                    }
                }
            }
        }
        // This runs whether or not the instance is reused, so the map always has at least one
        // entry. Collections.singleton returns an immutable set, so this entry replaces any set
        // the loop built for the same parent container, and callers cannot add to it.
        result.put(instance.mdfGetMDFContainer().mdfGetParentContainer(),
                Collections.singleton(instance));
        return result;
    }

    /**
     * For each instance of the reusable container type, rebuilds the UUID with that instance as
     * context and looks it up. Instances with no matching element are skipped.
     */
    public static Collection<MDFObject> getReusesByUUID(String uuid,
                                                        MDFOutermostPackage outermostPackage) {
        Collection<MDFObject> result = new HashSet<MDFObject>();
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
        String rcUUID = composedUUID.getVersionID();
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(rcUUID);
        if (type != null) {
            Collection<?> instances = type.mdfGetInstances();
            for (Object instanceAsObject : instances) {
                MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
                int lrs = instance.mdfGetLocalReuseSequence();
                String contextUUID = instance.getUUID();
                // A root element keeps the instance's local reuse sequence. A non-root element
                // gets -1.
                composedUUID.setLocalReuseSequence(composedUUID.isRoot() ? lrs : -1);
                composedUUID.setContextUUID(contextUUID);
                MDFObject obj = outermostPackage.getElementByUUID(composedUUID.toString());
                if (obj != null) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /**
     * Finds every contained element with the same version ID as uuid in the container type named
     * by typeUUID. The object whose full UUID equals uuid is left out.
     */
    public static Collection<MDFObject> getReUsesByUuid(String uuid, String typeUUID,
                                                        MDFOutermostPackage outermostPackage) {
        Collection<MDFObject> result = new HashSet<MDFObject>();
        String versionIdOfParam = ComposedUUIDParser.extractVersionID(uuid);
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(typeUUID);
        if (type == null) {
            return result;
        }
        Collection<?> instances = type.mdfGetInstances();
        for (Object instanceAsObject : instances) {
            MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
            Collection<?> contained = instance.mdfGetContained();
            for (Object instanceContainedObject : contained) {
                MDFObject instanceContained = (MDFObject) instanceContainedObject;
                String versionIdOfObj = ComposedUUIDParser.extractVersionID(instanceContained
                        .getUUID());
                // If uuid has no version ID, versionIdOfParam is null and this call throws
                // NullPointerException.
                if (versionIdOfParam.equals(versionIdOfObj)
                        && !uuid.equals(instanceContained.getUUID())) {
                    result.add(instanceContained);
                }
            }
        }
        return result;
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject obj, String name) {
        // The object's own current value is spread to all reuses, and the reuses do not need to
        // share its context.
        changeAttributeForAllReusesOfObjects(obj, name, obj.mdfGetValue(name), false);
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject toChange, String name,
                                                            Object value) {
        // An explicit value is only spread to reuses in the same context.
        changeAttributeForAllReusesOfObjects(toChange, name, value, true);
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject toChange, String name,
                                                            Object value, boolean contextInformationMustBeOfSameContext) {
        Set<MDFObject> reuses = getReUsesOfObject(toChange, contextInformationMustBeOfSameContext);
        for (MDFObject r : reuses) {
            r.mdfSetValue(name, value);
        }
    }

    public static boolean isCheckedOut(ICheckoutable checkoutable) {
        return checkoutable.isCheckedout();
    }

    public static boolean isCheckedIn(ICheckoutable checkoutable) {
        return !isCheckedOut(checkoutable);
    }

    public static boolean isNewObject(RefObject obj) {
        return isNewObject(obj.getXMIID());
    }

    public static boolean isNewObject(String xmiId) {
        // An XMI ID whose first character is a letter counts as new. An empty ID throws
        // StringIndexOutOfBoundsException.
        return Character.isLetter(xmiId.charAt(0));
    }

    public static boolean isLockedByOtherUser(RefObject obj) {
        // A null object, or one nobody has locked, is not treated as locked by another user.
        if (obj != null && obj.refIsLockedByAnyUser()) {
            return !obj.refIsLockedByCurrentUser();
        } else {
            return false;
        }
    }

    public static boolean isInSameContext(MDFObject a, MDFObject b) {
        return isInSameContext(a, b, false);
    }

    /**
     * Unless convertToEndElements is set or one side is a container root, this falls back to
     * isReuse. Otherwise both containers must have the same local reuse sequence and different
     * parent containers whose types are equal. Any missing container or type returns false.
     */
    public static boolean isInSameContext(MDFObject a, MDFObject b,
                                          boolean convertToEndElements) {
        if (!convertToEndElements && !(a.mdfIsMDFContainerRoot() || b.mdfIsMDFContainerRoot())) {
            return isReuse(a, b);
        }

        MContainer<?> containerA = a.mdfGetMDFContainer();
        if (containerA == null) {
            return false;
        }
        MContainer<?> parentContainerA = containerA.mdfGetParentContainer();
        if (parentContainerA == null) {
            return false;
        }

        MContainer<?> containerB = b.mdfGetMDFContainer();
        if (containerB == null) {
            return false;
        }

        int lrsOfContainerA = containerA.mdfGetLocalReuseSequence();
        int lrsOfContainerB = containerB.mdfGetLocalReuseSequence();
        if (lrsOfContainerA != lrsOfContainerB) {
            return false;
        }

        MContainer<?> parentContainerB = containerB.mdfGetParentContainer();
        // Equal parent containers give false, so two objects under the same parent never count as
        // being in the same context here.
        if (parentContainerA.equals(parentContainerB)) {
            return false;
        }

        if (parentContainerB == null) {
            return false;
        }

        MContainerType<?> typeA = parentContainerA.mdfGetContainerType();
        if (typeA == null) {
            return false;
        }

        MContainerType<?> typeB = parentContainerB.mdfGetContainerType();
        return typeA.equals(typeB);
    }

    public static boolean isPrototype(MDFObject object) {
        // Only an object held directly by a container type is a prototype, not one held by a
        // container instance.
        if (object.mdfGetMDFContainer() instanceof MContainerType<?>) {
            return true;
        }
        return false;
    }

    /**
     * Converts the string to the feature's type and writes it only when it differs from the stored
     * value. For rich text, collections and enums the value is always written. SimpleDate,
     * BigInteger, BigDecimal and list features are written even when the value is equal.
     */
    public static void compareAndUpdateAttributeValue(final MDFObject target, final String name, final String value, IModelBridge modelBridge) {
        Class<?> type = null;
        try {
            type = ((MDFFeaturedImpl) target).mdfGetFeatureType(name);
        } catch (IllegalArgumentException e1) {
            throw e1;
        }

        // The old value is read with authority management turned off, so the comparison works even
        // where the current user may not read the feature.
        Object oldValue = ((MDFOutermostPackageImpl) target.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new ICallable<Object, RuntimeException>() {
            @Override
            public Object call() {
                return target.refGetValue(name);
            }
        });

        boolean valueIsEqual;
        if (oldValue == null) {
            // With no old value, only a null new value counts as equal. So any non-null value is
            // written.
            valueIsEqual = value == null;
        }
        //bestimme ob der neue StringWert identisch mit dem alten Wert ist
        else if (isPrimitive(type)) {
            // Primitive-like values are compared as strings. For example, old 3 and new "3" are
            // equal, but "3.0" against a Double 3.0 is also equal, while "03" is not.
            valueIsEqual = ObjectUtils.equalsSafely(value, oldValue.toString());
        } else if (Date.class.isAssignableFrom(type)) {
            valueIsEqual = ObjectUtils.equalsSafely(convertToDate(value), oldValue);
        } else if (MDFRichText.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else if (Collection.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else if (RefEnum.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else {
            Log.errorMessage("unknown feature-type {0}", new Object[]{type});
            valueIsEqual = false;
        }
        try {
            if (type == String.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value);
                }
            } else if (type == Boolean.class) {
                if (!valueIsEqual) {
                    // A null string writes false. For numeric types below, a null string writes
                    // zero. A string that is not a number throws NumberFormatException, which is
                    // not caught here.
                    target.mdfSetValue(name, (value != null ? Boolean.valueOf(value) : false));
                }
            } else if (type == Byte.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, (value != null ? new Byte(value).byteValue() : 0));
                }
            } else if (type == Short.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Short(value).shortValue() : (short) 0);
                }
            } else if (type == Integer.class) {
                if ("*".equals(value)) //TODO: Warum wird hier nicht von null auf "*" gesetzt, genau andersrum???
                {
                    target.mdfSetValue(name, new Integer(value));
                } else if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Integer(value).intValue() : 0);
                }
            } else if (type == Long.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Long(value).longValue() : 0);
                }
            } else if (type == Float.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Float(value).floatValue() : 0.0f);
                }
            } else if (type == Double.class) {
                if (!valueIsEqual) {
                    // The literal 0 here is an int that is autoboxed to Integer, not a Double.
                    target.mdfSetValue(name, value != null ? new Double(value).doubleValue() : 0);
                }
            } else if (type == Date.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, convertToDate(value));
                }
            } else if (type == MDFRichText.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, (value != null ? MDFInputOutputUtils.convertExpressionToRichText(value) : null));
                }
            } else if (type == SimpleDate.class) {
                target.mdfSetValue(name, SimpleDate.create(value));
            } else if ((type == BigInteger.class)) {
                target.mdfSetValue(name, value != null ? new BigInteger(value) : new BigInteger("0"));
            } else if (type == BigDecimal.class) {
                target.mdfSetValue(name, value != null ? new BigDecimal(value) : new BigDecimal(0));
            } else if (type == Collection.class || type == List.class) {
                // A List cast is used even when the feature type is Collection. A non-list value
                // throws ClassCastException.
                List oldListValue = (List) target.mdfGetValue(name);
                if (oldListValue == null) {
                    // The list copyCollectionAttributes returns is discarded here, and the raw
                    // string is written below either way.
                    copyCollectionAttributes(value);
                } else if (oldListValue.size() != 0) {
                    int i = 0;
                    StringTokenizer tokenizer = new StringTokenizer(value, ",");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        // i is never incremented, so every token is compared with the first
                        // element.
                        valueIsEqual = token.equals(oldListValue.get(i).toString());
                        if (!valueIsEqual) {
                            break;
                        }
                    }
                    if (!valueIsEqual) {
                        copyCollectionAttributes(value);
                    }
                }
                target.mdfSetValue(name, value);
            } else {
                // Any other type is treated as a kind attribute. It is created through the model
                // bridge using the name of the meta attribute's type.
                Collection<Attribute> attributes = getMetaClassInformation(target, Attribute.class, name);
                if (attributes.size() > 0) {
                    if (!valueIsEqual) {
                        if (value != null) {
                            target.mdfSetValue(name, modelBridge.createKindMDFObject(attributes.iterator().next().getType().getName(), value));
                        } else {
                            target.mdfSetValue(name, null);
                        }
                    }
                } else {
                    Log.errorMessage("unhandled type {0}: ob {1} name{2} value {3}", new Object[]{type, target, name, value});
                }
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException from the setters is logged and swallowed. Any other
            // exception goes to the caller.
            Log.errorMessage(com.elredor.generalStore.model.transfer.Messages.getString("GDBCacheModelManager.the_element_with_uuid{0}_has_the_error_{1}.text"), new Object[]{target.mdfGetUUID(), e.getMessage()});
        }
    }

    public static boolean isPrimitive(Class<?> type) {
        // This is true for Java primitives, String and its subtypes, and the boxed types in
        // BOXING_TYPES.
        if (type.isPrimitive() || String.class.isAssignableFrom(type) || BOXING_TYPES.contains(type)) {
            return true;
        }
        return false;
    }


    /**
     * Splits a comma-separated string into a list of tokens. Empty tokens are dropped, and a null
     * value throws.
     */
    private static List copyCollectionAttributes(String value) {
        List result = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.add(token);
        }
        return result;
    }

    public static String getVersionLessUUID(String uuid) {
        // If parsing fails, the input UUID is logged and returned unchanged, so callers always get
        // a string back.
        try {
            return ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(uuid);
        } catch (Exception e) {
            Log.logException("exception by parsing of uuid {1}: {0}", e, new Object[]{uuid});
        }
        return uuid;
    }

    public static MDFObject getObjectByVersionLessUUID(MDFOutermostPackage outermostPackage,
                                                       String uuid) {
        // Tries an exact lookup first. Otherwise the element is resolved by its object UUID inside
        // the reused container that its context UUID names.
        MDFObject result = outermostPackage.getElementByUUID(uuid);
        if (result == null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            MContainerInstance<?> container = outermostPackage
                    .getReusedContainerByUUID(composedUUID.getContextUUID());
            if (container != null) {
                result = container.mdfGetElementByTypeUUID(composedUUID.getObjectUUID());
            }
        }
        return result;
    }

    public static void unifyReusageUUIDs(MDFOutermostPackage outermostPackage) {
        Collection<MContainerInstance<?>> reusages = outermostPackage.getReusedContainers();
        // The container instances are copied into an array first, because setUUIDForContainer
        // removes and re-adds entries in the same package collection while this loop runs.
        MContainerInstance<?> reusagesArray[] = reusages.toArray(new MContainerInstance<?>[reusages
                .size()]);
        for (MContainerInstance<?> containerInstanceToIterate : reusagesArray) {
            MDFObject root = (MDFObject) containerInstanceToIterate.mdfGetRoot();
            if (root == null) {
                Log.warning("container-instance {0}:{1} has no root-artifact. Unable to harmonize.",
                        new Object[]{containerInstanceToIterate.mdfGetName(),
                                containerInstanceToIterate.getUUID()});
                continue;
            }

            String containerTypeUUID = root.mdfGetTypeUUID();
            // Each reused container instance takes its root's type UUID as its own UUID. Instances
            // without a root are logged and left unchanged.
            setUUIDForContainer(outermostPackage, containerInstanceToIterate, containerTypeUUID,
                    false);
        }

    }

    public static void createNewReusageUUIDs(MDFOutermostPackage outermostPackage) {

        Collection<MContainerInstance<?>> reusages = outermostPackage.getReusedContainers();
        MContainerInstance<?> reusagesArray[] = reusages.toArray(new MContainerInstance<?>[reusages
                .size()]);

        for (MContainerInstance<?> containerInstanceToIterate : reusagesArray) {
            // Every reused container instance gets a fresh random UUID. The contained objects are
            // updated without starting a new version.
            String containerInstanceUUID = UUIDFactory.createUUID();
            setUUIDForContainer(outermostPackage, containerInstanceToIterate,
                    containerInstanceUUID, false);
        }
    }


    public static void createNewUUIDs(MDFOutermostPackage outermostpackage) {
        createNewUUIDsForGivenContainerTypes(outermostpackage, new ArrayList<MContainerType<?>>(outermostpackage.getReusableContainer()));
    }


    public static void createNewUUIDsForGivenContainerTypes(MDFOutermostPackage outermostpackage, Collection<MContainerType<?>> containertypes) {


        for (MContainerType<?> castedReusableContainerToIterate : containertypes) {
            MContainerType<?> reusableContainerToIterate = castedReusableContainerToIterate;
            // The type is removed before its UUID changes and added again afterwards. This way the
            // package does not keep it under the old UUID.
            outermostpackage.removeReusableContainer(reusableContainerToIterate);
            // Branch and revision are cleared, so the type with its new UUID starts without
            // version information.
            reusableContainerToIterate.mdfSetBranch(null);
            reusableContainerToIterate.mdfSetRevision(null);
            String rcUUID = UUIDFactory.createUUID();
            reusableContainerToIterate.mdfUpdateUUIDForContainerType(rcUUID, true);
            outermostpackage.addReusableContainer(reusableContainerToIterate);

            Collection<?> instances = reusableContainerToIterate.mdfGetInstances();

            // The instances are copied, because setUUIDForContainer changes package registrations
            // while the loop runs.
            instances = new ArrayList<Object>(instances);

            for (Object instanceAsObject : instances) {
                MContainerInstance<?> containerInstanceToIterate = (MContainerInstance<?>) instanceAsObject;
                String containerInstanceUUID = UUIDFactory.createUUID();
                setUUIDForContainer(outermostpackage, containerInstanceToIterate,
                        containerInstanceUUID, true);
            }
        }

    }

    /**
     * The instance is taken out of the package registry before its UUID changes and put back
     * afterwards. Then each contained object derives its UUID again. newVersion is passed on to
     * that step.
     */
    private static void setUUIDForContainer(MDFOutermostPackage outermostPackage,
                                            MContainerInstance<?> containerInstanceToIterate,
                                            String containerInstanceUUID, boolean newVersion) {
        outermostPackage.removeReusedContainer(containerInstanceToIterate);
        containerInstanceToIterate.setUUID(containerInstanceUUID);
        outermostPackage.addReusedContainer(containerInstanceToIterate);
        Collection<MDFObject> contained = containerInstanceToIterate.mdfGetContained();
        for (MDFObject objectToIterate : contained) {
            ((MDFObjectImpl) objectToIterate).mdfUpdateUUIDForContainer(newVersion);
        }
    }

    public static Collection<MDFObject> getAllInstancesForUUID(MDFOutermostPackage container,
                                                               String uuid) {
        Collection<MDFObject> result = new ArrayList<MDFObject>();
        // The container type is found by the version ID of the given UUID. Entries that are not
        // container instances are skipped.
        final MContainerType<?> mContainerType = container.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(uuid));
        if (mContainerType != null) {
            Collection<?> instances = mContainerType.mdfGetInstances();
            for (Object instanceAsObject : instances) {
                if (instanceAsObject instanceof MContainerInstance<?>) {
                    MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
                    Collection<MDFObject> toAdd = instance.mdfGetContained();
                    for (MDFObject obj : toAdd) {
                        result.add(obj);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Checks whether an MDF-Artefakt is enclosed in a an MContainerType.
     *
     * @param o The artefakt to check
     */
    public static void checkContainer(MDFObject o) {
        // This does nothing for packages without reusable container support. Elements whose
        // container has no type are only traced, not reported.
        if (!o.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }
        Collection<MDFObject> contents = o.mdfGetElementContents();
        for (MDFObject element : contents) {
            if (element.mdfGetMDFContainer().mdfGetContainerType() == null) {
                Log.trace("{0} has container without type, UUID {1}", new Object[]{element,
                        element.getUUID()});
            }
            checkContainer(element);
        }
    }

    /**
     * Checks whether an MDF-Artefakt is enclosed in a an MContainer with an
     * correct parent line.
     *
     * @param o The artefakt to check
     */
    public static void checkContainerHierarchy(MDFObject o, Set<RefObject> metaObjects) {
        // metaObjects is shared across the recursion, so each meta object is reported at most
        // once. Only elements that could be container roots are traced.
        if (!o.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }
        Collection<MDFObject> contents = o.mdfGetElementContents();
        for (MDFObject element : contents) {
            RefObject metaObject = element.refMetaObject();
            if (element.mdfGetMDFContainer().mdfGetParentContainer() == null
                    && !metaObjects.contains(metaObject)) {
                metaObjects.add(metaObject);
                if (element.mdfIsPossibleMDFContainerRoot()) {
                    Log
                            .trace(
                                    "{0} has container without parent, UUID {1}, Type: {2}, Parent: {3}",
                                    new Object[]{element, element.getUUID(),
                                            element.refNLSName(),
                                            element.refImmediateComposite().refGetElementName()});
                }
            }
            checkContainerHierarchy(element, metaObjects);
        }
    }

    /**
     * Walks the composite tree without recursion and returns the inconsistencies found. Root
     * elements only log a relative revision that lacks the new flag, and that message is not added
     * to the result.
     */
    public static List<String> checkConsistencyOfUUIDs(MDFObject object) {
        Stack<MDFObject> workList = new Stack<MDFObject>();
        workList.push(object);
        List<String> result = new ArrayList<String>();

        EnumSet<MDFReferenceIteratorKind> iteratorEnum = EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

        while (!workList.isEmpty()) {
            MDFObject ob = workList.pop();
            ComposedUUID obuuid = ComposedUUIDParser.parseComposedUUID(ob.getUUID());
            if (obuuid.isRoot()) {
                if (obuuid.isRelativeRevision() && !ob.refIsNewObject()) {
                    Log
                            .errorMessage("Element with relative Revision but no new flag, Class: {0}, UUID: {1}", new Object[]{ob.refGetType(), obuuid.toString()});
                }
            } else {
                MDFObject root = (MDFObject) ob.mdfGetMDFContainer().mdfGetRoot();
                if (root == null) {
                    // An element whose container has no root is only logged, with a bare message,
                    // and not added to the result.
                    Log.errorMessage("UUID", new Object[]{ob, obuuid.toString()});
                } else if (root instanceof MDFObject) {
                    MDFObject r = (MDFObject) root;
                    ComposedUUID rootUUID = ComposedUUIDParser.parseComposedUUID(r.getUUID());
                    // Context, revision and branch are checked in this order, and at most one
                    // mismatch is reported per element. A null value on the root skips that check.
                    if (rootUUID.getContextUUID() != null
                            && !rootUUID.getContextUUID().equals(obuuid.getContextUUID())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Context UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else if (rootUUID.getRevision() != null
                            && !rootUUID.getRevision().equals(obuuid.getRevision())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Revision UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else if (rootUUID.getBranchUUID() != null
                            && !rootUUID.getBranchUUID().equals(obuuid.getBranchUUID())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Branch not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    }

                    if (obuuid.isRelativeRevision() && !ob.refIsNewObject()) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Element with relative Revision but no new flag, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    }

                    MDFObject nearestVersionElementParent = getNearestVersionElementParent(ob);
                    if (nearestVersionElementParent == null) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Non-version element is not contained inside a version element, uuid: {0}", new Object[]{obuuid.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else {
                        // This is a reference comparison. The nearest version element above the
                        // element must be the very same object as its container root.
                        if (nearestVersionElementParent != root) {
                            String errorMessage = MessageFormat
                                    .format(
                                            "Non-Version Element not contained inside its Version Element, non-version uuid: {0}, version element uuid: {1}, contained version element: {2} ", new Object[]{obuuid.toString(), rootUUID.toString(), nearestVersionElementParent.getUUID()});
                            Log.errorMessage(errorMessage, new Object[0]);
                            result.add(errorMessage);
                        }
                    }
                }
            }
            // Only composite children are pushed, so non-containment references never lead the
            // walk out of the tree.
            Iterator<MDFReference> references = ob.mdfCreateReferenceIterator(iteratorEnum);
            for (; references.hasNext(); ) {
                MDFReference r = references.next();
                for (Object reference : r) {
                    MDFObject child = (MDFObject) reference;
                    workList.add(child);
                }
            }
        }

        return result;
    }

}
