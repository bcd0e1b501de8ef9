/*
 * Replaces an object of an installed base model, and the subtree under it, with a historic state
 * that an IRevertInfo holds as a binary model wrapper. The historic state is first reverted into a
 * throwaway temp outermost package. Its objects are then matched by key against the base object's
 * subtree, so matched objects take over the base XMIIDs, contexts and lock status, base-only
 * children become deletions and temp-only children become creations with fresh XMIIDs. The
 * resulting delta model is converted into a binary model wrapper that fits the base model, and
 * revertObject merges it into the base package. After a successful merge it fixes newest-revision
 * flags and throws when a created or changed object is not readable. The changed and added XMIIDs
 * and the UUIDs of matched base elements are kept in fields that callers read afterwards, and
 * protected hook methods let subclasses change naming, artifacts and UUID handling.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.log.Log;
import vellavex.mdf.IMDFInfoService;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.mdfdeltamodel.IRevertInfo;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateUtil;
import vellavex.mdf.reuseUnit.ReuseUnitModelAccess;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFDeltaModelReplaceTransformation
{
   /**
    * Set only by the two-argument constructor, so it stays null when the one-argument constructor
    * is used.
    */
   private IReplaceEnvironment replaceEnvironment;

   /**
    * Receives this instance, so the helper can work with the same base package while handling
    * reuse unit trees and deleting integration artifacts.
    */
   private ReuseUnitHelper reuseUnitHelper = new ReuseUnitHelper(this);
   /**
    * the installed base model
    */
   protected MDFOutermostPackage _outermostPackage;

   /*
    * uuids of the base objects of the temp models created for reverting.
    */
   private Collection<String> _uuidsOfCreatedBaseElements = new ArrayList<String>();

   /**
    * Null until a revert merges with MERGE_SUCCESS; a later failed merge leaves the value from the
    * previous successful one in place.
    */
   private Set<String> _changedAndAddedObjectXmiids;

   /**
    * Filled together with _changedAndAddedObjectXmiids after a successful merge and returned as is
    * by getAddedObjectXmiids, so it is null before that.
    */
   private Set<String> _addedObjectXmiids;

   /**
    * 
    * @param replaceEnvironment identifies the environment for which the transformation will be done.
    * @param mdfOutermostPackage the installed base model
    */
   public MDFDeltaModelReplaceTransformation(IReplaceEnvironment replaceEnvironment, MDFOutermostPackage mdfOutermostPackage)
   {
      // Delegating first sets _outermostPackage, and the environment is assigned only afterwards.
      this(mdfOutermostPackage);

      this.replaceEnvironment = replaceEnvironment;
   }

   public MDFDeltaModelReplaceTransformation(MDFOutermostPackage mdfOutermostPackage)
   {
      _outermostPackage = mdfOutermostPackage;
   }

   /**
    * Reverts the given revert info for the given object only, without its reuses.
    * 
    * @param info
    * @param object
    * @return
    */
   public IResultStatus<Object> revertWithoutObject(final IRevertInfo info, final MDFObject object)
   {
      // Unlike revert, no reuses are collected; only the given object itself goes through
      // revertObject.
      return revertObject(info, object);
   }

   /**
    * 
    * @param info revert info containing the BinaryModelWrapper which needs to be reverted
    * @param object the object whose reuses are reverted
    * @return status of the last reverted reuse
    */
   public IResultStatus<Object> revert(final IRevertInfo info, final MDFObject object)
   {
      // collect all reuses of object
      Set reUsesOfObject = MDFObjectUtil.getReUsesOfObject(object, true, true);
      // Stays null when the object has no reuses, so callers get null rather than a status in that
      // case.
      IResultStatus status = null;
      for (Iterator iterator = reUsesOfObject.iterator(); iterator.hasNext();)
      {
         MDFObject reuse = (MDFObject) iterator.next();
         // Every reuse is reverted with the same info and the status is overwritten each time, so
         // only the last reuse's status is returned and an earlier error is not reported.
         status = revertObject(info, reuse);
      }
      return status;
   }

   public Set<String> getAddedObjectXmiids()
   {
      return _addedObjectXmiids;
   }

   /**
    * 
    * @param info revert info containing the BinaryModelWrapper which needs to be reverted
    * @param object the object to revert
    * @return
    */
   private IResultStatus<Object> revertObject(final IRevertInfo info, final MDFObject object)
   {
      // The whole revert runs with container synchronisation disabled on the base package; the
      // cast means the base package must be an MDFOutermostPackageImpl.
      return ((MDFOutermostPackageImpl) _outermostPackage).runDisabledSyncContainers(new ICallable<ResultStatus<Object>, RuntimeException>()
      {
         @SuppressWarnings("unchecked")
         public ResultStatus<Object> call()
         {
            // A fresh, empty modifiable-state map is passed and local reuse sequences are
            // recalculated for the top object, because this revert targets the main package.
            final IResultStatus status = createCompatibleBinaryModelWrapper(info, object, new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>(),
                  true);
            if (status.isOK())
            {
               final MDFDeltaModelBinaryTransformation transformation = getTransformationForRevertIntoMainOutermostPackage();
               final BinaryModelWrapper binaryModelWrapper = (BinaryModelWrapper) status.getResult();
               MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment = MDFDeltaModelBinaryTransformation.RevertEnvironment
                     .createDefaultRevertEnvironment();
               // Context attributes are overwritten only when the revert info asks for it, and
               // access checks are forced exactly when the base package currently ignores check-in
               // states and locks.
               revertEnvironment.setOverwriteContextAttributes(info.isOverwriteContextAttributes());
               revertEnvironment.setForceCheckAccess(((MDFOutermostPackageImpl) _outermostPackage).isExecWithIgnoreCheckInStatesAndLocks());
               // Collecting model changes is what lets the merge result carry a delta model, which
               // the invisible-artifact check below reads.
               revertEnvironment.setCollectModelChanges(true);

               DeltaModelMergeResult<MDFDeltamodel> result = null;
               try
               {
                  // The merge runs with check-in states in storage ignored for illegal changes,
                  // and it goes through execRevert, so a subclass override of that hook takes
                  // effect here.
                  result = ((MDFOutermostPackageImpl) _outermostPackage).runWithIgnoreCheckinStatesInStorageForIllegalChanges(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, Exception>()
                  {
                     public DeltaModelMergeResult<MDFDeltamodel> call() throws Exception
                     {
                        return execRevert(transformation, binaryModelWrapper, revertEnvironment);
                     }
                  });
               } catch (Exception ex)
               {
                  // Any exception from the merge is logged and turned into an ERROR status with
                  // the exception message; the flag fix and visibility check are then skipped.
                  Log.logException("", ex);
                  return new ResultStatus<Object>(IStatus.ERROR, "vellavex.mdf", ex.getMessage());
                  
               }
               // Only a successful merge updates the XMIID fields, fixes newest-revision flags and
               // checks visibility; any other merge status falls through to the return below.
               if (result.getMergeStatus() == DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS)
               {
                  // Both sets come from the binary transformation that did the merge, so they
                  // describe the objects changed in the base package.
                  _changedAndAddedObjectXmiids = transformation.getChangedAndAddedObjectXmiids();
                  _addedObjectXmiids = transformation.getAddedObjectXmiids();
                  fixIsLatestFlag();
                  MDFDeltamodel deltaModel = result.getDeltaModel();
                  // An object created or changed by the merge that the current user cannot read
                  // aborts with InvisibleChildrenException rather than a status.
                  Collection<MDFObject> invisibleObject = containsInvisibleArtifacts(_outermostPackage, deltaModel);
                  if (!invisibleObject.isEmpty())
                  {
                     throw new InvisibleChildrenException(invisibleObject);
                  }
               }
               // pass additional information
               return new ResultStatus<Object>(status, _changedAndAddedObjectXmiids);

            } else
            {
               // The failure of building the compatible wrapper is passed on with its severity,
               // plugin, message and result copied.
               return new ResultStatus<Object>(status.getSeverity(), status.getPlugin(), status.getMessage(), status.getResult());
            }
         }

         // Clears the newest-revision flag of reuse objects when the reverted object is the newest
         // revision and a reusable container for the following revision exists.
         protected void fixIsLatestFlag()
         {
            // Nothing is done for a removed object; otherwise its counterpart is looked up in the
            // base package by the same XMIID.
            if (object.refIsRemoved() == false)
            {
               MDFObject outermostObject = _outermostPackage.getElementByXmiId(object.getXMIID());
               if (outermostObject != null && ((CheckedOutInDatabaseState) outermostObject).isNewestRevision())
               {
                  // check for possibly existing reuse of object

                  // in case there is none of the next revision, we are fine
                  ComposedUUID revertedObjectNextRevisionID = ComposedUUIDParser.parseComposedUUID(outermostObject.getUUID());
                  // The revision part of the parsed UUID is raised by one, for example revision 4
                  // becomes 5, and the version ID of that next revision is used to look up a
                  // reusable container.
                  revertedObjectNextRevisionID.setRevision(String.valueOf(revertedObjectNextRevisionID.getRevisionAsNumber() + 1));

                  // A null container type, or one without instances, means no reuse of the next
                  // revision exists and the flags stay as they are.
                  MContainerType mContainerType = _outermostPackage.getReusableContainerByUUID(revertedObjectNextRevisionID.getVersionID());

                  // if we do not have have a reuse of the next revision than we are fine
                  if (mContainerType != null && mContainerType.mdfGetInstances() != null)
                  {
                     // reuse instances and crawl down to objects
                     Collection<? extends MContainerInstance<?>> instances = outermostObject.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances();
                     // The instances walked here belong to the container type of the reverted
                     // object's own container, and every object contained in each of them gets its
                     // newest-revision flag set to false.
                     for (Iterator iterator = instances.iterator(); iterator.hasNext();)
                     {
                        MContainerInstance reuseInstance = (MContainerInstance) iterator.next();
                        Collection<MDFObject> contained = reuseInstance.mdfGetContained();
                        for (Iterator iterator2 = contained.iterator(); iterator2.hasNext();)
                        {
                           // Each contained object is cast to CheckedOutInDatabaseState, so the
                           // contents must implement that state interface.
                           MDFObject mdfObject = (MDFObject) iterator2.next();
                           ((CheckedOutInDatabaseState) mdfObject).setNewestRevisionStatus(false);

                        }
                     }
                  }
               }
            }
         }
      });

   }

   /**
    * Creates the transformation used for the merge into the main package; the true argument is the
    * only difference from the transformations created elsewhere here, and subclasses can override
    * this method to return another transformation.
    */
   protected MDFDeltaModelBinaryTransformation getTransformationForRevertIntoMainOutermostPackage()
   {
      return new MDFDeltaModelBinaryTransformation(true);
   }

   /**
    * Overwrite this method to use a sub class of MDFDeltaModelBinaryTransformation
    * 
    * @param transformation
    * @param binaryModelWrapper
    * @param revertEnvironment
    * @return
    */
   protected DeltaModelMergeResult<MDFDeltamodel> execRevert(MDFDeltaModelBinaryTransformation transformation, BinaryModelWrapper binaryModelWrapper,
         MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment)
   {
      // Merges the compatible wrapper straight into the installed base package with the
      // environment prepared by revertObject.
      return transformation.revert(binaryModelWrapper, _outermostPackage, revertEnvironment);
   }

   /**
    * Collects the objects that the delta model created or changed in the given package and keeps
    * only those the current user cannot read.
    */
   protected Collection<MDFObject> containsInvisibleArtifacts(MDFOutermostPackage mdfOutermostPackage, MDFDeltamodel deltaModel)
   {
      Collection<MDFObject> res = new HashSet<MDFObject>();
         // Lookups run with authority management disabled so that unreadable objects are found at
         // all; UUIDs with no object in the package are skipped.
         try (MDFOutermostPackageImpl.MDFAutoCloseable disableAuthority = ((MDFOutermostPackageImpl) mdfOutermostPackage).execWithAuthorityManagementDisabled())
         {
            for (Iterator<String> iterator = deltaModel.getUUIDsOfCreatedObjects().iterator(); iterator.hasNext();)
            {
               String uuid = iterator.next();
               MDFObject object = mdfOutermostPackage.getElementByUUID(uuid);
               if (object != null)
               {
                  res.add(object);
               }
            }
            for (Iterator<String> iterator = deltaModel.getUUIDsOfChangedObjects().iterator(); iterator.hasNext();)
            {
               String uuid = iterator.next();
               MDFObject object = mdfOutermostPackage.getElementByUUID(uuid);
               if (object != null)
               {
                  res.add(object);
               }
            }
            // The values of the changed-UUID map are the UUIDs objects carry after the merge, so
            // those are added as well as the plain created and changed UUIDs.
            for (Iterator<Map.Entry<String, String>> iterator = deltaModel.getChangedUUIDMap().entrySet().iterator(); iterator.hasNext();)
            {
               Map.Entry<String, String> entry = iterator.next();
               MDFObject object = mdfOutermostPackage.getElementByUUID(entry.getValue());
               if (object != null)
               {
                  res.add(object);
               }
            }
         }
      // keep only the objects without read access
      try (MDFOutermostPackageImpl.MDFAutoCloseable enableAuthority = ((MDFOutermostPackageImpl) mdfOutermostPackage).execWithAuthorityManagementEnabled())
      {
         // Readability is checked with authority management enabled again, and every readable
         // object is removed, leaving only invisible ones.
         for (Iterator<MDFObject> iterator = res.iterator(); iterator.hasNext();)
         {
            MDFObject object = iterator.next();
            if (object.hasReadAccess())
            {
               iterator.remove();
            }
         }
      }
      return res;
   }

   /**
    * Converts the sub tree of the given object and, repeatedly, all targets of open relations that are type of ends into a binary model wrapper.
    * 
    * @param object root of the sub tree
    * @param addAsCreated true to register the objects as created, false to register them as changed
    * @return the binary model wrapper and the open associations of the converted objects
    */
   public Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>> createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(MDFObject object, final boolean addAsCreated)
   {
      // A new empty instance of the base package is used only as the reference for the
      // external-relation analysis, with access checks switched off.
      MDFOutermostPackage tempOutermostPackage = _outermostPackage.getBridge().createNewInstance().getGenericExtend();
      tempOutermostPackage.setCheckAccess(false);
      // The fresh package already holds a root, which is deleted so the temp package does not keep
      // that root.
      getRoot(tempOutermostPackage).mdfDeleteInContext();
      MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation();
      BinaryModelWrapper binaryModelWrapper = null;
      // Stays an empty list only if the loop never runs, which cannot happen because the start
      // object is queued first.
      Collection<OpenAssociationInfo> openAssociations = Collections.emptyList();
      LinkedList<MDFObject> objectsToConvert = new LinkedList<MDFObject>();
      objectsToConvert.add(object);
      final MDFDeltamodel deltaModel = new MDFDeltamodel();
      // The outer loop repeats until an analysis queues no new type-of-end target; the inner loop
      // empties the queue into the delta model.
      while (objectsToConvert.size() > 0)
      {
         while (objectsToConvert.size() > 0)
         {
            // Each queued object and every child reached by executeForEachChild is registered as
            // created or changed, depending on addAsCreated.
            MDFObject current = objectsToConvert.removeFirst();
            if (addAsCreated)
            {
               deltaModel.addToCreatedObjectsCollection(current.getUUID());
            } else
            {
               deltaModel.addToChangedObjectsCollection(current.getUUID());
            }
            // The callback receives each child in the inherited _input field, so its UUID is
            // registered the same way as the queued object's.
            MDFObjectUtil.executeForEachChild(current, new CallableAdapter<Void, MDFObject, RuntimeException>()
            {

               public Void call() throws RuntimeException
               {
                  if (addAsCreated)
                  {
                     deltaModel.addToCreatedObjectsCollection(_input.getUUID());
                  } else
                  {
                     deltaModel.addToChangedObjectsCollection(_input.getUUID());
                  }
                  return null;
               }
            });
         }
         // The delta model keeps growing across rounds, so each round builds a new wrapper from
         // all objects gathered so far, not only the new ones.
         binaryModelWrapper = new BinaryModelWrapper();
         transformation.convert(deltaModel, _outermostPackage, binaryModelWrapper);
         // Open associations are relations of the converted objects whose other end lies outside
         // the wrapper, judged against the nearly empty temp package.
         openAssociations = transformation.analyseExternalRelations(binaryModelWrapper, tempOutermostPackage);
         for (OpenAssociationInfo info : openAssociations)
         {
            // Only open ends marked as type of end pull their target into the next round; other
            // open associations are just returned.
            if (info._typeOfEnd)
            {
               MDFObject target = _outermostPackage.getElementByXmiId(info._targetXmiid);
               // The contains check only avoids queuing the same target twice within one round;
               // the target is resolved in the base package by its XMIID.
               if (!objectsToConvert.contains(target))
               {
                  objectsToConvert.add(target);
               }
            }
         }
      }
      // Returns the wrapper of the last round together with the open associations that remained
      // after it.
      return new Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>>(binaryModelWrapper, openAssociations);
   }

   /**
    * Reverts the binary model wrapper of the revert info into a temp model, matches it with the given object of the base model and converts the result into a
    * binary model wrapper that fits to the base model.
    * 
    * @param info
    * @param object object of the base model
    * @param modifiableStates
    * @param useLocalReuseSequence
    * @return status with the compatible binary model wrapper
    */
   public IResultStatus<BinaryModelWrapper> createCompatibleBinaryModelWrapper(IRevertInfo info, MDFObject object,
         Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean useLocalReuseSequence)
   {
      // Any exception below is caught at the end, logged and reported as an ERROR status with a
      // generic message instead of being rethrown.
      try
      {
         try (MDFOutermostPackageImpl.MDFAutoCloseable disableAuthority = ((MDFOutermostPackageImpl) _outermostPackage).execWithAuthorityManagementDisabled())
         {
            // A new temp package is created from the base package's bridge for each call, so no
            // state is shared between calls.
            MDFOutermostPackage tempOutermostPackage = _outermostPackage.getBridge().createNewInstance().getGenericExtend();
            tempOutermostPackage.setCheckAccess(false);
            // On the temp package authority checks, structured sync checks and change
            // documentation are disabled for the whole reconstruction; try-with-resources turns
            // them back on in reverse order.
            try (MDFOutermostPackageImpl.MDFAutoCloseable disableTempAuthority = ((MDFOutermostPackageImpl) tempOutermostPackage).execWithAuthorityManagementDisabled();
                  MDFOutermostPackageImpl.MDFAutoCloseable disableSyncCheck = ((MDFOutermostPackageImpl) tempOutermostPackage).execWithDisabledStructuredSyncCheck();
                  MDFOutermostPackageImpl.MDFAutoCloseable disableChangeDocumentation = ((MDFOutermostPackageImpl) tempOutermostPackage).execWithChangeDocumentationDisabled())
            {
               // Deleting the fresh root keeps it from being matched as a base object or treated
               // as an unmatched root later.
               getRoot(tempOutermostPackage).mdfDeleteInContext();
               // The open relations of the base object's current subtree are computed before the
               // temp model is filled, keyed by source XMIID, and later tell the matching step
               // which targets to create and relink.
               AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> sourceToExternalRelation = getSourceToExternalRelation(object);
               MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment = MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment();
               // Objects that are not loaded are ignored and lazy loading is enabled, so the
               // revert can run against a partly loaded model; only type-of-end relations are
               // preserved.
               revertEnvironment.setIgnoreNotLoadedObjects(true);
               revertEnvironment.setEnabledLazyLoading(true);
               revertEnvironment.setOnlyPreserveTypeOfEnds(true);
               revertEnvironment.setOverwriteContextAttributes(info.isOverwriteContextAttributes());
               revertEnvironment.setSyncContainerDisabled(true);
               // For a reuse unit the temp package reads through a reuse unit model access on the
               // base package, and proxies are resolved by lazy loading.
               if (object instanceof MDFReuseUnit)
               {
                  revertEnvironment.setResolveMDFObjectProxiesByLazyLoading(true);
                  tempOutermostPackage.setDatabase(new ReuseUnitModelAccess(_outermostPackage, tempOutermostPackage));
               }
               MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation();
               // The historic state held by the revert info is written into the temp package, not
               // into the base model.
               transformation.revert(info.getBinaryModelWrapper(), tempOutermostPackage, revertEnvironment);
               // The lazily loaded temp model is converted to a wrapper again and then reverted
               // into the same package, now backed by a default model access.
               if (object instanceof MDFReuseUnit)
               {
                  // reload the temp model without the reuse unit model access
                  BinaryModelWrapper reuseUnitWrapper = new BinaryModelWrapper();
                  transformation.convert(tempOutermostPackage, reuseUnitWrapper);
                  // All roots are deleted one by one; the root set is fetched again on each pass
                  // because deleting changes it.
                  while (tempOutermostPackage.getRoots().size() > 0)
                  {
                     tempOutermostPackage.getRoots().iterator().next().mdfDeleteInContext();
                  }
                  // With the default access in place the second revert recreates objects locally
                  // and does not merge objects locked by the user.
                  tempOutermostPackage.setDatabase(new DefaultMDFModelAccess<>());
                  MDFDeltaModelBinaryTransformation.RevertEnvironment reuseUnitRevertEnvironment = MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment();
                  reuseUnitRevertEnvironment.setRevertWithRecreatedLocally(true);
                  reuseUnitRevertEnvironment.setSyncContainerDisabled(true);
                  reuseUnitRevertEnvironment.setMergeObjectWhenLockedByUser(false);
                  transformation.revert(reuseUnitWrapper, tempOutermostPackage, reuseUnitRevertEnvironment);
               }
               // The counterpart is the temp object with the same object UUID as the base object;
               // when none exists an empty wrapper is returned with OK status.
               MDFObject baseObjectOfTempModel = getBaseObjectOfTempModel(tempOutermostPackage, object);
               BinaryModelWrapper binaryModelWrapper = new BinaryModelWrapper();
               if (baseObjectOfTempModel != null)
               {
                  MDFDeltamodel deltaModel = new MDFDeltamodel();
                  // A reuse unit without an origin must keep its context: if the context UUID of
                  // the base object and of its temp counterpart differ, an ERROR status is
                  // returned.
                  if (object instanceof MDFReuseUnit && ((MDFReuseUnit) object).mdfGetOriginReuseUnit() == null)
                  {
                     ComposedUUID objectUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
                     ComposedUUID baseObjectUUID = ComposedUUIDParser.parseComposedUUID(baseObjectOfTempModel.getUUID());
                     if (!objectUUID.getContextUUID().equals(baseObjectUUID.getContextUUID()))
                     {
                        return new ResultStatus<BinaryModelWrapper>(IStatus.ERROR, "vellavex.mdf",
                              Messages.getString("MDFDeltaModelReplaceTransformation.updateReuseUnit.error"));
                     }
                  }
                  // Transfers XMIIDs, contexts and lock states onto the temp subtree and fills the
                  // delta model; pending relations are re-linked inside that call, and a failing
                  // status stops the rest.
                  IStatus matchStatus = matchAndFixContextAndXMIIDsOfSubTree(object, baseObjectOfTempModel, sourceToExternalRelation, deltaModel, null, true);
                  if (!matchStatus.isOK())
                  {
                     return ResultStatus.createResultStatus(matchStatus);
                  }
                  // Hook for subclasses to add a parent artifact to the delta model; it does
                  // nothing here.
                  addParentArtifact(deltaModel, tempOutermostPackage, baseObjectOfTempModel);
                  // Reuse units additionally get their integration artifacts into the temp package
                  // and their tree handled by the helper, which can record conflicts and required
                  // modifiable states.
                  if (baseObjectOfTempModel instanceof MDFReuseUnit)
                  {
                     integrateReuseUnitArtifacts((MDFReuseUnit) object, tempOutermostPackage);
                     ArrayList conflicts = new ArrayList();
                     reuseUnitHelper.handleReuseUnitTree((MDFReuseUnit) object, sourceToExternalRelation, (MDFReuseUnit) baseObjectOfTempModel, deltaModel, conflicts,
                           modifiableStates, useLocalReuseSequence);
                     // Conflicts are only posted to the info view when that service is available;
                     // they do not change the returned status.
                     if (!conflicts.isEmpty())
                     {
                        IMDFInfoService mdfInfoViewService = getMdfInfoViewService();
                        if (mdfInfoViewService != null)
                        {
                           mdfInfoViewService.postConflictToInfoView(Messages.getString("MDFDeltaModelReplaceTransformation_conflictOccured"), conflicts);
                        }
                     }
                  }
                  // Here the base package is passed as the parameter named tempOutermostPackage,
                  // so leftover temp roots are resolved against the base model before they go into
                  // an extra container.
                  addUnmatchedRootArtifacts(deltaModel, _outermostPackage, baseObjectOfTempModel, tempOutermostPackage.getRoots().toArray(new MDFObject[0]),
                        modifiableStates);
                  // Context replacements and branch names produced in the temp package are carried
                  // in the delta model so the merge can apply them.
                  deltaModel.addToContextUUIDToReplacement(tempOutermostPackage.getContextUUIDReplacementsMap());
                  deltaModel.addToChangedVariants(tempOutermostPackage.getBranchesUuid2NameMap());
                  // The UUID of every matched base object is recorded across calls; nothing here
                  // clears this list.
                  _uuidsOfCreatedBaseElements.add(baseObjectOfTempModel.getUUID());
                  // Only objects registered in the delta model are written into the wrapper, read
                  // from the temp package.
                  convertTempOutermostToModelWrapper(tempOutermostPackage, transformation, binaryModelWrapper, deltaModel);
               }
               return new ResultStatus<BinaryModelWrapper>(IStatus.OK, "vellavex.mdf", binaryModelWrapper);
            }
         }
      } catch (Exception ex)
      {
         Log.logException("", ex);
         // The generic message hides the exception's own text; it is only in the log.
         return new ResultStatus<BinaryModelWrapper>(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.exception.occurred"));
      }
   }

   /**
    * Hook that writes the delta-model objects of the temp package into the wrapper; subclasses can
    * override how the wrapper is built.
    */
   protected void convertTempOutermostToModelWrapper(MDFOutermostPackage tempOutermostPackage, MDFDeltaModelBinaryTransformation transformation,
         BinaryModelWrapper binaryModelWrapper, MDFDeltamodel deltaModel)
   {
      transformation.convert(deltaModel, tempOutermostPackage, binaryModelWrapper);
   }

   protected AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> getSourceToExternalRelation(MDFObject mDFObjectRevisionToRevert)
   {
      // first calculate all open relations for the newly created sub tree
      Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>> pair = createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(mDFObjectRevisionToRevert, false);
      // A multi-value set map allows several open associations per source XMIID.
      AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> sourceToExternalRelation = new MultiValueSetMap<String, OpenAssociationInfo>();
      Collection<OpenAssociationInfo> openAssociations = pair.getValue2();
      for (OpenAssociationInfo info : openAssociations)
      {
         // Open associations are grouped by the XMIID of their source object, which is how
         // internalMatchAndFixContextAndXMIIDsOfSubTree and executeReplace look them up.
         sourceToExternalRelation.put(info._sourceXmiid, info);
      }
      return sourceToExternalRelation;
   }

   /**
    * Returns null here; subclasses can override it.
    */
   protected MDFObject getParent()
   {
      return null;
   }

   /**
    * returns the object of the temp model that has the same object uuid as the given object
    * 
    * @param tempOutermostPackage
    * @param object object whose counterpart is searched
    * @return the root with the same object uuid, else any object with the same object uuid, if not found null
    */
   protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage tempOutermostPackage, MDFObject object)
   {
      // The object UUID part ignores context and revision, so a temp root with another context
      // still counts as the counterpart.
      MDFObject baseObject = null;
      ComposedUUID objectUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
      // Roots are searched first; the first root whose object UUID matches wins and ends the
      // search.
      for (Iterator iterator2 = tempOutermostPackage.getRoots().iterator(); iterator2.hasNext();)
      {
         MDFObject objFrom = (MDFObject) iterator2.next();
         ComposedUUID objFromId = ComposedUUIDParser.parseComposedUUID(objFrom.getUUID());
         if (objectUUID.getObjectUUID().equals(objFromId.getObjectUUID()))
         {
            baseObject = objFrom;
            break;
         }
      }

      if (baseObject != null)
      {
         return baseObject;
      }
      else
      {
         // search instead in all objects for an object with the same object uuid
         Map<String, MDFObject> uuid2MDFObject = tempOutermostPackage.getUUID2MDFObject();
         // Without a matching root, the first match in the iteration order of the UUID map is
         // taken; null is returned when no object matches.
         for (Iterator<Entry<String, MDFObject>> iterator = uuid2MDFObject.entrySet().iterator(); iterator.hasNext();)
         {
            Entry<String, MDFObject> entry = iterator.next();
            ComposedUUID objFromId = ComposedUUIDParser.parseComposedUUID(entry.getKey());
            if (objectUUID.getObjectUUID().equals(objFromId.getObjectUUID()))
            {
               baseObject = entry.getValue();
               break;
            }
         }
      }
      return baseObject;
   }

   /**
    * Add an artifact added to the tmp model, in order to get a compatible binary model wrapper with fitting artifacts. Overwrite this method to adopt the addition.
    * 
    * @param deltaModel that you want to add your artifact to
    * @param tempOutermostPackage from which the binary model wrapper is created
    * @param mdfObject the base object of the temp model
    */
   protected void addParentArtifact(MDFDeltamodel deltaModel, MDFOutermostPackage tempOutermostPackage, MDFObject mdfObject)
   {
   }

   /**
    * adds the roots of the temp model that could not be resolved in the given outermost package to a container for additional artifacts
    */
   private void addUnmatchedRootArtifacts(MDFDeltamodel deltaModel, MDFOutermostPackage tempOutermostPackage, MDFObject causingRoot, MDFObject[] roots, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates)
   {
      // The extra container is created lazily for the first unresolved root and then reused for
      // all further roots, so at most one container is created per call.
      Pair<MDFObject, String> containerInstanceAndRole = null;

      // Looked up once per call, before any root is examined.
      IDeltaModelReplaceTransformationTypeOfContainerProvider whereToContainUnmatchedArtifacts = findTypeOfContainerProvider();
      for (MDFObject root : roots)
      {
         // The base object of the temp model is never treated as leftover, whatever its resolution
         // state.
         if (root != causingRoot)
         {
            // A root counts as resolved when it can be mapped to an existing base object, in which
            // case it takes that object's XMIID and stays where it is.
            if (resolveExistingObject(tempOutermostPackage, root) == false)
            {
               MDFObject baseRoot = getRoot(tempOutermostPackage);
               // The base-model root is looked up by UUID in the temp package of causingRoot and
               // created there with the same class, UUID and XMIID if missing, so the container
               // has a parent.
               MDFObject base = causingRoot.mdfGetOutermostPackage().getElementByUUID(baseRoot.getUUID());

               if (base == null)
               {
                  base = causingRoot.mdfGetOutermostPackage().create(baseRoot.mdfGetInterfaceClass());
                  base.setUUID(baseRoot.getUUID());
                  base.setXMIID(baseRoot.getXMIID());
               }

               // The base root must be shared locked before the container is created, and the new
               // container is registered as created in the delta model.
               if (containerInstanceAndRole == null)
               {
                  // this value need to be stored in modifiableStates
                  ModifiableStateUtil.addRequiredModifiableState(modifiableStates, baseRoot, ModifiableState.SHARED_LOCKED_ONLY);
                  // The container name joins the transformation name, for example Replace, the
                  // words from history at and the current date.
                  containerInstanceAndRole = whereToContainUnmatchedArtifacts.createContainerForAdditionalArtifacts(base, getNameOfTransformation() + " from history at " + new Date());
                  deltaModel.addToCreatedObjectsCollection(containerInstanceAndRole.getValue1().getUUID());
               }

               base = containerInstanceAndRole.getValue1();
               // The unresolved root is added to the container under the role name returned by the
               // provider.
               base.refAddToReference(containerInstanceAndRole.getValue2(), root);

               Collection<MDFObject> subTree = new ArrayList<MDFObject>();
               // The subtree collection holds all children of the root recursively plus the root
               // itself, and each of them is registered as created.
               MDFObjectUtil.getAllChildrenRecursive(root, subTree);
               subTree.add(root);
               // Off by default; when a subclass enables it, only objects whose UUID is a root
               // UUID get a new context.
               if (isCreateNewContextForTypes())
               {
                  for (MDFObject addedObject : subTree)
                  {
                     renewRootContextUuid(addedObject);
                  }
               }

               for (MDFObject addedObject : subTree)
               {
                  deltaModel.addToCreatedObjectsCollection(addedObject.getUUID());
               }
            }
         }

      }
   }

   /**
    * Specifies whether additional unmatched objects get an new context guid.
    * 
    * @return true for a new context guid for each location
    */
   protected boolean isCreateNewContextForTypes()
   {
      // Subclasses return true to give unmatched objects new context GUIDs.
      return false;
   }

   /**
    * Gives an object whose composed UUID is a root UUID a freshly generated context GUID and
    * reports old and new UUID to handleChangedUuid; other objects are left alone.
    */
   private void renewRootContextUuid(MDFObject addedObject)
   {
      if( ComposedUUIDParser.parseComposedUUID(addedObject.getUUID()).isRoot() )
      {
         String oldUuid = addedObject.getUUID();
         ((MDFObjectImpl) addedObject).mdfChangeContextUUID(UUIDFactory.generateGUID());
         handleChangedUuid(oldUuid, addedObject.getUUID());
      }
   }

   /**
    * Picks the first root marked as model root and falls back to the first root otherwise; with no
    * roots at all, Iterator.next throws NoSuchElementException.
    */
   public static MDFObject getRoot(MDFOutermostPackage mdfOutermostPackage)
   {
      MDFObject baseRoot = null;
      Set roots = mdfOutermostPackage.getRoots();
      for (Iterator iterator = roots.iterator(); iterator.hasNext();)
      {
         MDFObject object = (MDFObject) iterator.next();
         if (object.mdfIsModelRoot())
         {
            baseRoot = object;
            break;
         }
      }
      
      if( baseRoot == null )
      {
         Iterator iterator = roots.iterator();
         baseRoot = (MDFObject) iterator.next(); 
      }
      return baseRoot;
   }
   
   /**
    * Looks up the container provider as an OSGi service through the activator's bundle context.
    */
   private IDeltaModelReplaceTransformationTypeOfContainerProvider findTypeOfContainerProvider()
   {
      try
      {
         BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
         ServiceReference[] references = context.getServiceReferences(IDeltaModelReplaceTransformationTypeOfContainerProvider.class.getName(), null);
         // No registered service gives null rather than an exception.
         if (references == null)
         {
            return null;
         }
         // More than one registration is rejected because it would be unclear which provider
         // creates the container.
         if (references.length != 1)
         {
            throw new MDFRuntimeException(MessageFormat.format("There are {0} references to service {1} - there needs to be exactly one service", references.length,
                  IDeltaModelReplaceTransformationTypeOfContainerProvider.class.getName()));
         }
         return (IDeltaModelReplaceTransformationTypeOfContainerProvider) context.getService(references[0]);
      } catch (InvalidSyntaxException e)
      {
         throw new MDFRuntimeException("Could not initialize modify clone service", e);
      }
   }

   /**
    * Used as the first part of the name of the container for unmatched artifacts; subclasses
    * override it to name their transformation.
    */
   protected String getNameOfTransformation()
   {
      return "Replace";
   }

   /**
    * tries to match and fix the contextual information and XMIIDS of the given sub tree
    * 
    * 
    * @param fromRoot the revert to object
    * @param toTreeRoot the object in the temp model
    * @param attachedUnfitEnds
    * @param deltaModel
    * @param modifiableStates
    * @param useLocalReuseSequence
    * @return OK status if they could be matched
    */
   public IStatus matchAndFixContextAndXMIIDsOfSubTree(MDFObject fromRoot, MDFObject toTreeRoot, AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> attachedUnfitEnds, MDFDeltamodel deltaModel, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean useLocalReuseSequence)
   {
      // Relations that can only be linked after all objects are matched are collected per temp
      // object as role names.
      MultiValueSetMap<MDFObject, String> pendingRelations = new MultiValueSetMap<MDFObject, String>();

      // Matching runs first and fills pendingRelations, so executeReplace can find every target it
      // links to.
      internalMatchAndFixContextAndXMIIDsOfSubTree(fromRoot, toTreeRoot, attachedUnfitEnds, pendingRelations, deltaModel, modifiableStates, useLocalReuseSequence);

      // The status of the relinking is the result; matching itself reports problems only by
      // throwing.
      return executeReplace(toTreeRoot, attachedUnfitEnds, pendingRelations);
   }

   /**
    * Links each pending temp object to the temp counterparts of its base object's current targets,
    * limited to the targets recorded as open associations for that role.
    */
   protected IStatus executeReplace(MDFObject toTreeRoot, AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> attachedUnfitEnds,
         AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> pendingRelations)
   {
      // now add pending associations to the now matched objects
      for (Iterator<Map.Entry> objToRoleIterator = ((Set<Map.Entry>) (Set) pendingRelations.entrySet()).iterator(); objToRoleIterator.hasNext();)
      {
         Map.Entry entry = objToRoleIterator.next();
         MDFObject mdfObject = (MDFObject) entry.getKey();
         // Matching copied the base XMIID onto the temp object, so the XMIID leads back to the
         // base object.
         MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(mdfObject.getXMIID());

         // Open ends are indexed by shortened role name, so a long and a short form of the same
         // role meet under one key.
         Collection<OpenAssociationInfo> atrachedUnfitEnds = attachedUnfitEnds.get(elementByXmiId.getXMIID());
         AbstractMultiValueMap<String, String, Set<String>> shortroleToTargetXmiIds = new MultiValueSetMap<String, String>();
         for (Iterator<OpenAssociationInfo> iterator = atrachedUnfitEnds.iterator(); iterator.hasNext();)
         {
            OpenAssociationInfo info = iterator.next();
            shortroleToTargetXmiIds.put(MDFObjectUtil.shortenName(info._targetRoleName), info._targetXmiid);
         }

         // The base object's current value of the role decides between list handling and
         // single-value handling.
         for (String role : (Collection<String>) entry.getValue())
         {
            String shortRoleName = MDFObjectUtil.shortenName(role);
            Set<String> targetXmiids = shortroleToTargetXmiIds.get(shortRoleName);
            Object value = elementByXmiId.mdfGetValue(shortRoleName);
            // For a many-valued role each old target is mapped to the temp object with the same
            // XMIID and added when it is among the open targets.
            if (value instanceof Collection)
            {
               for (Iterator iterator = ((Collection) value).iterator(); iterator.hasNext();)
               {
                  MDFObject oldTargetElement = (MDFObject) iterator.next();
                  MDFObject objectToTarget = toTreeRoot.mdfGetOutermostPackage().getElementByXmiId(oldTargetElement.getXMIID());
                  if (objectToTarget != null && targetXmiids.contains(objectToTarget.getXMIID()))
                  {
                     // Checking first keeps a target from being added a second time when it is
                     // already in the reference.
                     if(! containedInReference(mdfObject, shortRoleName, objectToTarget))
                     {
                        mdfObject.refAddToReference(shortRoleName, objectToTarget);
                     }
                  }
               }
            } else if (value instanceof MDFObject)
            {

               MDFObject oldTargetElement = (MDFObject) value;
               // A single-valued role the temp object does not have as a reference stops with an
               // ERROR status.
               if (MDFObjectUtil.getReferenceByName(mdfObject, shortRoleName) == null)
               {
                  return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.addParent.error"));
               }
               // For a composite opposite, which points at a parent, the role must be among the
               // parent roles available between object and target, otherwise an ERROR status is
               // returned.
               boolean oppositeRelation = MDFObjectUtil.isOppositeCompositeRelation(mdfObject, shortRoleName);
               MDFObject objectToTarget = toTreeRoot.mdfGetOutermostPackage().getElementByXmiId(oldTargetElement.getXMIID());
               if (oppositeRelation && !MDFObjectUtil.getAvailableParentRoleNames(mdfObject, objectToTarget).contains(shortRoleName))
               {
                  return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.addParent.error"));
               }
               // a target that does not exist is not an error
               if (objectToTarget != null)
               {
                  // The temp object's reference is set to the temp counterpart of the base target.
                  mdfObject.mdfSetValue(shortRoleName, objectToTarget);
               }
            }
         }
      }
      return Status.OK_STATUS;
   }

   /**
    * Works for single and many-valued roles: a collection is checked with contains, a single value
    * with equals on the target.
    */
   protected boolean containedInReference(MDFObject mdfObject, String shortRoleName, MDFObject objectToTarget)
   {
      int i = 0;
      Object value = mdfObject.mdfGetValue(shortRoleName);
      boolean containedInReference;
      if( value instanceof Collection )
      {
         containedInReference = ((Collection) value).contains(objectToTarget);
      }
      else
      {
         containedInReference = objectToTarget.equals(value);
      }
      return containedInReference;
   }

   /**
    * Matches one base object with its temp counterpart, then recurses through their children; the
    * local reuse sequence is recalculated only for the top call, since recursion passes false.
    */
   protected void internalMatchAndFixContextAndXMIIDsOfSubTree(final MDFObject fromRoot, MDFObject toTreeRoot, AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> attachedUnfitEnds, AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> pendingRelations, final MDFDeltamodel deltaModel, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean useLocalReuseSequence)
   {
      // The temp object takes over context, local reuse sequence, XMIID and lock state before its
      // children are looked at.
      handleChangedSourceObject(deltaModel, fromRoot, toTreeRoot, modifiableStates, useLocalReuseSequence);
      // Open associations of the base object are looked up by its XMIID; none found means no
      // targets to create.
      Collection<OpenAssociationInfo> associationInfos = attachedUnfitEnds.get(fromRoot.getXMIID());
      if (associationInfos != null && associationInfos.size() > 0)
      {
         // create missing targets and remember the relations to add them later
         for (Iterator<OpenAssociationInfo> iterator = associationInfos.iterator(); iterator.hasNext();)
         {
            OpenAssociationInfo info = iterator.next();
            MDFObject tmpObjectToAdd = _outermostPackage.getElementByXmiId(info._targetXmiid);
            MDFObject candidate = toTreeRoot.mdfGetOutermostPackage().getElementByXmiId(info._targetXmiid);
            // A target missing in the temp package is created there with the class of the base
            // target and its UUID and XMIID from the open association.
            if (candidate == null)
            {
               candidate = toTreeRoot.mdfGetOutermostPackage().create(tmpObjectToAdd.mdfGetInterfaceClass());
               candidate.setUUID(info._targetUuid);
               candidate.setXMIID(info._targetXmiid);
            }
            // Only the role is remembered; the actual link is made later in executeReplace.
            pendingRelations.put(toTreeRoot, info._targetRoleName);
         }

      }

      // Children on both sides are keyed the same way, so a temp child and a base child with the
      // same key are treated as the same object.
      Map<String, MDFObject> fromRootElementContents = mapElementsByKey(fromRoot);
      Map<String, MDFObject> toRootElementConents = mapElementsByKey(toTreeRoot);

      // first try to match children
      for (Iterator<Entry<String, MDFObject>> iterator = fromRootElementContents.entrySet().iterator(); iterator.hasNext();)
      {
         Entry<String, MDFObject> entry = iterator.next();
         MDFObject object = entry.getValue();
         // Removing the match from the temp map leaves only temp children without a base
         // counterpart for the creation loop below.
         MDFObject relatedObjectInTarget = toRootElementConents.remove(entry.getKey());
         if (relatedObjectInTarget != null)
         {
            iterator.remove();

            // Matched children recurse with false, so only the top object can get a recalculated
            // local reuse sequence.
            internalMatchAndFixContextAndXMIIDsOfSubTree(object, relatedObjectInTarget, attachedUnfitEnds, pendingRelations, deltaModel, modifiableStates, false);

         } else
         {
            // unmatched children of the source are deleted
            deltaModel.addToDeletedObjects(new ObjectData(object.getUUID(), object.getXMIID()));

            // A deleted base child needs a tree lock when states are collected; a null map skips
            // this.
            if (modifiableStates != null)
            {
               ModifiableStateUtil.addRequiredModifiableState(modifiableStates, object, Collections.unmodifiableSet(EnumSet.of(ModifiableState.TREE_LOCKED)));
            }

            // Reuse units also remove their artifacts from the integration packages.
            if (object instanceof MDFReuseUnit )
            {
               reuseUnitHelper.deleteArtefactsFromIntegrationPackages(deltaModel, object);
            }
            
            // Every descendant of the unmatched base child is registered as deleted as well.
            MDFObjectUtil.executeForEachChild(object, new CallableAdapter<Void, MDFObject, RuntimeException>()
            {

               public Void call() throws RuntimeException
               {
                  deltaModel.addToDeletedObjects(new ObjectData(_input.getUUID(), _input.getXMIID()));

                  return null;
               }
            });
         }
      }

      // Temp children left without a base counterpart are new: each gets an XMIID unused in both
      // packages, is unlocked so it counts for check-in, and container roots get a new context
      // UUID.
      for (Iterator<MDFObject> iterator2 = toRootElementConents.values().iterator(); iterator2.hasNext();)
      {
         // first contextualize root
         MDFObject mdfObject = iterator2.next();
         ((MDFObjectImpl) mdfObject).mdfInternalSetXmiId(generateXmiId(mdfObject.mdfGetOutermostPackage(), fromRoot.mdfGetOutermostPackage()));
         // this is needed to make the tree relevant for check-in
         ((CheckedOutInDatabaseState) mdfObject).setLockStatus(false);

         // handle new container element - in case
         if (mdfObject.mdfIsMDFContainerRoot())
         {
            // The old UUID is passed to handleChangedUuid after the context change so subclasses
            // can follow the rename.
            String oldUuid = mdfObject.getUUID();
            ((MDFObjectImpl) mdfObject).mdfChangeContextUUID(UUIDFactory.createUUID());
            handleChangedUuid(oldUuid, mdfObject.getUUID());
         }

         // The new object and each of its descendants are registered as created, using UUIDs read
         // after any context change.
         deltaModel.addToCreatedObjectsCollection(mdfObject.getUUID());
         // Descendants get the same treatment as the top object except that their lock status is
         // not reset.
         MDFObjectUtil.executeForEachChild(mdfObject, new CallableAdapter<Void, MDFObject, RuntimeException>()
         {

            public Void call() throws RuntimeException
            {
               ((MDFObjectImpl) _input).mdfInternalSetXmiId(generateXmiId(_input.mdfGetOutermostPackage(), fromRoot.mdfGetOutermostPackage()));
               
               // Each descendant that is a container root gets its own new context UUID.
               if (_input.mdfIsMDFContainerRoot())
               {
                  String oldUuid = _input.getUUID();
                  ((MDFObjectImpl) _input).mdfChangeContextUUID(UUIDFactory.createUUID());
                  String newUuid = _input.getUUID();
                  handleChangedUuid(oldUuid, newUuid);
               }
               // Registered after any context change, so the created UUID is the renamed one.
               deltaModel.addToCreatedObjectsCollection(_input.getUUID());
               return null;
            }
         });
      }

   }
   
   /**
    * Hook called whenever a context UUID changes here; it does nothing by default.
    */
   protected void handleChangedUuid(String oldUuid, String newUuid)
   {
      // template method
   }

   /**
    * transfers the context, the local reuse sequence, the XMIID and the lock status of the source object to the target object and registers the target object as
    * changed.
    * 
    * @param deltaModel
    * @param fromRoot
    * @param toTreeRoot
    * @param modifiableStates
    * @param useLocalReuseSequence
    */
   protected void handleChangedSourceObject(MDFDeltamodel deltaModel, MDFObject fromRoot, MDFObject toTreeRoot, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean useLocalReuseSequence)
   {
      // The base UUID is parsed once to hand its context to the temp object.
      ComposedUUID fromRootUuid = ComposedUUIDParser.parseComposedUUID(fromRoot.getUUID());
      // Context and local reuse sequence are only transferred for container roots.
      if (toTreeRoot.mdfIsMDFContainerRoot())
      {
         ((MDFObjectImpl) toTreeRoot).mdfChangeContextUUID(fromRootUuid.getContextUUID());
         // local reuse data needs to be also transferred
         MDFObject fromRootComposite = fromRoot.refImmediateComposite();
         // With a parent and the flag set, the sequence is computed among the parent's child
         // containers, otherwise the base object's own sequence is copied.
         if (fromRootComposite != null && useLocalReuseSequence)
         {
            // recalculate local reuse sequence number
            int localReuseNumber = calculateLocalReuseSequenceNumber(fromRootComposite, toTreeRoot);
            ((MDFObjectImpl) toTreeRoot).mdfChangeLocalReuseSequence(localReuseNumber);
         } else
         {
            // restore local reuse sequence (transfer)
            int localReuseSequence = ComposedUUIDParser.extractLocalReuseSequence(fromRoot.getUUID());
            ((MDFObjectImpl) toTreeRoot).mdfChangeLocalReuseSequence(localReuseSequence);
         }

      }
      ((MDFObjectImpl) toTreeRoot).mdfInternalSetXmiId(fromRoot.getXMIID());
      ((CheckedOutInDatabaseState) toTreeRoot).setLockStatus(((CheckedOutInDatabaseState) fromRoot).isLocked());
      // The temp object is registered as changed, and the map from base UUID to temp UUID lets the
      // merge follow the identity change.
      deltaModel.addToChangedObjectsCollection(toTreeRoot.getUUID());
      // This map is also read by containsInvisibleArtifacts after the merge.
      deltaModel.addChangedUUIDMap(fromRoot.getUUID(), toTreeRoot.getUUID());
      

      // The base object must be locked when modifiable states are collected; a null map skips
      // this.
      if (modifiableStates != null)
      {
         ModifiableStateUtil.addRequiredModifiableState(modifiableStates, fromRoot, ModifiableState.LOCKED_ONLY);
      }
   }

   /**
    * calculates the next local reuse sequence among the child containers of the parent that have the same container type as the transferred object
    * 
    * @param parentFromTransfer
    * @param transferMDFObject
    * @return
    */
   protected int calculateLocalReuseSequenceNumber(MDFObject parentFromTransfer, MDFObject transferMDFObject)
   {
      // Works on the child containers of the parent's container.
      MContainer parentArtifactContainer = parentFromTransfer.mdfGetMDFContainer();
      @SuppressWarnings("unchecked")
      Collection<MContainer> sameParentTypeInstanceContainers = parentArtifactContainer.mdfGetChildContainer();

      // Starting at -1 makes the result 0 when no other container of the same type exists.
      int max = -1;

      for (MContainer candidateInstance : sameParentTypeInstanceContainers)
      {

         MContainerType candidateType = candidateInstance.mdfGetContainerType();
         boolean sameTypesOfArtifacts = transferMDFObject.mdfGetMDFContainer().mdfGetContainerType().getUUID().equals(candidateType.getUUID());

         // Only other containers of the same container type count; the object's own container is
         // excluded so its current sequence does not raise the result.
         if (sameTypesOfArtifacts && !candidateInstance.getUUID().equals(transferMDFObject.mdfGetMDFContainer().getUUID()))
         {
            int localReuseSequence = candidateInstance.mdfGetLocalReuseSequence();
            max = Math.max(localReuseSequence, max);
         }
      }

      // +1 because we take the same link to the same model type, but create a new instance
      max = max + 1;

      // For example siblings with sequences 0 and 2 give a maximum of 2 and a result of 3.
      return max;
   }

   /**
    * Builds a key for each direct element content: root objects by contextless ID, others by
    * object UUID; a later child with the same key replaces an earlier one.
    */
   private Map<String, MDFObject> mapElementsByKey(MDFObject root)
   {
      Map<String, MDFObject> existingElements = new HashMap<String, MDFObject>();
      for (Iterator iterator2 = root.mdfGetElementContents().iterator(); iterator2.hasNext();)
      {
         MDFObject mdfObject = (MDFObject) iterator2.next();
         ComposedUUID objectUUID = ComposedUUIDParserMDF.parseComposedUUID(mdfObject);

         String key;
         // Root objects are keyed without context so they match even after a context change.
         if (objectUUID.isRoot())
         {
            key = objectUUID.getContextlessID();
         } else
         {
            key = objectUUID.getObjectUUID();
         }
         existingElements.put(key, mdfObject);
      }
      return existingElements;
   }

   /**
    * 
    * @param MDFOutermostPackageNewByRevert
    * @param object object from binary model from revert
    * @return
    */
   private boolean resolveExistingObject(MDFOutermostPackage MDFOutermostPackageNewByRevert, MDFObject object)
   {
      // check for direct reference of object
      MDFObject existingObject = MDFOutermostPackageNewByRevert.getElementByUUID(object.getUUID());

      // A direct UUID hit in the base package gives the root that object's XMIID.
      if (existingObject != null)
      {
         ((MDFObjectImpl) object).mdfInternalSetXmiId(existingObject.getXMIID());

         return true;
      } else
      {
         ComposedUUID composedObjectID = ComposedUUIDParser.parseComposedUUID(object.getUUID());

         // Without a replacement for the root's context in its own package, the root cannot be
         // resolved.
         String newContext = object.mdfGetOutermostPackage().getContextReplacementUUID(composedObjectID.getContextUUID());
         if (newContext == null)
         {
            return false;
         } else
         {
            String versionID = composedObjectID.getVersionID();
            // Each recreated context GUID for the replacement is tried, looking for a reused
            // container of the same version ID.
            Collection<String> existingRecreatedGuids = MDFOutermostPackageNewByRevert.getContextUUIDReplacements(newContext);
            for (Iterator<String> iterator = existingRecreatedGuids.iterator(); iterator.hasNext();)
            {
               String guidCandidate = iterator.next();
               // A candidate counts only when a reused container with that GUID exists and its
               // type UUID equals the root's version ID.
               MContainerInstance reusedContainerTemp = MDFOutermostPackageNewByRevert.getReusedContainerByUUID(guidCandidate);

               // if there is such a container and if its type is the same, then we can search thru the container for the object.
               if (reusedContainerTemp != null && versionID.equals(reusedContainerTemp.mdfGetContainerType().getUUID()))
               {
                  ((MDFObjectImpl) object).mdfChangeContextUUID(guidCandidate);
                  ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).replaceContextUUIDReplacementFor(newContext, composedObjectID.getContextUUID(), guidCandidate);
            
                  // The context change and replacement update stay even when no element is found
                  // in this container and the loop goes on.
                  MDFObject firstHitOfSameObjectCurrentReuse = reusedContainerTemp.mdfGetElementByTypeUUID(ComposedUUIDParser.parseComposedUUID(object.getUUID()).getObjectUUID());
                  if (firstHitOfSameObjectCurrentReuse != null)
                  {

                     ((MDFObjectImpl) object).mdfInternalSetXmiId(firstHitOfSameObjectCurrentReuse.getXMIID());
                     
                     return true;
                  }
               }

            }
         }
      }
      // Returns false when no recreated container holds the object.
      return false;

   }
   
   
   /**
    * Fetches the info service through the activator's bundle context; when no reference or no
    * service is found, an error is logged and null is returned.
    */
   public static IMDFInfoService getMdfInfoViewService()
   {
      BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
      ServiceReference serviceReference = context.getServiceReference(IMDFInfoService.class.getName());
      if (serviceReference == null)
      {
         String msg = MessageFormat.format("currently no service registered for {0}", IMDFInfoService.class.getName());
         Log.errorMessage(msg, msg);
         return null;
      }
      IMDFInfoService mdfInfoViewService = (IMDFInfoService) context.getService(serviceReference);
      // A reference can exist while getService still yields null, so both cases are logged.
      if (mdfInfoViewService == null)
      {
         // service not registered
         String msg = MessageFormat.format("currently no service registered for {0}", IMDFInfoService.class.getName());
         Log.errorMessage(msg,  msg);
      }
      return mdfInfoViewService;
   }

   /**
    * Returns the live list, which keeps growing with each matched base element.
    */
   public Collection<String> getUuidsOfCreatedBaseElements()
   {
      return _uuidsOfCreatedBaseElements;
   }
   
   /**
    * generates a new xmiid that is not yet used in the corresponding outermost package
    * 
    * @param outermostPackageToInsertNewXmiid
    * @param correspondingOutermostPackage
    * @return
    */
   public static String generateXmiId(MDFOutermostPackage outermostPackageToInsertNewXmiid, MDFOutermostPackage correspondingOutermostPackage)
   {
      String generateXMIId = null;
      // Draws new XMIIDs from the inserting package until one is not used in the corresponding
      // package.
      do {
         generateXMIId = outermostPackageToInsertNewXmiid.generateXmiId();
         // check if create really new xmiid
      } while (correspondingOutermostPackage.getElementByXmiId(generateXMIId) != null);
      return generateXMIId;
   }
   
   /**
    * Writes the core and boundary integration artifacts of the reuse unit into the temp package,
    * so the reuse unit's tree can be handled against them.
    */
   private void integrateReuseUnitArtifacts(MDFReuseUnit reuseUnitRootObjectToRevert, MDFOutermostPackage tempMDFOutermostPackage){
         MDFDeltamodel reuseUnitDeltaModel = new MDFDeltamodel();
         
         // Each integration present is registered as changed and its composite as created; a
         // missing integration is skipped.
         MDFReuseUnitCoreIntegration coreIntegration = reuseUnitRootObjectToRevert.mdfGetCoreIntegration();
         if( coreIntegration != null )
         {
            reuseUnitDeltaModel.addToChangedObjectsCollection(((MDFObject) coreIntegration).getUUID());
            MDFObject coreIntegrationComposite = ((MDFObject) coreIntegration).refImmediateComposite();
            reuseUnitDeltaModel.addToCreatedObjectsCollection(coreIntegrationComposite.getUUID());
         }
         
         MDFReuseUnitBoundaryIntegration boundaryIntegration = reuseUnitRootObjectToRevert.mdfGetBoundaryIntegration();
         if (boundaryIntegration != null)
         {
            reuseUnitDeltaModel.addToChangedObjectsCollection(((MDFObject) boundaryIntegration).getUUID());
            final MDFObject boundaryIntegrationComposite = ((MDFObject) boundaryIntegration).refImmediateComposite();
            reuseUnitDeltaModel.addToCreatedObjectsCollection(boundaryIntegrationComposite.getUUID());
         }
         
         MDFDeltaModelBinaryTransformation integrationTransformation = new MDFDeltaModelBinaryTransformation();
         BinaryModelWrapper integrationWrapper = new BinaryModelWrapper();
         // The artifacts are read from the package of the reuse unit being reverted, not from the
         // temp package.
         integrationTransformation.convert(reuseUnitDeltaModel, reuseUnitRootObjectToRevert.mdfGetOutermostPackage(), integrationWrapper);

         
         // Reverting recreates objects locally, does not merge objects locked by the user and
         // loads lazily.
         MDFDeltaModelBinaryTransformation.RevertEnvironment integrationRevertEnvironment = MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment();
         integrationRevertEnvironment.setRevertWithRecreatedLocally(true);
         integrationRevertEnvironment.setSyncContainerDisabled(true);
         integrationRevertEnvironment.setMergeObjectWhenLockedByUser(false);
         integrationRevertEnvironment.setEnabledLazyLoading(true);
         integrationRevertEnvironment.setOnlyPreserveTypeOfEnds(false);
         // All relations are preserved and missing relation ends are tolerated.
         integrationRevertEnvironment.setIgnoreMissingRelationEnds(true);
         
         // The integration artifacts are written into the temp package.
         integrationTransformation.revert(integrationWrapper, tempMDFOutermostPackage, integrationRevertEnvironment);

       }

}
