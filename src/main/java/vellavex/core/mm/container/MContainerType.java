package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl.CloneEnvironment;

/**
 * Reusable container in one revision and branch; its instances are the reuses of it.
 *
 * @param <T_RootType> type of the root element
 */
public interface MContainerType<T_RootType extends MDFObject> extends MContainer<T_RootType>
{
	/**
	 * Narrowed so that a cast or clone of a container type is still a container type, with its
	 * branch, revision and instance methods, without a downcast.
	 */
	@Override
	<T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(Class<T_DestinationRootType> rootType);

	@Override
	MContainerType<T_RootType> clone();

	String mdfGetBranch();

	void mdfSetBranch(String newValue);

	String mdfGetRevision();

	void mdfSetRevision(String newValue);

	/**
	 * @return the object UUID part of the container's UUID
	 */
	String mdfGetObjectUUID();

	/**
	 * Typed with this type's root type; mdfAddInstance accepts an instance of any root type.
	 */
	Collection<MContainerInstance<T_RootType>> mdfGetInstances();

	/**
	 * Makes the instance one of this type, with this type's root type and name.
	 */
	boolean mdfAddInstance(MContainerInstance<?> containerInstance);

	/**
	 * @return a new instance of this type
	 */
	MContainerInstance<T_RootType> mdfNewInstance();

	/**
	 * @return a new container type for the revision and branch, with this type's object UUID
	 */
	MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branchName);

	/**
	 * Sets the UUID of the type, optionally updating the UUIDs of all contained elements.
	 */
	void mdfUpdateUUIDForContainerType(String uuid, boolean updateAllContained);

	/**
	 * @return true if the instance of the root type is synchronized with the type
	 */
	boolean isSyncedArtifact(MDFObject targetRootTypeInstance, CloneEnvironment cloneEnvironment);

	boolean isRelationIsHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target);

	boolean createContextCopyWhileCloning(MDFObject object, MContainer<?> sourceContainer, MContainer<?> oppositeContainer);
}
