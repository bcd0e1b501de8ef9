package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Generifier;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.Import;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import almeRel.CheckedOutInDatabaseState;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

// Static helpers for MDF objects: reuse, branch naming, checkout and lock checks, type-of and
// composite relations, and conversions between dates and bytes.
public class MDFObjectUtil {

	private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean.getBoolean("disableRequiresSharedLockTag");

	/**
	 * Checks whether an instance is reused in the same context. This means that
	 * the path (composites) all the way to the root are exactly the same.
	 * 
	 * @param recreatedObject
	 *            The recreated object.
	 * @param originalObject
	 *            The original object.
	 * @return true, if the path of the objects is exactly the same, otherwise
	 *         false
	 */
	public static boolean isReusedInSameContext(final MDFObject recreatedObject, final MDFObject originalObject) {
		// Records every ancestor of the recreated object, itself included, keyed by version id.
		// The composite chain must be free of cycles, or this loop never ends.
		final Map<String, MDFObject> versionId2Object = new HashMap<String, MDFObject>();
		for (MDFObject mdfObject = recreatedObject; mdfObject != null; mdfObject = mdfObject.refImmediateComposite()) {
			versionId2Object.put(mdfObject.mdfGetVersionID(), mdfObject);
		}

		// Walks up from the original. The first ancestor whose version id also appears in the
		// recreated chain decides the result: the contexts match only if it is the very same
		// instance.
		for (MDFObject mdfObject = originalObject; mdfObject != null; mdfObject = mdfObject.refImmediateComposite()) {
			if (versionId2Object.containsKey(mdfObject.mdfGetVersionID())) {
				return versionId2Object.get(mdfObject.mdfGetVersionID()) == mdfObject;
			}
		}

		// No shared version id on either path counts as the same context.
		return true;
	}

	public static boolean isRenameOfBranchAllowed(final MDFObject object) {
		boolean allowed = allowRenameBranch(object);
		// A branch rename is refused as soon as any reuse of the object would itself be refused.
		if (allowed && isReUsed(object)) {
			for (final MDFObject reUse : getReUsesOfObject(object, false)) {
				if (!allowRenameBranch(reUse)) {
					allowed = false;
					break;
				}
			}
		}

		return allowed;
	}

