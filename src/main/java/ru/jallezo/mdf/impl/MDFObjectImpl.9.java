package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.log.Log;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{

	/**
	 * internal UUID of the object. Set by
	 * the repository during object creation
	 * and during import
	 */
	protected String _uuid = null;

	protected MContainer<?> _mdfContainer;

	protected static void mdfChangeLogAttributeRemoveAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._oldValue = oldValue;
		log._attributeKind = attributeKind;
		log._newValue = null;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	protected static void mdfChangeLogAttributeRemove(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue)
	{
		// A position of -1 marks a removal that is not tied to a list index.
		mdfChangeLogAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
	}

	protected static void mdfChangeLogAttributeInsertAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object newValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._attributeKind = attributeKind;
		log._oldValue = null;
		log._newValue = newValue;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	protected static void mdfChangeLogAttributeSetAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue, Object newValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._attributeKind = attributeKind;
		log._oldValue = oldValue;
		log._newValue = newValue;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}

	protected static void mdfChangeLogObjectFlagChange(MDFObject source, int flag, boolean oldValue, boolean newValue)
	{
		MDFObjectFlagChange<Object> log = new MDFObjectFlagChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._flag = flag;
		log._oldValue = oldValue;
		log._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(log);
	}

	protected static void mdfChangeLogContainerChange(MDFObject source, MContainer<?> oldValue, MContainer<?> newValue)
	{
		MDFContainerChange<Object> log = new MDFContainerChange<Object>();
		// Unlike the other change logs, the source is used as is and not replaced by its
		// time-slice reference object.
		log._source = source;
		log._uuid = source.getUUID();
		log._oldContainer = oldValue;
		log._newContainer = newValue;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	@SuppressWarnings("unchecked")
	private static void mdfChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> re)
	{
		// Every change log relies on the source belonging to an MDFOutermostPackageImpl; another
		// package type fails here with a ClassCastException.
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) re._source.mdfGetOutermostPackage();
		
		// Any model change invalidates the cached newest-revision state of reuse units, so it is
		// flushed before visitors run.
		outermostPackage.flushCachedIsNewestRevisionOfReuseUnit();	
		
		re._disabledCheckAccess = (!outermostPackage.isCheckAccess() || !outermostPackage.isCheckLockState());
		re._prohibitedModelChange = outermostPackage.isProhibitedModelChange();
		re._causedByDynamicLoad = outermostPackage.isInReload();
		re._causedByDynamicUnload = outermostPackage.isInUnload();
		re._causedByMerging = outermostPackage.isMerging();
		if (outermostPackage.getUndoManager() != null)
		{
			re._causedByOutOfTimelineChange = outermostPackage.getUndoManager().isProbabalyOutOfTimelineChange();
			// Trusted changes mark undo/redo origin and notify visitors in full read-only mode, so
			// visitors cannot modify the model while reacting.
			if (outermostPackage.isInTrustedModelChange()){
				re._causedByUndo = outermostPackage.getUndoManager().isUndoing();
				re._causedByRedo = outermostPackage.getUndoManager().isRedoing();
				outermostPackage.runInFullReadOnlyMode(new ICallable<Void,RuntimeException>(){
					@Override
					public Void call() {
						internalChangeLogToRegisteredDeltaModels(re,outermostPackage);
						return null;
					}
				});
				return;
			}
		}
		
		internalChangeLogToRegisteredDeltaModels(re,outermostPackage);
	}
	
	
	
	@SuppressWarnings("unchecked")
	protected static void internalChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> re,MDFOutermostPackageImpl outermostPackage) {
		outermostPackage.iterateOverModelChangeVisitors(new CallableAdapter<Void,Collection<IModelChangeVisitor<Object>>,RuntimeException>(){
			@Override
			public Void call() {
			// A failing visitor is logged and skipped so the remaining visitors are still informed
			// of the change.
			for (IModelChangeVisitor<Object> visitor : (Collection<IModelChangeVisitor<Object>>)_input)
			{
				try
				{
					re.accept(re._source, visitor);
				}
				catch (Throwable t)
				{
					Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t, re, visitor);
				}
			}
			return null;}
		});
	}
	

	protected boolean mdfNeedChangeLog()
	{
		return(repository.hasModelChangeVisitors());
	}

	@Override
	public AttributeKind mdfGetAttributeKind(String attributeName)
	{
		return(getInternalAttributeKind(attributeName));
	}
	
	
	/**
	 * Only the three named attributes are configuration attributes; every other name, including
	 * null, is treated as a version attribute.
	 */
	public static AttributeKind getInternalAttributeKind(String attributeName)
	{
		if ("nameUniquenessSuffix".equals(attributeName))
		{
			return(AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
		}
		else if ("globalWorkingDirectory".equals(attributeName))
		{
			return(AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
		}
		else if ("personalWorkingDirectory".equals(attributeName))
		{
			return(AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
		}		
		return(AttributeKindEnum.VERSION_ATTRIBUTE);
	}
	
	/**
	 * Morphs existing object to an instance of the given container. I.e.
	 * the uuid of the object will be adapted to the container uuid and the
	 * object will be bound to the container.
	 * @param attachTo
	 */
	protected void morphToInstanceIfNecessary(MDFObject attachTo)
	{
		// During an active time slice the work is delegated to the shadow artifact, so the real
		// object is never morphed directly.
		if (repository.isTimeSliceActive())
		{
			checkTimeSliceTransaction(true);
			if (!isShadowObject())
			{
				MDFObjectImpl shadow = getShadowArtifact((MDFObjectImpl)this, true);
				shadow.morphToInstanceIfNecessary(attachTo);
				return;
			}
		}
		
		// Objects that cannot be container roots, or have nothing to attach to, are left
		// unchanged.
		if ((attachTo == null) || (!mdfIsPossibleMDFContainerRoot()))
		{
			return;
		}
		
		if (!(attachTo.mdfGetMDFContainer() instanceof MContainerInstance))
		{
			if(mdfIsMDFContainerRoot())
			{
				return;
			}
			
			if (attachTo.mdfGetMDFContainer() instanceof MContainerType)
			{
				if (_mdfContainer instanceof MContainerInstance)
				{
					morphToVersionObjectWithDeterministicContext(attachTo);
				}
			}
			
			return;
		}
		
		// An object in a container type is turned into an instance of that type; an object already
		// in an instance, or in no container, becomes a new version object instead.
		if ((!(_mdfContainer instanceof MContainerInstance)) && (_mdfContainer != null))
		{
			// Object is part of a ContainerType. During the following the object and its container
			// members will be morphed to instances.
			
			if (_mdfContainer instanceof MContainerType)
			{
				morphToInstance(attachTo.mdfGetMDFContainer());
			}
		}
		else
		{
			if (mdfIsMDFContainerRoot())
			{
				return;
			}
			morphToVersionObjectWithDeterministicContext(attachTo);				
		}
	}
	 
	// Makes this object the root of a new container instance whose context uuid is derived from the old uuid.
	private void morphToVersionObjectWithDeterministicContext(MDFObject attachTo)
	{
		MContainer<?> previousContainer = _mdfContainer;
		String previousUUID = _uuid;
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		
		
		if (_mdfContainer != null)
		{
			// Removing the last contained element also unregisters the reused container, and
			// removing the last instance of its type unregisters the reusable type.
			_mdfContainer.mdfRemoveContainedElement(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
			
			if (_mdfContainer.mdfGetContained().isEmpty())
			{
				repository.removeReusedContainer((MContainerInstance)_mdfContainer);
				MContainerType containerType = _mdfContainer.mdfGetContainerType();
				if (containerType != null)
				{
					((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
					if (containerType.mdfGetInstances().isEmpty())
					{
						repository.removeReusableContainer(containerType);
					}
				}
			}
			_mdfContainer = null;
		}
		
		// The new context is an MD5 hash of the old context and object uuids, so morphing the same
		// object twice yields the same context uuid rather than a random one.
		String newContextUUID = UUIDUtility.createMD5HashUUID(composedUUID.getContextUUID() + "\\" + composedUUID.getObjectUUID());
		composedUUID.setContextUUID(newContextUUID);

		// The morphed object becomes the root of its own container instance, so its composed uuid
		// is marked as root regardless of its previous state.
		composedUUID.setRoot(true);	// always set root to true for attached objects

		// Object, revision and branch uuids are derived from the object this one gets attached to.
		String oldObjectUUID = composedUUID.getObjectUUID();
		if (attachTo != null)
		{
			
			String parentUUID;
			
			// The root of the previous container takes precedence over attachTo as the parent, so
			// objects moved out of one version object keep deriving their uuids from that object.
			if (previousContainer != null && previousContainer.mdfGetRoot() != null && ((MDFObject)previousContainer.mdfGetRoot()).getUUID() != null )
			{
				parentUUID = ((MDFObject)previousContainer.mdfGetRoot()).getUUID();
			}
			else
			{
				parentUUID = attachTo.getUUID();
			}
			
			// If the parent was itself morphed earlier in this operation, its new uuid is used; a
			// non-root result falls back to the immediate composite of attachTo, again mapped
			// through the morphed-uuid table when present.
			String newParentUUID = 	repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
			if (newParentUUID != null)
			{
				parentUUID = newParentUUID;
				if (!ComposedUUIDParser.parseComposedUUID(parentUUID).isRoot())
				{
					MDFObject composite = attachTo.refImmediateComposite();
					if (composite != null)
					{
						parentUUID = composite.getUUID();
						newParentUUID = 	repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
						if (newParentUUID != null)
						{
							parentUUID = newParentUUID;
						}
					}
				}
			}
			
			String parentObjectUUID = ComposedUUIDParser.extractObjectUUID(parentUUID);
			composedUUID.setObjectUUID(createNewObjectUUID(oldObjectUUID, parentObjectUUID));
			composedUUID.setRevision(ComposedUUIDParser.extractRevision(parentUUID));
			
			if (composedUUID.getBranchUUID() != null)
			{
				String branchName = repository.getBranchName(ComposedUUIDParser.extractBranchUUID(parentUUID));
				// A branch uuid equal to the parent object uuid marks the root branch; it is
				// replaced by the new object uuid so the new version object owns its own root
				// branch.
				if (composedUUID.getBranchUUID().equals(parentObjectUUID))	// root branch
				{
					composedUUID.setBranchUUID(composedUUID.getObjectUUID());
				}
				else
				{
					// Other branches get a deterministic uuid hashed from the old object uuid and
					// the parent branch uuid.
					composedUUID.setBranchUUID(UUIDUtility.createMD5HashUUID(oldObjectUUID + "\\" + ComposedUUIDParser.extractBranchUUID(parentUUID)));
				}
				// A missing branch name is registered as "-" so the new branch uuid always has a
				// name entry.
				if (branchName == null)
				{
					branchName = "-";
				}				
				repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
			}
		}		
		
		String typeUUID = getVersionId(composedUUID);
		MContainerType containerType =  mdfGetOutermostPackage().getReusableContainerByUUID(typeUUID);
		// No reusable container type exists yet for this version id, so a new type is registered
		// further down once the instance exists.
		boolean mdfRoot = containerType == null;
		handleMDFContainerCreation(repository, containerType, true, newContextUUID);
		
		// The first creation call may leave no container; the second call with different flags is
		// the fallback so the cast below has a container to work with.
		if (_mdfContainer == null)
		{
			handleMDFContainerCreation(repository, containerType, true, true);
		}
		
		MContainerInstanceImpl mdfContainerInstance = (MContainerInstanceImpl) _mdfContainer;
		mdfContainerInstance.mdfSetRoot(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
		
		if (attachTo != null)
		{
			// The child list is copied because child containers are moved to the new instance
			// while iterating, which would otherwise modify the collection being traversed.
			for (Iterator it = new HashSet(attachTo.mdfGetMDFContainer().mdfGetChildContainer()).iterator(); it.hasNext();)
			{
				final MContainerInstanceImpl child = (MContainerInstanceImpl) it.next();					
				// Only child containers whose root lies below this object move under the new
				// instance; the others stay with attachTo.
				if ((child.mdfGetRoot() != null) && (MDFObjectUtil.isParent(this,child.mdfGetRoot())))
				{
					attachTo.mdfGetMDFContainer().mdfRemoveChildContainer(child);
					child.mdfSetParentContainer(mdfContainerInstance);
				}
			}

			mdfContainerInstance.mdfSetParentContainer(attachTo.mdfGetMDFContainer());
		}
		
		mdfContainerInstance.setUUID(composedUUID.getContextUUID());
		mdfContainerInstance.mdfSetRootType(mdfGetInterfaceClass().<MDFObject>asSubclass(MDFObject.class));
		
		if (mdfRoot)
		{
			final MContainerType newType = mdfContainerInstance.mdfGetContainerType();
			newType.setUUID(typeUUID);
			newType.mdfSetRevision(composedUUID.getRevision());
			newType.mdfSetBranch(composedUUID.getBranchUUID());
			mdfGetOutermostPackage().addReusableContainer(newType);
		}
		// The container must be assigned before related objects are updated, since that update
		// reads it and receives the previous container for comparison.
		_mdfContainer = mdfContainerInstance;
		updateMDFContainerOfRelatedObjects(previousContainer);
		
		// The mapping from new to old uuid is recorded before the uuid is changed, so later morphs
		// of children can find their already-morphed parent.
		repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), previousUUID);		
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
	}

	public static String createNewObjectUUID(String contextUUID,String artUuid)
	{
		return(
				UUIDUtility.createMD5HashUUID(contextUUID + "\\" + artUuid)
				);
	}
	
	/**
	 * Morphs an existing object to an instance of the given container. I.e.
	 * the uuid of the object will be adapted to the container uuid and the
	 * object will be bound to the container
	 */
	@Deprecated
	public void morphToInstance()
	{
		morphToInstance(null);
	}
	
	public void morphToInstance(MContainer<?> attachTo)
	{
		// Without reusable container support nothing is morphed; the code below assumes the
		// current container is a container type.
		if(!mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return;
		}
		MContainerType containerType = (MContainerType)mdfGetMDFContainer();
		if (mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
		}
		// The contents and root are captured before the type is emptied, since they are rebound to
		// the new instance afterwards.
		MDFObject instancesContained[] = containerType.mdfGetContained().toArray(new MDFObject[0]);
		MDFObject root = containerType.mdfGetRoot();
		containerType.mdfRemoveAllContainedElement();
		MContainerInstance container = containerType.mdfNewInstance();
		container.mdfSetParentContainer(attachTo);
		container.setUUID(UUIDFactory.createUUID());
		mdfGetOutermostPackage().addReusedContainer(container);
		if (root != null)
		{
			root.mdfSetMDFContainer(null);
			// Objects that already have a uuid are rebound through their new composed uuid;
			// objects without one are attached to the container directly.
			if (root.getUUID() != null)
			{
				String oldObjUUID = ComposedUUIDParser.extractObjectUUID(root.getUUID());
				((MDFObjectImpl)root).mdfInternalSetUUID(MDFObjectUtil.composeUUID(container, true, oldObjUUID));
			}
			else
			{
				root.mdfSetMDFContainer(container);
				container.mdfSetRoot(root);
				container.mdfAddContainedElement(root);
			}
		}
		for (MDFObject obj: instancesContained)
		{
			if (obj != root)
			{
				obj.mdfSetMDFContainer(null);
				if (obj.getUUID() != null)
				{
					String oldObjUUID = ComposedUUIDParser.extractObjectUUID(obj.getUUID());
					((MDFObjectImpl)obj).mdfInternalSetUUID(MDFObjectUtil.composeUUID(container, false, oldObjUUID));
				}
				else
				{
					obj.mdfSetMDFContainer(container);
				}
			}
		}
		for (Iterator it = new HashSet(containerType.mdfGetChildContainer()).iterator(); it.hasNext();)
		{
			MContainer<?> tmp = (MContainer)it.next();
			containerType.mdfRemoveChildContainer(tmp);
			container.mdfAddChildContainer(tmp);
		}
		
		// The container contents have to be morphed.
		for (MDFObject obj: _mdfContainer.mdfGetContained())
		{
			((MDFObjectImpl)obj).mdfMorphRelatedObjectToInstance();
		}
	}
	
	protected void mdfMorphRelatedObjectToInstance()
	{
	}
	
	public MDFObject mdfPrepareForReusage(MContainer<?> attachTo, MDFObject root)
	{
		ComposedUUID initialUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());

		if ((root != null) && (mdfGetMDFContainer() instanceof MContainerType))
		{
			if (root.mdfGetMDFContainer() instanceof MContainerInstance)
			{
				morphToInstance(attachTo);
			}
		}
		
		ComposedUUID finalUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		// An XMI id switch happens only for objects that had a context uuid and whose root flag
		// changed through the morph.
		if (initialUUID.getContextUUID() != null)
		{
			if (initialUUID.isRoot() != finalUUID.isRoot())
			{
				if (!(repository.isExtendedMoveDisabled()))
				{
					String xmiIdE = repository.generateXmiId();
					Log.printInfoText("Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}", mdfGetXMIID(), xmiIdE, _uuid, ((MDFClassImpl) refGetClass()).mdfGetMofName());
					mdfInternalSetXmiId(xmiIdE);
					this.setLockStatus(false);
					this.setNewestRevisionStatus(true);
				}
			}
		}
		
		
		return(this);
	}

	

	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID, boolean morphRootContainer, boolean applyToAllReuses)
	{
		mdfMorphToRevisionBranch(incrementor, branchUUID, morphRootContainer, applyToAllReuses, MDFMorphPurposeEnum.UNKNOW);
	}
	
	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID, boolean morphRootContainer, boolean applyToAllReuses,MDFMorphPurposeEnum morphPurposeEnum)	
	{
		if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()){
			switch (morphPurposeEnum){
			case CHECK_IN_WORKING_OBJECT:
				// A new object being checked in needs no lock entries; otherwise processing falls
				// through to record missing locks for all reuses.
				if(refIsNewObject()){
					break;
				}
			case UNLOCK_ALWAYS_AS_ELEPHANT_FOOT:
				for(MContainerInstance instance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()){
					for(MDFObject object : instance.mdfGetContained()){
						checkTypeOfRelations(object);
						if(!((MDFObjectImpl) object).refIsLockedOrNewIgnoringRepositoryReadOnly()){
							repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(object), ModifiableState.LOCKED);;
						}
					}
				}
				break;
			}
		}else{
			for (MContainerInstance ci : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances())
			{
				// every reuse root has to be locked or new, otherwise the morph is rejected
				MDFObject root = ci.mdfGetRoot();
				if (root != null)
				{
					MDFObjectImpl object = (MDFObjectImpl) root;
					if (object.refIsLockedOrNewIgnoringRepositoryReadOnly() == false)
					{
						throw new GIllegalModelAccessException("unable to morph unmodifiable object to revision/branch", this);
					}
				}
			}
		}

		// Morphing to a revision or branch is only allowed on the root of its container; any other
		// object throws UnsupportedOperationException.
		if ((mdfGetMDFContainer() != null) && (mdfGetMDFContainer().mdfGetRoot() == this))
		{
			// An instance without a type gets a substitute type whose uuid has no context and a
			// local reuse sequence of -1.
			if (mdfGetMDFContainer().mdfGetContainerType() == null)
			{
				Log.warning("Unexpected null-containertype for object {0} of type {1}. Adding a dummy container-type.", this.getUUID(), this.mdfGetInterfaceClass().getCanonicalName());
				MContainerType type = ((MContainerInstance)mdfGetMDFContainer()).mdfCreateContainerType();
				ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
				composedUUID.setContextUUID(null);
				composedUUID.setLocalReuseSequence(-1);
				type.mdfSetRevision(composedUUID.getRevision());
				type.mdfSetBranch(composedUUID.getBranchUUID());
				type.setUUID(composedUUID.toString());
			}
			// The revision is incremented from the container type's current revision; a null
			// incrementor keeps the revision unchanged.
			boolean childsToo = mdfGetMDFContainer().mdfMorphToRevisionBranch(
					incrementor == null ? null : incrementor.incrementRevision(mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision()),
					branchUUID, 
					morphRootContainer
					);
			// When the container reports that children need no morph, reused instances are left
			// untouched.
			if (!childsToo)
			{
				return;
			}
			
			if (applyToAllReuses)
			{
				internalMorphReusedToRevisionBranch(incrementor, branchUUID);
				
				if (morphRootContainer)
				{
					for (MContainerInstance instance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances())
					{
						// The own instance is skipped because it was already morphed above.
						if (instance != _mdfContainer)
						{
							MDFObjectImpl root = (MDFObjectImpl) instance.mdfGetRoot();
							if (root != null)
							{
								((MDFObjectImpl)root).internalMorphReusedToRevisionBranch(incrementor, branchUUID);
							}
							else
							{
								Log.warning("Found illegal container instance without root while morphing artifact {0} to revision/branch", this.getUUID());	
							}
						}
					}
				}
			}
		}
		else
		{
			String reason = null;
			if (mdfGetMDFContainer() == null)
			{
				reason = "Container is null";
			}
			else if (mdfGetMDFContainer().mdfGetRoot() != this)
			{
				reason = "Object is no version object";
			}
			throw new UnsupportedOperationException(
				MessageFormat.format("Morph to revision/branch is not supported on object {2} with uuid {0} because {1}", getUUID(), reason, this.mdfGetInterfaceClass().getCanonicalName())
			);
		}
	}


	protected void internalMorphReusedToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID)
	{
		// Subclasses that support revision/branch morphing of reuses must override this; the base
		// always rejects it.
		throw new UnsupportedOperationException("morph to revision/branch it not supported on this object");
	}
	
	/**
	 * If this is a 'root container object' used by the reuse algorithmm then the uuid of the artefact is updated
	 * to reflect the composed uuid of the container (context uuid)\(object-id). If it is not a
	 * 'container-root' object then the uuid of the object is kept.
	 */
	public void mdfUpdateUUIDForContainer()
	{
		mdfUpdateUUIDForContainer(false);
	}

	public void mdfUpdateUUIDForContainer(boolean mapToContainerType)
	{
		if (repository.isTimeSliceActive() && (!isShadowObject()))
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact((MDFObjectImpl)this, true);
			shadow.mdfUpdateUUIDForContainer(mapToContainerType);
			return;
		}

		// An object without a uuid has nothing to recompose.
		if((_uuid == null) ){
			return;
		}
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		String objectUUID = composedUUID.getObjectUUID();
		
		if (mapToContainerType)
		{
			// With mapToContainerType, a root object takes the object uuid of its container type
			// so all reuses share it.
			if (composedUUID.isRoot())
			{
				objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
			}
		}
		
		mdfInternalSetUUID(MDFObjectUtil.composeUUID(_mdfContainer, composedUUID.isRoot(), objectUUID), false);		
	}

	
	/**
	 * Internal API for deleting this artifact, or all its reuses if it is a container root.
	 */
	private void internalMDFDeleteAll()
	{
		checkExists();
		try
		{
			operationStarted();
			// determine if we have to do a special 'reusage' delete
			// or a normal delete.
			if ((!mdfGetOutermostPackage().hasReusableContainerSupport()) || (!mdfIsMDFContainerRoot()))
			{
				mdfDeleteInContext();
			}
			else
			{
				internalMDFDeleteContainerRootAllReusages();
			}
			
		}
		finally
		{
			operationFinished();
		}
	}
	
	/**
	 * Internal API to delete all reuses of a 'container root object' which are not yet removed.
	 */
	private void internalMDFDeleteContainerRootAllReusages()
	{
		// Reuses that are already removed are skipped so none is deleted twice.
		MDFObjectUtil.getReUsesOfObject(this)
			.stream()
				.filter(obj -> !obj.refIsRemoved()).forEach(MDFObject::mdfDeleteInContext);
	}
	
}
