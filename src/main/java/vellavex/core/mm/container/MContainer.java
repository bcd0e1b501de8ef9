package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Container of model elements with one typed root, the elements it contains and a tree of parent
 * and child containers. A container is either a container type ({@link MContainerType}) or one of
 * its instances, the reuses ({@link MContainerInstance}).
 *
 * @param <T_RootType> type of the root element
 */
public interface MContainer<T_RootType extends MDFObject> extends Cloneable
{
	/**
	 * @return this container with the given root type
	 * @throws ClassCastException if the root type is another one
	 */
	<T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(Class<T_DestinationRootType> c);

	/**
	 * @return the container type: the container itself for a type, the type of an instance
	 */
	MContainerType<T_RootType> mdfGetContainerType();

	Collection<MDFObject> mdfGetContained();

	T_RootType mdfGetRoot();

	Class<T_RootType> mdfGetRootType();

	/**
	 * Takes any MDFObject, while mdfGetRoot returns T_RootType.
	 */
	void mdfSetRoot(MDFObject root);

	boolean mdfAddContainedElement(MDFObject object);

	boolean mdfAddAllToContainedElement(Collection<? extends MDFObject> collection);

	boolean mdfRemoveAllFromContainedElement(Collection<? extends MDFObject> collection);

	/**
	 * Removes all contained elements and the root.
	 */
	void mdfRemoveAllContainedElement();

	boolean mdfRemoveContainedElement(MDFObject object);

	int mdfGetContainedSize();

	String mdfGetName();

	void mdfSetName(String newName);

	MDFOutermostPackage mdfGetOutermostPackage();

	@Deprecated
	MDFContainerKnowledge mdfGetContainerKnowledge();

	@Deprecated
	void mdfSetContainerKnowledge(MDFContainerKnowledge containerKnowledge);

	String getUUID();

	/**
	 * A clone comes without UUID, root and contents; this is how it gets a UUID.
	 */
	void setUUID(String newUUID);

	/**
	 * @return a copy without contained elements, root and UUID
	 */
	MContainer<T_RootType> clone();

	boolean mdfAddChildContainer(MContainer<?> containerChild);

	boolean mdfRemoveChildContainer(MContainer<?> containerChild);

	/**
	 * MContainerInstanceImpl copies this collection to an array before removing children. A caller
	 * that removes children while iterating has to do the same.
	 */
	Collection<MContainer<?>> mdfGetChildContainer();

	void mdfSetParentContainer(MContainer<?> newParent);

	MContainer<?> mdfGetParentContainer();

	/**
	 * @return the contained element with the given object UUID, null if there is none
	 */
	MDFObject mdfGetElementByTypeUUID(String suffix);

	/**
	 * @return the local reuse sequence of an instance, -1 for a type
	 */
	int mdfGetLocalReuseSequence();

	/**
	 * -1 is what a type returns, so an instance with -1 cannot be told from a type by this number.
	 */
	void mdfSetLocalReuseSequence(int localReuseSequence);

	/**
	 * Moves the container to another revision and branch.
	 * 
	 * @return false if it is already there, true if it was moved and the contained elements need
	 *         to follow
	 */
	boolean mdfMorphToRevisionBranch(String revision, String branchName, boolean keepSynchronizationTarget);

	/**
	 * @return an estimate of the memory the container uses, in bytes
	 */
	long calcualateMemoryUsage();
}
