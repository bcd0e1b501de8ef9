package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

@SuppressWarnings("serial")
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

  protected String _uuid = null;

  protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

  protected String _xmiId;

  // instance attributes of MContainer type are all 'null' for non-root
  // elements!
  protected MContainer<?> _mdfContainer;

  @Deprecated
  public Set<String> mdfGetAttributesWithMarkers() {
    return null;
  }

  @Deprecated
  @SuppressWarnings("unchecked")
  protected void internalWriteMultiRelation(Collection<?> multiRelation, ObjectOutputStream out,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    if (multiRelation != null) {
      Collection<Object> objectsToSerialize = null;
      if (repository.isVisibleObjectsFilterActive()) {
        objectsToSerialize = (Collection<Object>) multiRelation;
      }
      else {
        objectsToSerialize = ((MDFListImpl<Object>) multiRelation).internalGetList();
      }
      out.writeBoolean(true);
      out.writeInt(objectsToSerialize.size());
      for (Object o : objectsToSerialize) {
        if (o instanceof AbstractMDFObjectProxy) {
          AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) o;
          out.writeBoolean(true);
          out.writeShort(proxy.getSerializationIdentifier());
          out.writeUTF(proxy.getUuid());
          out.writeUTF(proxy.getXmiid());
        }
        else {
          boolean isNewObject = !env.containsObjectID(o);
          if (isNewObject) {
            MDFObject object = (MDFObject) o;
            out.writeBoolean(true);
            out.writeShort(env.getProxyTypeProvider().getProxyType(object));
            out.writeUTF(object.getUUID());
            out.writeUTF(object.getXMIID());
          }
          else {
            out.writeBoolean(false);
            out.writeInt(env.getObjectID(o));
          }
        }
      }
    }
    else {
      out.writeBoolean(false);
    }
  }

  @Deprecated
  protected void internalWriteSingleRelation(Object singleRelation, ObjectOutputStream out,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    Object toBeSerialized = null;
    if (repository.isVisibleObjectsFilterActive()) {
      if (singleRelation != null && isObjectVisible(singleRelation)) {
        toBeSerialized = singleRelation;
      }
    }
    else {
      toBeSerialized = singleRelation;
    }
    if (toBeSerialized != null) {
      out.writeBoolean(true);
      if (toBeSerialized instanceof AbstractMDFObjectProxy) {
        AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) toBeSerialized;
        out.writeBoolean(true);
        out.writeShort(proxy.getSerializationIdentifier());
        out.writeUTF(proxy.getUuid());
        out.writeUTF(proxy.getXmiid());
      }
      else {
        if (!env.containsObjectID(toBeSerialized)) {
          MDFObject object = (MDFObject) toBeSerialized;

          out.writeBoolean(true);
          out.writeShort(env.getProxyTypeProvider().getProxyType(object));
          out.writeUTF(object.getUUID());
          out.writeUTF(object.getXMIID());
        }
        else {
          out.writeBoolean(false);
          out.writeInt(env.getObjectID(toBeSerialized));
        }
      }
    }
    else {
      out.writeBoolean(false);
    }
  }

  /**
   * Reads the wire format of internalWriteMultiRelation: a non-null flag, a count, then per entry
   * either a new-entry flag with proxy type, UUID and XMI id, or a false flag with an environment
   * object ID.
   */
  protected MDFRestrictedFeatureListWrapper internalReadMultiRelation(boolean isComposite, int featureId, String displayName, int featureType,
      String descriptorString, boolean isOrdered, boolean isUnique, ObjectInputStream in,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean multiRelationIsNotNull = in.readBoolean();
    if (multiRelationIsNotNull) {
      int multiRelationSize = in.readInt();
      // A stored count of zero yields null, the same result as a stored null relation, so an empty
      // list and a missing list read back alike.
      if (multiRelationSize > 0) {
        if (env.isMergeModel()) {
          MDFRestrictedFeatureListWrapper multiRelation = mergeMultipleRelations(in, displayName, env, multiRelationSize);
          return multiRelation;
        }
        else {
          IModificationCountProvidable delegate = null;
          // Small relations get a plain unmanaged list; at or above SWITCH_THRESHOLD the list is
          // wrapped in a cached variant, so both paths must keep the same add semantics.
          if (multiRelationSize < MDFListImpl.SWITCH_THRESHOLD) {
            delegate = new MDFUnmanagedArrayList<Object>(multiRelationSize);
          }
          else {
            delegate = new MDFUnmanagedCachedArrayList<Object>(new MDFUnmanagedArrayList<Object>(multiRelationSize));
          }

          MDFRestrictedFeatureListWrapper multiRelation = new MDFRestrictedFeatureListWrapper(this, isComposite, featureId, displayName,
              featureType, descriptorString, isOrdered, isUnique, delegate);
          for (int i = 0; i < multiRelationSize; i++) {
            Object mdfObject;
            boolean isNewEntry = in.readBoolean();
            if (isNewEntry) {
              short proxyType = in.readShort();
              String uuid = in.readUTF();
              String xmiid = in.readUTF();
              mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
            }
            else {
              mdfObject = env.getObjectForID(in.readInt());
            }

            // Entries go straight into the delegate, not through the wrapper, so no change
            // notifications fire while reading; updateProxyFlags keeps the wrapper's proxy
            // bookkeeping in step.
            delegate.add(mdfObject);
            multiRelation.updateProxyFlags(mdfObject);
          }
          return multiRelation;
        }
      }
    }
    return null;
  }

  /**
   * Merges stored entries into the relation already present on this object instead of replacing
   * it, firing a relation-created event for each entry actually added.
   */
  @SuppressWarnings("unchecked")
  protected MDFRestrictedFeatureListWrapper mergeMultipleRelations(ObjectInputStream in, String displayName,
      MDFOutermostPackageImpl.SerializationEnvironment env, int multiRelationSize) throws IOException {
    MDFRestrictedFeatureListWrapper multiRelation = (MDFRestrictedFeatureListWrapper) mdfGetValue(displayName);
    multiRelation.setDetached(false);
    // A relation without an owning object has its delegate cleared first, so the merge starts from
    // an empty list there.
    if (!multiRelation.hasMDFObject()) {
      if (multiRelation.getDelegate() != null) {
        multiRelation.getDelegate().clear();
      }
    }

    // Captured once before the loop: when the list started empty, entries can be added by index
    // without a duplicate check.
    boolean wasEmpty = multiRelation.internalGetList().isEmpty();
    for (int i = 0; i < multiRelationSize; i++) {
      Object mdfoToProxy;
      String xmiid;
      boolean found = false;
      boolean isNewEntry = in.readBoolean();
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();

        xmiid = in.readUTF();
        // An object already loaded under this XMI id wins over an existing proxy, and a new proxy
        // is built only when neither exists.
        mdfoToProxy = repository.getLoadedXMIID2MDFObject().get(xmiid);
        if (mdfoToProxy == null) {
          mdfoToProxy = repository.getProxy(xmiid);
          if (mdfoToProxy == null) {
            mdfoToProxy = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
          }
          multiRelation.setHasProxies(true);
        }
        else {
          found = true;
        }
      }
      else {
        mdfoToProxy = env.getObjectForID(in.readInt());
        xmiid = ((MDFObject) mdfoToProxy).getXMIID();
      }
      // Loaded objects go through the managed add with a contains check; proxies and
      // environment-referenced objects use the internal list so their index i is kept.
      if (found) {
        if (!multiRelation.contains(mdfoToProxy)) {
          multiRelation.updateProxyFlags(mdfoToProxy);
          multiRelation.add(mdfoToProxy);
          env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
        }
      }
      else {
        // Here i is the position in the stored stream, so inserting by index relies on the list
        // growing in the same order as the stream is read.
        if (wasEmpty) {
          multiRelation.updateProxyFlags(mdfoToProxy);
          multiRelation.internalAddToUnmanagedList(mdfoToProxy, i);
          env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
        }
        else {
          if (!multiRelation.internalGetList().contains(mdfoToProxy)) {
            multiRelation.updateProxyFlags(mdfoToProxy);
            multiRelation.internalAdd(mdfoToProxy, i, false);
            env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
          }
        }
      }
    }
    return multiRelation;
  }

  @Deprecated
  protected Object internalReadSingleRelation(ObjectInputStream in, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean singleRelationIsNotNull = in.readBoolean();
    if (singleRelationIsNotNull) {
      boolean isNewEntry = in.readBoolean();
      Object mdfObject;
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();
        String xmiid = in.readUTF();
        mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
      }
      else {
        mdfObject = env.getObjectForID(in.readInt());
      }
      return mdfObject;
    }
    return null;
  }

  @Deprecated
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected Object internalReadSingleRelation(ObjectInputStream in, String displayName, String descriptorString,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean singleRelationIsNotNull = in.readBoolean();
    if (singleRelationIsNotNull) {
      boolean isNewEntry = in.readBoolean();
      Object mdfObject;
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();
        String xmiid = in.readUTF();
        // Unlike the two-argument overload, this one also writes the inverse end: a loaded target
        // gets this object added to its list feature or set as its single feature.
        MDFObject currentPackageLookupResult = (MDFObject) repository.getLoadedXMIID2MDFObject().get(xmiid);
        if (currentPackageLookupResult == null) {
          mdfObject = repository.getProxy(xmiid);
          if (mdfObject == null) {
            mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
            // The event fires only when a new proxy is built; reusing a proxy from the repository
            // fires nothing.
            env.fireRelationCreated(displayName, xmiid, getXMIID(), -1);
          }
        }
        else {
          mdfObject = currentPackageLookupResult;
          Object oldValue = currentPackageLookupResult.mdfGetValue(descriptorString);
          // A list-valued opposite end is only extended when this object is missing, so rereading
          // the same stream adds no duplicate.
          if (oldValue instanceof MDFFeatureListImpl) {
            MDFFeatureListImpl list = (MDFFeatureListImpl) oldValue;
            if (!list.contains(this)) {
              list.add(this);
              env.fireRelationCreated(descriptorString, xmiid, getXMIID(), -1);
            }
          }
          else {
            currentPackageLookupResult.mdfSetValue(descriptorString, this);
            env.fireRelationCreated(descriptorString, xmiid, getXMIID(), -1);
          }
        }
      }
      else {
        mdfObject = env.getObjectForID(in.readInt());
        String xmiid;
        if (mdfObject instanceof AbstractMDFObjectProxy) {
          xmiid = ((AbstractMDFObjectProxy) mdfObject).getXmiid();
        }
        else {
          MDFObject mdfObjectResult = (MDFObject) mdfObject;
          xmiid = mdfObjectResult.getXMIID();
        }
        env.fireRelationCreated(displayName, getXMIID(), xmiid, -1);
      }
      return mdfObject;
    }
    return null;
  }

  /**
   * Format: a boolean flag, then either a serialized String object or a writeUTF string. writeUTF
   * limits its encoded form to 65535 bytes, so the 20000-character threshold keeps room for
   * characters up to three bytes each (60000 bytes).
   */
  @Deprecated
  protected static void internalWriteString(String text, ObjectOutputStream out) throws IOException {
    // long strings exceed the limit of writeUTF and are written as objects
    if (text.length() > 20000) {
      out.writeBoolean(true);
      out.writeObject(text);
    }
    else {
      out.writeBoolean(false);
      out.writeUTF(text);
    }
  }

  @Deprecated
  protected static String internalReadString(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String result;
    boolean isLongString = in.readBoolean();
    if (isLongString) {
      result = (String) in.readObject();
    }
    else {
      result = in.readUTF();
    }
    // Interned so that equal strings read from many objects share one instance.
    return result.intern();
  }

  @Deprecated
  protected static void internalWriteMDFRichText(MDFRichText mdfRichText, ObjectOutputStream out) throws IOException {
    // Each optional field is preceded by a short marker, 0 for absent and 1 for present;
    // internalReadMDFRichText checks for exactly 1, so both sides must keep this order.
    out.writeUTF(mdfRichText._uuid);
    if (mdfRichText._checkSum == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeUTF(mdfRichText._checkSum);
    }
    if (mdfRichText._fileId == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeUTF(mdfRichText._fileId);
    }
    out.writeBoolean(mdfRichText._plainTextCompressed);
    out.writeInt(mdfRichText._plainTextUncompressedLength);
    if (mdfRichText._plainTextBytes == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeInt(mdfRichText._plainTextBytes.length);
      out.write(mdfRichText._plainTextBytes);
    }
  }

  protected static MDFRichText internalReadMDFRichText(ObjectInputStream in) throws IOException {
    MDFRichText mdfRichText = new MDFRichText();
    mdfRichText._uuid = in.readUTF().intern();
    if (in.readShort() == 1) {
      mdfRichText._checkSum = in.readUTF().intern();
    }
    if (in.readShort() == 1) {
      mdfRichText._fileId = in.readUTF().intern();
    }
    mdfRichText._plainTextCompressed = in.readBoolean();
    mdfRichText._plainTextUncompressedLength = in.readInt();
    if (in.readShort() == 1) {
      // The byte array is sized from the stored length before reading, so a negative value throws
      // here.
      int memoryLength = in.readInt();
      byte[] memoryFile = new byte[memoryLength];
      in.readFully(memoryFile, 0, memoryLength);
      mdfRichText._plainTextBytes = memoryFile;
    }
    return mdfRichText;
  }

  /**
   * Only acts with reusable-container support on an object not scheduled for removal. A
   * checked-out object with invisible reuse fails at once; otherwise a type change that is a reuse
   * of the old type clears a recorded lost type, and any other change records newType as lost.
   */
  protected void evaluateChangeOfType(MDFObject oldType, Object newType) {
    if (repository.isInTrustedModelChange()) {
      return;
    }
    if (repository.hasReusableContainerSupport() && !isScheduledForRemove()) {
      if (mdfIsCheckedOut()) {
        if (MDFObjectUtil.hasInvisibleReuse(this)) {
          throw new InvisibleReuseException(this);
        }
      }
      else {
        if (oldType != null) {
          if (newType instanceof MDFObject) {
            if (MDFObjectUtil.isReuse(oldType, (MDFObject) newType)) {
              repository.unregisterLostTypeForInstance(this, (MDFObject) newType);
              return;
            }
          }
          else {
            // When the new type is not an MDFObject, the types recorded as lost during this
            // operation are searched for a reuse of the old type.
            List<?> lostTypes = (List<?>) repository._instancesWithLostTypesDuringOperation.get(MDFObjectWrapper.wrap(this));
            if (lostTypes != null) {
              for (Object entry : lostTypes) {
                MDFObjectWrapper wrapper = (MDFObjectWrapper) entry;
                if (wrapper != null && MDFObjectUtil.isReuse(oldType, wrapper.getArtifact())) {
                  repository.unregisterLostTypeForInstance(this, wrapper.getArtifact());
                  return;
                }
              }
            }
          }
        }
        // The cast succeeds for null as well as MDFObject, but a non-null value of another type
        // throws ClassCastException here.
        repository.registerLostTypeForInstance(this, (MDFObject) newType);
      }
    }
  }

  /**
   * Sets the UUID and, when a revision incrementor or a changed branch is given, swaps the
   * container type for a new revision branch, removing the old one from the reusable containers
   * first.
   */
  protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> containerType, CloneEnvironment environment,
      String uuid) {
    MContainerType<?> result = containerType;
    if (containerType != null) {
      containerType.setUUID(uuid);
      if (environment._revisionIncrementor != null) {
        containerType.mdfGetOutermostPackage().removeReusableContainer(containerType);
        result = containerType.mdfCreateNewRevisionBranch(environment._revisionIncrementor.incrementRevision(containerType.mdfGetRevision()),
            environment._branchCreator == null ? containerType.mdfGetBranch()
                : environment._branchCreator.createBranch(uuid, containerType.mdfGetBranch(), environment.isReuse(this)));
      }
      else if (environment._branchCreator != null) {
        String newBranch = environment._branchCreator.createBranch(uuid, containerType.mdfGetBranch(), environment.isReuse(this));
        // Null-safe inequality: a new branch is only created when the resulting branch differs
        // from the current one.
        if (newBranch != null ? !newBranch.equals(containerType.mdfGetBranch()) : containerType.mdfGetBranch() != null) {
          containerType.mdfGetOutermostPackage().removeReusableContainer(containerType);
          // A reuse keeps its revision; a copy that is not a reuse restarts its revision at "0" on
          // the new branch.
          result = containerType.mdfCreateNewRevisionBranch(environment.isReuse(this) ? containerType.mdfGetRevision() : "0", newBranch);
        }
      }
    }
    return result;
  }

  public Object businesshookMDFGetAdditionalData() {
    return null;
  }

  public void businesshookMDFSetAdditionalData(Object additionalData) {
  }

  @Override
  protected void notifyFlagSet(int flag, boolean oldValue, boolean newValue) {
    if (oldValue != newValue) {
      mdfChangeLogObjectFlagChange(this, flag, oldValue, newValue);
    }
    super.notifyFlagSet(flag, oldValue, newValue);
  }

  public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType() {
    return ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).getDomainMetaClassType(mdfGetQualifiedType());
  }

  protected boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType sourceType,
      IMDFMetamodelMetadata.DomainMetaClassType targetType) {
    return sourceType == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL
        && targetType == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
  }

  /**
   * With time slices active, a non-shadow object asks its shadow artifact. The read lock taken
   * here is released before that delegation or, if there is no shadow, in the finally block below,
   * which also runs when no lock was taken.
   */
  protected boolean isCurrentParentRole(String roleName) {
    if (repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if (!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
        if (shadowArtifact != null) {
          releaseTimeSliceReadLock();
          return shadowArtifact.isCurrentParentRole(roleName);
        }
      }
    }
    try {
      return _mdfElementOwnerRelationInfo != null && _mdfElementOwnerRelationInfo.getName().equals(roleName);
    }
    finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Under delayed checkout an unchecked-out object may still be changed when the repository
   * ignores checkin state; the missing CHECKED_OUT state is then recorded unless such changes are
   * also ignored in storage.
   */
  protected boolean mdfCheckCheckoutStateForAttributeChange() {
    if (isScheduledForRemove()) {
      return true;
    }
    if (!mdfGetOutermostPackage().isDelayedCheckout()) {
      return mdfIsCheckedOut();
    }
    if (!mdfIsCheckedOut()) {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
        if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
          repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
        }
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public MDFObject getVersionedArtifact() {
    return mdfGetMDFContainer().mdfGetRoot();
  }

  @Override
  public boolean mdfIsNewestRevision() {
    IMDFModelAccess db = repository.getDB();
    if (db != null) {
      if (mdfIsRemoved()) {
        return false;
      }
      return db.isLatestRevision(this);
    }
    return isNewestRevision();
  }

  /**
   * Every instance typed by the given type must end up at least shared-locked if checked out, or
   * locked otherwise; only the missing state is recorded as required.
   */
  private void checkTypeOfRelations(MDFObject type) {
    for (MDFObject instance : MDFObjectUtil.collectTypeOfInstances(type)) {
      if (ModifiableUtils.isCheckedOut(instance)) {
        if (!ModifiableUtils.isLockedOrSharedLocked(instance)) {
          repository._ignoreCheckInStatedAndLocksResult.putRequiredArtefactState(MDFObjectWrapper.wrap(instance),
              ModifiableState.SHARED_LOCKED);
        }
      }
      else if (!ModifiableUtils.isLocked(instance)) {
        repository._ignoreCheckInStatedAndLocksResult.putRequiredArtefactState(MDFObjectWrapper.wrap(instance), ModifiableState.LOCKED);
      }
    }
  }

  /**
   * The old value is unregistered before the new one is registered, so setting the same value
   * again leaves it registered.
   */
  protected void mdfLinkedValueChanged(String linkKind, String featureName, Object oldValue, Object newValue) {
    if (oldValue != null) {
      repository.unregisterLinkedValue(linkKind, featureName, oldValue);
    }
    if (newValue != null) {
      repository.registerLinkedValue(linkKind, featureName, newValue, this);
    }
  }

  /**
   * Stricter than isObjectVisible: any MDFObjectProxy counts as inaccessible, and a non-MDFObject
   * reaching the rights check throws ClassCastException.
   */
  protected boolean isObjectAccessible(Object object) {
    if (object instanceof MDFObjectProxy) {
      return false;
    }
    if (isNotVisibleProxy(object)) {
      return false;
    }
    if (!isInScopeOrBoundary(object)) {
      return false;
    }
    if (repository.isRightsManagementActive() && !((MDFObject) object).hasReadAccess()) {
      return false;
    }
    return true;
  }

  protected boolean isObjectVisible(Object object) {
    if (isNotVisibleProxy(object)) {
      return false;
    }
    if (!isInScopeOrBoundary(object)) {
      return false;
    }
    if (repository.isRightsManagementActive() && object instanceof MDFObject && !((MDFObject) object).hasReadAccess()) {
      return false;
    }
    return true;
  }

  /**
   * Returns true for a no-read-access proxy whether or not rights management is active; the
   * refusal event fires only when it is.
   */
  protected boolean isNotVisibleProxy(Object object) {
    if (object instanceof MDFNoReadAccessProxy) {
      if (repository.isRightsManagementActive()) {
        fireRefuseActionObjectAccess((AbstractMDFObjectProxy) object);
      }
      return true;
    }
    return false;
  }

  public static Collection<String> getVolatileAttributeNames() {

    return currentVolatileAttributes;
  }

  private static final Collection<String> currentVolatileAttributes;

  /**
   * Counts a 16-byte header plus six pointers, the two identifier strings, and the container only
   * on a container root, since non-root objects hold no container; the sum is then padded.
   */
  public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic statisticDataKeeper) {
    // entries from the class MDFObjectImpl itself
    long sizeOfThis = 16L
        + ((MDFSizeCalculationUtil.OBJECT_POINTER_SIZE) * // 6 pointers
        (6));

    if (_uuid != null) {
      sizeOfThis += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
    }
    if (_xmiId != null) {
      sizeOfThis += MDFSizeCalculationUtil.calculateSizeOfString(_xmiId);
    }

    if (mdfIsMDFContainerRoot() && _mdfContainer != null) {
      sizeOfThis += _mdfContainer.calcualateMemoryUsage();
    }
    sizeOfThis = MDFSizeCalculationUtil.addPadding(sizeOfThis);
    return sizeOfThis;
  }

  public long getEstimatedMemoryUsage() {
    return 0;
  }

  @Deprecated
  protected void notifyMarkerServices(String featureName, String... markers) {
    for (String marker : markers) {
      mdfSetMarkerAttributeValue(marker, featureName, true);
    }
  }

  protected void mdfInternalSetMarkerAttributeForTag(String featureName, MarkerAttributeTag tag) {
    // Skipped during undo or redo, when setting is disabled for the tag's marker, or for an object
    // being removed; the value set is the inverse of the tag's initial value.
    if (!(repository.getUndoManager() != null && (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))
        && repository.isMarkerAttributeSettingEnabled(tag.getMarker()) && !isScheduledForRemove()) {
      // Both guards close in reverse order even on failure, and checked throwables are passed on
      // through rethrow.
      try (MDFOutermostPackageImpl.MDFAutoCloseable settingGuard = repository.execWithMarkerAttributeSetting()) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable changeDocGuard = repository.execWithChangeDocumentationDisabled()) {
          mdfSetMarkerAttributeValue(tag.getMarker(), featureName, !tag.getInitialValue());
        }
      }
      catch (Throwable e) {
        throw rethrow(e);
      }
    }
  }

  @Override
  public boolean mdfIsMarkedAsChanged(String featureName) {
    return hasHiddenChildrenChanged();
  }

  @Override
  public boolean mdfGetMarkerAttributeValue(String marker, String featureName) {
    throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
  }

  @Override
  public void mdfSetMarkerAttributeValue(String marker, String featureName, boolean value) {
  }
}
