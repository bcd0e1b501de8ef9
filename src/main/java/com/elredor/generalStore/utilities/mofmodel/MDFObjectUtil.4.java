package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.deletion.DeletePropagationHelper;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFObjectUtil {

  public static interface IRelationConflictHandler {

    IStatus handleConflictAtTo1Relation(MDFObject sourceObj, String relationFeatureName,
        MDFObject sourceRelatedObj, MDFObject targetObj, MDFObject targetRelatedObj);

  }

  /**
   * Older form of the relation copy that neither skips composite relations nor filters related
   * objects.
   */
  @Deprecated
  private static IStatus copyAllPossibleRelationsSlow(MDFObject target, MDFObject source,
      boolean includeTo_1, boolean overwriteTo_1) {
    Collection<IStatus> exceptionAccumulator = new ArrayList<IStatus>();

    String targetTypeName = getClassifiersName(target);
    String targetTypeNsURI = getNsURI(target);
    GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
    IMDFModelBridge bridge = target.mdfGetOutermostPackage().getBridge();
    Set<String> targetRoleNames =
        metaModelUtilities.getRoleNamesForClassifierName(targetTypeNsURI, targetTypeName, bridge);

    MofClass sourceMofClass = getTypeClass(source);

    String compositeRelationName = source.mdfGetImmediateCompositeAttribute();
    MDFObject compositeParent = source.refImmediateComposite();
    String compositeOppositeName = "";
    if (compositeParent != null) {
      compositeOppositeName =
          getOppositeAssocioationEnd(metaModelUtilities, getTypeClass(compositeParent),
              compositeRelationName, bridge).getName();
    }

    for (String currentRoleName : targetRoleNames) {

      // Skips the role leading back to the source's composite parent.
      if (compositeOppositeName.equals(currentRoleName)) {
        continue;
      }

      AssociationEnd oppAssEnd =
          getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName, bridge);

      // Without includeTo_1, roles with a to-1 opposite end are skipped.
      if (oppAssEnd == null || !includeTo_1 && oppAssEnd.getMultiplicity().getUpper() == 1) {
        continue;
      }

      Object value = getAttributeValueFromMDFObject(source, currentRoleName);
      try {
        if (value instanceof Collection<?>) {
          Collection<Object> collValues =
              (Collection<Object>) getAttributeValueFromMDFObject(target, currentRoleName);
          // Copies the source collection first, so adding to the target cannot disturb this
          // iteration.
          for (Object valueElem : new ArrayList<Object>((Collection<?>) value)) {
            if (!collValues.contains(valueElem)) { // do not create duplicates
              collValues.add(valueElem);
            }
          }
        } else if (overwriteTo_1
            || getAttributeValueFromMDFObject(target, currentRoleName) == null && value != null) {
          target.mdfSetValue(currentRoleName, value);
        }
      } catch (GIllegalModelAccessException e) {
        MDFObject protectedElement =
            target
                .mdfGetOutermostPackage()
                .getElementByUUID(e.getProtectedObjectInfo().getUUID());
        exceptionAccumulator.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf",
            protectedElement));
      }
    }
    if (!exceptionAccumulator.isEmpty()) {
      return new MultiStatus(
          "vellavex.mdf",
          IStatus.WARNING,
          (IStatus[]) exceptionAccumulator.toArray(new IStatus[0]),
          com.elredor.generalStore.model.transfer.Messages
              .getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"),
          null);
    }

    return Status.OK_STATUS;
  }

  public static IStatus copyAllExternalRelations(MDFObject target, MDFObject source,
      boolean includeTo_n, boolean includeTo_x) {
    return copyExternalRelations(target, source, source, null, includeTo_n, includeTo_x, null);
  }

  public static IStatus copyAllExternalRelations(MDFObject target, MDFObject source,
      MDFObject relationTarget, boolean includeTo_n, boolean includeTo_x) {
    return copyExternalRelations(target, source, relationTarget, null, includeTo_n, includeTo_x,
        null);
  }

  /**
   * Copies relations of source onto target for every role name of the target's classifier,
   * skipping the composite role and composite relations. relationTargets, if not null, restricts
   * which related objects are copied; relatedModelContext excludes related objects that are it or
   * lie inside it. Locked elements yield a WARNING MultiStatus instead of aborting.
   */
  public static IStatus copyExternalRelations(final MDFObject target, final MDFObject source,
      final MDFObject relatedModelContext, final Set<MDFObject> relationTargets,
      final boolean includeTo_n, final boolean includeTo_x,
      final IRelationConflictHandler conflictHandler) {
    // The whole copy runs with container synchronization disabled on the target's outermost
    // package; the status returned by the callable is returned unchanged.
    return ((MDFOutermostPackageImpl) target.mdfGetOutermostPackage())
        .runDisabledSyncContainers(new ICallable<IStatus, RuntimeException>() {

          @Override
          public IStatus call() {
            Collection<IStatus> exceptionAccumulator = new ArrayList<IStatus>();

            String targetTypeName = getClassifiersName(target);
            String targetTypeNsURI = getNsURI(target);
            GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
            IMDFModelBridge bridge = target.mdfGetOutermostPackage().getBridge();
            Set<String> targetRoleNames =
                metaModelUtilities.getRoleNamesForClassifierName(targetTypeNsURI, targetTypeName,
                    bridge);

            MofClass sourceMofClass = getTypeClass(source);

            String compositeRelationName = source.mdfGetImmediateCompositeAttribute();
            MDFObject compositeParent = source.refImmediateComposite();
            String compositeOppositeName = "";
            if (compositeParent != null) {
              compositeOppositeName =
                  getOppositeAssocioationEnd(metaModelUtilities,
                      getTypeClass(compositeParent), compositeRelationName, bridge).getName();
            }

            for (String currentRoleName : targetRoleNames) {

              // Skips the role leading back to the source's composite parent, so the target is
              // never attached to that parent through the copy.
              if (compositeOppositeName.equals(currentRoleName)) {
                continue;
              }

              AssociationEnd oppAssEnd =
                  getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName,
                      bridge);

              // A null opposite end means the source type has no such role. Without includeTo_n,
              // roles whose opposite end has an upper multiplicity of 1 are skipped.
              if (oppAssEnd == null
                  || isCompositeRelation(target, currentRoleName)
                  || (!includeTo_n && oppAssEnd.getMultiplicity().getUpper() == 1)) {
                continue;
              }

              Object value = getAttributeValueFromMDFObject(source, currentRoleName);
              try {
                if (value instanceof Collection<?>) {

                  Collection<MDFObject> collValues =
                      (Collection<MDFObject>) getAttributeValueFromMDFObject(target, currentRoleName);

                  // Iterates over a snapshot array of the source collection, so adding to the
                  // target collection cannot disturb this loop even when source and target share a
                  // relation end.
                  for (Object valueElem : ((Collection<?>) value).toArray()) {
                    if (relationTargets != null && !relationTargets.contains(valueElem)) {
                      continue;
                    }

                    // Prevents duplicates in the target relation.
                    if (collValues.contains(valueElem)) { // do not create duplicates
                      continue;
                    }
                    // Related objects that are relatedModelContext itself or nested inside it are
                    // not linked, so relations into that context are not copied.
                    if (isObjectInCompositeChain((MDFObject) valueElem, relatedModelContext)) {
                      continue;
                    }
                    collValues.add((MDFObject) valueElem);
                  }

                } else {
                  Object targetAttrValue =
                      getAttributeValueFromMDFObject(target, currentRoleName);
                  // With includeTo_x an existing to-1 value is overwritten; otherwise the value is
                  // set only when the target slot is empty and the source has a value.
                  if (includeTo_x || targetAttrValue == null && value != null) {
                    if (relationTargets != null && !relationTargets.contains(value)) {
                      continue;
                    }
                    if (isObjectInCompositeChain((MDFObject) value, relatedModelContext)) {
                      continue;
                    }
                    target.mdfSetValue(currentRoleName, value);
                  } else if (conflictHandler != null && !ObjectUtils.equalsSafely(value, targetAttrValue)) {
                    IStatus status =
                        conflictHandler.handleConflictAtTo1Relation(source, currentRoleName,
                            (MDFObject) value, target, (MDFObject) targetAttrValue);
                    if (!status.isOK()) {
                      return status;
                    }
                  }
                }
              } catch (GIllegalModelAccessException e) {
                MDFObject protectedElement =
                    target
                        .mdfGetOutermostPackage()
                        .getElementByUUID(e.getProtectedObjectInfo().getUUID());
                exceptionAccumulator.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf",
                    protectedElement));
              }
            }
            // Returns WARNING if any role hit a locked element, otherwise OK.
            if (!exceptionAccumulator.isEmpty()) {
              return new MultiStatus(
                  "vellavex.mdf",
                  IStatus.WARNING,
                  (IStatus[]) exceptionAccumulator.toArray(new IStatus[0]),
                  com.elredor.generalStore.model.transfer.Messages
                      .getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"),
                  null);
            }

            return Status.OK_STATUS;
          }

        });
  }

  /**
   * Walks from container upward through its composite parents and returns true if contained is
   * found on that chain. The walk stops at the model root, and the root itself is never compared.
   */
  private static boolean isObjectInCompositeChain(MDFObject container, MDFObject contained) {
    if (contained.equals(container)) {
      return true;
    }
    MDFObjectImpl parent = (MDFObjectImpl) container.refImmediateComposite();
    if (parent.mdfIsModelRoot()) {
      return false;
    }
    return isObjectInCompositeChain(parent, contained);
  }

  public static IStatus copyAllPossibleRelations(MDFObject target, MDFObject source,
      boolean omitSingleUpdateValues) {
    return copyAllPossibleRelations(target, source, omitSingleUpdateValues, true);
  }

  /**
   * Clears relation roles of source whose opposite end is to-n. Roles with a to-1 opposite end, or
   * unknown to the source type, are left untouched; null values are skipped.
   */
  public static void clearAllRelations(MDFObject source) {
    String typeName = getClassifiersName(source);
    String typeNsURI = getNsURI(source);
    GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
    IMDFModelBridge bridge = source.mdfGetOutermostPackage().getBridge();
    Set<String> fromRoleNames =
        metaModelUtilities.getRoleNamesForClassifierName(typeNsURI, typeName, bridge);

    MofClass sourceMofClass = MDFObjectUtil.getTypeClass(source);

    for (String currentRoleName : fromRoleNames) {
      AssociationEnd oppAssEnd =
          getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName, bridge);

      if (oppAssEnd == null || oppAssEnd.getMultiplicity().getUpper() == 1) {
        continue;
      }

      Object value = getAttributeValueFromMDFObject(source, currentRoleName);
      if (value == null) {
        continue;
      }
      if (value instanceof Collection<?>) {
        ((Collection<? extends Object>) getAttributeValueFromMDFObject(source, currentRoleName))
            .clear();
      } else {
        source.mdfSetValue(currentRoleName, null);
      }
    }
  }

  /**
   * Copies lock and checkout state only when both objects are CheckedOutInDatabaseState; otherwise
   * nothing happens.
   */
  public static void copyAllPossibleMetainfos(MDFObject target, MDFObject source) {
    if (target instanceof CheckedOutInDatabaseState && source instanceof CheckedOutInDatabaseState) {
      CheckedOutInDatabaseState correspondingCI = (CheckedOutInDatabaseState) source;
      CheckedOutInDatabaseState currentCI = (CheckedOutInDatabaseState) target;
      currentCI.setLockStatus(correspondingCI.isLocked());
      currentCI.setSharedLockStatus(correspondingCI.isSharedLocked());
      currentCI.setCheckoutStatus(correspondingCI.isCheckedout());
      currentCI.setDBCheckoutStatus(correspondingCI.isCheckedoutInDatabase());
      currentCI.setNewestRevisionStatus(correspondingCI.isNewestRevision());
      currentCI.setRecreatedLocallyStatus(correspondingCI.isRecreatedLocally());
    }
  }

  /**
   * sets the actual element as child of the parent of the target element, replacing the target.
   */
  public static void setSameParentOfElement(MDFObject target, MDFObject element) {
    setSameParentOfElement(target, element, true);
  }

  /**
   * sets the actual element as child of the parent of the target element. The target is removed
   * from its parent if {@code remove} is set.
   */
  public static void setSameParentOfElement(MDFObject target, MDFObject element, boolean remove) {
    // Elements without a composite parent are left unchanged.
    MDFObjectImpl parent = (MDFObjectImpl) target.refImmediateComposite();
    if (parent != null) {
      String compositionAttribute = target.mdfGetImmediateCompositeAttribute();
      Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
      // For a collection composition the element only goes into the same feature if its class fits
      // the feature's element type; otherwise another child reference of the parent is searched.
      if (Collection.class.isAssignableFrom(compositionType)) {
        Class<?> containedClass = parent.mdfGetFeatureElementType(compositionAttribute);
        if (containedClass.isAssignableFrom(element.getClass())) {
          if (List.class.isAssignableFrom(compositionType)) {
            List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
            // The element takes the target's former index, so list order is kept. idx is read
            // before removal, because removing shifts the later entries.
            int idx = list.indexOf(target);
            if (remove) {
              list.remove(idx);
            }
            list.add(idx, element);
          } else {
            List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
            if (remove) {
              list.remove(target);
            }
            list.add(element);
          }
        } else {
          // the element does not fit into the target's feature, use another child reference
          Reference correspondingRef = getParentChildReference(element, parent);
          if (correspondingRef != null) {
            Object value = parent.mdfGetValue(correspondingRef.getName());
            // Only list-valued references receive the element; if none fits, the element is not
            // added, but the target may still be removed.
            if (value instanceof List) {
              ((List<MDFObject>) value).add(element);
            }
            if (remove) {
              List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
              list.remove(list.indexOf(target));
            }
          }
        }
      } else {
        // For a single-valued composition, setting the element replaces the target regardless of
        // remove; an element of a type that does not fit leaves the parent unchanged.
        if (compositionType.isAssignableFrom(element.getClass())) {
          parent.mdfSetValue(compositionAttribute, element);
        }
      }
    }
  }

  public static void addToParent(MDFFeatured newChild, MDFFeatured parent,
      String compositionAttribute) {
    // Collection-valued composition features are assumed to be lists here.
    Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
    if (Collection.class.isAssignableFrom(compositionType)) {
      ((List<MDFFeatured>) parent.mdfGetValue(compositionAttribute)).add(newChild);
    } else {
      parent.mdfSetValue(compositionAttribute, newChild);
    }
  }

  public static void removeFromParent(MDFObject toRemove) {
    MDFObjectImpl parent = (MDFObjectImpl) toRemove.refImmediateComposite();
    if (parent != null) {
      String compositionAttribute = toRemove.mdfGetImmediateCompositeAttribute();
      Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
      if (Collection.class.isAssignableFrom(compositionType)) {
        List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
        list.remove(toRemove);
      } else {
        // A single-valued composition is cleared by setting it to null.
        parent.mdfSetValue(compositionAttribute, null);
      }
    }
  }

  /**
   * Keys an element by its generated XMI id and its UUID.
   */
  static class ElementKey {

    private String uuid;

    private String xmiId;

    public ElementKey(MDFObject element) {
      xmiId = element.mdfGenXmiId();
      uuid = element.getUUID();
    }

  }

  /**
   * Deletes the element together with everything the delete propagation gathers, and returns that
   * gathered set. Already removed objects are skipped.
   */
  public static Collection<RefObject> deleteElement(MDFObject element) {
    Collection<RefObject> elementsToDelete =
        DeletePropagationHelper.getInstance().gatherObjectsToDelete(
            element,
            new NullProgressMonitor());
    try {
      for (RefObject current : elementsToDelete) {
        if (!current.refIsRemoved()) {
          current.refDelete();
        }
      }
    } catch (GIllegalModelAccessException e) {
      Log.logException("An error occured during deletion.", e, new Object[0]);
    }
    return elementsToDelete;
  }
}
