package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.LockCollection;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MissingArtifactsStates;

/**
 * Records what an execution that ignores check-in states and locks touched: attribute and relation
 * changes, missing states, reused artifacts, identifier renames and locks needed.
 */
public interface IIgnoreCheckInStatesAndLocksResult
{

	/**
	 * @return direct changed attributes of objects.
	 */
	Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes();

	/**
	 * @return direct changed relations of objects.
	 */
	Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations();

	/**
	 * @return missing artefact states, for which the checked objects have relations with. This missingArtefactStates does not contain implicitly locked uuid's, for which e.g. the locks on tree or sharedTree locks.
	 */
	MissingArtifactsStates getMissingArtefactsStates();

	/**
	 * @return the set of reused artefacts.
	 */
	Set<MDFObjectWrapper> getReusedArtefactSet();

	/**
	 * @return all changed Uuids related to the methods <code>putChangedUuid()</code> with its old and new Uuid.
	 */
	Map<String, String> getChangedUUIDMap();

	/**
	 * @return all changed XmiIds related to the methods <code>putChangedXMIID()</code> with its old and new Xmi Id.
	 */
	Map<String, String> getChangedXMIIDMap();

	/**
	 * @param uuid
	 *              related uuid of mdfObject
	 * @return MDF object with its state, from <code>getChangeAttributes()</code> and <code>getChangeRelations()</code>
	 */
	MDFObjectWrapper getMDFObjectWrapper(final String uuid);

	/**
	 * True when this execution runs inside another such execution.
	 */
	boolean isNestedExecution();

	/**
	 * Checks the collected missing artifact states; call it after all states have been put.
	 */
	void validateMissingStates();

	/**
	 * Check if nessesary locks does exist
	 *
	 * @return true if ok, false if locks are missing.
	 */
	public boolean hasRequiredLocks();

	/**
	 * Lock collections come in four kinds, shared tree, tree, shared and plain, each as a
	 * collection of identifier strings.
	 */
	public Collection<String> getSharedTreeLocks();

	public Collection<String> getTreeLocks();

	public Collection<String> getSharedLocks();

	public Collection<String> getLocks();

	/**
	 * Expands shared tree locks into plain locks, which needs the package for tree lookups.
	 */
	public Collection<String> getSharedTreeLocksAsLocks(final MDFOutermostPackage mdfOutermostPackage);

	/**
	 * Expands tree locks into plain locks in the given package.
	 */
	public Collection<String> getTreeLocksAsLocks(final MDFOutermostPackage mdfOutermostPackage);

	/**
	 * @return the lock collection
	 */
	public LockCollection getLockCollection();

	/**
	 * Package whose changes this result describes.
	 */
	public MDFOutermostPackage getOutermostPackage();

	/**
	 * Returns a boolean value which indicates, if the given MDF object is shared treelocked by the current user.
	 *
	 * @param mdfObject
	 *                  an instance of CPL_Object
	 * @return true if the given MDF object is shared treelocked by the current user, else false
	 */
	public boolean isAboutToBeSharedTreeLockedByCurrentUser(final MDFObjectImpl mdfObject);

	/**
	 * Returns a boolean value which indicates, if the given MDF object is treelocked by the current user.
	 *
	 * @param mdfObject
	 *                  an instance of CPL_Object
	 * @return true if the given MDF object is treelocked by the current user, else false
	 */
	public boolean isAboutToBeTreeLockedByCurrentUser(final MDFObjectImpl mdfObject);

	/**
	 * @return
	 *         <ul>
	 *         <li>true: no content in all related list</li>
	 *         <li>false: contains content in one related list.</li>
	 *         </ul>
	 */
	boolean isEmpty();

	/**
	 * Check if nessesary checkout elements does exist
	 *
	 * @return true if ok, false if elements are missing.
	 */
	public boolean hasRequiredCheckoutElements();

	/**
	 * returns all Objects which have to be checked out.
	 *
	 * @return
	 */
	public Set<MDFObject> getMissingCheckoutElements();

	/**
	 * This method will put the missing state for <code>mdfObject</code> to <code>missingUuids</code>, if required. The explicit execution of new ModifiedState is necessary only if the state <code>state</code> to be set differs from the state of the underlaying object. Otherwise, according to a new <code>state.execute()</code> and to <code>state.rollback()</code> the state of the underlaying object would be changed.
	 */
	public void putMissingArtefactState(final MDFObjectWrapper mdfObject, final ModifiableState state);

	/**
	 * Tests if a locking for an MDF object has been done implicitly or not.
	 * <p>
	 * An object has been locked implicitly if any of the locks, s. {@link LockCollection#isImplicitlyLocked(String)}
	 * </p>
	 * 
	 * @param uuid
	 *            of the object to test.
	 * 
	 * @return <code>true</code> if the locking for the object has been done implicitly, <code>false</code> if it has been done explicitly.
	 * @throws IllegalStateException
	 *            if the object is not locked at all
	 */
	public boolean isImplicitlyLocked(String uuid);
}
