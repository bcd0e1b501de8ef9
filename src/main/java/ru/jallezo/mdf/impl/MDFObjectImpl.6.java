package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFModifyCloneService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.RefuseReason;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
	private static Set<IMDFModifyCloneService> _modifyCloneServices;
	/**
	 * The container that contains this object
	 */
	protected MContainer<?> _mdfContainer;

  /**
   * Checks if the property is writable in the case the <b>object</b> is not locked. This method does not
   * check if the object is locked.
   */
	public boolean hasWriteAccessIfNoLocking(String attributeName)
	{
			// With rights management off every property is writable.
			if (!repository.isRightsManagementActive())//Rights management deactivated
				return true;

			// Reports refusal through the outermost package so listeners learn why the change was
			// rejected.
			boolean access = refGetClass().hasWriteAccessIfNothingLocked(attributeName);
			if (!access)//no way to change the property in any case
				((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeName, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);

			return access;
	}

  /**
   * Checks if the object is writable. This method does not check if the object is locked.
   *
   * @return <code>true</code> when repository.isRightsManagementActive() is <code>false</code>
   */
	@Override
  public boolean hasWriteAccess()
	{
		return hasWriteAccess(false);
	}

	/**
	 * forceFullyCheck skips the class-level check and decides only from the cached per-object
	 * right.
	 */
	public boolean hasWriteAccess(boolean forceFullyCheck)
	{
		if (!repository.isRightsManagementActive())//Rights management deactivated
			return true;

		// Unless forced, a class-level denial rejects the change without consulting the per-object
		// cache.
		if (!forceFullyCheck && !refGetClass().hasWriteAccess()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassChange(this);
			return false;
		}

		// The cache is built lazily on the first check after creation or invalidation.
		if (!isRightsManagementInitialized())
			initCache();

		boolean writeAccess = hasWriteAccessCached();
		if (!writeAccess)
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectChange(this);

		return writeAccess;
	}
			
	/**
	 * Recursive worker; oldCaches holds every object already visited so that cycles through the
	 * composite tree and type-of relations terminate, and a duplicate add stops the descent.
	 */
	final protected void invalidateRightsManagementCache(final Set<MDFObject> oldCaches)
	{
	  setRightsManagementInitialized(false);
	  
	  // Only continues when the flag really dropped to false.
	  if (isRightsManagementInitialized())
	    return;
	  
	  refGetClass().invalidateRightsManagementCache();
	  
	  // Children are invalidated depth first; removed children are skipped and each child is
	  // visited once, because add returns false for an object already in the set.
	  for (MDFObject child : mdfGetLoadedElementContents()) {
      if(!child.refIsRemoved() && oldCaches.add(child))
        ((MDFObjectImpl) child).invalidateRightsManagementCache(oldCaches);
    }
	  
    // Objects typed by this object are invalidated too, because their rights depend on their type.
    for (MDFObject instance : MDFObjectUtil.getInstancesOfTypeObjects(this)) {
      // Do not use this on the immediate composite to avoid reintroduced loops of composite - typeof -component
      if (!oldCaches.add(instance) || instance.refIsRemoved() || instance.equals(refImmediateComposite()))
        continue;
      ((MDFObjectImpl) instance).invalidateRightsManagementCache(oldCaches);
    }
	}
	
	/**
	 * Invalidates the cached rights management entries of this object and of all related objects.
	 */
	@Override
	public final void invalidateRightsManagementCache()
	{
	  // Nothing cached yet, so there is nothing to invalidate.
	  if (!isRightsManagementInitialized()) {
	    return;
	  }
	  
	  // Without a meta-model or bridge the repository cannot walk the model, so the invalidation
	  // is skipped.
	  if (repository.getMetaModel() == null) {
	    return;
	  }

	  if(repository.getBridge() == null) {
	    return;
	  }
	  
	  // Dynamic loading and authority management are disabled while walking, so the traversal
	  // neither loads unloaded content nor triggers access checks on the objects it touches.
	  final List<RunStates> callStates = new ArrayList<RunStates>();
	  
	  callStates.add(RunStates.DISABLED_DYNAMIC_LOAD);
	  callStates.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
	  
	  try {
	    repository.runWithStates(new Callable<Void>() {
	      @Override
	      public Void call() throws Exception
        {
	        Set<MDFObject> splittedLocks = new HashSet<MDFObject>();
	        
	        invalidateRightsManagementCache(splittedLocks);
          return null;
        }
      }, callStates, null);
    } catch (Exception e) {
      // Failures are only printed; callers are not told that invalidation may be incomplete.
      e.printStackTrace();
    }
	}

	/**
	 * Reset the cache to true
	 */
	private void resetCache(Map<String, RefEnum> attributes, MDFFeatureInfo[] callFeatures)
	{
		for (MDFFeatureInfo info : callFeatures)
		{
			String featureName = info.getName();
			attributes.put(featureName, null);						// Initialize to null, initCache will look up access rights then
			setWriteAccessCached(true, featureName);
			setReadAccessCached(true, featureName);
			setExplicitWriteAccessCached(false, featureName);
		}
	}

	/**
	 * Initializes the cache from the authority provider
	 */
	private void initCache() {
		// Defaults apply when no authority provider is configured: the object stays fully readable
		// and writable.
		boolean	bWriteAccess = true,
						bReadAccess = true;
		IAuthorityProvider authProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if(authProvider != null) {

			Map<String, RefEnum> attributes = new HashMap<String, RefEnum>();
			final MDFClass clazz = (MDFClass)refGetClass();
			try {
				resetCache(attributes, clazz.mdfGetAttributeInfos());
				resetCache(attributes, clazz.mdfGetRelationInfos());
			} catch (UnsupportedOperationException e) {
				Log.warning("legacy MDF-model does not support either AttributeInfos or RelationInfos: "+repository.mdfGetModelName()+" "+repository.mdfGetModelVersion(), new Object[]{});		
			}

			// The provider returns the object-level access and may replace the null map values
			// with per-feature access values.
			RefEnum objectAccess = authProvider.getObjectAuthority(this,attributes);
			bWriteAccess = authProvider.getWriteAccessEnumSet().contains(objectAccess);
			bReadAccess = authProvider.getReadAccessEnumSet().contains(objectAccess);

			for(Map.Entry<String, RefEnum> attribute : attributes.entrySet()) {
				RefEnum attributeAccess = attribute.getValue();
				// A null value means the provider gave no feature-specific right, so the defaults
				// from resetCache remain.
				if(attributeAccess != null) {
					String attributeName = attribute.getKey();

					if (authProvider.getWriteAccessEnumSet().contains(attributeAccess)) {
						setExplicitWriteAccessCached(true, attributeName);
						setWriteAccessCached(true, attributeName);
					} else {
						setExplicitWriteAccessCached(false, attributeName);
						setWriteAccessCached(false, attributeName);
					}

					if (authProvider.getReadAccessEnumSet().contains(attributeAccess)) {
						setReadAccessCached(true, attributeName);
					} else {
						setReadAccessCached(false, attributeName);	
					}
				}

			}
		}

		setReadAccessCache(bReadAccess);
		setWriteAccessCached(bWriteAccess);
		// Marked initialized last, so a failure earlier leaves the cache to be rebuilt on the next
		// check.
		setRightsManagementInitialized(true);
	}

  @Override
  public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> container) {
   return false;
  }

  /**
   * Returns the MDFContainer of this object. When time slices are active the container of the shadow
   * artifact is returned.
   */
  @Override
  public MContainer<?> mdfGetMDFContainer() {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if(!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadow = getShadowArtifact(this, false);
        if(shadow != null) {
          // The read lock taken above is released here before delegating, so the shadow call
          // acquires its own; the finally below releases again on the non-delegating path.
          releaseTimeSliceReadLock();
          return shadow.mdfGetMDFContainer();
        }
      }
    }

    // The finally releases the time-slice read lock on every path that reaches it, including when
    // time slices are inactive or this is a shadow object and no lock was taken here.
    try {
      return _mdfContainer;
    } finally {
      releaseTimeSliceReadLock();
    }

  }

  @Override
  public MContainer<?> mdfGetMDFContainerOfRoot() {
    return mdfGetMDFContainer();
  }

  @Override
  public void mdfSetMDFContainer(MContainer<?> container) {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(true);
      if(!isShadowObject()) {
        // Writes always go to the shadow artifact while time slices are active; passing true lets
        // the shadow be created if it does not exist yet, so the field of the original stays
        // unchanged.
        MDFObjectImpl shadow = getShadowArtifact(this, true);
        shadow.mdfSetMDFContainer(container);
        return;
      }
    }
    _mdfContainer = container;
  }

  /**
   * Returns if the objects will create its own MDFContainer when the container will be assigned.
   */
  @Override
  public boolean mdfIsPossibleMDFContainerRoot() {
    return false;
  }

  /**
   * Returns <code>true</code> when I'm the root of the MDFContainer that is associated with me. When no
   * MDFContainer is there this methods return <code>false</code>.
   */
  @Override
  public boolean mdfIsMDFContainerRoot() {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if(!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadow = getShadowArtifact(this, false);
        if(shadow != null) {
          releaseTimeSliceReadLock();
          return shadow.mdfIsMDFContainerRoot();
        }
      }
    }

    try {
      // Without reusable container support or without an assigned container this object is never a
      // container root.
      if(!mdfGetOutermostPackage().hasReusableContainerSupport() || (_mdfContainer == null))
        return false;
      if (repository.isTimeSliceActive()) {
        final MDFObject root = _mdfContainer.mdfGetRoot();
        // A shadow artifact also counts as root when the container's root is the original it
        // shadows, so both the original and its shadow answer true for the same container.
        return (root == this || (root != null && isShadowArtifact() && root == repository.getOriginalForShadow(this)));
      } else {
        return _mdfContainer.mdfGetRoot() == this;
      }
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  @Deprecated
  public void updateMDFContainerOfRelatedObjects() {
    // nothing to do
  }
  
  public void updateMDFContainerOfRelatedObjects(MContainer<?> mdfContainer) {
    // nothing to do
  }
  
  public void mdfUpdateMDFContainerFor(int featureId, MDFObject target, MContainer<?> mdfContainer) {
    // nothing to do
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs,
                          MContainer<?> container, MDFOutermostPackage mdfop) {
    IRevisionIncrementor incrementor = null;
    String destinationBranch = null;
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations,
                    preserveElementUUIDs, incrementor, destinationBranch, container, mdfop);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param revision Assigns the cloned object the new revision identifier; a <code>null</code> value assigns the old revision.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, final String revision, String destinationBranch,
                          MContainer<?> container, MDFOutermostPackage mdfop)
  {
    // A fixed revision is wrapped into an incrementor that ignores the old revision id and always
    // returns the given one; null keeps the old revision.
    final IRevisionIncrementor revisionIncrementor = revision == null ? null : new IRevisionIncrementor() {
      @Override
      public String incrementRevision(String oldRevisionId) { return revision; }
    };
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations,
                    preserveElementUUIDs, revisionIncrementor, destinationBranch, container, mdfop);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, IRevisionIncrementor incrementor, String destinationBranch,
                          MContainer<?> container, MDFOutermostPackage mdfop) {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = withAttributes;
    cloneEnvironment._copyContextAttributes = withAttributes;
    cloneEnvironment._withChildren = withChildren;
    cloneEnvironment._withSameContainer = withSameContainer;
    cloneEnvironment._copyExternalRelations = copyExternalRelations;
    cloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;
    // Type-of relations are only copied when element UUIDs are preserved, i.e. for a reusing
    // clone.
    cloneEnvironment._copyIsTypeOfRelations = preserveElementUUIDs;
    cloneEnvironment._revisionIncrementor = incrementor;
    cloneEnvironment._destinationBranch = destinationBranch;
    cloneEnvironment._containerToLinkWith = container;
    // The destination counts as foreign only when a different outermost package is passed; null or
    // the own package means cloning in place.
    cloneEnvironment._foreignDestinationOutermostPackage = mdfop != null && mdfop != mdfGetOutermostPackage(); 
    cloneEnvironment._destinationOutermostPackage = mdfop != null ? mdfop : mdfGetOutermostPackage();

    return mdfClone(cloneEnvironment);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param copyExternalRelationsIfTargetNeedsNoLock Copies external relations whose target needs no lock.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, boolean copyExternalRelationsIfTargetNeedsNoLock, IRevisionIncrementor incrementor,
                          String destinationBranch, MContainer<?> container, MDFOutermostPackage mdfop)
  {
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, copyExternalRelationsIfTargetNeedsNoLock, incrementor, destinationBranch, container, mdfop, false);
  }
  
  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param copyExternalRelationsIfTargetNeedsNoLock Copies external relations whose target needs no lock.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   * @param reattachFiles File objects will be reattached to the clone. 
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, boolean copyExternalRelationsIfTargetNeedsNoLock, IRevisionIncrementor incrementor,
                          String destinationBranch, MContainer<?> container, MDFOutermostPackage mdfop,
                          boolean reattachFiles)
  {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = withAttributes;
    cloneEnvironment._copyContextAttributes = withAttributes;
    cloneEnvironment._withChildren = withChildren;
    cloneEnvironment._withSameContainer = withSameContainer;
    cloneEnvironment._copyExternalRelations = copyExternalRelations;
    cloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;
    cloneEnvironment._copyIsTypeOfRelations = preserveElementUUIDs;
    cloneEnvironment._revisionIncrementor = incrementor;
    cloneEnvironment._destinationBranch = destinationBranch;
    cloneEnvironment._containerToLinkWith = container;
    cloneEnvironment._foreignDestinationOutermostPackage = mdfop != null && mdfop != mdfGetOutermostPackage(); 
    cloneEnvironment._destinationOutermostPackage = mdfop != null ? mdfop : mdfGetOutermostPackage();
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
    cloneEnvironment._reattachFiles = reattachFiles;
    // While files are reattached, moving of files on UUID change is disabled in the destination
    // package for the duration of the clone.
    if (cloneEnvironment._reattachFiles) {
      try (MDFOutermostPackageImpl.MDFAutoCloseable ac = ((MDFOutermostPackageImpl)cloneEnvironment._destinationOutermostPackage).execWithDisabledMovingOfFileOnUuidChange()) {
        return mdfClone(cloneEnvironment);
      }
    } else {
      return mdfClone(cloneEnvironment);
    }
  }

  @Override
  public MDFObject mdfCloneForReusage(MContainer<?> targetContainer, MDFObject referer)
  {
    // targetContainer and referer are not used; the clone always uses the default reusage
    // environment of the own outermost package.
    return mdfClone(generateDefaultReusageCloneEnvironment(mdfGetOutermostPackage()));
  }

  /**
   * Generates a {@link CloneEnvironment}-instance which can be used for reusage operations.
   */
  public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._withSameContainer = true;
    result._copyExternalRelations = false;
    result._copyIsTypeOfRelations = true;
    result._copyExternalRelationsIfTargetNeedsNoLock = true;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = true;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Same as the reusage environment except that element UUIDs are not preserved, so the copy gets
   * new identities.
   */
  public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._withSameContainer = true;
    result._copyExternalRelations = false;
    result._copyIsTypeOfRelations = true;
    result._copyExternalRelationsIfTargetNeedsNoLock = true;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = false;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Relation copying of all three kinds follows copyRelations; _withSameContainer is left at its
   * default.
   */
  public static CloneEnvironment generateCopyCloneEnvironment(MDFOutermostPackage destinationOutermostPackage, boolean copyRelations) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._copyExternalRelations = copyRelations;
    result._copyIsTypeOfRelations = copyRelations;
    result._copyExternalRelationsIfTargetNeedsNoLock = copyRelations;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = false;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Used internal to clone the object according to the given clone environment.
   */
  public MDFObject mdfClone(CloneEnvironment cloneEnvironment) {
    // A callback answering NONE for the root suppresses the whole clone and the caller gets null.
    if(cloneEnvironment.artifactCloneCallback != null &&
       cloneEnvironment.artifactCloneCallback.cloneArtifact(this) == ArtifactCloneKindEnum.NONE ) {
      return null;
    }

    // Reusing a checked-out, existing object requires its tree to be locked; otherwise the clone
    // is refused unless the repository is set to ignore check-in state and locks, in which case
    // the missing tree lock is recorded instead.
    if (!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment.isReuse(this) && 
        repository.isCheckAccess() && 
        repository.isCheckLockState() && isCheckedout() &&
        !ModifiableUtils.isTreeLocked(this) &&
        !refIsNewObject()) {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
      } else {
        throw new GIllegalModelAccessException(Messages.getString("MDFObjectImpl.cloneNotLockedButCheckedOutException", this), this);
      }
    }

    checkReuseRightsInRightsmanagement(cloneEnvironment);

    MDFObject cloneRoot;
    // Read-only changes are allowed and default values and authority checks are disabled while
    // cloning, so the copy receives exactly the original values; the resources close in reverse
    // order.
    try (MDFOutermostPackageImpl.MDFAutoCloseable valueServices = repository.execWithAllowedReadOnlyChange();
        MDFOutermostPackageImpl.MDFAutoCloseable defaultValueServices = repository.execWithDisabledDefaultValueServices();
        MDFOutermostPackageImpl.MDFAutoCloseable authorities = repository.execWithAuthorityManagementDisabled()) {
      // With auto values preserved, change documentation is switched off in the destination so the
      // copy does not get new change entries.
      if (cloneEnvironment._preserveAutoValues) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable changeDocumentation = ((MDFOutermostPackageImpl)cloneEnvironment._destinationOutermostPackage).execWithChangeDocumentationDisabled()) { 
          cloneRoot = internalMdfClone(cloneEnvironment);
        }
      } else {
        cloneRoot = internalMdfClone(cloneEnvironment);
      }
    }

    cloneEnvironment.addRootOfCloneToClone(this, cloneRoot);

    notifyModifyCloneService(cloneEnvironment, cloneRoot);
    
    // Files are reattached only for clones whose file exists but has no local copy.
    if (cloneEnvironment._reattachFiles) {
      for (Map.Entry<?, ?> entry : cloneEnvironment._originalToClone.entrySet()) {
        final MDFObjectImpl original = (MDFObjectImpl)entry.getKey();
        final MDFObjectImpl clone = (MDFObjectImpl)entry.getValue();
        if (original instanceof MDFFile2 && clone instanceof MDFFile2 && ((MDFFile2)clone).getFile() != null && !((MDFFile2)clone).getFile().hasLocalCopy()) {
          original.reattachFiles(clone);
        }
      }        
    }
    return cloneRoot;
  }
  
  private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
      // Relations are cloned after the whole composite tree exists, so relations between cloned
      // objects can be pointed at their clones.
      final MDFObject cloneRoot = internalCloneCompositeTree(cloneEnvironment);

      cloneEnvironment.addRootOfCloneToClone(this, cloneRoot);

      if (cloneEnvironment._cloneRelations) {
          cloneRelations(cloneEnvironment);
      }
      
      if (cloneEnvironment._evaluateSyncValidators) {
        removeNotSyncedArtifacts(cloneEnvironment, this);
      }

      // Container synchronization is reactivated after the clone, also after
      // removeNotSyncedArtifacts switched it off.
      mdfActivateContainerSynchronization(cloneEnvironment);
      
      return cloneRoot;
  }
  
  protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject root) {
    // deactivate the containers to allow easy removal 
    mdfDeactivateContainerSynchronization(cloneEnvironment);
    MDFOutermostPackage destinationOutermostPackage = cloneEnvironment._destinationOutermostPackage;
    boolean defaultCheckAccess = destinationOutermostPackage.isCheckAccess();
    try {
      // Without a root the reuse decision falls back to whether element UUIDs are preserved.
      boolean isReuse = cloneEnvironment._preserveElementUUIDs;
      if (root != null)
        isReuse = cloneEnvironment.isReuse(root);
      // Only reusing clones within the same outermost package drop artifacts that their container
      // type does not sync.
      if (cloneEnvironment._evaluateSyncValidators && !cloneEnvironment._foreignDestinationOutermostPackage && isReuse) {
          // deactive checkaccess to allow deleting
        destinationOutermostPackage.setCheckAccess(false);
        Iterator<? extends Map.Entry<?, ?>> iter = cloneEnvironment._originalToClone.entrySet().iterator();
        while (iter.hasNext()) {
          MDFObjectImpl clone = (MDFObjectImpl)iter.next().getValue();
          // Clones already removed, e.g. as part of an earlier deleted subtree, are only dropped
          // from both maps.
          if (clone.mdfIsRemoved()) {
            iter.remove();
            cloneEnvironment._clonesToOriginal.remove(clone);
          } else {
            MContainer<?> container = clone.mdfGetMDFContainer();
            if (container != null) {
              MContainerType type = container.mdfGetContainerType();
              if (type != null && !type.isSyncedArtifact(clone, cloneEnvironment)) {
                iter.remove();
                cloneEnvironment._clonesToOriginal.remove(clone);
                clone.mdfDeleteInContext();
              }
            }
          }
        }
      }
    } finally {
      // Restores the access check and container synchronization even if a deletion fails.
      destinationOutermostPackage.setCheckAccess(defaultCheckAccess);
      mdfActivateContainerSynchronization(cloneEnvironment);
    }
  }
  
  @Deprecated
  protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment) { 
    removeNotSyncedArtifacts(cloneEnvironment, null); 
  }
  
  private void notifyModifyCloneService(CloneEnvironment cloneEnvironment, MDFObject cloneRoot) {
    // The service set is cleared so that ensureModifyCloneService builds it anew on each clone;
    // since the field is static, this affects all instances.
    _modifyCloneServices = null;
    
    ensureModifyCloneService();
    
    for (IMDFModifyCloneService modifyCloneService : _modifyCloneServices) {
      modifyCloneService.artifactHasBeenCloned(this, cloneRoot, cloneEnvironment);
    }
  }
}
