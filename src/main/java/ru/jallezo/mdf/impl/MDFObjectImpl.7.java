package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IAdaptable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMDFModifyCloneService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

abstract public class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject,
		MDFObject
{

	protected String _uuid = null;
	protected MContainer<?> _mdfContainer;
	private static Set<IMDFModifyCloneService> _modifyCloneServices;


	/**
	 * Lazily collects the modify-clone services once per class; the set is created before lookup,
	 * so with no activator it stays empty and is never looked up again.
	 */
	private void ensureModifyCloneService()
	{
		if (_modifyCloneServices == null)
		{
			_modifyCloneServices = new HashSet<IMDFModifyCloneService>();
			try
			{
				if (MDFActivator.getDefault() != null)
				{
					BundleContext mdfBundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFModifyCloneService>> serviceReferences = mdfBundleContext.getServiceReferences(IMDFModifyCloneService.class, null);
					if (serviceReferences != null)
					{
						for (ServiceReference<IMDFModifyCloneService> serviceRef : serviceReferences)
						{
							_modifyCloneServices.add(mdfBundleContext.getService(serviceRef));
						}
					}
				}
			}
			catch (InvalidSyntaxException e)
			{
				throw new MDFRuntimeException("Could not initialize modify clone service",e);
			}
		}
	}

	/**
	 * Hints the database about the traversal before cloning so children and relations are loaded
	 * as needed. A subclass without internalClone support surfaces as an unsupported reuse error
	 * for this object.
	 */
	public MDFObject internalCloneCompositeTree(CloneEnvironment env)
	{
		if (env._withChildren || env._copyExternalRelations || env._cloneRelations)
		{
			repository.getDB().hintModelTraverse(this, env._withChildren, env._copyExternalRelations || env._cloneRelations);
		}

		MDFObject copy;
		try
		{
			copy = internalClone(env);
		}
		catch (UnsupportedOperationException ex)
		{
			throw new UnsupportedReuseException(this);
		}
				
		if (env._withChildren)
			cloneChildren(env, copy);
		
		return copy;
	}

	/**
	 * For a reuse clone, every clone in the map gets its original's checkout and newest-revision
	 * flags.
	 */
	public void mdfCloneCheckOutFlags(CloneEnvironment env)
	{
		if (env.isReuse(this))
		{
			Iterator<Map.Entry<MDFObjectImpl, MDFObjectImpl>> it = env._originalToClone.entrySet().iterator();
			Map.Entry<MDFObjectImpl, MDFObjectImpl> entry;
			while (it.hasNext())
			{
				entry = it.next();
				MDFObjectImpl original = entry.getKey();
				MDFObjectImpl clone = entry.getValue();
				clone.setCheckoutStatus(original.isCheckedout());
				clone.setNewestRevisionStatus(original.isNewestRevision());
			}
		}
	}

	/**
	 * Decides whether an external relation is copied to the clone. Sync-context-only relations are
	 * never copied on reuse; obligatory relations relevant for the cell types are always recorded.
	 * Otherwise every target must need no lock, be fully writeable and not be denied by structured
	 * sync.
	 */
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment env, String relation, IMDFMetamodelMetadata.DomainMetaClassType originCellType, IMDFMetamodelMetadata.DomainMetaClassType targetCellType)
	{
		if (env != null && env._copyExternalRelationsIfTargetNeedsNoLock)
		{
			if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(relation))
				return false;

			if (relevantForCopyExternalRelations(originCellType, targetCellType) && env._copyObligatoryRelations)
			{
				env.addExternalRelations(this, relation);
				return true;
			}
			else
			{
				EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocks(this, null, relationInfo);
				if (locks.contains(MDFAccessUtility.Lock.TARGET) || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
					return false;
				Object currentRelatedObjectOrCollection = mdfGetValue(relation);
				EnumSet<ModifiableState> modifiableState;
				if (currentRelatedObjectOrCollection instanceof MDFObject)
				{
					modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObjectOrCollection));
					if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
						return false;
				}
				else if (currentRelatedObjectOrCollection instanceof MDFFeatureListWrapper)
				{
					for (Object currentRelatedObject : (MDFFeatureListWrapper) currentRelatedObjectOrCollection)
					{
						modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObject));
						if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
							return false;
					}
				}
								
				if(repository.deniedByStrucuturedSync(this, relationInfo, relation))
					return false;
				
				env.addRelationSetBytargetNeedsNoLock(this, relation);
				return true;
			}
		}
		return false;
	}

	@Deprecated
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment env, String relation)
	{
		if (env != null && env._copyExternalRelationsIfTargetNeedsNoLock)
		{
			if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(relation))
				return false;

			EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocks(this, null, relationInfo);
			if (locks.contains(MDFAccessUtility.Lock.TARGET) || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
				return false;
			Object currentRelatedObjectOrCollection = mdfGetValue(relation);
			EnumSet<ModifiableState> modifiableState;
			if (currentRelatedObjectOrCollection instanceof MDFObject)
			{
				modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObjectOrCollection));
				if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
					return false;
			}
			else if (currentRelatedObjectOrCollection instanceof MDFFeatureListWrapper)
			{
				for (Object currentRelatedObject : (MDFFeatureListWrapper) currentRelatedObjectOrCollection)
				{
					modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObject));
					if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
						return false;
				}
			}
			if(repository.deniedByStrucuturedSync(this, relationInfo, relation))
				return false;
			
			env.addRelationSetBytargetNeedsNoLock(this, relation);
			return true;
		}
		return false;
	}

	public static final void mdfActivateContainerSynchronization(CloneEnvironment env)
	{
		for (MContainer<?> con : env._mdfContainers)
		{
			((MContainerImpl) con).activateSynchronization();
		}
	}

	public static final void mdfDeactivateContainerSynchronization(CloneEnvironment env)
	{
		for (MContainer<?> con : env._mdfContainers)
		{
			((MContainerImpl) con).deactivateSynchronization();
		}
	}

	public MDFObject internalClone(CloneEnvironment env)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	/**
	 * Container synchronization stays off while relations are cloned and is turned back on only
	 * after the checkout flags are copied; an exception skips the reactivation.
	 */
	public void cloneRelations(CloneEnvironment env)
	{
		mdfDeactivateContainerSynchronization(env);

		try (MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints = repository.execWithDisabledCheckingReuseUnitConstraints();)
		{
			if (!env._foreignDestinationOutermostPackage)
			{
				for (MDFObjectImpl mmobj : env._originalToClone.keySet())
				{
					mmobj.internalCloneRelations(env);
				}
			}
			else
			{
				// Cloning relations may add new originals to the map, so repeat until no new original was processed
				int lastFoundMapSize = 0;
				Set<MDFObjectImpl> alreadyCloned = new HashSet<MDFObjectImpl>(env._originalToClone.keySet().size());
				do
				{
					lastFoundMapSize = 0;
					Set<MDFObjectImpl> currentKeySetCopy = new HashSet<MDFObjectImpl>(env._originalToClone.keySet());
					for (MDFObjectImpl mmobj : currentKeySetCopy)
					{
						if (alreadyCloned.add(mmobj))// Indicates mmobj added in this call
						{
							lastFoundMapSize++;
							mmobj.internalCloneRelations(env);
						}
					}
				}
				while (lastFoundMapSize != 0);
			}
		}
		mdfCloneCheckOutFlags(env);
		mdfActivateContainerSynchronization(env);
		notifyCloneRelationService(env);
	}

	protected void cloneAttributes(MDFObject copy, CloneEnvironment env)
	{
		if (env._copyContextAttributes)
		{
			String globalWD = this.getGlobalWorkingDirectory();
			if (globalWD != null)
				copy.setGlobalWorkingDirectory(globalWD);

			String personalWD = this.getPersonalWorkingDirectory();
			if (personalWD != null)
				copy.setPersonalWorkingDirectory(personalWD);

		}
	}

	public void cloneChildren(CloneEnvironment env, MDFObject copyMMObject)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	public void internalCloneRelations(CloneEnvironment env)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	/**
	 * Prepares an object before it is put in a single feature or set in a collection, with the synchronization
	 * of the container types of this object and of the element deactivated.
	 */
	public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(Object element, int mode, String roleName, int index, String desc)
	{
		if (!this.mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return element;
		}

		MContainer<?> oldContainer = this.mdfGetMDFContainer();
		MContainerType oldContainerType = oldContainer != null ? oldContainer.mdfGetContainerType() : null;
		MContainer<?> newContainer = (element instanceof MDFObject) ? ((MDFObject) element).mdfGetMDFContainer() : null;
		MContainerType newContainerType = newContainer != null ? newContainer.mdfGetContainerType() : null;

		try
		{
			// deactivate so that no container synchronization happens while preparing
			if (oldContainerType != null)
			{
				((MContainerTypeImpl) oldContainerType).deactivateSynchronization();
			}
			if (newContainerType != null)
			{
				((MContainerTypeImpl) newContainerType).deactivateSynchronization();
			}

			// now prepare for real...
			return mdfPrepareElementBeforeLink(element, mode, roleName, index, desc);
		}
		finally
		{
			if (newContainerType != null)
			{
				((MContainerTypeImpl) newContainerType).activateSynchronization();
			}
			if (oldContainerType != null)
			{
				((MContainerTypeImpl) oldContainerType).activateSynchronization();
			}
		}

	}

	/**
	 * Prepares an object before it is put in a single feature or set in a collection.
	 * Returns the element unchanged here; sub-classes may override.
	 */
	public Object mdfPrepareElementBeforeLink(Object element, int mode, String roleName, int index, String desc)
	{
		return element;
	}

	@Override
	public String mdfGetUnit(String featureName)
	{
		return null;
	}

	@Override
	public boolean mdfHasUnit(String featureName)
	{
		return false;
	}

	public void mdfSwitchToMDFContainer(MContainer<?> mdfContainer)
	{
		MDFObjectImpl instance = this;
		
		// While a time slice is active the switch is redirected to the shadow artifact, and the
		// original object is left unchanged.
		if (repository.isTimeSliceActive())
		{
			checkTimeSliceTransaction(true);
			// We must work on shadow artifacts!
			if (!this.isShadowObject())
			{
				IShadowableObject nw = this.getShadowArtifact(instance, true);
				((MDFObjectImpl) nw).mdfSwitchToMDFContainer(mdfContainer);
				return; // do nothing as we will process the shadow artifact
			}
		}
		
		boolean newContainerIsRoot = false;
		boolean mdfIsMDFContainerRoot = this.mdfIsMDFContainerRoot() ;
		// From here instance is the reference object for the time slice; it, not this, is removed
		// from and added to the containers.
		instance = (MDFObjectImpl) getReferenceObjectForTimeSlice(this);
		boolean reusedContainerRoot = mdfIsMDFContainerRoot && MDFObjectUtil.isReUsed(instance);

		if (_mdfContainer != null)
		{
			// A root that may not be a container root is recorded as an illegal reusage under its
			// old context, then gets a non-root UUID in the target root's container. The new
			// object UUID is an MD5 hash of the root type UUID, a backslash, the old object UUID
			// and, only when the reuse sequence is above 0, a backslash and that sequence.
			if (!mdfIsPossibleMDFContainerRoot() && mdfIsMDFContainerRoot())
			{
				// If it is not possible to be a root but we are a root we need to take special action, as we must correct the 
				// according container
				ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(this.getUUID());
				repository.addIllegalReusageUUID(oldComposed.getContextUUID(), oldComposed);
				// set new uuid according to new container
				MDFObject root = mdfContainer.mdfGetRoot();
				if (root != null)
				{
					oldComposed.setContextUUID(((MDFObject) root).mdfGetMDFContainer().getUUID());
					oldComposed.setRoot(false);
					oldComposed.setRevision(null);
					oldComposed.setBranchUUID(null);
					String localReuseSequence = "";
					if (oldComposed.getLocalReuseSequence() > 0)
					{
						localReuseSequence = "\\" + Integer.toString(oldComposed.getLocalReuseSequence());
					}
					oldComposed.setObjectUUID(UUIDUtility.createMD5HashUUID(((MDFObject) root).mdfGetTypeUUID() + "\\" + oldComposed.getObjectUUID() + localReuseSequence));
					mdfInternalSetUUIDWithoutCheck(oldComposed.toString());
					MDFObject rootUserObject = (MDFObject) root;
					this.setCheckoutStatus(((CheckedOutInDatabaseState) rootUserObject).isCheckedout());
					this.setDBCheckoutStatus(((CheckedOutInDatabaseState) rootUserObject).isCheckedoutInDatabase());
					this.setNewestRevisionStatus(((CheckedOutInDatabaseState) rootUserObject).isNewestRevision());
				}
			}
			else if (!ObjectUtils.equalsSafely(mdfContainer.getUUID(), this._mdfContainer.getUUID()))
			{
				// Leaving a container whose UUID was recorded as an illegal reusage: the object
				// UUID is rehashed from the root type UUID, the old object UUID, the optional
				// reuse sequence and the recorded object UUID, so it stays distinct in the new
				// container.
				ComposedUUID rolloverLocalReuseSequence = repository.getOldVersionObjectUUIDForIllegalReusageUUID(this._mdfContainer.getUUID());
				if (null != rolloverLocalReuseSequence)
				{
					// found something
					ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(this.getUUID());
					String localReuseSequence = "";
					if (rolloverLocalReuseSequence.getLocalReuseSequence() > 0)
					{
						localReuseSequence = "\\" + Integer.toString(rolloverLocalReuseSequence.getLocalReuseSequence());
					}
					oldComposed.setObjectUUID(UUIDUtility.createMD5HashUUID(((MDFObject) mdfContainer.mdfGetRoot()).mdfGetTypeUUID() + "\\" + oldComposed.getObjectUUID() + localReuseSequence + "\\" + rolloverLocalReuseSequence.getObjectUUID()));

					MDFObject root = (MDFObject) mdfContainer.mdfGetRoot();
					mdfInternalSetUUIDWithoutCheck(oldComposed.toString());
					this.setCheckoutStatus(((CheckedOutInDatabaseState) root).isCheckedout());
					this.setDBCheckoutStatus(((CheckedOutInDatabaseState) root).isCheckedoutInDatabase());
					this.setNewestRevisionStatus(((CheckedOutInDatabaseState) root).isNewestRevision());
				}
			}

			// Only the current root of the old container can become root of the new one, and only
			// if the new container has no root or already has this as root and its root type
			// accepts this class.
			if (_mdfContainer.mdfGetRoot() == this) // only a root object can be moved out
			{
				if (mdfContainer.mdfGetRoot() == null
						||
						mdfContainer.mdfGetRoot() == this)
				{
					if (mdfContainer.mdfGetRootType().isAssignableFrom(this.getClass()))
					{
						newContainerIsRoot = true;
					}
				}
			}

			// fix source container
			if (_mdfContainer != mdfContainer)
			{
				_mdfContainer.mdfRemoveContainedElement(instance);
			}

			// Mark: remove as root if we are no longer
			if (!newContainerIsRoot && mdfIsMDFContainerRoot)
			{
				_mdfContainer.mdfSetRoot(null);

				// This is the case if we are a top-level container
				if (_mdfContainer instanceof MContainerType)
				{
					repository.removeReusableContainer((MContainerType) _mdfContainer);					
				}
				else if (_mdfContainer instanceof MContainerInstance)
				{					
					if (_mdfContainer.mdfGetContainerType() != null)
					{
						MContainerType cont = _mdfContainer.mdfGetContainerType();
						((MContainerTypeImpl) cont).mdfRemoveInstance((MContainerInstance) _mdfContainer);
						if (cont.mdfGetInstances().isEmpty())
						{
							repository.removeReusableContainer(cont);
						}
					}
					repository.removeReusedContainer((MContainerInstance) _mdfContainer);
				}
			}
		}

		// here we actually want to get the OLD UUID in order to be able to set the CONTEXT correctly...
		ComposedUUID oldComposed = null;
		if (_uuid != null)
		{
			oldComposed = ComposedUUIDParser.parseComposedUUID(_uuid);
		}

		String mmUUID = oldComposed == null ? null : oldComposed.getObjectUUID();

		// Reject another artifact with the same type UUID in the target version object
		if (mdfContainer instanceof MContainerInstance)
		{
			{
				MDFObject otherObjectWithSameUUID = mdfContainer.mdfGetElementByTypeUUID(mmUUID);
				if (otherObjectWithSameUUID != null && otherObjectWithSameUUID != this && this.isShadowArtifact() && instance != otherObjectWithSameUUID)
				{
					throw new MDFDuplicateInSameVersionObjectException("Artefact of type " + ((MDFClassImpl) this.refGetClass()).mdfGetMofName() + " with UUID " + this.getUUID() + 
							" already exist in VersionObject " + mdfContainer.mdfGetRoot());
				}
			}
		}
		// The old container is kept so the target is filled only on a real change and the
		// hierarchy fix below can compare old and new.
		MContainer<?> oldMContainer = this._mdfContainer;
		this._mdfContainer = mdfContainer;

		// fix target container
		if (_mdfContainer != null && mdfContainer != oldMContainer)
		{
			_mdfContainer.mdfAddContainedElement(instance);
		}

		// The root state changed: resolve typeof instances for the extended move
		if (mdfIsMDFContainerRoot != newContainerIsRoot)
		{
			if ( !repository.isExtendedMoveDisabled())
			{
				LastParentInfo lastParent = repository.getLastParentObject(instance);
				if (lastParent != null)
				{
					// The current flag set is saved so the finally block can restore it exactly,
					// even if handling the typeof instances throws.
					int OSFCUFlag = repository.getObjectStatusFlagConsideredForUndo();
					// temporarily extend the status flags considered for undo
					try
					{
						repository.addObjectStatusFlagConsideredForUndo(32);
						repository.addObjectStatusFlagConsideredForUndo(1024);
						repository.addObjectStatusFlagConsideredForUndo(64);
						repository.addObjectStatusFlagConsideredForUndo(8192);
						repository.addObjectStatusFlagConsideredForUndo(4);
						repository.addObjectStatusFlagConsideredForUndo(8388608);
						repository.addObjectStatusFlagConsideredForUndo(2);
						repository.addObjectStatusFlagConsideredForUndo(1);

						this.setLockStatus(false);

						handleTypeOfInstances(mdfContainer.mdfGetRoot(), lastParent, reusedContainerRoot);

						this.setCheckoutStatus(true);
						mmUUID = this.mdfGetTypeUUID();
					}
					finally
					{
						repository.setObjectStatusFlagConsideredForUndo(OSFCUFlag);
					}
				}
			}
		}

		// The last-parent record is dropped on every switch, whether or not the extended move used
		// it.
		repository.removeLastParentObject(instance);

		// update the UUID according to the new container
		String oldContainerType = mdfContainer.mdfGetContainerType() == null ? null : mdfContainer.mdfGetContainerType().mdfGetBranch();
		String newContainerType = oldComposed == null ? null : oldComposed.getBranchUUID();
		// A branch that differs from the target container type's branch is replaced by it;
		// equalsSafely treats two nulls as equal.
		if (!ObjectUtils.equalsSafely(oldContainerType, newContainerType))
		{
			// we got a DIFFERENT branch - replace it!
			newContainerType = oldContainerType;
		}

		String instUUID = mdfContainer instanceof MContainerInstance ? ((MContainer<?>) mdfContainer).getUUID() : null;
		String oldRevision = mdfContainer.mdfGetContainerType() == null ? null : mdfContainer.mdfGetContainerType().mdfGetRevision();
		String newRevisionZone = oldComposed == null ? null : oldComposed.getRevision();
		// Same rule for the revision: the target container type's revision wins when it differs.
		if (!ObjectUtils.equalsSafely(oldRevision, newRevisionZone))
		{
			// we got a DIFFERENT revision - replace it!
			newRevisionZone = oldRevision;
		}

		// The old composed UUID supplies only the object part; context, branch and revision come
		// from the target container. The local reuse sequence is taken from the container only
		// when the object becomes its root, otherwise it is 0.
		mdfInternalSetUUID(ComposedUUIDParser.composeUUID(instUUID, newContainerIsRoot, mmUUID, newRevisionZone, newContainerType, newContainerIsRoot ? ((MContainer<?>) mdfContainer).mdfGetLocalReuseSequence() : 0), false);

		if (oldMContainer != _mdfContainer)
		{
			if (oldComposed != null && oldComposed.getContextUUID() != null)
			{
				// After a real move of an object that already had a context, child container roots
				// are reparented to the new container.
				if ((!mdfIsMDFContainerRoot && mdfIsMDFContainerRoot())
						||
						!mdfIsMDFContainerRoot())
				{
					ensureContainerHierarchy(instance);
				}
			}
		}
	}
	/**
	 * Walks composite children depth-first; descent stops at each child that is a container root,
	 * whose container is reparented to this object's container instead.
	 */
	private void ensureContainerHierarchy(MDFObject object)
	{
		Iterator<?> rit = object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
		while (rit.hasNext())
		{
			MDFReference ref = (MDFReference) rit.next();
			Iterator<?> it = ref.iterator();
			while (it.hasNext())
			{
				MDFObject child = (MDFObject) it.next();
				if (child.mdfIsMDFContainerRoot())
				{
					child.mdfGetMDFContainer().mdfSetParentContainer(
							_mdfContainer);
				}
				else
				{
					ensureContainerHierarchy((MDFObject) child);
				}
			}
		}
	}

	/**
	 * As for the Extended Move-Case we provide a simple support which
	 * will resolve the "typeof"-Relationship and the according links
	 * 
	 * @param parent
	 * @param lastParent
	 * @param xmiIdAlsoChanged 
	 */
	private void handleTypeOfInstances(MDFObject parent, LastParentInfo lastParent, boolean xmiIdAlsoChanged)
	{
		// At most one typeof role may point at instances of this object; more than one is
		// rejected.
		Map<String, Set<MDFObject>> roleNames = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(this, parent);

		if (roleNames.size() > 1)
		{
			throw new IllegalStateException("Different typeof relations to the same instance are not supported! Role names: " + roleNames.entrySet().toString());
		}
		else if (roleNames.size() > 0)
		{
			// Process clones
			for (Map.Entry<String, Set<MDFObject>> entry : roleNames.entrySet())
			{
				String roleName = entry.getKey();

				CloneEnvironment cloneEnv = new CloneEnvironment();
				cloneEnv._withAttributes = true;
				cloneEnv._copyContextAttributes = true;
				cloneEnv._withChildren = true;
				cloneEnv._withSameContainer = false;
				cloneEnv._copyExternalRelations = true;
				cloneEnv._preserveElementUUIDs = false;
				cloneEnv._copyExternalRelationsIfTargetNeedsNoLock = true;
				cloneEnv._revisionIncrementor = null;
				cloneEnv._destinationBranch = null;
				cloneEnv._containerToLinkWith = null;
				cloneEnv._foreignDestinationOutermostPackage = false;
				cloneEnv._destinationOutermostPackage = repository;
				cloneEnv._fillOpenAssociationsSet = true;

				// The copy inherits the typeof links and the last parent's composite placement,
				// after its XMI id and UUID are swapped with this object.
				MDFObject copy = mdfClone(cloneEnv);

				// swap XMI id and UUID between this object and its copy
				switchXMIIDAndUUIDWithClone(this, copy, parent);	

				// Additionally we must make sure that the copy-object is packaged in the same composite relations
				// of the parent as the last-parent-object was
				MDFObjectUtil.addToParent(copy, lastParent.getLatParent(), lastParent.getRoleName());
				
				Class<?> featureType = copy.mdfGetFeatureType(roleName);
				// Now we link the typeof-association

				if (Collection.class.isAssignableFrom(featureType))
				{
					// For a collection feature, instances already present are not added twice; for
					// a single feature the last instance in the set wins.
					Collection<MDFObject> existingInstances = (Collection<MDFObject>) copy.mdfGetValue(roleName);
					for (MDFObject object : entry.getValue())
					{
						if (!existingInstances.contains(object))
						{
							existingInstances.add(object);
						}
					}
				}
				else
				{
					for (MDFObject object : entry.getValue())
					{
						copy.mdfSetValue(roleName, object);
					}
				}
				handleTypeOfRelationsForCloneChilds(this, cloneEnv._originalToClone, parent);
				
			}

		}
		else
		{
			// Without typeof instances a reused root gets a fresh non-root UUID in the parent's
			// context, with reuse sequence -1, and a new XMI id.
			if (xmiIdAlsoChanged)
			{
				this.setCheckoutStatus(false);
				// just reset xmiid and uuid by internal set – e.g. normal move
				mdfInternalSetUUID(ComposedUUIDParser.composeUUID(parent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), parent.mdfGetRevision(), parent.mdfGetBranch(), -1));
				String xmiIdToSet = repository.generateXmiId();
				mdfInternalSetXmiId(xmiIdToSet);
				
			}
		}
	}

}
