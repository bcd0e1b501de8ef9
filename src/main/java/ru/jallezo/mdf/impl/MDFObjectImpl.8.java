package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

	// Shared zero-length argument so the no-argument needContainerSync() call does not allocate an
	// array each time.
	private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;

	// Walks the contained children of the original recursively and gives each child's clone the
	// relations that point at type objects, as reported by MDFObjectUtil for the clone target.
	// Every non-root child must have an entry in elementsToClone, because its clone is
	// dereferenced right away.
	private void handleTypeOfRelationsForCloneChilds(final MDFObject original, final Map<MDFObjectImpl, MDFObjectImpl> elementsToClone, final MDFObject clone) {
		// First collect the children to handle
		Set<MDFObject> elements = original.mdfGetElementContents();
		for (MDFObject element : elements) {
			// elements that are roots of their own container are skipped
			if (element.mdfIsMDFContainerRoot()) {
				// Children that are their own container roots are also not descended into, so
				// their subtrees are left untouched.
				continue;
			}
			MDFObjectImpl currentClone = elementsToClone.get(element);
			// Ids are swapped before the relations are copied, so the child's clone already
			// carries the original UUID and XMI id when it receives them.
			switchXMIIDAndUUIDWithClone(element, currentClone, clone);
			Map<String, Set<MDFObject>> roleNamesWithInstancesOfObjectTypes = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(element, clone);
			for (Map.Entry<String, Set<MDFObject>> entry : roleNamesWithInstancesOfObjectTypes.entrySet()) {
				Class<?> typeToSet = element.mdfGetFeatureType(entry.getKey());
				// Multi-valued features get every value added at most once. Values already in the
				// clone's collection are kept, so running this twice adds no duplicates.
				if (Collection.class.isAssignableFrom(typeToSet)) {
					Collection<MDFObject> add = (Collection<MDFObject>) currentClone.mdfGetValue(entry.getKey());
					for (MDFObject valueOfEntry : entry.getValue()) {
						if (!add.contains(valueOfEntry)) {
							add.add(valueOfEntry);
						}
					}
				} else {
					// For a single-valued feature each value overwrites the previous one, so only
					// the last value in the set's iteration order remains.
					for (MDFObject valueOfEntry : entry.getValue()) {
						currentClone.mdfSetValue(entry.getKey(), valueOfEntry);
					}
				}
			}
			// Recurses with the same target clone, so the relations found at every depth are
			// resolved against the top-level clone.
			handleTypeOfRelationsForCloneChilds(element, elementsToClone, clone);
		}
	}

	// Moves the identity of the original onto its clone: the clone takes the original's UUID, XMI
	// id and checkout flags, and the original gets a fresh UUID and XMI id and is marked checked
	// out. Both arguments must be MDFObjectImpl instances.
	private void switchXMIIDAndUUIDWithClone(final MDFObject original, final MDFObject clone, final MDFObject target) {
		//swap UUID and XMIID
		((MDFObjectImpl) original).setLockStatus(false);
		// Both ids are read before any setter runs. Reading them after the original's new UUID and
		// XMI id are assigned would hand the clone the fresh values.
		String originalUUID = original.getUUID();
		String originalXMIID = original.getXMIID();
		((MDFObjectImpl) clone).setCheckoutStatus(((MDFObjectImpl) original).isCheckedout());
		((MDFObjectImpl) clone).setDBCheckoutStatus(((MDFObjectImpl) original).isCheckedoutInDatabase());
		((MDFObjectImpl) original).setCheckoutStatus(true);
		// the original gets a new UUID composed from the target's reusage UUID, revision and branch
		((MDFObjectImpl) original).mdfInternalSetUUID(ComposedUUIDParser.composeUUID(target.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), target.mdfGetRevision(), target.mdfGetBranch(), -1));
		((MDFObjectImpl) clone).mdfInternalSetUUID(originalUUID);
		((MDFObjectImpl) original).mdfInternalSetXmiId(repository.generateXmiId());
		((MDFObjectImpl) clone).mdfInternalSetXmiId(originalXMIID);
		// The clone's container is registered as reused only once. A repeat call for another child
		// in the same container finds it by UUID and skips the add.
		if (repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null) {
			repository.addReusedContainer((MContainerInstance) clone.mdfGetMDFContainer());
		}
		// record the clone as tree locked
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// Only done when the repository ignores check-in state and locks and is writeable.
			repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(clone), ModifiableState.TREE_LOCKED);
		}
	}

	/**
	 * Tells whether synchronization an MDF business model instance should be relayed down to the MContainer instances
	 * associated with this object and its attached objects, if any.
	 * <p>
	 * If {@link MContainerType#synchronizationDisabled} is <code>true</code> for the container type associated with this
	 * instance, then synchronization into the {@link MContainerImpl} instance associated with this instance is also disabled.
	 * </p>
	 * <p>
	 * See {@link #needContainerSync(MDFObject...)}.
	 * </p>
	 */
	protected boolean needContainerSync() {
		return needContainerSync(EMPTY_MDFOBJECT_ARRAY);
	}
	
	// Decides whether a change to this object should be forwarded to its MContainer. Two
	// conditions must both hold. First, this object's container and its container type must both
	// have synchronization enabled; when there is no container, a non-empty attached list is
	// enough. Second, with no attached objects the second condition holds by default; otherwise at
	// least one non-null attached object must itself need a sync. For example, with no container
	// and attached objects (a, null), the result equals a.needContainerSync(). With a synced
	// container and no attached objects, the result is true.
	protected boolean needContainerSync(MDFObject... attachedMdfObjects) {
		MContainer container = this.mdfGetMDFContainer();
		boolean preCheck = false;
		boolean attachedMdfObjCheck = false;
		if(container == null) {
			// without a container, only a call with attached objects may still need a sync
			preCheck = (attachedMdfObjects.length > 0); 
		}
		if(attachedMdfObjects.length > 0) {
			attachedMdfObjCheck = false;
		} else {
			attachedMdfObjCheck = true;
		}
		// A disabled container stops the check before its type is consulted. An enabled container
		// with a null type leaves preCheck as it was.
		if(container != null && !((MContainerImpl) container).synchronizationDisabled()) {
			MContainerType containerType = container.mdfGetContainerType();
			if(containerType != null && !((MContainerImpl) containerType).synchronizationDisabled()) {
				preCheck = true;
			}
		}

		for (MDFObject mdfObj : attachedMdfObjects) {
			// Null entries in the attached list are ignored. Each non-null entry is checked with
			// the no-argument variant, so its own attached objects are not considered.
			if ((null != mdfObj) && ((MDFObjectImpl) mdfObj).needContainerSync()) {
				attachedMdfObjCheck = true;
			}
		}
		if (preCheck && attachedMdfObjCheck) {
			return true;
		}
		return false;
	}

	// Forwards a deletion to the given container and type. The uuid and xmiid are passed in
	// separately from obj, so they can describe the object as it was before deletion.
	protected static void syncDelete(MDFObject obj, MContainer<?> container, MContainerType<?> containerType, String uuid, String xmiid) {
		final MDFDeleteChange delChange = new MDFDeleteChange<MContainer<?>>();
		delChange._source = getReferenceObjectForTimeSlice(obj);
		delChange._uuid = uuid;
		delChange._xmiid = xmiid;

		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						// Every container sync in this class is applied with authority management
						// disabled on the object's outermost package.
						delChange.accept(container, (MContainerTypeImpl) containerType);
					}});
	}

	// Delegates with position -1, the value used throughout this class for changes that are not
	// tied to an index.
	protected static void syncRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue) {
		syncRelationRemoveAt(source, srcRole, dstRole, copyOfOldValue, -1);
	}

	// Both source and copyOfOldValue must be non-null, because their UUIDs are read directly.
	protected static void syncRelationRemoveAt(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = copyOfOldValue;
		syncChange._oldOppositeUUID = copyOfOldValue.getUUID();
		syncChange._newOpposite = null;
		syncChange._newOppositeUUID = null;
		syncChange._position = position;
		// When the source has no container, the mirrored change has already been applied to the
		// opposite side. The change is then not applied to the source, which has no container to
		// receive it.
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationInsertAt(final MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = null;
		syncChange._oldOppositeUUID = null;
		// newValue must be non-null here. Only syncRelationSet accepts null old or new values.
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = position;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationSetAt(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, MDFObject newValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = getReferenceObjectForTimeSlice(copyOfOldValue);
		syncChange._oldOppositeUUID = copyOfOldValue.getUUID();
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = position;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationAdd(final MDFObject source, final String srcRole, final String dstRole, final MDFObject newValue) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = null;
		syncChange._oldOppositeUUID = null;
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = -1;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	/**
	 * @param source The source object holding the relation change
	 * @param srcRole The role name
	 * @param dstRole The inverse role name of that association (maybe <code>null</code>)
	 * @param copyOfOldValue An equivalent object of the old value before the change occurred (maybe <code>null</code>)
	 * @param copyOfNewValue An equivalent object of the new value after the change (maybe <code>null</code>)
	 */
	protected static void syncRelationSet(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, MDFObject copyOfNewValue) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = getReferenceObjectForTimeSlice(copyOfOldValue);
		syncChange._oldOppositeUUID = copyOfOldValue == null ? null : copyOfOldValue.getUUID();
		syncChange._newOpposite = getReferenceObjectForTimeSlice(copyOfNewValue);
		syncChange._newOppositeUUID = copyOfNewValue == null ? null : copyOfNewValue.getUUID();
		syncChange._position = -1;
		if(!needToSwitchToNonNullContainerSource(syncChange)) {
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(),  (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
			
		}
	}

	// Returns true exactly when the change's source has no container, and in that case applies the
	// change from the other side. Each opposite that does have a container receives a relation
	// change with source and opposite swapped and with the role names exchanged. The old opposite
	// receives a removal of the source, and the new opposite receives an addition of it. Both use
	// position -1, so any index in the original change is dropped. These mirrored changes are
	// applied directly, outside the authority-management wrapper. When the source has a container,
	// nothing is applied here and false is returned.
	private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> syncChangeRC) {
		boolean switchContainers = false;
		// This looks at the container of the time-slice reference object, not necessarily the
		// object originally passed by the caller.
		if (syncChangeRC._source.mdfGetMDFContainer() == null) {
			//the source has no container: apply the mirrored change on the opposite objects that have one
			MDFObject nullSource = syncChangeRC._source;
			String nullSourceUUID = syncChangeRC._uuid;
			String nullSrcRole = syncChangeRC._sourceRoleName;
			String nullDstRole = syncChangeRC._oppositeRoleName;
			MDFObject nullOldOpposite = syncChangeRC._oldOpposite;
			String nullOldOppositeUUID = syncChangeRC._oldOppositeUUID;
			MDFObject nullNewOpposite = syncChangeRC._newOpposite;
			String nullNewOppositeUUID = syncChangeRC._newOppositeUUID;
			if (syncChangeRC._oldOpposite != null && syncChangeRC._oldOpposite.mdfGetMDFContainer() != null) {
				final MDFRelationChange<MContainer<?>> createLoop = new MDFRelationChange<MContainer<?>>();
				createLoop._source = nullOldOpposite;
				createLoop._uuid = nullOldOppositeUUID;
				createLoop._sourceRoleName = nullDstRole;
				createLoop._oppositeRoleName = nullSrcRole;
				createLoop._oldOpposite = nullSource;
				createLoop._oldOppositeUUID = nullSourceUUID;
				createLoop._position = -1;
				createLoop.accept(nullOldOpposite.mdfGetMDFContainer(), (MContainerTypeImpl) nullOldOpposite.mdfGetMDFContainer().mdfGetContainerType());
			}
			if (syncChangeRC._newOpposite != null && syncChangeRC._newOpposite.mdfGetMDFContainer() != null) {
				final MDFRelationChange<MContainer<?>> createLoop = new MDFRelationChange<MContainer<?>>();
				createLoop._source = nullNewOpposite;
				createLoop._uuid = nullNewOppositeUUID;
				createLoop._sourceRoleName = nullDstRole;
				createLoop._oppositeRoleName = nullSrcRole;
				createLoop._newOpposite = nullSource;
				createLoop._newOppositeUUID = nullSourceUUID;
				createLoop._position = -1;
				createLoop.accept(nullNewOpposite.mdfGetMDFContainer(), (MContainerTypeImpl) nullNewOpposite.mdfGetMDFContainer().mdfGetContainerType());
			}

			switchContainers = true;
		}
		return switchContainers;
	}

	@SuppressWarnings("rawtypes")
	protected static void syncAttributeChange(final MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue) {
		// No position is set here, so the change carries the field's default value rather than -1.
		final MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public void run() {
						// The object must have a container when this runs. Unlike relation syncs,
						// attribute syncs have no fallback for container-less objects.
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	protected static void syncAttributeAdd(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object newValue) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = newValue;
		attributeChange._position = -1;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	protected static void syncAttributeRemoveAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object value, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._oldValue = value;
		attributeChange._attributeKind = kind;
		attributeChange._newValue = null;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	// The value passed in is recorded as the removed (old) value, despite the parameter name. It
	// is delegated with position -1.
	protected static void syncAttributeRemove(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object newValue) {
		syncAttributeRemoveAt(obj, name, kind, newValue, -1);
	}

	protected static void syncAttributeInsertAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object value, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = value;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}
	
	protected static void syncAttributeSetAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	// Change-log methods only record the change with the registered delta models. Unlike the sync
	// methods, they never apply it to a container.
	protected static void mdfChangeLogCreateChange(MDFObject obj, String uuid, String xmiid) {
		MDFCreateChange createChange = new MDFCreateChange<MContainer<?>>();
		createChange._source = getReferenceObjectForTimeSlice(obj);
		createChange._uuid = uuid;
		createChange._xmiid = xmiid;
		mdfChangeLogToRegisteredDeltaModels(createChange);
	}
	
	protected static void mdfChangeLogDeleteChange(MDFObject srcObj, String uuid, String xmiid) {
		MDFDeleteChange delChange = new MDFDeleteChange<MContainer<?>>();
		delChange._source = getReferenceObjectForTimeSlice(srcObj);
		delChange._uuid = uuid;
		delChange._xmiid = xmiid;
		mdfChangeLogToRegisteredDeltaModels(delChange);
	}
	
	/**
	 * @param isIntermediate
	 *        <code>true</code> if this change is marked as intermediate
	 */
	protected static void mdfChangeLogRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject newValue, boolean isIntermediate) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, -1, isIntermediate);
	}

	protected static void mdfChangeLogRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject newValue) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, -1);
	}

	// Building the change is left to ModelChangeBuilder, whereas the set and add variants fill the
	// fields here.
	protected static void mdfChangeLogRelationRemoveAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position, boolean isIntermediate) {
		mdfChangeLogToRegisteredDeltaModels(ModelChangeBuilder.buildRelationChangeRemoveAt(source, srcRole, dstRole, newValue, position, isIntermediate));
	}

	protected static void mdfChangeLogRelationRemoveAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, position, false);
	}

	protected static void mdfChangeLogRelationInsertAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position, boolean isIntermediate) {
		mdfChangeLogToRegisteredDeltaModels(ModelChangeBuilder.buildRelationChangeInsertAt(source, srcRole, dstRole, newValue, position, isIntermediate));
	}

	protected static void mdfChangeLogRelationInsertAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		mdfChangeLogRelationInsertAt(source, srcRole, dstRole, newValue, position, false);
	}

	/**
	 * @param source The source object holding the relation change
	 * @param srcRole The name of the role
	 * @param dstRole The inverse role name of that association
	 * @param oldValue An equivalent object of the old value before the change occurred
	 * @param newValue An equivalent object of the new value after the change
	 */
	protected static void mdfChangeLogRelationSetAt(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue,
		int position, boolean isIntermediate) {
		// oldValue and newValue must be non-null, because their UUIDs are read directly.
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
		relChange._oldOppositeUUID = oldValue.getUUID();
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue.getUUID();
		relChange._position = position;
		relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationSetAt(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue,
		int position) {
		mdfChangeLogRelationSetAt(source, srcRole, dstRole, oldValue, newValue, position, false);
	}

	protected static void mdfChangeLogRelationAdd(MDFObject source, String srcRole, String dstRole, MDFObject newValue, boolean isIntermediate) {
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = null;
		relChange._oldOppositeUUID = null;
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue.getUUID();
		relChange._position = -1;
		// The intermediate flag is written only when it is true. A false argument leaves the field
		// at the value the new change object already holds.
		if (isIntermediate)
			relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationAdd(MDFObject source, String srcRole, String dstRole, MDFObject newValue) {
		mdfChangeLogRelationAdd(source, srcRole, dstRole, newValue, false);
	}

	/**
	 * The old object and the new object could be <code>null</code>.
	 * 
	 * @param source The source object holding the relation change
	 * @param srcRole The name of the role
	 * @param dstRole The inverse role name of that association
	 * @param oldValue An equivalent object of the old value before the change occurred (maybe <code>null</code>)
	 * @param newValue An equivalent object of the new value after the change (maybe <code>null</code>)
	 * @param isIntermediate
	 *        <code>true</code> if this change is marked as intermediate
	 */
	protected static void mdfChangeLogRelationSet(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue, boolean isIntermediate) {
		// Both values may be null. Only the UUIDs are guarded here, and the reference lookup
		// receives null as it is.
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
		relChange._oldOppositeUUID = oldValue == null ? null : oldValue.getUUID();
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue == null ? null : newValue.getUUID();
		relChange._position = -1;
		if (isIntermediate)
			relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationSet(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue) {
		mdfChangeLogRelationSet(source, srcRole, dstRole, oldValue, newValue, false);
	}

	protected static void mdfChangeLogAttributeChange(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue) {
		MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(attributeChange);
	}

	// Marked with position -1 as an unpositioned append, in line with mdfChangeLogRelationAdd.
	protected static void mdfChangeLogAttributeAdd(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object newValue) {
		MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = newValue;
		attributeChange._position = -1;
		mdfChangeLogToRegisteredDeltaModels(attributeChange);
	}
}