	private static boolean allowRenameBranch(final MDFObject object) {
		final boolean hasBranchNameSet = object.mdfGetBranch() != null && object.mdfGetBranch().length() > 0;
		final boolean isMainBranchRevision = "0".equals(object.mdfGetRevision());
		// Casting assumes every MDFObject passed here also implements CheckedOutInDatabaseState.
		// Any other object throws ClassCastException.
		final boolean isNewObject = ((CheckedOutInDatabaseState) object).isRecreatedLocally();
		final boolean notInDatabase = object.refIsNewObject();
		final boolean checkedOutNotInDatabase = ((CheckedOutInDatabaseState) object).isCheckedout()
				&& !((CheckedOutInDatabaseState) object).isCheckedoutInDatabase();
		// Renaming needs all of these: a non-empty branch name, revision "0", an object not
		// recreated locally, and either an object not yet in the database or a checkout not yet
		// stored there.
		if (hasBranchNameSet && isMainBranchRevision && !isNewObject && (notInDatabase || checkedOutNotInDatabase)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedToChangeWithSharedLock(final MDFObject parent, final String roleName) {
		// A null role name, or a role that is not a relation, never permits a change under a
		// shared lock.
		if (roleName != null) {
			final MDFFeatureInfo mdfFeatureInfo = parent.mdfGetClass().mdfGetFeatureInfo(roleName);
			if (mdfFeatureInfo instanceof MDFRelationInfo) {
				final MDFRelationInfo relationInfo = (MDFRelationInfo) mdfFeatureInfo;
				// unordered to-many composites are allowed
				if (relationInfo.isToSourceIsComposite() && relationInfo.isToTargetMultiple() && !relationInfo.isToTargetOrderRelevant()) {
					return true;
				}
				// typeOfs are allowed unless the parent is checked out and the type is complex
				else if (relationInfo.isToSourceIsTypeOf()) {
					// A typeOf relation to a complex type needs more than a shared lock while the
					// parent is checked out.
					if (parent.mdfIsCheckedOut() && relationInfo.isToSourceComplexType()) {
						return false;
					} else {
						return true;
					}
				} else if (relationInfo.isToSourceRequiresSharedLock()) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isTypeOfRole(final MDFObject object, final String value) {
		return object.mdfGetTypeOfRelationNames().contains(value);
	}

	public static boolean isOppositeTypeOfRole(final MDFObject object, final String value) {
		return object.mdfGetOppositeTypeOfRelationNames().contains(value);
	}

	public static boolean isComplexType(final AssociationEnd associationendToSource, final MofClass targetType) {
		// if the relation from this model element to its type is a typeOf-relation
		if (hasTag(associationendToSource.getTag(), MDFTag.TYPE_OF)) {
			// if the object of the relation expands the type (makes it complex)
			return hasTag(targetType.getTag(), MDFTag.COMPLEX_TYPE);
		}
		return false;
	}

	public static boolean isComplexType(final MofClass sourceType) {
		return hasTag(sourceType.getTag(), MDFTag.COMPLEX_TYPE);
	}

	/**
	 * Checks whether any of the given children would be held by a to-one composite reference of the parent, in which case an exclusive lock on the parent is needed.
	 */
	public static boolean isExclusiveLockForParentNeeded(final MDFObject aByParent, final Collection<? extends RefObject> aFromChildren) {
		boolean result = false;
		// The loop goes on after a match, so every child is checked. The result is true if any
		// child lands in a reference with upper multiplicity 1.
		for (final RefObject refObjectCur : aFromChildren) {
			final Reference compositReferenceFromParentToChild = getCompositReferenceFromParentToChild(aByParent, ((MDFObject) refObjectCur).getClass(),
					null);
			if (compositReferenceFromParentToChild != null && compositReferenceFromParentToChild.getMultiplicity().getUpper() == 1) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Calculates a new ReuseSequence which has to be used for the LRS of the given Object
	 * 
	 * @param aParent
	 *            The Parent for which we need to consider all children
	 * @return the new reuseSequenceNumber
	 */
	public static int calculateLocalReuseSequenceNumber(MDFObject aParent, MDFObject newObject) {
		// Without a conflict, the object keeps its current local reuse sequence.
		if (!hasLrsConflict(aParent.mdfGetMDFContainer(), newObject.mdfGetMDFContainer())) {
			return newObject.mdfGetMDFContainer().mdfGetLocalReuseSequence();
		}

		MContainer containerOfParent = aParent.mdfGetMDFContainer();
		// Starting at -1 means the first number handed out is 0 when no sibling of the same
		// container type exists.
		int iMaxLrs = -1;

		//check all children for their LocalReuseSequence and search for the maximum existing one
		for (MContainer childCurrent : (Collection<MContainer>) containerOfParent.mdfGetChildContainer()) {
			MContainerType typeOfChild = childCurrent.mdfGetContainerType();
			// Only siblings of the same container type count, and the object's own container is
			// skipped. For example, siblings with LRS 0, 2 and 5 lead to 6.
			if (newObject.mdfGetMDFContainer().mdfGetContainerType() == typeOfChild && childCurrent != newObject.mdfGetMDFContainer()) {
				iMaxLrs = Math.max(childCurrent.mdfGetLocalReuseSequence(), iMaxLrs);
			}
		}
		iMaxLrs++; //create a new one higher than the maximum

		return iMaxLrs;
	}

	/**
	 * Checks if another child of the parent container has the same container type and the same LRS as the given child.
	 * 
	 * @param aParentOfChildren
	 *            Parent Container
	 * @param aChildToCheck
	 *            Child of this parent that is checked for a conflict.
	 */
	private static boolean hasLrsConflict(final MContainer<?> aParentOfChildren, final MContainer<?> aChildToCheck) {
		int iRelevantLrs = aChildToCheck.mdfGetLocalReuseSequence();

		for (final MContainer childContainerCurrent : (Collection<MContainer>) aParentOfChildren.mdfGetChildContainer()) {
			final MContainerType typeOfCurrentChild = childContainerCurrent.mdfGetContainerType();

			//Look for a namespace conflict
			if ((aChildToCheck.mdfGetContainerType() == typeOfCurrentChild) && (childContainerCurrent != aChildToCheck)
					&& (childContainerCurrent.mdfGetLocalReuseSequence() == iRelevantLrs)) {
				return true;
			}

		}
		return false;
	}

	public static boolean containsMDFObjectProxies(final MDFObject object) {
		// Without a dynamic load service, nothing is loaded lazily, so there are no proxies to
		// report.
		final IDynamicLoadService dynamicLoadService = object.mdfGetOutermostPackage().getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			// Integer.MAX_VALUE is passed as the depth so the whole subtree below the object is
			// searched.
			return dynamicLoadService.anyUnresolvedProxiesBelow(object, Integer.MAX_VALUE);
		}

		return false;
	}

	public static boolean canBeAddedAsCompositeChild(final MDFObject by, final MDFObject from) {
		final Set<Reference> possibleReferences = getPossibleCompositeReferences(by, from);
		if (!possibleReferences.isEmpty()) {
			for (final Reference reference : possibleReferences) {
				// there is a place for this one with can hold more than one element OR the place where this might hold one element is not occupied
				if (reference.getMultiplicity().getUpper() != 1 || !from.mdfHasChildren(reference.getName()))
					break;
			}
		}
		// The result depends only on whether getParentChildReference finds a free or to-many
		// composite reference.
		final Reference parentChildReference = getParentChildReference(by, from);
		return parentChildReference != null;
	}

	public static Reference getParentChildReference(final MDFObject by, final MDFObject from) {
		final Set<Reference> possibleReferences = getPossibleCompositeReferences(by, from);
		Reference result = null;
		if (!possibleReferences.isEmpty()) {
			for (final Reference reference : possibleReferences) {
				// there is a place for this one with can hold more than one element OR the place where this might hold one element is not occupied
				if (reference.getMultiplicity().getUpper() != 1 || !from.mdfHasChildren(reference.getName())) {
					result = reference;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether the RequiresSharedLock tag is enabled, i.e. it has not been disabled by the system property disableRequiresSharedLockTag.
	 * 
	 * @return true if the tag has not been disabled manually
	 */
	public static boolean isRequiresSharedLockTagEnabled() {
		return !DISABLE_REQUIRES_SHARED_LOCK_TAG;
	}

	/**
	 * Get the currently logged in user login
	 * 
	 * @return The userlogin as a String
	 */
	public static String getCurrentUserLogin() {
		return System.getProperty("user.name");
	}

	public static Collection<Pair<String, Class<?>>> getTypeOfRoleNames(final MDFObject by, final MDFObject from) {
		final Collection<Pair<String, Class<?>>> typeOfRoleNames = new ArrayList<Pair<String, Class<?>>>();
		for (final String roleName : by.mdfGetTypeOfRelationNames()) {
			Class<?> roleClass = by.mdfGetFeatureType(roleName);
			// For to-many roles the feature type is a Collection, so the element type is what must
			// match the candidate type object.
			if (Collection.class.isAssignableFrom(roleClass)) {
				roleClass = by.mdfGetFeatureElementType(roleName);
			}

			if (roleClass.isAssignableFrom(from.getClass())) {
				typeOfRoleNames.add(new Pair<String, Class<?>>(roleName, roleClass));
			}
		}
		return typeOfRoleNames;
	}

	public static void assignTypeToInstance(final MDFObject model, final MDFObject type, final String roleName) {
		if (roleName != null) {
			final Object typeOf = model.mdfGetValue(roleName);
			if (typeOf instanceof Collection) {
				// Adding to a to-many role is skipped if the type is already present, which keeps
				// the collection free of duplicates.
				if (((Collection<?>) typeOf).contains(type)) {
					return;
				}
				@SuppressWarnings("unchecked")
				final Collection<MDFObject> typeOfCollection = (Collection<MDFObject>) typeOf;
				typeOfCollection.add(type);
			} else {
				model.mdfSetValue(roleName, type);
			}
		} else {
			// A null role name is only logged, and the model is left unchanged.
			Log.errorMessage("Cannot identify typeOf role name! Instance: {0} Type: {1}", model.getUUID(), type.getUUID());
		}
	}

	public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(final Collection<? extends RefObject> source, final Class<? extends RefObject> class1) {
		return filterCollectionOnType(source, new Class[] { class1 });
	}

	public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(final Collection<? extends RefObject> source, Class<?>[] aClazzes) {
		final List<T_RefObject> ret = new ArrayList<T_RefObject>();
		addContentsOfType(source, aClazzes, ret);
		return ret;
	}

	public static MDFClass getMDFClass(final MDFOutermostPackage pkg, final Classifier metaObject) {
		// The XMI reader resolves the generated class from the classifier's namespace URI and
		// name. Without a MofPackage container, the URI passed is null.
		final Class<?> classMetaObject = pkg.getXMIReader().getClassClass(getNsURI(metaObject), metaObject.getName());
		MDFBaseObject bo = pkg.getMetaObject_2(classMetaObject);
		if (bo instanceof MDFClass)
			return (MDFClass) bo;
		else
			return null;
	}

	public static MDFClass getMDFClass(MDFOutermostPackage pkg, Class<? extends MDFObject> class1) {
		final String className = class1.getName();
		ClassLoader currentClassLoader = class1.getClassLoader();
		try {
			// The class-proxy class is looked up by appending "Class" to the interface name, using
			// the interface's own class loader.
			Class<?> classClass = currentClassLoader.loadClass(className + "Class");
			return (MDFClass) pkg.getMetaObject_2(classClass);
		} catch (ClassNotFoundException e) {
			// When no such class exists, the proxy is resolved from the interface instead.
			return pkg.getMetaObjectProxyFromInterface(class1);
		}
	}

	public static MDFClass getMDFClassSafe(MDFOutermostPackage pkg, Class<? extends RefClass> class1) {
		// Classes that do not belong to this outermost package yield null instead of a lookup.
		if (!isClassInOutermost(pkg, class1))
			return null;
		final String className = class1.getName();
		ClassLoader currentClassLoader = class1.getClassLoader();
		try {
			return (MDFClass) pkg.getMetaObject_2(currentClassLoader.loadClass(className));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static MDFOutermostPackage getRepository(RefObject object) {
		return ((MDFObject) object).mdfGetOutermostPackage();
	}

	public static MDFObject findReuseInContainer(final MContainer<?> searchContainer, final MDFObject searchObject) {
		// A direct hit by type UUID in this container wins before any child container is searched
		// depth-first.
		final MDFObject elementByTypeUUID = (MDFObject) searchContainer.mdfGetElementByTypeUUID(searchObject.mdfGetTypeUUID());
		if (elementByTypeUUID != null)
			return elementByTypeUUID;
		for (MContainer<?> containerChild : (Collection<MContainer<?>>) searchContainer.mdfGetChildContainer()) {
			MDFObject childInContainerChild = findReuseInContainer(containerChild, searchObject);
			if (childInContainerChild != null)
				return childInContainerChild;
		}
		return null;
	}

	public static String getFullyQualifiedRolenameForMDFFeatured(final MDFFeatured mdfObject, final String roleName) {
		final String className = ((MofClass) mdfObject.refMetaObject()).getName();
		// Only the simple class name after the last dot is used as the prefix of the qualified
		// role name.
		int pointPosition = className.lastIndexOf('.');
		if (pointPosition > -1) {
			return className.substring(pointPosition + 1) + "." + shortenName(roleName);
		} else
			return className + "." + shortenName(roleName);
	}

	public static Set<Attribute> getAllRichTextAttribtues(final String aClassName, final IMDFModelBridge<?, ?, ?> aMDFModelBridge) {
		MofClass metaClass = null;
		try {
			metaClass = getMetaObject(aClassName, aMDFModelBridge);
		} catch (Exception e) {
			Log.logExceptionSilent("Couldn't find MofClass for object class name: " + aClassName, e);
		}
		if (metaClass != null) {
			return getAllRichTextAttribtues(metaClass);
		}
		return Collections.emptySet();
	}

	public static Set<Attribute> getAllRichTextAttribtues(final MofClass aMofClass) {
		Set<Attribute> ret = new HashSet<Attribute>();
		if (aMofClass != null) {
			for (Attribute attr : getAllAttributes(aMofClass)) {
				// Attributes are matched by the type name "RichText" alone. The set includes
				// inherited attributes as returned by getAllAttributes.
				if ("RichText".equals(attr.getType().getName())) {
					ret.add(attr);
				}
			}
			return ret;
		}
		return ret;
	}

	public static Set<String> getAllRichTextAttribtuesNames(final MofClass aMofClass) {
		Set<String> ret = new HashSet<String>();
		if (aMofClass != null) {
			for (Attribute attr : getAllAttributes(aMofClass)) {
				if ("RichText".equals(attr.getType().getName())) {
					ret.add(attr.getName());
				}
			}
			return ret;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	public static void addChild(MDFObject aParentObject, MDFObject aChildObject, String aChildRoleName) {
		Object childFeatureObject = aParentObject.refGetValue(aChildRoleName);
		if (childFeatureObject instanceof Collection) {
			((Collection<MDFObject>) childFeatureObject).add(aChildObject);
		} else {
			aParentObject.refSetValue(aChildRoleName, aChildObject);
		}
	}

	public static void createBranchName(final MDFObject aMDFObject, final String aBranchUUID) {
		createBranchName(aMDFObject, aBranchUUID, false);
	}

	public static void createBranchName(final MDFObject aMDFObject, final String aBranchUUID, boolean aCreateInRecursion) {
		final MDFObject immediateComposite = aMDFObject.refImmediateComposite();
		String branchName = "-";
		// Only new objects with a composite inherit the parent's branch name. All others get "-".
		if (immediateComposite != null && aMDFObject.refIsNewObject()) {
			String parentBranchUUID = immediateComposite.mdfGetBranch();
			if (parentBranchUUID != null) {
				String parentBranchName = (String) aMDFObject.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(parentBranchUUID);
				// In recursive mode, a parent branch without a registered name gets one first,
				// walking up the composite chain.
				if (parentBranchName == null && aCreateInRecursion) {
					createBranchName(immediateComposite, parentBranchUUID, true);
					parentBranchName = (String) aMDFObject.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(parentBranchUUID);
				}
				// A parent name of "-" is not inherited, so the placeholder is kept.
				if (parentBranchName != null && !"-".equals(parentBranchName)) {
					branchName = parentBranchName;
				}
			}
		}
		MDFOutermostPackage outermostPackage = aMDFObject.mdfGetOutermostPackage();
		// The name is always registered under the given branch UUID, even when it stays "-".
		outermostPackage.addBranchUuid2Name(aBranchUUID, branchName);
	}

	public static Set<MDFObject> collectInstanceOfOrRequiredCheckout(final MDFObject dataObject) {
		final HashSet<MDFObject> result = new HashSet<MDFObject>();
		collectInstanceOfOrRequiredCheckout(dataObject, result);
		return result;
	}

	/**
	 * Collects the objects that are not checked out and are linked to the given object by a typeOf or requiresCheckin role into the given set.
     */
	public static void collectInstanceOfOrRequiredCheckout(final MDFObject dataObject, final Set<MDFObject> collector) {
		@SuppressWarnings("unchecked")
		final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = (Collection<Pair<AssociationEnd, AssociationEnd>>) getAssociationEnds(dataObject);
		final Set<MDFObject> localcollector = new HashSet<MDFObject>();
		for (final Pair<AssociationEnd, AssociationEnd> tagCur : associationEnds) {
			// Only the tags of the first association end are examined. The value read is the
			// feature named by the second end.
			outer: for (Tag tag : Generifier.<Tag> cast(tagCur.getValue1().getTag())) {
				final String tagId = tag.getTagId();
				// the tagCur given is not the tag of the other end of the pair!
				if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
					// Removed objects contribute nothing, since their values are not read.
					if (!dataObject.refIsRemoved()) {
						final Object targetValue = dataObject.mdfGetValue(tagCur.getValue2().getName());
						if (targetValue instanceof MDFObject) {
							if (!isCheckedOut((MDFObject) targetValue)) {
								localcollector.add((MDFObject) targetValue);
								// The labelled break ends the tag scan for this association end
								// once a value has been handled. A single-valued target stops the
								// scan only when it was collected, while a collection always stops
								// it.
								break outer;
							}
						} else if (targetValue instanceof Collection) {
							for (Object next : (Collection<?>) targetValue) {
								if (next instanceof MDFObject) {
									if (!isCheckedOut((MDFObject) next)) {
										localcollector.add((MDFObject) next);
									}
								}
							}
							break outer;
						}
					}
				}
			}
		}
		// Results are gathered locally and merged at the end, so the caller's set is changed in
		// one step.
		collector.addAll(localcollector);
	}

	/**
	 * collect all object that are linked to the given object by a typeOf or requiresCheckin role
	 */
	public static Set<MDFObject> collectTypeOfInstances(final MDFObject dataObject) {
		@SuppressWarnings("unchecked")
		final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = (Collection<Pair<AssociationEnd, AssociationEnd>>) getAssociationEnds(dataObject);
		final Set<MDFObject> localcollector = new HashSet<MDFObject>();
		for (final Pair<AssociationEnd, AssociationEnd> tagCur : associationEnds) {
			outer: for (Tag tag : Generifier.<Tag> cast(tagCur.getValue1().getTag())) {
				final String tagId = tag.getTagId();
				// the tagCur given is not the tag of the other end of the pair!
				if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
					if (!dataObject.refIsRemoved()) {
						final Object targetValue = dataObject.mdfGetValue(tagCur.getValue2().getName());
						// Unlike the checkout variant, targets here are collected whether or not
						// they are checked out.
						if (targetValue instanceof MDFObject) {
							{
								localcollector.add((MDFObject) targetValue);
								break outer;
							}
						} else if (targetValue instanceof Collection) {
							for (Object next : (Collection<?>) targetValue) {
								if (next instanceof MDFObject) {
									localcollector.add((MDFObject) next);
								}
							}
							break outer;
						}
					}
				}
			}
		}
		return localcollector;
	}

	/**
	 * Checks whether the immediate composite has an invisible reuse or the given element has an invisible reuse in context.
	 * 
	 * @param mdfObject
	 * @return true if there are context reuse that are invisible for the current user
	 */
	public static boolean hasInvisibleContextReuse(final MDFObject mdfObject) {
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		// With rights management off, every reuse is visible, so the answer is false right away.
		if (!outermostPackage.isRightsManagementActive())
			return false;

		MDFObject composite = mdfObject.refImmediateComposite();
		// The composite is checked for any invisible reuse. The object itself is checked only for
		// reuses in context.
		if (composite != null && hasInvisibleReuse(composite)) {
			return true;
		}
		return hasInvisibleReuseInternal(mdfObject, true);
	}

	/**
	 * Checks whether the given element has a reuse that is invisible for the current user.
	 * 
	 * @param mdfObject
	 * @return true if there are reuses that are invisible for the current user
	 */
	public static boolean hasInvisibleReuse(final MDFObject mdfObject) {
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		// Without container synchronisation or rights management, no reuse is treated as
		// invisible. An object without a UUID is skipped as well.
		if (!outermostPackage.isSyncContainers())
			return false;

		if (!outermostPackage.isRightsManagementActive())
			return false;

		if (mdfObject.getUUID() == null)
			return false;

		if (((MDFObjectImpl) mdfObject).hasInvisibleReuse()) {
			return true;
		}

		return hasInvisibleReuseInternal(mdfObject, false);
	}

	private static boolean hasInvisibleReuseInternal(final MDFObject mdfObject, boolean hasToBeIncontext) {
		try {
			MDFOutermostPackage repository = mdfObject.mdfGetOutermostPackage();
			Set<MDFObject> reUsesOfObject;
			// the reuses are collected with authority management disabled
			try (MDFOutermostPackageImpl.MDFAutoCloseable auto = ((MDFOutermostPackageImpl) repository).execWithAuthorityManagementDisabled()) {
				reUsesOfObject = getReUsesOfObject(mdfObject, false, hasToBeIncontext);
			}
			for (MDFObject reUse : reUsesOfObject) {
				if (!reUse.hasReadAccess()) {
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			// Any Throwable, checked ones included, is passed through rethrow$ and not wrapped in
			// a declared exception.
			throw rethrow$(e);
		}
	}

	public static byte[] getByteFromDate(Date date) {

		if (date == null) {
			// A null date is encoded as five zero bytes. getDateFromByte turns that back into
			// null, so the null round-trips.
			return new byte[5];
		}

		// Seconds must fit in five bytes, so the largest accepted value is 2^40 - 1, which is
		// 1099511627775 seconds. Later dates raise a RuntimeException instead of being silently
		// truncated.
		if ((long) date.getTime() / 1000 > 1099511627775l)
			throw new RuntimeException();

		final long l = (long) date.getTime() / 1000;

		byte[] arr = new byte[5];
		// Big-endian order: the most significant of the five low bytes goes to arr[0]. For
		// example, 258 seconds gives {0, 0, 0, 1, 2}.
		for (int i = 0; i < 5; i++)
			arr[4 - i] = (byte) (l >>> (i * 8));

		return arr;
	}

	public static Date stripMillisFromDate(Date accessDateTime) {
		// Integer division drops the sub-second part. For example, 1234567 ms becomes 1234000 ms,
		// so a stripped date survives a round trip through the five-byte form unchanged.
		return new Date((long) accessDateTime.getTime() / 1000 * 1000);
	}

	public static Date getDateFromByte(byte b1, byte b2, byte b3, byte b4, byte b5) {
		long l = 0;
		// Masking with 0xFF stops sign extension of negative bytes. Each step shifts the earlier
		// bytes up by eight bits, so b1 ends up most significant, matching getByteFromDate.
		l = (l << 8) ^ (b1 & 0xFF);
		l = (l << 8) ^ (b2 & 0xFF);
		l = (l << 8) ^ (b3 & 0xFF);
		l = (l << 8) ^ (b4 & 0xFF);
		l = (l << 8) ^ (b5 & 0xFF);

		// Zero seconds is read as null, so the epoch instant itself cannot be represented.
		if (l == 0) {
			return null;
		}
		// The stored value has whole-second precision. Multiplying by 1000 restores milliseconds
		// with the sub-second part as zero.
		return new Date(l * 1000);
	}

	public static String getNsURI(MDFObject pObj) {

		final MDFOutermostPackage outermostPackage = pObj.mdfGetOutermostPackage();
		// Without namespace support, the result is always null. With namespace support, a missing
		// nsURI is a metamodel error and throws.
		if (outermostPackage.hasNamespaceSupport()) {
			String nsUri = pObj.refImmediatePackage().getNsURI();
			if (nsUri != null) {
				return nsUri;
			} else {
				throw new MDFRuntimeException("The nsURI is not set in the metamodel for " + pObj.getClass().getCanonicalName());
			}
		}
		return null;
	}

	public static String getNsURI(Class<? extends MDFObject> clazz, MDFOutermostPackage outermostPackage) {
		if (outermostPackage.hasNamespaceSupport()) {
			String nsURI = getMDFClass(outermostPackage, clazz).refImmediatePackage().getNsURI();
			if (nsURI != null) {
				return nsURI;
			} else {
				throw new MDFRuntimeException("The nsURI is not set in the metamodel for " + clazz.getCanonicalName());
			}
		}
		return null;
	}

	public static String getMofPackagePath(RefObject elt) {
		String name = (String) elt.refGetElementName();
		if (elt instanceof Namespace) {
			Namespace container = getNamespaceParent((Namespace) elt);
			// A namespace without a container or a unique importer has no path. Its child then
			// starts the path with its own name.
			if (container == null)
				return null;
			String containerPath = getMofPackagePath(container);
			if (containerPath == null) {
				return name;
			} else {
				return containerPath + "." + name;
			}
		} else {
			return null;
		}
	}

	public static Namespace getNamespaceParent(final Namespace ns) {
		Namespace container = ns.getContainer();
		if (container == null) {
			Collection<?> importer = ns.getImporter();
			// An import is used as the parent only when exactly one importer exists. Zero or
			// several leave the parent null.
			if (importer.size() == 1) {
				Import imp = (Import) importer.iterator().next();
				container = imp.getContainer();
			}
		}
		return container;
	}

	/**
	 * Returns the namespace URI of a Classifier.
	 * 
	 * @param classifier
	 *            The Classifier whose namespace URI should be returned.
	 * @return The namespace URI of the given Classifier, or null if its container is not a MofPackage.
	 */
	public static String getNsURI(final Classifier classifier) {
		final Namespace container = classifier.getContainer();
		if (container instanceof MofPackage)
			return ((MofPackage) container).getNsURI();
		else
			return null;
	}

	/**
	 * Returns the qualified name of the given Classifier as built by the XMI reader of the given package.
	 * 
	 * @param classifier
	 *            The Classifier, whose qualified name should be returned.
	 * @param outermostPackage
	 *            The package whose XMI reader builds the name.
	 * @return The qualified name of the given Classifier.
	 */
	public static String getQualifiedName(final Classifier classifier, final MDFOutermostPackage outermostPackage) {
		return outermostPackage.getXMIReader().getQualifiedName(getNsURI(classifier), classifier.getName());
	}

}
