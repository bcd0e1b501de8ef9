/*
 * Keeps the set of container instances that share one container type, together with its branch,
 * revision and head-revision data, and copies model changes made in one container onto the
 * matching elements of the type and its other instances. While a time slice is active on the
 * outermost package, each accessor and mutator of a non-shadow object forwards to a shadow
 * artifact, reads holding a time-slice read lock; createShadow and commit move the instance set
 * between original and shadow through ModificationLoggingSet. Attribute changes, deletions and
 * relation changes arrive through the visitor callbacks and locate counterparts by composed UUID
 * or by paths of local reuse sequences. Writes run with synchronization on the target containers
 * suspended, and relation sync may clone missing elements and then re-link their sync-context-only
 * relations from the clone environment. Sync validators published as OSGi services are loaded
 * lazily into one static map that every container type consults.
 */
package vellavex.core.mm.container;

import vellavex.log.Log;
import vellavex.mdf.IMDFSyncValidator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import almeRel.ContainerUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.ModificationLoggingSet;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl._MDFInternalUtil;

/**
 *         Stores references to the containers of this type.
 */
public class MContainerTypeImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements
    IModelChangeVisitor<MContainer<?>>, MContainerType<T_RootType>
{
  /**
   * Branch identifier of this type; copied from the shadow on commit, set to null by clone and
   * replaced by mdfMorphToRevisionBranch.
   */
  private String                                              branch;

  /**
   * Created lazily by ensureInstances; null means no instance was ever added, and readers then
   * report an empty set. A shadow that has an original holds a ModificationLoggingSet here, other
   * objects a plain HashSet, which copyInstances and calcualateMemoryUsage cast to.
   */
  private Collection<MContainerInstance<T_RootType>>          instances;

  /**
   * Revision identifier; handled in parallel with branch by commit, clone and the morph and
   * new-branch methods.
   */
  private String                                              _revision;

  /**
   * Head-revision flag; not reset by clone, copied from the shadow by commit.
   */
  private boolean                                             headRevision;

  /**
   * Shared by every container type and filled on first need by loadSyncValidators; maps an
   * element's interface class to the validators registered for exactly that class.
   */
  private static Map<Class<?>, Set<IMDFSyncValidator>>        syncValidators;

  /**
   * Construktor.
   * 
   * @param rootType
   */
  public MContainerTypeImpl(java.lang.Class<T_RootType> rootType, MDFOutermostPackage outermostPackage)
  {
    // UUID, branch and revision stay unset and the instance set stays null until the first add.
    super(rootType, outermostPackage);
  }

  /**
   * Construktor.
   * 
   * @param rootType
   * @param outermostPackage
   * @param uuid
   * @param branchUUID
   * @param revision
   */
  public MContainerTypeImpl(java.lang.Class<T_RootType> rootType, MDFOutermostPackage outermostPackage, String uuid, String branchUUID, String revision)
  {
    // The fields are assigned directly rather than through setUUID, so this UUID is neither
    // checked by validateUUID nor registered as a reusable container.
    super(rootType, outermostPackage);
    _uuid = uuid;
    branch = branchUUID;
    _revision = revision;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(Class<T_DestinationRootType> rootType)
  {
    // The cast only changes the static type of whatever the superclass returns; nothing here
    // compares rootType with this type's root type.
    return (MContainerType<T_DestinationRootType>) super.castTo(rootType);
  }

  /** {@inheritDoc} */
  public String mdfGetBranch()
  {
    // Inside a time slice a non-shadow object answers from its shadow when one exists; the read
    // lock is taken before the lookup and released before delegating, so the shadow's read runs
    // without this object's lock held.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();

        MContainerTypeImpl<T_RootType> shadowArtifact = _outermostPackage.getShadowArtifact(this, false);
        if (shadowArtifact != null)
        {
          releaseTimeSliceReadLock();
          return shadowArtifact.mdfGetBranch();
        }
      }
    }
    // Reached without a time slice, on a shadow, or when no shadow exists yet; in the last case
    // the lock taken above is still held and is released by the finally block.
    try
    {
      return branch;
    }
    finally
    {
      // Uses the same condition under which the lock was acquired, so each acquire has a matching
      // release.
      if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
        releaseTimeSliceReadLock();
    }
  }

  /**
   * Synchronized on this object; returns a read-only view of the live set, not a copy, so later
   * adds and removes show through the returned collection.
   */
  public synchronized Collection<MContainerInstance<T_RootType>> mdfGetInstances()
  {
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MContainerTypeImpl<T_RootType> shadowArtifact = _outermostPackage.getShadowArtifact(this, false);
        if (shadowArtifact != null)
        {
          releaseTimeSliceReadLock();
          return shadowArtifact.mdfGetInstances();
        }
      }
    }
    try
    {
      // A null set yields an empty set rather than null, so callers can iterate without a check.
      return (instances != null) ? Collections.unmodifiableCollection(instances) : Collections
          .<MContainerInstance<T_RootType>> emptySet();
    }
    finally
    {
      if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
        releaseTimeSliceReadLock();
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized boolean mdfAddInstance(MContainerInstance<?> containerInstance)
  {
    // Writes inside a time slice go to the shadow requested with true, whereas reads pass false
    // and handle a null result; the transaction check runs even on a shadow.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      if (!isShadowObject())
        return _outermostPackage.getShadowArtifact(this, true).mdfAddInstance(containerInstance);
    }
    // The instance is stamped with this type's time-slice reference object, root type and name
    // before insertion, and is stamped even when it is already in the set.
    ensureInstances();
    ((MContainerInstanceImpl) containerInstance).mdfSetContainerType(getReferenceObjectForTimeSlice(this));
    ((MContainerInstanceImpl) containerInstance).mdfSetRootType(mdfGetRootType());
    containerInstance.mdfSetName(mdfGetName());
    // add returns false for an instance that is already present; in that case no other instance is
    // re-evaluated.
    boolean result = instances.add((MContainerInstance<T_RootType>) containerInstance);
    if (result)
    {
      // Only after the set actually grew are the roots of all other instances re-evaluated for
      // missing artifact states; the newly added instance is skipped.
      for (MContainerInstance inst : instances)
      {
        if (inst != containerInstance)
        {
          _MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse((MDFOutermostPackageImpl) mdfGetOutermostPackage(),
              inst.mdfGetRoot());
        }
      }
    }
    return result;

  }

  /**
   * Builds the set on first use; a shadow that has an original gets a ModificationLoggingSet whose
   * original is null, which commit matches when the original's own set is still null.
   */
  private void ensureInstances()
  {
    if (instances == null)
    {
      // Example: original without instances, shadow adds one; the logging set's original is null,
      // equal to the original's null field, so commit adopts the wrapped HashSet as is.
      if (isShadowObject() && _outermostPackage.getOriginalForShadow(this) != null)
        instances = new ModificationLoggingSet(new HashSet(), null);
      else
        instances = new HashSet();
    }
  }

  /**
   * Adds without stamping type, root type or name and without re-evaluating other roots, unlike
   * mdfAddInstance; the caller gets the instance inserted exactly as passed.
   */
  public synchronized boolean mdfInternalAddInstance(MContainerInstance<T_RootType> containerInstance)
  {
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      return _outermostPackage.getShadowArtifact(this, true).mdfInternalAddInstance(containerInstance);
    }
    ensureInstances();
    return instances.add(containerInstance);
  }

  /**
   * Called on the original with its shadow: after the superclass commit, the shadow's instance
   * changes and its branch, revision and head flag are taken over.
   */
  @Override
  public void commit(IShadowableObject shadow)
  {
    super.commit(shadow);

    MContainerTypeImpl<?> shadowTyped = (MContainerTypeImpl<?>) shadow;

    // Only a logging set carries recorded changes; when the shadow's set is null or plain, this
    // object's instances are left untouched.
    if (shadowTyped.instances instanceof ModificationLoggingSet)
    {
      ModificationLoggingSet set = (ModificationLoggingSet<?>) shadowTyped.instances;
      // If the shadow was built on this very set, or both are null, the shadow's working copy
      // replaces it wholesale; otherwise the recorded modifications are applied to the current
      // set.
      if (instances == set.getOriginal())
        instances = set.getWrappedCollection();
      else
        set.applyModifications((Set) instances);
    }
    // The scalar fields are copied unconditionally, even when the shadow never changed them.
    branch = shadowTyped.branch;
    _revision = shadowTyped._revision;
    headRevision = shadowTyped.headRevision;
  }

  /**
   * Same time-slice forwarding as mdfInternalAddInstance; a shadow skips the transaction check
   * here.
   */
  public synchronized boolean mdfRemoveInstance(MContainerInstance<?> containerInstance)
  {
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      return _outermostPackage.getShadowArtifact(this, true).mdfRemoveInstance(containerInstance);
    }
    // Nothing can be removed when no instance was ever added.
    if (instances == null)
      return false;
    // Every root is re-evaluated, the removed instance's root included, and this happens even when
    // containerInstance is not in the set and remove returns false.
    for (MContainerInstance inst : instances)
    {
      _MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse((MDFOutermostPackageImpl) mdfGetOutermostPackage(),
          inst.mdfGetRoot());
    }
    return instances.remove(containerInstance);
  }

  /** {@inheritDoc} */
  public String mdfGetRevision()
  {
    // Same shadow-delegating read as mdfGetBranch, except that a shadow object skips the
    // transaction check.
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(false);
      aquireTimeSliceReadLock();
      MContainerTypeImpl<T_RootType> shadowArtifact = _outermostPackage.getShadowArtifact(this, false);
      if (shadowArtifact != null)
      {
        releaseTimeSliceReadLock();
        return shadowArtifact.mdfGetRevision();
      }
    }
    try
    {
      return _revision;
    }
    finally
    {
      if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
        releaseTimeSliceReadLock();
    }
  }

  /** {@inheritDoc} */
  public void mdfSetBranch(String newValue)
  {
    // On a non-shadow object the value lands in the shadow, created on demand, and reaches this
    // field only when commit copies it back.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      if (!isShadowObject())
      {
        _outermostPackage.getShadowArtifact(this, true).mdfSetBranch(newValue);
        return;
      }
    }
    branch = newValue;
  }

  /** {@inheritDoc} */
  public void mdfSetRevision(String newValue)
  {
    // Same forwarding as mdfSetBranch; the revision reaches this object through commit.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      if (!isShadowObject())
      {
        _outermostPackage.getShadowArtifact(this, true).mdfSetRevision(newValue);
        return;
      }
    }
    _revision = newValue;
  }

  /** {@inheritDoc} */
  public MContainerInstance<T_RootType> mdfNewInstance()
  {
    // A non-shadow object inside a time slice creates the instance in its shadow, so the new
    // instance belongs to the shadow's set.
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      return _outermostPackage.getShadowArtifact(this, true).mdfNewInstance();
    }
    // The new instance shares this type's root type and outermost package and receives its
    // container knowledge.
    MContainerInstanceImpl<T_RootType> nInstance = new MContainerInstanceImpl<T_RootType>(mdfGetRootType(),
        mdfGetOutermostPackage());
    nInstance.mdfSetContainerType(getReferenceObjectForTimeSlice(this));
    nInstance.mdfSetName(mdfGetName());
    nInstance.mdfSetContainerKnowledge(mdfGetContainerKnowledge());
    // Registration through mdfAddInstance stamps type and name a second time and re-evaluates the
    // other instances' roots.
    mdfAddInstance(nInstance);
    return nInstance;
  }

  /** {@inheritDoc} */
  public void handleCreate(MContainer<?> sourceContainer, MDFCreateChange<MContainer<?>> createChange)
  {
    // nothing
  }

  /**
   * Synchronized visitor callback: replays an attribute change made in sourceContainer on this
   * type's own contents and on every other instance of the type.
   */
  @SuppressWarnings("unchecked")
  public synchronized void handleAttributeChange(MContainer<?> sourceContainer,
      MDFAttributeChange<MContainer<?>> attributeChange)
  {
    // With no instances nothing is synchronized, not even the type's own contents.
    if (instances == null)
      return;

    // configuration attributes are not synchronized
    if (attributeChange._attributeKind != AttributeKindEnum.ELEMENT_ATTRIBUTE
        && (attributeChange._attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || attributeChange._attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE))
    {
      return;
    }
    // The type's own contents are updated whenever the change came from an instance and the type
    // holds elements; no check-out test applies to them.
    if (sourceContainer != this)
    {
      if ((mdfGetContained() != null) && (mdfGetContained().size() > 0))
      {
        handleAttributeChangeForSingleContainer(mdfGetOutermostPackage(), this, attributeChange);
      }
    }
    for (@SuppressWarnings("rawtypes")
    MContainerInstance containerInstance : instances)
    {
      // The source instance itself is skipped; other instances are written for non-finalizable
      // version attributes always, for other kinds only when the source root or a matching reused
      // parent chain is checked out.
      if (containerInstance != sourceContainer)
      {
        if (attributeChange._attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE
            || isCheckOutOrSameReusedParentIsCheckedOut(sourceContainer, containerInstance))
        {
          handleAttributeChangeForSingleContainer(mdfGetOutermostPackage(), containerInstance, attributeChange);
        }
      }
    }
  }

  /**
   * Returns the object plus the roots of every instance of its container's type that passes
   * isCheckOutOrSameReusedParentIsCheckedOut; the container is cast without a check, so it must be
   * an MContainerInstance.
   */
  final public static Set<MDFObject> collectReusesToSync(MDFObject mdfObject)
  {
    final Set<MDFObject> targets = new HashSet();
    targets.add(mdfObject);
    MContainerInstance<?> mdfContainer = (MContainerInstance<?>) mdfObject.mdfGetMDFContainer();
    // The object's own container is among these instances: its root is added when the source root
    // is checked out, otherwise the parent walk stops at once on identical parents and returns
    // false.
    for (MContainerInstance<?> inst : mdfContainer.mdfGetContainerType().mdfGetInstances())
    {
      if (isCheckOutOrSameReusedParentIsCheckedOut(mdfContainer, inst))
      {
        targets.add(inst.mdfGetRoot());
      }
    }
    return targets;
  }

  /**
   * Only the source side's check-out state is tested here and in the parent walk;
   * containerInstance's own root is never checked.
   */
  public static boolean isCheckOutOrSameReusedParentIsCheckedOut(MContainer<?> sourceContainer,
      MContainerInstance<?> containerInstance)
  {
    // First test the root for checked out state. If this is not the case, then test if there is a parent reuse
    // for the same container-type and see if the corresponding element is checked-out.
    if (((MDFObject) sourceContainer.mdfGetRoot()).mdfIsCheckedOut())
    {
      return true;
    }
    else
    {
      return isSameReusedParentIsCheckedOut(sourceContainer, containerInstance);
    }
  }

  /**
   * Walks both parent chains in lockstep while the parents differ, have the same container type
   * and the children at that level have equal local reuse sequences; returns true at the first
   * checked-out parent on the source side.
   */
  public static boolean isSameReusedParentIsCheckedOut(MContainer<?> sourceContainer, MContainerInstance<?> containerInstance)
  {
    MContainer<?> c1 = sourceContainer;
    MContainerInstance<?> c2 = containerInstance;
    MContainerInstance<?> parent1 = (MContainerInstance<?>) c1.mdfGetParentContainer();
    MContainerInstance<?> parent2 = (MContainerInstance<?>) c2.mdfGetParentContainer();

    // Example: source in parent A and instance in parent B, both parents of type T and both
    // children with sequence 2; A's root is tested, and if it is not checked out the walk moves up
    // one level. It stops on shared parents, differing types or sequences, or an ended chain.
    while (parent1 != null
        && parent2 != null
        && (parent1 != parent2 && (parent1.mdfGetContainerType() == parent2.mdfGetContainerType() && c1.mdfGetLocalReuseSequence() == c2
            .mdfGetLocalReuseSequence())))
    {

      if (((MDFObject) parent1.mdfGetRoot()).mdfIsCheckedOut())
      {
        return true;
      }
      else
      {
        c1 = parent1;
        c2 = parent2;
        parent1 = (MContainerInstance<?>) c1.mdfGetParentContainer();
        parent2 = (MContainerInstance<?>) c2.mdfGetParentContainer();
      }
    }
    return false;
  }

  /*
   * This method executes the change on the given instance.
   */
  public static void handleAttributeChangeForSingleContainer(final MDFOutermostPackage outermostPackage,
      final MContainer<?> currentContainerInstance, final MDFAttributeChange<?> attributeChange)
  {
    // The counterpart is addressed by type UUID: taken from the source while it exists, otherwise
    // extracted from the composed UUID recorded in the change.
    final MContainerImpl<?> mdfContainerImpl = (MContainerImpl<?>) currentContainerInstance;
    final String uuid = attributeChange._source.refIsRemoved() ? ComposedUUIDParser
        .extractObjectUUID(attributeChange._uuid) : attributeChange._source.mdfGetTypeUUID();
    // isRoot selects the root form when the counterpart's composed UUID is built below.
    final boolean isRoot = (attributeChange._source == attributeChange._source.mdfGetMDFContainer().mdfGetRoot());

    // Without a type UUID no counterpart can be located, so nothing is written.
    if (uuid == null)
      return;

    // The listener is registered before the write and removed in the finally block; only refused
    // object changes set its flag.
    final RefusedActionListener refAccListener = new RefusedActionListener();
    outermostPackage.addMDFRefusedActionListener(refAccListener);

    // Scope handling is disabled for the lookup and write, and new artifacts are also kept out of
    // scope.
    outermostPackage.getMdfScopeHandler().runWithScopeStates(
        EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED,
            IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
        new ICallable<Void, RuntimeException>()
        {
          public Void call()
          {
            // The counterpart's UUID is composed from the target container, the root flag and the
            // type UUID; a missing counterpart is skipped inside the authority call.
            final MDFObject mdfObj = outermostPackage.getElementByUUID(MDFObjectUtil.composeUUID(
                currentContainerInstance, isRoot, uuid));
            try
            {
              // The value is set with synchronization on the target container suspended and with
              // authority temporarily enabled.
              mdfContainerImpl.runWithoutSynchronization(new Runnable()
              {
                public void run()
                {
                  ((MDFOutermostPackageImpl) outermostPackage)
                      .runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>()
                      {
                        public Void call()
                        {
                          if (mdfObj != null)
                          {
                            mdfObj.mdfSetValue(attributeChange._attributeName, attributeChange._newValue);
                          }
                          return null;
                        }
                      });
                }
              });
            }
            finally
            {
              outermostPackage.removeMDFRefusedActionListener(refAccListener);
            }
            // A refusal recorded while the listener was registered is raised as an
            // access-authority exception naming the counterpart.
            if (refAccListener.hasActionRefused())
            {
              throw new GIllegalModelAccessAuthorityException(Messages.getString(
                  "MContainerTypeImpl.illegalModelAccessAuthority", mdfObj.refGetElementName(), mdfObj //$NON-NLS-1$
                      .getUUID()), mdfObj);
            }
            return null;
          }
        });
  }

  /**
   * Records whether any object change was refused while it is registered and ignores every other
   * refusal kind; the flag is never reset, so each operation in this class creates its own
   * listener.
   */
  static class RefusedActionListener implements IMDFRefusedActionListener
  {
    private RefusedActionListener()
    {
    }

    /**
     * Set only by refusedObjectChange and read through hasActionRefused.
     */
    private boolean refused = false;

    /** {@inheritDoc} */
    public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedDueReadOnly(MDFRefusedReadOnlyAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedDueMissingLock(MDFRefusedMissingLockAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedObjectAccess(MDFRefusedObjectAccessAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action)
    {
      // not interested...
    }

    /** {@inheritDoc} */
    public void refusedObjectChange(MDFRefusedObjectChangeAction action)
    {
      // The only callback that records anything.
      refused = true;
    }

    /** {@inheritDoc} */
    public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action)
    {
      // not interested
    }

    /**
     * Answering false means refusals are not limited to the calling thread.
     */
    public boolean monitorCallingThreadOnly()
    {
      return false;
    }

    /** {@inheritDoc} */
    public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
    {
      // nothing
    }

    /**
     * True once any object change was refused since this listener was created.
     */
    public boolean hasActionRefused()
    {
      return refused;
    }

    /** {@inheritDoc} */
    public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action)
    {
      // not interested in this action here
    }
  }

  /**
   * Deletes the counterpart of the deleted element in this type's own contents and in every other
   * instance of the type.
   */
  @SuppressWarnings("unchecked")
  public void handleDelete(final MContainer<?> sourceContainer, final MDFDeleteChange<MContainer<?>> deleteChange)
  {
    // With no instances nothing is deleted, including the type's own counterpart.
    if (instances == null)
      return;
    // isRoot selects the root form of the composed UUID used to find each counterpart.
    final boolean isRoot = (deleteChange._source == deleteChange._source.mdfGetMDFContainer().mdfGetRoot());
    // Unlike the attribute path, the type's contents are visited even when mdfGetContained is
    // empty, and instances are not filtered by check-out state.
    if (sourceContainer != this)
    {
      if ((mdfGetContained() != null))
      {
        deleteSyncedElement(this, deleteChange, isRoot);
      }
    }
    // Iterates a clone of the set, so the loop is unaffected if a delete adds or removes
    // instances.
    for (@SuppressWarnings("rawtypes")
    MContainerInstance containerInstance : copyInstances())
    {
      if (containerInstance != sourceContainer)
      {
        deleteSyncedElement(containerInstance, deleteChange, isRoot);
      }
    }
  }

  @SuppressWarnings("unchecked")
  // we know we have a cloned HashSet
  private Collection<MContainerInstance<T_RootType>> copyInstances()
  {
    // Shallow clone: only the set is new, the instance objects are shared; instances must be a
    // HashSet at this point.
    return (Collection<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) instances).clone();
  }

  private void deleteSyncedElement(MContainer<?> ownerContainer, final MDFDeleteChange<MContainer<?>> deleteChange,
      boolean isRoot)
  {
    // The deleted element's object part is combined with ownerContainer and the root flag to
    // address its counterpart there.
    String extractObjectUUID = ComposedUUIDParser.extractObjectUUID(deleteChange._uuid);
    final MDFObject element = mdfGetOutermostPackage().getElementByUUID(
        MDFObjectUtil.composeUUID(ownerContainer, isRoot, extractObjectUUID));
    // A missing counterpart is skipped; an existing one is deleted in context with synchronization
    // on its own container suspended.
    if (element != null)
    {
      ((MContainerImpl<?>) element.mdfGetMDFContainer()).runWithoutSynchronization(new Runnable()
      {
        public void run()
        {
          element.mdfDeleteInContext();
        }
      });
    }
  }

  /** {@inheritDoc} */
  public void handleRelationChange(final MContainer<?> sourceContainer,
      final MDFRelationChange<MContainer<?>> relationChange)
  {
    // Works out which containers bound the relation before and after the change, then syncs a
    // detach for the old opposite and an attach for the new one, all with scope disabled.
    mdfGetOutermostPackage().getMdfScopeHandler().runScopeDisabled(new Runnable()
    {
      public void run()
      {
        // Relation info is looked up from the source using the opposite role name and decides the
        // composite and type-of handling below.
        MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(relationChange._source,
            relationChange._oppositeRoleName);
        boolean toTargetIsTypeOf = relationInfo.isToTargetIsTypeOf();
        boolean toSourceIsTypeOf = relationInfo.isToSourceIsTypeOf();
        MContainer newSyncTarget = null;
        MContainer oldSyncTarget = null;

        // A change with neither opposite has nothing to mirror and is only logged.
        if (relationChange._newOpposite == null && relationChange._oldOpposite == null)
        {
          Log.errorMessage("No old nor new opposite in relation change. Skip synchronization.");
          return;
        }

        // The sync target for each side is the nearest common ancestor container of the source and
        // that opposite.
        if (relationChange._newOpposite != null)
          newSyncTarget = ContainerUtil.commonAncestor(relationChange._source.mdfGetMDFContainer(),
              relationChange._newOpposite.mdfGetMDFContainer());
        if (relationChange._oldOpposite != null)
          oldSyncTarget = ContainerUtil.commonAncestor(relationChange._source.mdfGetMDFContainer(),
              relationChange._oldOpposite.mdfGetMDFContainer());

        // Fallback used only when neither side found a common ancestor: a composite relation picks
        // the owning side's container, and a type-of flag then overrides that choice.
        if (newSyncTarget == null && oldSyncTarget == null)
        {
          // No common container found: take the container of the composite or type-of side.
          if (relationChange._newOpposite != null)
          {
            // Example: composite toward the source but type-of toward the target; the source's
            // container is chosen twice, so the override changes nothing here.
            if (relationInfo.isToSourceIsComposite())
              newSyncTarget = relationChange._source.mdfGetMDFContainer();
            else if (relationInfo.isToTargetIsComposite())
              newSyncTarget = relationChange._newOpposite.mdfGetMDFContainer();
            if (toTargetIsTypeOf)
            {
              newSyncTarget = relationChange._source.mdfGetMDFContainer();
            }
            else if (toSourceIsTypeOf)
            {
              newSyncTarget = relationChange._newOpposite.mdfGetMDFContainer();
            }
          }
          if (relationChange._oldOpposite != null)
          {
            if (relationInfo.isToSourceIsComposite())
              oldSyncTarget = relationChange._source.mdfGetMDFContainer();
            else if (relationInfo.isToTargetIsComposite())
              oldSyncTarget = relationChange._oldOpposite.mdfGetMDFContainer();
            if (toTargetIsTypeOf)
            {
              oldSyncTarget = relationChange._source.mdfGetMDFContainer();
            }
            else if (toSourceIsTypeOf)
            {
              oldSyncTarget = relationChange._oldOpposite.mdfGetMDFContainer();
            }
          }
        }
        // Detach runs before attach, so a relation that moved is first removed from the old
        // counterparts and then added for the new ones.
        if (oldSyncTarget != null)
          handleRelationChangeForSingleContainer(toTargetIsTypeOf, toSourceIsTypeOf, oldSyncTarget, relationChange,
              false, null);
        if (newSyncTarget != null)
          handleRelationChangeForSingleContainer(toTargetIsTypeOf, toSourceIsTypeOf, newSyncTarget, relationChange,
              true, null);
      }
    });
  }

  public static void handleRelationChangeForSingleContainer(final boolean toTargetIsTypeOf,
      final boolean toSourceIsTypeOf, MContainer<?> nearestCommonContainer,
      final MDFRelationChange<?> relationChange, final boolean newOpposite, Set<MContainerInstance<?>> exceptionalTargets)
  {
    // A common container without a type has no sibling instances to sync, so the change is only
    // logged.
    MContainerType<?> nCContainerType = nearestCommonContainer.mdfGetContainerType();
    if (nCContainerType == null)
    {
      Log
          .errorMessage(
              "Container-Type for nearest-common-container of relation-change {0} is null. Skip synchronization.", relationChange);
      return;
    }
    // Containers already handled as source and opposite in the first loop; the type-of loops below
    // skip instances recorded here.
    Set<MContainer<?>> syncedContainerSource = new HashSet<MContainer<?>>();
    Set<MContainer<?>> syncedContainerTarget = new HashSet<MContainer<?>>();

    // The detach call passes the old opposite and the attach call the new one.
    final MDFObject oppositeObj = selectOppositeObject(relationChange, newOpposite);

    // pathToSource holds the local reuse sequences from just below the common container down to
    // the source's container; see buildReusePath.
    List<Integer> pathToSource = buildReusePath(relationChange._source.mdfGetMDFContainer(), nearestCommonContainer);
    List<Integer> pathToOpposite = null;
    // An opposite without a container gets the path [-1] and is later paired with the source's
    // counterpart container.
    if (oppositeObj.mdfGetMDFContainer() == null)
    {
      pathToOpposite = Collections.singletonList(-1);
    }
    else
    {
      pathToOpposite = buildReusePath(oppositeObj.mdfGetMDFContainer(), nearestCommonContainer);
    }

    // null means no restriction; an empty set, returned when the sync-context element's common
    // parent is not reused, makes the loop skip every instance.
    Set<MContainerInstance<?>> allowedTargets = collectRelationTargets(relationChange, nearestCommonContainer);

    // First sync the changed container with all other containers of same type.
    List<MContainerInstance<?>> containersOfType = new ArrayList<MContainerInstance<?>>(nCContainerType.mdfGetInstances());
    for (MContainerInstance<?> container : containersOfType)
    {
      // Skip the given exceptional targets.
      if (exceptionalTargets != null && exceptionalTargets.contains(container))
      {
        continue;
      }
      // The common container itself is skipped because it already holds the change.
      if (container == nearestCommonContainer || allowedTargets != null && !allowedTargets.contains(container))
      {
        continue;
      }
      // Check-out gating applies only when the common container is an instance; when it is a type,
      // every allowed instance is synced.
      if (nearestCommonContainer instanceof MContainerInstance)
      {
        // skip synchronization if the reuse chain is not checked-out.
        if (!isCheckOutOrSameReusedParentIsCheckedOut(nearestCommonContainer, container))
        {
          continue;
        }
      }

      // Locates the source's counterpart inside this instance by following pathToSource; a miss is
      // tolerated unless the relation is type-of toward the source.
      MContainer<?> syncSourceContainer = findContainerByPath(container,
          relationChange._source.mdfGetMDFContainer().mdfGetContainerType(), pathToSource, relationChange._source
              .mdfGetMDFContainer(), 0);
      if (syncSourceContainer == null && toSourceIsTypeOf)
      {
        // Source not found, do not sync further.
        continue;
      }

      // With no opposite container, the opposite is searched in the source's counterpart
      // container.
      MContainer<?> syncOppositeContainer = null;
      if (oppositeObj.mdfGetMDFContainer() == null)
      {
        syncOppositeContainer = syncSourceContainer;
      }
      else
      {
        syncOppositeContainer = findContainerByPath(container,
            oppositeObj.mdfGetMDFContainer().mdfGetContainerType(), pathToOpposite, oppositeObj.mdfGetMDFContainer(), 0);
        if (syncOppositeContainer == null && toTargetIsTypeOf)
        {
          // Opposite not found, do not sync further.
          continue;
        }
      }

      // Recorded even when null, so a later type-of loop can still skip already handled
      // containers.
      syncedContainerSource.add(syncSourceContainer);
      syncedContainerTarget.add(syncOppositeContainer);

      // The attach path may clone missing elements into the instance; the detach path only unlinks
      // existing counterparts.
      if ((newOpposite))
      {
        syncRelationChange(container, relationChange, syncSourceContainer, syncOppositeContainer, toTargetIsTypeOf,
            toSourceIsTypeOf);
      }
      else
      {
        syncRelationChangeDetach(container, relationChange, syncSourceContainer, syncOppositeContainer,
            toTargetIsTypeOf, toSourceIsTypeOf);
      }
    }

    // Process the container type itself if not already done by previous loop.
    if (nearestCommonContainer != nCContainerType && nCContainerType.mdfGetContained() != null
        && nCContainerType.mdfGetContained().size() > 0)
    {
      // The type's own contents are synced once more here because the loop above iterated
      // instances only; when the common container was the type itself it was already the origin.
      MContainer<?> syncSourceContainer = findContainerByPath(nCContainerType,
          relationChange._source.mdfGetMDFContainer().mdfGetContainerType(), pathToSource, relationChange._source
              .mdfGetMDFContainer(), 0);
      MContainer<?> syncOppositeContainer = findContainerByPath(nCContainerType, oppositeObj.mdfGetMDFContainer()
          .mdfGetContainerType(), pathToOpposite, oppositeObj.mdfGetMDFContainer(), 0);

      if (newOpposite)
      {
        syncRelationChange(nCContainerType, relationChange, syncSourceContainer, syncOppositeContainer,
            toTargetIsTypeOf, toSourceIsTypeOf);
      }
      else
      {
        syncRelationChangeDetach(nCContainerType, relationChange, syncSourceContainer, syncOppositeContainer,
            toTargetIsTypeOf, toSourceIsTypeOf);
      }
    }

    // Then sync all other types that source or opposite wants to affect according
    // to Type-Of relation.
    if (toTargetIsTypeOf)
    {
      // Type-of toward the target: every instance of the source's container type gets its source
      // counterpart related to the single, unchanged opposite.
      for (MContainerInstance<?> container : relationChange._source.mdfGetMDFContainer().mdfGetContainerType()
          .mdfGetInstances())
      {
        if (exceptionalTargets != null && exceptionalTargets.contains(container))
        {
          continue;
        }
        // add returning false means this container was already handled as a source in the first
        // loop.
        if (!syncedContainerSource.add(container))
          continue;
        if (container == relationChange._source.mdfGetMDFContainer())
        {
          continue;
        }
        // The check-out test runs against the source's container, so an instance is skipped unless
        // the source root or a matching reused parent is checked out.
        if (!isCheckOutOrSameReusedParentIsCheckedOut(relationChange._source.mdfGetMDFContainer(), container))
        {
          continue;
        }
        MContainer<?> syncSourceContainer = findContainerByPath(container,
            relationChange._source.mdfGetMDFContainer().mdfGetContainerType(), pathToSource, relationChange._source
                .mdfGetMDFContainer(), 0);
        // The opposite is used as is rather than searched for a counterpart.
        MContainer<?> syncOppositeContainer = oppositeObj.mdfGetMDFContainer();

        if (newOpposite)
        {
          syncRelationChange(container, relationChange, syncSourceContainer, syncOppositeContainer, toTargetIsTypeOf,
              toSourceIsTypeOf);
        }
        else
        {
          syncRelationChangeDetach(container, relationChange, syncSourceContainer, syncOppositeContainer,
              toTargetIsTypeOf, toSourceIsTypeOf);
        }
      }
    }
    else if (toSourceIsTypeOf)
    {
      // Mirror case, type-of toward the source: every instance of the opposite's container type
      // gets its opposite counterpart related to the unchanged source.
      for (MContainerInstance<?> container : oppositeObj.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances())
      {
        if (exceptionalTargets != null && exceptionalTargets.contains(container))
        {
          continue;
        }
        // add returning false means this container was already handled as an opposite in the first
        // loop.
        if (!syncedContainerTarget.add(container))
          continue;
        if (container == oppositeObj.mdfGetMDFContainer())
        {
          continue;
        }
        if (!isCheckOutOrSameReusedParentIsCheckedOut(oppositeObj.mdfGetMDFContainer(), container))
        {
          continue;
        }

        MContainer<?> syncSourceContainer = relationChange._source.mdfGetMDFContainer();
        MContainer<?> syncOppositeContainer = findContainerByPath(container,
            oppositeObj.mdfGetMDFContainer().mdfGetContainerType(), pathToOpposite, oppositeObj.mdfGetMDFContainer(), 0);

        if (newOpposite)
        {
          syncRelationChange(container, relationChange, syncSourceContainer, syncOppositeContainer, toTargetIsTypeOf,
              toSourceIsTypeOf);
        }
        else
        {
          syncRelationChangeDetach(container, relationChange, syncSourceContainer, syncOppositeContainer,
              toTargetIsTypeOf, toSourceIsTypeOf);
        }
      }
    }
  }

  /**
   * Collects all reuses that share the same context as the source element. The context is determined by the
   * artifacts above the source. Returns null if the relation is not composite or the new opposite has no
   * sync-context-only target.
   */
  private static Set<MContainerInstance<?>> collectRelationTargets(MDFRelationChange<?> relationChange,
      MContainer<?> nearestCommonContainer)
  {
    // Relation info for the changed role; only composite relations can restrict the targets.
    MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(relationChange._source,
        relationChange._oppositeRoleName);

    // Removal of an opposite and non-composite relations return null, which leaves all instances
    // allowed.
    if (relationChange._newOpposite != null
        && (relationInfo.isToTargetIsComposite() || relationInfo.isToSourceIsComposite()))
    {
      // The first single-valued sync-context-only relation of the new opposite defines the context
      // element.
      MDFObject syncContextOnlyElement = findSyncContextOnlyTarget(relationChange._newOpposite);

      if (syncContextOnlyElement != null)
      {
        // The context is the nearest common parent of the source and that context element.
        MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(relationChange._source,
            syncContextOnlyElement);
        if (nearestCommonParent != null && MDFObjectUtil.isReUsed(nearestCommonParent))
        {
          Set<MContainerInstance<?>> exceptionalTargets = new HashSet<MContainerInstance<?>>();
          // Sequences from just below the common parent's container down to the source's
          // container.
          List<Integer> pathToContext = buildReusePath(relationChange._source.mdfGetMDFContainer(), nearestCommonParent
              .mdfGetMDFContainer());
          @SuppressWarnings({ "unchecked", "rawtypes" })
          ArrayList<MContainerInstance<?>> instances = new ArrayList<MContainerInstance<?>>((Collection) nearestCommonContainer
              .mdfGetContainerType().mdfGetInstances());
          // Every instance of the common container's type other than the common container is
          // checked against the path.
          for (MContainerInstance<?> instance : instances)
          {
            if (instance != nearestCommonContainer)
            {
              MContainer<?> currentInstance = instance;
              boolean allowed = true;
              // The i-th step climbing from the instance must carry the i-th sequence of
              // pathToContext until the common parent's container type is met; a mismatch excludes
              // the instance, an exhausted path keeps it.
              for (Integer seq : pathToContext)
              {
                if (currentInstance.mdfGetContainerType() == nearestCommonParent.mdfGetMDFContainer()
                    .mdfGetContainerType())
                {
                  // Now reached nearest common container along reuse path.
                  break;
                }
                if (seq != currentInstance.mdfGetLocalReuseSequence())
                {
                  // Not the same reuse path. Skip this instance.
                  allowed = false;
                  break;
                }
                else
                {
                  currentInstance = currentInstance.mdfGetParentContainer();
                }
              }
              if (allowed)
              {
                exceptionalTargets.add(instance);
              }
            }
          }
          return exceptionalTargets;
        }
        else
        {
          // nearest common parent not reuse. Do nothing.
          return Collections.emptySet();
        }
      }
    }
    return null;
  }

  /**
   * Returns the value of the first sync-context-only relation holding a single object, in the
   * set's iteration order; multi-valued relations are only logged and null values are skipped.
   */
  private static MDFObject findSyncContextOnlyTarget(MDFObject object)
  {
    if (object != null)
    {
      Set<String> relations = object.mdfGetSyncContextOnlyRelations();
      for (String relationName : relations)
      {
        Object value = object.mdfGetValue(relationName);
        if (value instanceof MDFObject)
        {
          return (MDFObject) value;
        }
        else if (value instanceof Collection)
        {
          Log.errorMessage("The SyncContextOnly relation is not supported as multiple!");
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Chooses the new opposite for the attach path and the old one for the detach path.
   */
  private static MDFObject selectOppositeObject(MDFRelationChange<?> relationChange, final boolean newOpposite)
  {
    final MDFObject oppositeObj;
    if (newOpposite)
    {
      oppositeObj = relationChange._newOpposite;
    }
    else
    {
      oppositeObj = relationChange._oldOpposite;
    }
    return oppositeObj;
  }

  /**
   * Attach side: finds the source and new opposite counterparts in the given containers, clones a
   * missing one when allowed, links them, and re-links the clones' sync-context relations.
   */
  private static void syncRelationChange(MContainer<?> syncWriteContainer, MDFRelationChange<?> relationChange,
      MContainer<?> syncSourceContainer, MContainer<?> syncOppositeContainer, boolean toTargetIsTypeOf,
      boolean toSourceIsTypeOf)
  {
    MDFObject syncSource = null;
    MDFObjectImpl.CloneEnvironment environment1 = null;
    MDFObject syncOpposite = null;
    MDFObjectImpl.CloneEnvironment environment2 = null;

    // A null container leaves that side missing, which is then handled like an element not found.
    if (syncSourceContainer != null)
    {
      syncSource = syncSourceContainer.mdfGetElementByTypeUUID(relationChange._source.mdfGetTypeUUID());
    }
    if (syncOppositeContainer != null)
    {
      syncOpposite = syncOppositeContainer.mdfGetElementByTypeUUID(relationChange._newOpposite.mdfGetTypeUUID());
    }
    // Neither side present means these containers have no part of the relation to mirror.
    if (syncSource == null && syncOpposite == null)
    {
      // nothing to sync in these containers.
      return;
    }
    // A missing source is cloned only for composite relations, or when no relation info exists,
    // and only when no validator for the write container's type asks for a context copy.
    if (syncSource == null)
    {
      final MDFRelationInfo sourceInfo = relationChange._source.mdfGetClass().mdfGetRelationInfo(
          relationChange._oppositeRoleName);

      if (sourceInfo != null && !sourceInfo.isToSourceIsComposite() && !sourceInfo.isToTargetIsComposite())
      {
        return;
      }
      if (syncWriteContainer.mdfGetContainerType().createContextCopyWhileCloning(relationChange._source,
          syncSourceContainer, syncOppositeContainer))
      {
        // syncing is not allowed for these objects.
        return;
      }
      // forceChildrenClones is true when writing into an instance and sets the clone environment's
      // _createInstances; the clone is linked into syncSourceContainer.
      Pair<MDFObject, CloneEnvironment> copySourceAndEnvironment = cloneObjectWithEnvironment(
          syncWriteContainer instanceof MContainerInstance, syncSourceContainer, relationChange._source);
      syncSource = copySourceAndEnvironment.getValue1();
      environment1 = copySourceAndEnvironment.getValue2();
      if (syncSource.refIsRemoved())
      {
        // the clone has already been removed again.
        return;
      }
    }
    // Same rules for a missing opposite, which is cloned into syncOppositeContainer from the new
    // opposite.
    if (syncOpposite == null)
    {
      final MDFRelationInfo sourceInfo = relationChange._source.mdfGetClass().mdfGetRelationInfo(
          relationChange._oppositeRoleName);
      if (sourceInfo != null && !sourceInfo.isToSourceIsComposite() && !sourceInfo.isToTargetIsComposite())
      {
        return;
      }
      if (syncWriteContainer.mdfGetContainerType().createContextCopyWhileCloning(relationChange._newOpposite,
          syncSourceContainer, syncOppositeContainer))
      {
        // syncing is not allowed for these objects.
        return;
      }
      Pair<MDFObject, CloneEnvironment> copyOppositeAndEnvironment = cloneObjectWithEnvironment(
          syncWriteContainer instanceof MContainerInstance, syncOppositeContainer, relationChange._newOpposite);
      syncOpposite = copyOppositeAndEnvironment.getValue1();
      environment2 = copyOppositeAndEnvironment.getValue2();
      if (syncOpposite.refIsRemoved())
      {
        // the clone has already been removed again.
        return;
      }
    }

    // Both counterparts exist from here on; synchronization is suspended by counters, so nested
    // suspensions stack and the finally block undoes both increments even if linking fails.
    MContainerImpl syncSourceContainerImpl = (MContainerImpl) syncSource.mdfGetMDFContainer();
    MContainerImpl syncOppositeContainerImpl = (MContainerImpl) syncOpposite.mdfGetMDFContainer();
    if (syncSourceContainerImpl != null)
    {
      syncSourceContainerImpl._synchronizationDisabledCount++;
    }
    if (syncOppositeContainerImpl != null)
    {
      syncOppositeContainerImpl._synchronizationDisabledCount++;
    }
    try
    {
      boolean handledComplexSync = false;

      // Structure-sync services get the first chance at type-of relations marked as structure
      // sync; |= does not short-circuit, so every service is called.
      if (toTargetIsTypeOf || toSourceIsTypeOf)
      {
        MDFRelationInfo sourceInfo = relationChange._source.mdfGetClass().mdfGetRelationInfo(
            relationChange._oppositeRoleName);
        if (sourceInfo != null && sourceInfo.isStructureSyncRelation())
        {
          for (IMContainerStructuredSync structureSync : ((MDFOutermostPackageImpl) relationChange._source
              .mdfGetOutermostPackage()).getContainerStructuredSyncServices())
          {
            if (toTargetIsTypeOf)
            {
              handledComplexSync |= structureSync.syncTypeOf(relationChange._source, relationChange._newOpposite,
                  relationChange._oppositeRoleName, syncSource);
            }
            else if (toSourceIsTypeOf)
            {
              handledComplexSync |= structureSync.syncTypeOf(relationChange._newOpposite, relationChange._source,
                  relationChange._sourceRoleName, syncOpposite);
            }
          }
        }
      }

      // Any service that handled the relation replaces both the plain link and the re-linking of
      // the clones' relations.
      if (!handledComplexSync)
      {
        // position is taken from the change so a list relation keeps the source's order where
        // possible.
        attachRelationValue(syncSource, relationChange._oppositeRoleName, relationChange._position, syncOpposite);

        // apply the sync-context-only relations of the clones
        if (environment1 != null)
        {
          applySyncContextRelations(environment1);
        }
        if (environment2 != null)
        {
          applySyncContextRelations(environment2);
        }
      }
    }
    finally
    {
      if (syncSourceContainerImpl != null)
      {
        syncSourceContainerImpl._synchronizationDisabledCount--;
      }
      if (syncOppositeContainerImpl != null)
      {
        syncOppositeContainerImpl._synchronizationDisabledCount--;
      }
    }
    // Runs after synchronization is restored, with the opposite's clone environment when one was
    // made, else the source's, else null.
    propagateSyncContextClones(syncWriteContainer, relationChange, environment2 == null ? environment1 : environment2);
  }

  private static void propagateSyncContextClones(final MContainer<?> syncWriteContainer,
      final MDFRelationChange<?> relationChange, final CloneEnvironment environment)
  {
    ((MDFOutermostPackageImpl) relationChange._newOpposite.mdfGetOutermostPackage())
        .runDisabledSyncContainers(new ICallable<Void, RuntimeException>()
        {
          // With sync containers disabled, each object below the new opposite that has
          // sync-context-only relations is visited, and every related object is copied into the
          // write container's reuse chain if missing there.
          public Void call() throws RuntimeException
          {
            Map<MDFObject, Set<String>> relationsOfType = new HashMap<MDFObject, Set<String>>();
            // Collects from the new opposite and all its contents, keyed by the object that holds
            // the relation names.
            collectSyncContextOnlyRelations(relationChange._newOpposite, relationsOfType);

            for (Entry<MDFObject, Set<String>> entry : relationsOfType.entrySet())
            {
              MDFObject object = entry.getKey();
              Set<String> strings = entry.getValue();
              for (String relationName : strings)
              {
                // Single and multi-valued relations are handled alike; other values, such as null,
                // are ignored.
                Object value = object.mdfGetValue(relationName);
                if (value instanceof MDFObject)
                {
                  MDFObject relatedObject = (MDFObject) value;
                  propagateReuseClone(syncWriteContainer, relationChange, relatedObject, environment);
                }
                else if (value instanceof Collection)
                {
                  Collection<MDFObject> relationEntries = (Collection<MDFObject>) value;
                  for (MDFObject relatedObject : relationEntries)
                  {
                    propagateReuseClone(syncWriteContainer, relationChange, relatedObject, environment);
                  }
                }
              }
            }

            return null;
          }
        });
  }

  /**
   * Depth-first over element contents; an object is recorded only when it has at least one such
   * relation name.
   */
  private static void collectSyncContextOnlyRelations(MDFObject source, Map<MDFObject, Set<String>> relationsOfType)
  {
    Set<String> ids = source.mdfGetSyncContextOnlyRelationsOtherSide();
    if (!ids.isEmpty())
    {
      relationsOfType.put(source, ids);
    }
    for (MDFObject owned : source.mdfGetElementContents())
    {
      collectSyncContextOnlyRelations(owned, relationsOfType);
    }
  }

  private static void propagateReuseClone(MContainer<?> syncWriteContainer, MDFRelationChange<?> relationChange,
      MDFObject propagation, MDFObjectImpl.CloneEnvironment environment)
  {
    // Propagation happens only when the new opposite and the related object share a reused common
    // parent.
    MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(relationChange._newOpposite, propagation);
    if (nearestCommonParent != null && MDFObjectUtil.isReUsed(nearestCommonParent))
    {
      // Climbs from the write container to the ancestor whose type equals the common parent's
      // container type; if the chain ends first, nothing is cloned.
      MContainer writingReuse = syncWriteContainer;
      while (writingReuse.mdfGetContainerType() != nearestCommonParent.mdfGetMDFContainer().mdfGetContainerType())
      {
        writingReuse = writingReuse.mdfGetParentContainer();
        if (writingReuse == null)
        {
          break;
        }
      }
      if (writingReuse != null)
      {
        // Clone instance to share this instance via reuse-artifact.
        if (MDFObjectUtil.findReuseInContainer(writingReuse, propagation) == null)
        {
          MDFObjectImpl.CloneEnvironment env = environment;
          // Without an environment from the sync, a fresh one with children forced and no link
          // container is built.
          if (environment == null)
          {
            env = createCloneEnvironment(true, null, propagation.mdfGetOutermostPackage());
          }
          cloneIntoReuseChain(nearestCommonParent.mdfGetMDFContainer(), writingReuse, propagation, env);

        }
      }
    }
  }

  private static void cloneIntoReuseChain(MContainer nearestCommonParent, MContainer topReuseContainer, MDFObject source,
      CloneEnvironment cloneEnvironment)
  {
    // Climbs the composite chain of source until an ancestor has a counterpart in
    // topReuseContainer, then clones the element just below it under that counterpart.
    MDFObject parentSource = source;
    MDFObject grandParentSource = source.refImmediateComposite();
    if (grandParentSource == null)
    {
      // only add what is connected to a parent.
      return;
    }
    MDFObject parentDestination = MDFObjectUtil.findReuseInContainer(topReuseContainer, grandParentSource);

    // Example: X inside Y inside Z, where only Z has a counterpart Z'; the loop ends with
    // parentSource Y, and Y with its children, X included, is cloned under Z'.
    while (parentDestination == null)
    {
      parentSource = grandParentSource;
      grandParentSource = grandParentSource.refImmediateComposite();
      if (grandParentSource == null)
      {
        // stop if top-most destination container does not reuse the complete parent hierarchy.
        return;
      }
      parentDestination = MDFObjectUtil.findReuseInContainer(topReuseContainer, grandParentSource);
    }

    // The copy is registered with the package as created by a move in context, paired with its
    // original.
    MDFObject sourceCopy = ((MDFObjectImpl) parentSource).mdfClone(cloneEnvironment);
    ((MDFOutermostPackageImpl) parentSource.mdfGetOutermostPackage()).registerArtifactCreatedBecauseOfMoveInContext(new Pair(parentSource, sourceCopy));

    // The copy is attached under the counterpart with the original's composite attribute only when
    // cloning did not already give it a parent.
    if (sourceCopy.refImmediateComposite() == null)
    {
      MDFObjectUtil.addToParent(sourceCopy, parentDestination, parentSource.mdfGetImmediateCompositeAttribute());
    }

    // A snapshot of the open associations is iterated because the recursive calls below share and
    // can extend the same environment.
    Set<Entry<MDFObject, Set<String>>> openAssociationEntries = new HashSet<Entry<MDFObject, Set<String>>>(
        cloneEnvironment._openAssociationMap.entrySet());

    for (Entry<MDFObject, Set<String>> openAssociationEntry : openAssociationEntries)
    {
      final MDFObject owner = openAssociationEntry.getKey();
      Set<String> names = openAssociationEntry.getValue();
      for (String relationName2 : names)
      {
        // Each association target without a counterpart in the reuse is cloned into the chain
        // recursively; targets already present are left alone.
        Object target = owner.mdfGetValue(relationName2);
        if (target instanceof MDFObject)
        {
          if (MDFObjectUtil.findReuseInContainer(topReuseContainer, (MDFObject) target) == null)
          {
            cloneIntoReuseChain(nearestCommonParent, topReuseContainer, (MDFObject) target, cloneEnvironment);
          }
        }
        else if (target instanceof Collection)
        {
          for (MDFObject mdfObject : (Collection<MDFObject>) target)
          {
            if (MDFObjectUtil.findReuseInContainer(topReuseContainer, mdfObject) == null)
            {
              cloneIntoReuseChain(nearestCommonParent, topReuseContainer, mdfObject, cloneEnvironment);
            }
          }
        }
      }
    }
  }

  private static void syncRelationChangeDetach(MContainer<?> syncDetachContainer, MDFRelationChange<?> relationChange,
      MContainer<?> syncSourceContainer, MContainer<?> syncOppositeContainer, boolean toTargetIsTypeOf,
      boolean toSourceIsTypeOf)
  {
    // Detach side: acts only when both counterparts exist in the given containers; nothing is
    // cloned.
    MDFObject syncSource = syncSourceContainer == null ? null : syncSourceContainer.mdfGetElementByTypeUUID(relationChange._source
        .mdfGetTypeUUID());
    MDFObject syncOpposite = syncOppositeContainer == null ? null : syncOppositeContainer
        .mdfGetElementByTypeUUID(relationChange._oldOpposite.mdfGetTypeUUID());
    if (syncSource != null && syncOpposite != null)
    {
      MContainerImpl syncSourceContainerImpl = (MContainerImpl) syncSource.mdfGetMDFContainer();
      MContainerImpl syncOppositeContainerImpl = (MContainerImpl) syncOpposite.mdfGetMDFContainer();
      if (syncSourceContainerImpl != null)
      {
        syncSourceContainerImpl._synchronizationDisabledCount++;
      }
      if (syncOppositeContainerImpl != null)
      {
        syncOppositeContainerImpl._synchronizationDisabledCount++;
      }
      try
      {
        // Composite state is sampled before the detach so that an element orphaned by it can be
        // recognised afterwards.
        boolean isCompositeSource = syncSource.refImmediateComposite() != null;
        boolean isCompositeTarget = syncOpposite.refImmediateComposite() != null;
        // The composite parent of an element that has sync-context-only relations is registered
        // with the package before the detach.
        if (isCompositeSource && !syncSource.mdfGetSyncContextOnlyRelations().isEmpty())
        {
          ((MDFOutermostPackageImpl) syncSource.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(syncSource
              .refImmediateComposite());
        }
        if (isCompositeTarget && !syncOpposite.mdfGetSyncContextOnlyRelations().isEmpty())
        {
          ((MDFOutermostPackageImpl) syncOpposite.mdfGetOutermostPackage())
              .registerSyncContextOnlyArtifact(syncOpposite.refImmediateComposite());
        }

        // Unlinks the opposite counterpart from the source counterpart's opposite role.
        detachRelationValue(syncSource, relationChange._oppositeRoleName, syncOpposite);

        // A counterpart that lost its composite parent through the detach passes its instance-of
        // references to the changed element and is then deleted.
        if (isCompositeSource && syncSource.refImmediateComposite() == null)
        {
          mergeAndDeleteObject(relationChange._source, syncSourceContainer, syncSource);
        }
        if (isCompositeTarget && syncOpposite.refImmediateComposite() == null)
        {
          mergeAndDeleteObject(relationChange._oldOpposite, syncOppositeContainer, syncOpposite);
        }

      }
      finally
      {
        if (syncSourceContainerImpl != null)
        {
          syncSourceContainerImpl._synchronizationDisabledCount--;
        }
        if (syncOppositeContainerImpl != null)
        {
          syncOppositeContainerImpl._synchronizationDisabledCount--;
        }
      }
    }
  }

  private static void mergeAndDeleteObject(final MDFObject source, final MContainer<?> targetContainer,
      final MDFObject target)
  {
    // Merges references of target into source, since target is passed as the merge source, then
    // deletes target; both run under temporary authority with a refusal listener registered.
    final RefusedActionListener accessListener = new RefusedActionListener();
    final MDFOutermostPackage outermostPackage = target.mdfGetOutermostPackage();
    outermostPackage.addMDFRefusedActionListener(accessListener);

    // Temporary enable authority...

    ((MDFOutermostPackageImpl) outermostPackage).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>()
    {
      public Void call() throws RuntimeException
      {
        try
        {
          // Without a container the merge is skipped and target is only deleted.
          if (targetContainer != null)
            mergeExternalRelationsWithReuses(target, source);

          target.mdfDeleteInContext();
        }
        finally
        {
          outermostPackage.removeMDFRefusedActionListener(accessListener);
        }
        // A refused object change during merge or delete is raised as a model-access exception
        // naming target.
        if (accessListener.hasActionRefused())
        {
          throw new GIllegalModelAccessException("Error performing container sync. ", target);//$NON-NLS-1$
        }
        return null;
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static Pair<MDFObject, CloneEnvironment> cloneObjectWithEnvironment(boolean forceChildrenClones,
      MContainer<?> sourceContainer, MDFObject source)
  {
    // Clones source with the sync settings below, linking the copy to sourceContainer, and returns
    // the copy with the environment that records the copy's open associations.
    CloneEnvironment cloneEnvironment = createCloneEnvironment(forceChildrenClones, sourceContainer,
        source.mdfGetOutermostPackage());
    MDFObject cloneResult = ((MDFObjectImpl) source).mdfClone(cloneEnvironment);
    return new Pair<MDFObject, MDFObjectImpl.CloneEnvironment>(cloneResult, cloneEnvironment);
  }

  private static CloneEnvironment createCloneEnvironment(boolean forceChildrenClones, MContainer<?> targetContainer,
      MDFOutermostPackage targetOutermostPackage)
  {
    // Deep copy with attributes and children and preserved element UUIDs, without external or
    // type-of relations; open associations are recorded so applySyncContextRelations can re-link
    // them afterwards.
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._withSameContainer = true;
    cloneEnvironment._copyExternalRelations = false;
    cloneEnvironment._containerToLinkWith = targetContainer;
    cloneEnvironment._createInstances = forceChildrenClones;
    cloneEnvironment._preserveElementUUIDs = true;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._copyIsTypeOfRelations = false;
    cloneEnvironment._destinationOutermostPackage = targetOutermostPackage;
    cloneEnvironment._fillOpenAssociationsSet = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._considerForceCopyContext = false;
    return cloneEnvironment;
  }

  private static void applySyncContextRelations(MDFObjectImpl.CloneEnvironment cloneEnvironment)
  {
    // Open associations are re-linked before relations recorded as set by the target.
    applyRelationsFromMap(cloneEnvironment, cloneEnvironment._openAssociationMap);
    applyRelationsFromMap(cloneEnvironment, cloneEnvironment._relationsSetByTargetNeedNoLock);
  }

  private static void applyRelationsFromMap(MDFObjectImpl.CloneEnvironment cloneEnvironment,
      Map<MDFObject, Set<String>> map)
  {
    // Nothing is recorded when open associations were not collected or the map is missing.
    if (!cloneEnvironment._fillOpenAssociationsSet || map == null)
      return;

    // Walks every original that was cloned; the relation names recorded for it are re-established
    // on its clone.
    Set<MDFObjectImpl> originalTypesOfAssoc = cloneEnvironment._originalToClone.keySet();
    for (MDFObjectImpl orig : originalTypesOfAssoc)
    {
      Set<String> relationNames = map.get(orig);
      if (relationNames != null)
      {
        MDFObjectImpl clone = cloneEnvironment._originalToClone.get(orig);
        Set<String> syncCtxOnly = clone.mdfGetSyncContextOnlyRelations();
        for (String relationName : relationNames)
        {
          // The clone is registered as a sync-context-only artifact when the relation is one of
          // its sync-context-only relations.
          if (syncCtxOnly.contains(relationName))
          {
            ((MDFOutermostPackageImpl) clone.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(clone);
          }
          Set<String> typeOfRelNames = clone.mdfGetTypeOfRelationNames();
          final boolean isTypeOfRel = typeOfRelNames.contains(relationName);
          Object oppositeValue;
          oppositeValue = orig.mdfGetValue(relationName);

          // Single value: prefer the reuse counterpart of the original target; failing that, a
          // type-of relation points the clone at the original target itself; otherwise the
          // relation stays unset.
          if (oppositeValue instanceof MDFObject)
          {
            MDFObject findReuseObj = findReuseCounterpart(orig, relationName, clone, (MDFObject) oppositeValue);

            if (findReuseObj != null)
            {
              ((MContainerImpl) findReuseObj.mdfGetMDFContainer()).deactivateSynchronization();
              clone.mdfSetValue(relationName, findReuseObj);
              ((MContainerImpl) findReuseObj.mdfGetMDFContainer()).activateSynchronization();
            }
            else if (isTypeOfRel)
            {
              MDFObject value2 = (MDFObject) oppositeValue;
              MContainerImpl oppositeContainer = (MContainerImpl) value2.mdfGetMDFContainer();
              if (oppositeContainer != null)
              {
                oppositeContainer.deactivateSynchronization();
              }

              clone.mdfSetValue(relationName, value2);

              if (oppositeContainer != null)
              {
                oppositeContainer.activateSynchronization();
              }
            }
          }
          else if (oppositeValue instanceof Collection)
          {
            // Multi-valued: same choice per entry, adding only entries not yet present; toArray
            // iterates a snapshot of the original's values.
            Collection<MDFObject> values = (Collection<MDFObject>) oppositeValue;
            Collection<MDFObject> newRelations = (Collection<MDFObject>) clone.mdfGetValue(relationName);
            for (Object value : values.toArray())
            {
              MDFObject findReuseObj = findReuseCounterpart(orig, relationName, clone, (MDFObject) value);
              if (findReuseObj != null && !newRelations.contains(findReuseObj))
              {
                ((MContainerImpl) findReuseObj.mdfGetMDFContainer()).deactivateSynchronization();
                newRelations.add(findReuseObj);
                ((MContainerImpl) findReuseObj.mdfGetMDFContainer()).activateSynchronization();
              }
              else if (findReuseObj == null && isTypeOfRel)
              {
                MDFObject mdfObj = (MDFObject) value;
                ((MContainerImpl) mdfObj.mdfGetMDFContainer()).deactivateSynchronization();
                newRelations.add(mdfObj);
                ((MContainerImpl) mdfObj.mdfGetMDFContainer()).activateSynchronization();
              }
            }
          }
        }
      }
    }
  }

  /*
   * Searches the counterpart of relationTarget for newTarget. The nearest common container of source and
   * relationTarget must have more than one instance. Inside the ancestor of newTarget with the same container type,
   * the elements with the type-uuid of relationTarget are collected, and the one whose containers have the same local
   * reuse sequences and container types as those of relationTarget up to that ancestor is returned.
   */

  private static MDFObject findReuseCounterpart(MDFObject source, String relationName, MDFObject newTarget,
      MDFObject relationTarget)
  {
    // Result stays null when no candidate matches along the whole chain.
    MDFObject reuseCounterPart = null;
    MContainer<?> nearestCommonContainer = ContainerUtil.commonAncestor(source.mdfGetMDFContainer(), relationTarget
        .mdfGetMDFContainer());
    // Requires the common container's type to have more than one instance; with one or none there
    // is no other reuse to search.
    boolean notUnique = nearestCommonContainer == null ? false : nearestCommonContainer.mdfGetContainerType()
        .mdfGetInstances().size() > 1;
    // Only possible if syncTarget is not instance of nearest common container.
    if (!notUnique)
      return null;

    MContainer<?> otherSideAncestorContainer = newTarget.mdfGetMDFContainer();

    // Climbs from newTarget's container to the ancestor sharing the common container's type; if
    // none exists, null is returned.
    while (otherSideAncestorContainer != null && !nearestCommonContainer.mdfGetContainerType().equals(otherSideAncestorContainer.mdfGetContainerType()))
    {
      otherSideAncestorContainer = otherSideAncestorContainer.mdfGetParentContainer();
    }

    if (otherSideAncestorContainer != null)
    {
      // Now it is assured that otherSideAncestorContainer and ancestor
      // of relationTarget have the same container-type.
      Set<MDFObject> possibleCounterparts = new HashSet<MDFObject>();
      // Candidates are all elements below that ancestor carrying relationTarget's type UUID.
      ContainerUtil.collectElementsByTypeUUID(otherSideAncestorContainer, relationTarget.mdfGetTypeUUID(),
          possibleCounterparts);
      for (MDFObject ownCounterpart : possibleCounterparts)
      {
        MContainer<?> ownAncestor = ownCounterpart.mdfGetMDFContainer();
        MContainer<?> referenceAncestor = relationTarget.mdfGetMDFContainer();
        // Candidate and reference climb in lockstep while local reuse sequence and container-type
        // object UUID agree; a candidate matches when it reaches the ancestor this way.
        while (ownAncestor != otherSideAncestorContainer)
        {
          if (ownAncestor.mdfGetLocalReuseSequence() == referenceAncestor.mdfGetLocalReuseSequence()
              && ownAncestor.mdfGetContainerType().mdfGetObjectUUID()
                  .equals(referenceAncestor.mdfGetContainerType().mdfGetObjectUUID()))
          {
            ownAncestor = ownAncestor.mdfGetParentContainer();
            referenceAncestor = referenceAncestor.mdfGetParentContainer();
          }
          else
          {
            break;
          }
        }
        if (ownAncestor == otherSideAncestorContainer)
        {
          // The first match in the set's iteration order is returned.
          reuseCounterPart = ownCounterpart;
          break;
        }
      }
    }
    return reuseCounterPart;
  }

  private static MContainer<?> findContainerByPath(MContainer<?> container, MContainerType<?> type,
      List<Integer> pathToType, MContainer<?> sourceContainer, int i)
  {
    // A container already of the wanted type is returned directly, which ends every recursion.
    if (container.mdfGetContainerType() == type)
    {
      return container;
    }
    else
    {
      // Past the end of pathToType no deeper step is possible, so null is returned.
      if (i < pathToType.size())
      {
        // recursion with counter +1
        Integer seq = pathToType.get(i);
        // The reference parent is always the source container's own parent, whatever the recursion
        // depth.
        MContainer<?> lrsReferenceParent = sourceContainer.mdfGetParentContainer();
        if (lrsReferenceParent == null)
        {
          // For a source without a parent only the direct children are searched, for the wanted
          // type with sequence pathToType[i].
          for (MContainer<?> child : container.mdfGetChildContainer())
          {
            if (child.mdfGetContainerType() == type)
            {
              if (child.mdfGetLocalReuseSequence() == seq)
              {
                return child;
              }
            }
          }
          return null;
        }
        else
        {
          // Depth-first: each child is searched with index i + 1; a hit counts only when this
          // child's sequence equals pathToType[i] and the hit's parent has the same type as the
          // source's parent.
          for (MContainer<?> child : container.mdfGetChildContainer())
          {
            // Example: source S directly under common container C with path [2]; the recursive
            // call returns the child of S's type, its sequence 2 matches and its parent C has S's
            // parent type, so it is returned.
            MContainer<?> fPathMatch = findContainerByPath(child, type, pathToType, sourceContainer, i + 1);
            if (fPathMatch != null && child.mdfGetLocalReuseSequence() == seq)
            {
              // validate by looking at parent container-Type in lRSReferenceParent
              MContainer<?> fParent = fPathMatch.mdfGetParentContainer();
              if (fParent == null)
              {
                // log container without parent...
                Log.warning("A container to sync was found which is not part of model hierarchy {0}", fPathMatch.getUUID());//$NON-NLS-1$
                continue;
              }
              boolean b = lrsReferenceParent.mdfGetContainerType().equals(fParent.mdfGetContainerType());
              if (b)
              {
                return fPathMatch;
              }
              else
              {
                continue;
              }
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * Collects local reuse sequences from source up to, but excluding, goal, then reverses so the
   * entry just below goal comes first.
   */
  private static List<Integer> buildReusePath(MContainer<?> source, MContainer<?> goal)
  {
    // A parentless source, or a goal not on the source's ancestor chain, yields only the source's
    // own sequence; a source equal to goal yields an empty list.
    if (source.mdfGetParentContainer() == null)
    {
      return Collections.singletonList(source.mdfGetLocalReuseSequence());
    }
    MContainer<?> currentContainer = source;
    List<Integer> result = new ArrayList<Integer>();
    while (currentContainer != goal)
    {
      if (currentContainer == null)
      {
        return Collections.singletonList(source.mdfGetLocalReuseSequence());
      }
      result.add(currentContainer.mdfGetLocalReuseSequence());
      currentContainer = currentContainer.mdfGetParentContainer();
    }
    // Example: source with sequence 4 under a parent with sequence 7 directly under goal gives [4,
    // 7] before reversing and [7, 4] after.
    Collections.reverse(result);
    return result;
  }

  public boolean isSyncedArtifact(MDFObject targetRootTypeInstance, MDFObjectImpl.CloneEnvironment cloneEnvironment)
  {
    // Validators are loaded on first use and shared with every other container type.
    if (syncValidators == null)
      loadSyncValidators();

    if (targetRootTypeInstance != null)
    {
      // Only the exact interface class is looked up, not its supertypes; any validator answering
      // false vetoes, and a null instance or no validators yields true.
      Class<?>[] classes = { targetRootTypeInstance.mdfGetInterfaceClass() };

      if (syncValidators != null)
        for (Class<?> currentClass : classes)
        {
          if (syncValidators.containsKey(currentClass))
          {
            Set<IMDFSyncValidator> syncValidatorTargetClasses = syncValidators.get(currentClass);
            for (IMDFSyncValidator syncValidator : syncValidatorTargetClasses)
            {
              if (!syncValidator.syncArtifact(targetRootTypeInstance, cloneEnvironment))
              {
                return false;
              }
            }
          }
        }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private static void detachRelationValue(MDFObject syncSource, String oppositeRoleName,
      final MDFObject syncOpposite)
  {
    // Multi-valued roles lose only syncOpposite; a single-valued role is cleared to null whatever
    // it currently points to.
    Object oppositeObject = syncSource.mdfGetValue(oppositeRoleName);
    if (oppositeObject instanceof Collection)
    {
      Collection<MDFObject> relationCollection = (Collection<MDFObject>) oppositeObject;
      relationCollection.remove(syncOpposite);
    }
    else
    {
      // Synchronization is paused on the container of the current value, the side losing the link.
      MContainerImpl oppositeContainer = null;
      if (oppositeObject instanceof MDFObject)
      {
        oppositeContainer = (MContainerImpl) ((MDFObject) oppositeObject).mdfGetMDFContainer();
      }
      if (oppositeContainer != null)
      {
        oppositeContainer._synchronizationDisabledCount++;
      }
      try
      {
        syncSource.mdfSetValue(oppositeRoleName, null);
      }
      finally
      {
        if (oppositeContainer != null)
        {
          oppositeContainer._synchronizationDisabledCount--;
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void attachRelationValue(final MDFObject syncSource, final String oppositeRoleName,
      final int position, final MDFObject syncOpposite)
  {
    // Runs the link under temporary authority with a refusal listener; a refused change is raised
    // as a model-access exception after the listener is removed.
    final RefusedActionListener accessListener = new RefusedActionListener();
    syncSource.mdfGetOutermostPackage().addMDFRefusedActionListener(accessListener);
    ((MDFOutermostPackageImpl) syncSource.mdfGetOutermostPackage())
        .runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>()
        {
          public Void call()
          {
            try
            {

              Object oppositeObject = syncSource.mdfGetValue(oppositeRoleName);
              if (oppositeObject instanceof Collection)
              {
                Collection<MDFObject> relationCollection = (Collection<MDFObject>) oppositeObject;
                // An opposite that is already present is not added again.
                if (!relationCollection.contains(syncOpposite))
                {
                  // Index insertion needs a List and 0 ≤ position ≤ size; example: size 3 and
                  // position 3 append via add(3, x), position 5 or -1 falls back to a plain add.
                  if (position >= 0 && relationCollection.size() >= position)
                  {
                    ((List<MDFObject>) relationCollection).add(position, syncOpposite);
                  }
                  else
                  {
                    relationCollection.add(syncOpposite);
                  }
                }
              }
              else
              {
                // A single-valued role is replaced, with synchronization paused on the container
                // of the value being replaced.
                MContainerImpl oppositeContainer = null;
                if (oppositeObject instanceof MDFObject)
                {
                  oppositeContainer = (MContainerImpl) ((MDFObject) oppositeObject).mdfGetMDFContainer();
                }
                if (oppositeContainer != null)
                {
                  oppositeContainer._synchronizationDisabledCount++;
                }
                try
                {
                  syncSource.mdfSetValue(oppositeRoleName, syncOpposite);
                }
                finally
                {
                  if (oppositeContainer != null)
                  {
                    oppositeContainer._synchronizationDisabledCount--;
                  }
                }
              }
            }
            finally
            {
              syncSource.mdfGetOutermostPackage().removeMDFRefusedActionListener(accessListener);
            }
            if (accessListener.hasActionRefused())
            {
              throw new GIllegalModelAccessException("Error performing container sync. ", syncSource);//$NON-NLS-1$
            }
            return null;
          }
        });
  }

  /** {@inheritDoc} */
  public MContainerType<T_RootType> mdfGetContainerType()
  {
    // A type is its own container type, so code that compares container types can treat types and
    // instances uniformly.
    return this;
  }

  /** {@inheritDoc} */
  public boolean mdfIsHeadRevision()
  {
    // Same shadow-delegating read under the time-slice lock as mdfGetBranch.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {

        aquireTimeSliceReadLock();
        MContainerTypeImpl<T_RootType> shadowArtifact = _outermostPackage.getShadowArtifact(this, false);
        if (shadowArtifact != null)
        {
          releaseTimeSliceReadLock();
          return shadowArtifact.mdfIsHeadRevision();
        }
      }

    }
    try
    {

      return headRevision;
    }
    finally
    {
      if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
        releaseTimeSliceReadLock();
    }
  }

  /** {@inheritDoc} */
  public void mdfSetHeadRevision(boolean newValue)
  {
    // Written to the shadow on non-shadow objects and copied back by commit.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      if (!isShadowObject())
      {
        _outermostPackage.getShadowArtifact(this, true).mdfSetHeadRevision(newValue);
        return;
      }
    }
    this.headRevision = newValue;
  }

  @Override
  public void setUUID(String uuid)
  {
    // The UUID change is made on the shadow inside a time slice, like the other setters.
    if (_outermostPackage.isTimeSliceActive())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      if (!isShadowObject())
      {
        _outermostPackage.getShadowArtifact(this, true).setUUID(uuid);
        return;
      }
    }

    // Setting the same non-null UUID is a no-op; null over null passes through without registering
    // anything.
    String oldUUID = getUUID();
    if (uuid != null && uuid.equals(oldUUID))
    {
      return;
    }

    // Deregistered as a reusable container before the UUID changes and registered again
    // afterwards; an invalid UUID throws after the old registration was removed.
    if (oldUUID != null)
    {
      // remove old UUID if set
      mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
    }

    validateUUID(uuid);

    super.setUUID(uuid);

    if (uuid != null)
    {
      mdfGetOutermostPackage().addReusableContainer(getReferenceObjectForTimeSlice(this));
    }
  }

  /**
   * A type UUID must not have LRS set; null is accepted.
   */
  private void validateUUID(String uuid)
  {
    if (uuid == null)
    {
      return;
    }
    else
    {
      if (ComposedUUIDUtil.isLRSSet(uuid))
      {
        throw new MDFRuntimeException("ContainerType with LRS is invalid."); //$NON-NLS-1$
      }
    }

  }

  @Override
  public MContainerType<T_RootType> clone()
  {
    // The copy starts with an empty instance set and no revision or branch; headRevision is not
    // reset here.
    MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) super.clone();

    clone.instances = new HashSet<MContainerInstance<T_RootType>>();
    clone._revision = null;
    clone.branch = null;

    return clone;
  }

  @Override
  public MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branchName)
  {
    // Builds a new type whose UUID is this type's UUID with revision and branch replaced, in its
    // version ID form; this type and its instances are not changed.
    MContainerTypeImpl<T_RootType> newContainerType = new MContainerTypeImpl<T_RootType>(mdfGetRootType(),
        mdfGetOutermostPackage());
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
    composedUUID.setRevision(revision);
    composedUUID.setBranchUUID(branchName);

    // setUUID validates the new UUID and registers the new type as a reusable container.
    newContainerType.setUUID(composedUUID.getVersionID());
    newContainerType.mdfSetRevision(revision);
    newContainerType.mdfSetBranch(branchName);

    return newContainerType;
  }

  @Override
  public boolean mdfMorphToRevisionBranch(String revision, String branchName, boolean keepSynchronizationTarget)
  {
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      return _outermostPackage.getShadowArtifact(this, true).mdfMorphToRevisionBranch(revision, branchName,
          keepSynchronizationTarget);
    }

    // check if there is something to morph
    if (ObjectUtils.equalsSafely(_revision, revision) && ObjectUtils.equalsSafely(branch, branchName))
    {
      return false;
    }

    // Without keepSynchronizationTarget the instances are handed to a clone holding the old data,
    // and this object keeps none, so the UUID updates below touch only the type's own contents.
    if (!keepSynchronizationTarget)
    {
      // clone to forget all content
      MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) clone();
      // The clone takes over the very same set object, not a copy.
      clone.instances = this.instances;

      Collection<MContainerInstance<T_RootType>> instances = clone.mdfGetInstances();
      for (MContainerInstance<T_RootType> instance : instances)
      {
        ((MContainerInstanceImpl) instance).mdfSetContainerType(clone);
      }

      this.instances = null;
    }

    // morph container itself
    _revision = revision;
    branch = branchName;
    // The new UUID is the current one with revision and branch replaced and the root flag set,
    // applied through setUUID so registration follows.
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
    composedUUID.setRevision(revision);
    composedUUID.setBranchUUID(branchName);
    composedUUID.setRoot(true);
    setUUID(composedUUID.toString());

    // Contained objects refresh their UUIDs from this container's new UUID, then those of each
    // remaining instance.
    for (MDFObject o : mdfGetContained())
    {
      ((MDFObjectImpl) o).mdfUpdateUUIDForContainer();
    }

    Iterator<MContainerInstance<T_RootType>> mdfGetInstances = mdfGetInstances().iterator();
    while (mdfGetInstances.hasNext())
    {
      MContainerInstance<T_RootType> instance = mdfGetInstances.next();

      for (MDFObject o : instance.mdfGetContained())
      {
        ((MDFObjectImpl) o).mdfUpdateUUIDForContainer();
      }
    }

    return true;
  }

  public void mdfInternalRemoveContainer()
  {
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(false);
      ((MContainerImpl<T_RootType>) _outermostPackage.getShadowArtifact(this, true))
          .mdfInternalRemoveContainer();
      return;
    }

    // Detaches from the parent, then removes each child from an array copy, because removal
    // changes the child list being iterated.
    mdfSetParentContainer(null);

    for (MContainer<?> child : mdfGetChildContainer().toArray(new MContainer[] {}))
    {
      mdfRemoveChildContainer(child);
    }

    // Deregisters this type as a reusable container last.
    mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
  }

  private void loadSyncValidators()
  {
    // The map is assigned before loading, so a missing activator or a failure still leaves a
    // non-null map and loading is not retried.
    syncValidators = new HashMap<Class<?>, Set<IMDFSyncValidator>>();
    try
    {
      if (MDFActivator.getDefault() != null)
      {
        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
        // A null filter lists every registered service published under the validator interface
        // name.
        ServiceReference[] references = bundleContext.getServiceReferences(
            IMDFSyncValidator.class.getName(), null);
        if (references != null)
        {
          for (ServiceReference serviceReference : references)
          {

            Object fService = bundleContext.getService(serviceReference);
            if (fService instanceof IMDFSyncValidator)
            {

              IMDFSyncValidator syncValidator = (IMDFSyncValidator) fService;
              // Each validator is filed under every class it reports; the per-class Set ignores a
              // validator registered twice.
              for (Class<?> currentClass : syncValidator.getClassesForSyncValidator())
              {
                if (syncValidators.containsKey(currentClass))
                {
                  Set<IMDFSyncValidator> syncValidatorList = syncValidators.get(currentClass);
                  syncValidatorList.add(syncValidator);
                }
                else
                {
                  Set<IMDFSyncValidator> syncValidatorList = new HashSet<IMDFSyncValidator>();
                  syncValidatorList.add(syncValidator);
                  syncValidators.put(currentClass, syncValidatorList);
                }
              }
            }
          }
        }
      }
    }
    catch (InvalidSyntaxException e)
    {
      Log.logException("null-filter must not cause and error. Check call to getServiceReferences()!", e);
    }
  }

  public String mdfGetObjectUUID()
  {
    // The full composed UUID is parsed on each call and only its object part is returned.
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
    return composedUUID.getObjectUUID();
  }

  public static void mergeExternalRelationsWithReuses(MDFObject sourceObject, final MDFObject targetObject)
  {
    // Instance-of references of sourceObject are merged into targetObject first, then those of
    // each matching pair of children.
    mergeRelationReferences(sourceObject, targetObject);

    // Keys are child UUIDs with the context part cleared, so children that differ only in context
    // are paired.
    final HashMap<String, MDFObject> targetChildren = new HashMap<String, MDFObject>();

    MDFObjectUtil.executeForEachChild(targetObject, new CallableAdapter<Void, MDFObject, RuntimeException>()
    {

      @Override
      public Void call()
      {
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_input.getUUID());
        composedUUID.setContextUUID(null);
        targetChildren.put(composedUUID.toString(), _input);
        return null;
      }
    });

    MDFObjectUtil.executeForEachChild(sourceObject, new CallableAdapter<Void, MDFObject, RuntimeException>()
    {

      @Override
      public Void call()
      {
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_input.getUUID());
        composedUUID.setContextUUID(null);
        // Source children without a counterpart of equal context-free UUID are skipped.
        MDFObject targetChild = targetChildren.get(composedUUID.toString());
        if (targetChild != null)
        {
          mergeRelationReferences(_input, targetChild);
        }
        return null;
      }
    });
  }

  private static void mergeRelationReferences(MDFObject sourceObject, final MDFObject targetObject)
  {
    // Only references whose target is a collection are merged; single-valued references are
    // ignored.
    for (Iterator<MDFReference> it = sourceObject
        .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF)); it.hasNext();)
    {
      MDFReference ref = it.next();
      if (ref.getTarget() instanceof Collection<?>)
      {
        Collection<MDFObject> targetList = (Collection<MDFObject>) targetObject.mdfGetValue(ref
            .getRoleName());
        for (Iterator<MDFObject> it2 = ((Collection<MDFObject>) ref.getTarget()).iterator(); it2.hasNext();)
        {
          MDFObject currentTarget = it2.next();
          // When the relation is not multiple on the source side, the entry is removed from the
          // source, so the element moves rather than being shared.
          if (!ref.getRelationInfo().isToSourceMultiple())
          {
            it2.remove();
          }
          // Entries already present on the target and removed objects are not added.
          if (!targetList.contains(currentTarget) && !currentTarget.refIsRemoved())
          {
            // temporary deactivate default synchronization
            if (((MContainerImpl) targetObject.mdfGetMDFContainer()) != null)
            {
              ((MContainerImpl) targetObject.mdfGetMDFContainer()).deactivateSynchronization();
              targetList.add(currentTarget);
              ((MContainerImpl) targetObject.mdfGetMDFContainer()).activateSynchronization();
            }
            else
              targetList.add(currentTarget);
          }
        }
      }
    }
  }

  /** {@inheritDoc} */
  public void registered(MDFOutermostPackage outermostPackage)
  {
    // nothing
  }

  /** {@inheritDoc} */
  public void deregistered(MDFOutermostPackage outermostPackage)
  {
    // nothing
  }

  /** {@inheritDoc} */
  public void handleBranch(MContainer<?> sourceContainer, MDFBranchChange<MContainer<?>> branchChange)
  {
    // nothing
  }

  /** {@inheritDoc} */
  public void handleObjectFlagChange(MContainer<?> sourceContainer, MDFObjectFlagChange<MContainer<?>> flagChange)
  {
    // nothing
  }

  /** {@inheritDoc} */
  public void handleContainerChange(MContainer<?> sourceContainer, MDFContainerChange<MContainer<?>> containerChange)
  {
    // nothing
  }

  public boolean createContextCopyWhileCloning(MDFObject object, MContainer<?> sourceContainer,
      MContainer<?> oppositeContainer)
  {
    // True when any validator for the object's exact interface class asks for a context copy;
    // syncRelationChange then leaves the missing element uncloned.
    if (object != null)
    {
      if (syncValidators == null)
        loadSyncValidators();

      Class<?> interfaceClass = object.mdfGetInterfaceClass();
      if (syncValidators != null && syncValidators.containsKey(interfaceClass))
      {
        for (IMDFSyncValidator syncValidator : syncValidators.get(interfaceClass))
        {
          if (syncValidator.needContextCopy(object, sourceContainer, oppositeContainer))
          {
            return true;
          }
        }
        return false;
      }
    }
    return false;
  }

  public boolean isRelationIsHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target)
  {
    // Keyed on the source's interface class; a null target or no validators yields false.
    if (target != null)
    {
      if (syncValidators == null)
        loadSyncValidators();

      Class<?> interfaceClass = source.mdfGetInterfaceClass();
      if (syncValidators != null && syncValidators.containsKey(interfaceClass))
      {
        for (IMDFSyncValidator syncValidator : syncValidators.get(interfaceClass))
        {
          if (syncValidator.isRelationHandledLikeTypeOf(source, relationName, target))
          {
            return true;
          }
        }
        return false;
      }
    }
    return false;
  }

  public void mdfUpdateUUIDForContainerType(String uuid, boolean updateAllContained)
  {
    // Inside a time slice the update is made on the shadow.
    if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
    {
      _outermostPackage.checkTimeSliceTransaction(true);
      _outermostPackage.getShadowArtifact(this, true).mdfUpdateUUIDForContainerType(uuid, updateAllContained);
      return;
    }
    // The raw field is set without setUUID, so no validation or reusable-container re-registration
    // takes place.
    _uuid = uuid;

    // new object UUIDs per version ID, shared by all instances
    Map<String, String> newObjectUUIDs = new HashMap<String, String>();
    for (MContainerInstance<T_RootType> instance : mdfGetInstances())
    {
      if (updateAllContained)
      {
        for (MDFObject object : instance.mdfGetContained())
        {
          MDFObjectImpl objectImpl = (MDFObjectImpl) object;
          // Roots refresh their UUID from their container; other objects receive a new object UUID
          // per version ID, shared across all instances, composed with their own instance.
          if (object.mdfIsMDFContainerRoot())
          {
            objectImpl.mdfUpdateUUIDForContainer();
            continue;
          }
          // Example: an object with version V in instances A and B gets the same newly created
          // object UUID in both, composed once with A and once with B.
          String versionID = object.mdfGetVersionID();
          String newObjectUUID = newObjectUUIDs.get(versionID);
          if (newObjectUUID == null)
          {
            newObjectUUID = UUIDFactory.createUUID();
            newObjectUUIDs.put(versionID, newObjectUUID);
          }
          objectImpl.mdfInternalSetUUIDWithoutCheck(MDFObjectUtil.composeUUID(instance, false, newObjectUUID));
        }
      }
      else
      {
        ((MDFObjectImpl) instance.mdfGetRoot()).mdfUpdateUUIDForContainer();
      }
    }
  }

  @Override
  public long calcualateMemoryUsage()
  {
    // Estimate: padded superclass size plus one pointer, the string sizes of branch and revision
    // when set, one byte for the flag, and the instance set when present.
    long size = MDFSizeCalculationUtil.addPadding(super.calcualateMemoryUsage())
        + MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
    if (branch != null)
    {
      size += MDFSizeCalculationUtil.calculateSizeOfString(branch);
    }
    if (_revision != null)
    {
      size += MDFSizeCalculationUtil.calculateSizeOfString(_revision);
    }
    // head revision flag
    size += 1L;
    if (instances != null)
    {
      size += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet) instances);
    }
    return size;
  }

  public boolean notifyForIntermediateEvents()
  {
    // Always true for container types.
    return true;
  }

  @Override
  public IShadowableObject createShadow()
  {
    // The instance set is replaced after the superclass copy so shadow and source never share one
    // set object.
    MContainerTypeImpl<T_RootType> shadow = (MContainerTypeImpl<T_RootType>) super.createShadow();
    if (shadow.instances != null)
    {
      // A shadow's shadow copies the inner working set but keeps the first original, so commit on
      // that original can still recognise its own set.
      if (isShadowObject())
      {
        Set wrappedCollection = (Set) ((ModificationLoggingSet) instances).getWrappedCollection();
        shadow.instances = new ModificationLoggingSet((Set) ((HashSet) wrappedCollection).clone(),
            (Set) ((ModificationLoggingSet) instances).getOriginal());
      }
      else
      {
        // For an original, the logging set wraps a copy of the instances and remembers the
        // original set for commit.
        shadow.instances = new ModificationLoggingSet((Set) ((HashSet) instances).clone(), (HashSet) instances);
      }
    }
    return shadow;
  }

}
