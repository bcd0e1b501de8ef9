/*
 * Implements a container instance that points to its container type and carries a local reuse
 * sequence. While a time slice is active, each accessor of a non-shadow instance checks the
 * time-slice transaction and delegates to the shadow artifact: reads pass false and use the shadow
 * only if it exists, and writes pass true. Morphing to another revision and branch either moves
 * the whole type or moves this instance to another type, then refreshes the UUIDs of the contained
 * objects. commit copies the two fields of this class from a shadow after the superclass commit.
 */
package vellavex.core.mm.container;

import vellavex.utilities.ObjectUtils;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * A reuse of a container type: the container of one context, with its container type and its
 * local reuse sequence. While a time slice is active, a non-shadow instance forwards reads and
 * writes to its shadow artifact like {@link MContainerImpl} does.
 */
public class MContainerInstanceImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements
		MContainerInstance<T_RootType>
{
	/**
	 * Assigned in this class only by mdfSetContainerType and commit; it is null until one of them
	 * runs.
	 */
	private MContainerType<T_RootType> containerType;

	/**
	 * Is 0 after the short constructor; it is set by the long constructor,
	 * mdfSetLocalReuseSequence and commit.
	 */
	private int localReuseSequence;

	public MContainerInstanceImpl(Class<T_RootType> rootType, MDFOutermostPackage outermostPackage)
	{
		super(rootType, outermostPackage);
	}

	public MContainerInstanceImpl(Class<T_RootType> rootType, MDFOutermostPackage outermostPackage, String uuid,
			int localReuseSequence)
	{
		super(rootType, outermostPackage);
		_uuid = uuid;
		this.localReuseSequence = localReuseSequence;
	}

	@Override
	public MContainerType<T_RootType> mdfGetContainerType()
	{
		// The read lock is taken before the shadow lookup and released before delegating, so the
		// call on the shadow handles its own locking.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.mdfGetContainerType();
			}
		}
		// Without a shadow, the local field is read, and the finally releases the lock taken above
		// under the same condition. The early return does not pass through this finally.
		try
		{
			return containerType;
		}
		finally
		{
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
				releaseTimeSliceReadLock();
		}
	}

	/**
	 * Only sets the reference; the type's set of instances is kept by the type.
	 */
	@SuppressWarnings("unchecked")
	public void mdfSetContainerType(MContainerType<?> newContainerType)
	{
		// The shadow is fetched with true, so a write always lands on a shadow artifact rather
		// than on this object.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(true);
			_outermostPackage.getShadowArtifact(this, true).mdfSetContainerType(newContainerType);
			return;
		}
		containerType = (MContainerType<T_RootType>) newContainerType;
	}

	@Override
	public int mdfGetLocalReuseSequence()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.mdfGetLocalReuseSequence();
			}
		}
		try
		{
			return localReuseSequence;
		}
		finally
		{
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
				releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetLocalReuseSequence(int newLocalReuseSequence)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(true);
			_outermostPackage.getShadowArtifact(this, true).mdfSetLocalReuseSequence(newLocalReuseSequence);
			return;
		}
		localReuseSequence = newLocalReuseSequence;
	}

	@Override
	public MContainerType<T_RootType> mdfCreateContainerType()
	{
		// The new type copies the root type, package and name of this instance, and registers this
		// instance as one of its instances.
		MContainerTypeImpl<T_RootType> type = new MContainerTypeImpl<T_RootType>(mdfGetRootType(), mdfGetOutermostPackage());
		type.mdfSetName(mdfGetName());
		type.mdfAddInstance(this);
		return type;
	}

	/**
	 * With keepSynchronizationTarget the container type is moved with all its instances; otherwise
	 * this instance alone moves to the type of the revision and branch, which is created if the
	 * package has none.
	 */
	@Override
	public boolean mdfMorphToRevisionBranch(String revision, String branchName, boolean keepSynchronizationTarget)
	{
		MContainerType<T_RootType> type = mdfGetContainerType();
		// If the type already has the requested revision and branch, nothing changes and the
		// method returns false.
		if (ObjectUtils.equalsSafely(type.mdfGetRevision(), revision)
				&& ObjectUtils.equalsSafely(type.mdfGetBranch(), branchName))
		{
			return false;
		}
		if (keepSynchronizationTarget)
		{
			return type.mdfMorphToRevisionBranch(revision, branchName, true);
		}
		MContainerType<T_RootType> newType = type.mdfCreateNewRevisionBranch(revision, branchName);
		// If the package already holds a reusable container with the new type's UUID, the freshly
		// created type is dropped and this instance joins the existing one instead.
		MContainerType<?> existingType = mdfGetOutermostPackage().getReusableContainerByUUID(newType.getUUID());
		if (existingType != null && existingType != newType)
		{
			mdfGetOutermostPackage().removeReusableContainer(newType);
			newType = existingType.castTo(mdfGetRootType());
		}
		((MContainerTypeImpl<T_RootType>) type).mdfRemoveInstance(this);
		newType.mdfAddInstance(this);
		// Once the instance has moved from the old type to the new one, each contained object
		// refreshes its UUID for the changed container.
		for (MDFObject o : mdfGetContained())
		{
			((MDFObjectImpl) o).mdfUpdateUUIDForContainer();
		}
		return true;
	}

	@Override
	public void mdfInternalRemoveContainer()
	{
		// Removal during a time slice is done on the shadow artifact, which is created if needed.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(true);
			((MContainerImpl<T_RootType>) _outermostPackage.getShadowArtifact(this, true)).mdfInternalRemoveContainer();
			return;
		}
		// The children are walked over an array copy, so removing each child cannot disturb the
		// iteration.
		mdfSetParentContainer(null);
		for (MContainer<?> child : mdfGetChildContainer().toArray(new MContainer[] {}))
		{
			mdfRemoveChildContainer(child);
		}
		// A null type is skipped. Both the type and the package are handed the time-slice
		// reference object rather than a shadow.
		MContainerType<T_RootType> type = mdfGetContainerType();
		if (type != null)
		{
			((MContainerTypeImpl<T_RootType>) type).mdfRemoveInstance(getReferenceObjectForTimeSlice(this));
		}
		mdfGetOutermostPackage().removeReusedContainer(getReferenceObjectForTimeSlice(this));
	}

	@Override
	public void commit(IShadowableObject shadow)
	{
		// After the superclass commit, the type and reuse sequence of the shadow are copied into
		// this object.
		super.commit(shadow);
		MContainerInstanceImpl<?> shadowInstance = (MContainerInstanceImpl<?>) shadow;
		containerType = (MContainerType<T_RootType>) shadowInstance.containerType;
		localReuseSequence = shadowInstance.localReuseSequence;
	}
}
