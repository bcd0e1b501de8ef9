package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * MDF object interface.
 * <p>
 * Note: This interface is not part of a public API. Its signature may change
 *  without further notice and it must not be used by the application programmers,
 *  or extension developers.
 * </p>
 * <p>
 * Note: Instances of MDFObject are usually not thread save.
 * Read access to one instance is thread save.
 * </p>
 */
public interface MDFObject extends IM2MModelElement, ICheckoutable, IPersistable, RefObject, MDFFeatured {
	/**
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public static final String PERSONAL_WORKING_DIRECTORY = "personalWorkingDirectory";

	/**
	 * Name of the feature read by mdfGetNameUniquenessSuffix and written by
	 * mdfSetNameUniquenessSuffix.
	 */
	public static final String NAME_UNIQUENESS_SUFFIX = "nameUniquenessSuffix";
	/**
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public static final String GLOBAL_WORKING_DIRECTORY = "globalWorkingDirectory";

	/**
	 * <p>
	 * This method must be used with caution.
	 * Use the @feature annotation attribute of the MDF file instead.
	 *
	 * Retrieves the name of the attribute which is the immediate composite of
	 * this object, i.e. the parent in the composite hierarchy.
	 * <p>
	 * An @feature of code-summands is "codeSummands"
	 *
	 * @return attribute name of the immediate composite feature
	 * or null if there is no immediate composite feature
	 */
	public String mdfGetImmediateCompositeAttribute();

	/**
	 * <p>
	 * This method must be used with caution.
	 * Use the information from the @metaInformation and @metaRelationInfo annotation attributes of the MDF file instead.
	 *
	 * Retrieves the MDF relation information of the composite relation between the element and its parent or
	 * null if the element has no parent
	 * </p>
	 * @return the MDF Relation information or null
	 */
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo();

	/**
	 * Retrieve the elements contained in this element
	 * <p>
	 * <p>
	 * <strong>The returned set must not be modified!</strong> <br>
	 * </p>
	 * <p>
	 * If this element is a MContainerRoot this method returns not only contained elements
	 * but also contained softlinks.
	 * </p>
	 *
	 * @return a non null set of MDFObjects which are aggregated/contained in this element.
	 */
	public Set<MDFObject> mdfGetElementContents();

	/**
	 *
	 * @return true if this Element contains elements to which you have no read access.
	 */
	public boolean mdfContainsInvisbleElementContents();

	/**
	 * Returns the number of contained elements.
	 * <p>
	 * If the content was not loaded and there are subelements which the user has no
	 * read access to, then -1 must be returned.
	 * </p>
	 *
	 * @return the number of contained elements or -1
	 */
	public int mdfGetElementContentSize();

	/**
	 * Retrieve the elements contained in this element which are already loaded
	 * <p>
	 * <p>
	 * <strong>The returned set must not be modified!</strong> <br>
	 * </p>
	 * <p>
	 * If this element is a MContainerRoot this method returns not only contained elements
	 * but also contained softlinks.
	 * </p>
	 *
	 * @return a non null set of MDFObjects which are already loaded and are aggregated/contained in this element.
	 */
	public Set<MDFObject> mdfGetLoadedElementContents();

	/**
	 * States if this element (as well as all its subelements) is still part of the DB.
	 *
	 * @return true/false if the element is marked for removing from the DB
	 * If this method returns false but an exception occurred while accessing element content,
	 * it is not clear, if this element is removed from the DB; calling refIsRemoved() might
	 * bring more results.
	 */
	public boolean mdfIsRemoved();

	/**
	 * Returns the UUID of this element.
	 *
	 * @return The UUID of this element or null/empty String of this element
	 * if no UUID is set.
	 */
	public String mdfGetUUID();

	/**
	 * Sets the UUID of this element.
	 * <p>
	 * Provide a valid UUID string or an empty string or null.
	 * </p>
	 *
	 * @param uuid UUID for this element.
	 * @throws MUUIDException if a valid UUID is provided and it doesn't match the current artifact type
	 */
	public void mdfSetUUID(String uuid);

	/**
	 * Creates a new XMI-Id using information from the meta model
	 * <p>
	 * The XMI-Id (not UUIDs!) are the unique identifier of the persistent MDFObject
	 * in the context of the database.
	 * </p>
	 * <p>
	 * To generate an XMI-Id like <Artifact Type>-<PID> we normally use the UUID. But some MDFObjects have no UUIDs
	 * (e.g. network interface owlet, several *Books, network interfaces etc.). In these cases the name
	 * is very unhandy. Because names can be bad readable. Additionally, it can make problems with the length.
	 * We decided to generate a particular random number which has the same length like an UUID.
	 * <p>
	 * Use mdfGenPreliminaryXmiId to get a generated one
	 * </p>
	 * <p>
	 * Note: Do not move this method to the MDFExtObject Interface, because
	 * it depends on the Database connection (e.g. source database connection information)
	 * </p>
	 */
	public String mdfGenXmiId();

	/**
	 * For internal and debugging purposes only. Use {@link MDFUtils} instead.
	 *
	 * @param xmiid
	 */
	public void mdfSetXmiId(String xmiid);

	/**
	 * States if this element can be stored in the given container
	 *
	 * @param aContainer
	 * @return true or false
	 */
	public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> aContainer);

	/**
	 * Returns the container the object is contained in
	 *
	 * @return the container or null
	 */
	public MContainer<?> mdfGetMDFContainer();

	/**
	 * Convenience method. See also mdfGetMDFContainer
	 *
	 * @return Convenience, returns the container which represents the contextboundary
	 */
	public MContainer<?> mdfGetMDFContainerOfRoot();

	/**
	 * Sets the container to the given container
	 *
	 * @param aContainer a MContainerRoot impl (only if this is possible root), any other impl (only if this is possible non-root) or null
	 */
	public void mdfSetMDFContainer(MContainer<?> aContainer);

	/**
	 * States if instances of this class can be used as container roots
	 */
	public boolean mdfIsPossibleMDFContainerRoot();

	/**
	 * Creates an MDF clone
	 * <p>
	 * A new instance is created, which contains values from the original element -
	 * depending on the given parameters. It does <b>not</b> create a new version.
	 * The new values have the same static persistent-id as the original.
	 * <p>
	 * If this method is used to insert a instance copy into the same cluster
	 *  (replication cluster), the resulting instance has a different persistent-id.
	 *  Used to create a reuse copy in a new context.
	 * <p>
	 * Contained elements are responsible for themselves if they are cloned.
	 * Cloned instances are owned by their containers.
	 * <p>
	 * This method should be implemented to be thread- and cluster save.
	 *  @Implementor: Elements should not use other elements!
	 *  Use the {@link #mdfCloneForReusage(MContainer, MDFObject)} to use other
	 *   elements in the same cluster
	 * </p>
	 * <p>
	 * Example:
	 * <ul>
	 * <li>The projekt1 owns JavaFile1</li>
	 * <li>The projekt2 owns JavaFile2</li>
	 * <li>To reuse JavaFile1 in projekt2, JavaFile1 is cloned using mdfClone(projekt2).</li>
	 * </ul>
	 * <p/>
	 * Another method to create a clone is {@link #mdfCloneForReusage(MContainer,
	 *  MDFObject)} to keep the reuse usage.
	 * </p>
	 * <p>
	 * MDF relations are created by the processes common cloning rules.
	 * For an artifact copy in the same cluster use {@link #mdfCloneForReusage(MContainer,
	 *  MDFObject)} instead.
	 * </p>
	 * <p>
	 * Note: Overwrite the mdfHandleClone method on clone construction.
	 * <p>
	 * Note: The container must not be set to the clone.
	 * This is done later at contextGenerator.
	 * </p>
	 *
	 * @param withContents   true if contained elements should be cloned, too
	 * @param withReferences true if referenced instances should be cloned, too
	 * @param withAttributes true if all attributes from the external clusters should be cloned
	 * @param withComposites true if all contents which are not in the internal
	 *                       cluster are part of the cloning set,
	 *                       if you want to clone a container
	 *                       and a referenced instance at the same time and you want to
	 *                       keep the reference relation then this parameter must be true.
	 * @param withMarkers    true if markers must be cloned
	 * @param container      the container the clone is created in
	 * @param outerPackage
	 * @return a newly created clone
	 * @pre this instance is not null
	 */
	public MDFObject mdfClone(boolean withContents,
							  boolean withReferences,
							  boolean withAttributes,
							  boolean withComposites,
							  boolean withMarkers,
							  MContainer<?> container,    // TODO: Can this argument be removed?
							  MDFOutermostPackage outerPackage);

	/**
	 * This method is like mdfClone(boolean, boolean, boolean, boolean, boolean, MContainer<?>, MDFOutermostPackage)
	 * but there you have the possibility to give this method an UUID.
	 * <p>
	 * if uuid = null: an eventually given uuid on this instance is handled like in the above mdfClone(...) method
	 * if uuid = "": a new and random uuid is generated (might be used if you have these uuid-refreshing-functionality)
	 * uuid (any other String):  the new uuid is set directly
	 * </p>
	 */
	public MDFObject mdfClone(boolean withContents, boolean withReferences, boolean withAttributes, boolean cloneImmediateComposite, boolean withMarkers, String uuid, String xmiId, MContainer<?> container, MDFOutermostPackage outermostPackage);

/**
	 * This method is like mdfClone(boolean, boolean, boolean, boolean, boolean, MContainer<?>, MDFOutermostPackage)
	 * but with the possibility to increment the artifact revision and to rename the branch during cloning.
	 *
	 * @param revisionIncrementor set a non-null revision number to increment the value of all cloned artifacts
	 *                            or null to keep the original revision
	 * @param branchName          set a non-null branch name to rename the branch of all cloned artifacts
	 *                            or null to keep the original branch
	 */
	public MDFObject mdfClone(boolean withContents, boolean withReferences, boolean withAttributes, boolean withComposites, boolean withMarkers, IRevisionIncrementor revisionIncrementor, String branchName, MContainer<?> container, MDFOutermostPackage outerPackage);

	/**
	 * This method is like mdfClone(boolean, boolean, boolean, boolean, boolean, MContainer<?>, MDFOutermostPackage)
	 * but with the possibility to increment the artifact revision and to rename the branch during cloning.
	 * <p/>
	 * <p>
	 * The application is responsible to delete the clone in case of error.
	 * </p>
	 *
	 * @param keepUUID            true if the UUID of the original is kept
	 * @param revisionIncrementor set a non-null revision number to increment the value of all cloned artifacts
	 *                            or null to keep the original revision
	 * @param branchName          set a non-null branch name to rename the branch of all cloned artifacts
	 *                            or null to keep the original branch
	 */
	public MDFObject mdfClone(boolean withContents, boolean withReferences, boolean withAttributes, boolean withComposites, boolean withMarkers, boolean keepUUID, IRevisionIncrementor revisionIncrementor, String branchName, MContainer<?> container, MDFOutermostPackage outerPackage);

	/**
	 * This method is like mdfClone(boolean, boolean, boolean, boolean, boolean, MContainer<?>, MDFOutermostPackage)
	 * but with the possibility to increment the artifact revision and to rename the branch during cloning.
	 * <p/>
	 * <p>
	 * The application is responsible to delete the clone in case of error.
	 * </p>
	 *
	 * @param keepUUID            true if the UUID of the original is kept
	 * @param revisionIncrementor set a non-null revision number to increment the value of all cloned artifacts
	 *                            or null to keep the original revision
	 * @param branchName          set a non-null branch name to rename the branch of all cloned artifacts
	 *                            or null to keep the original branch
	 * @param keepOwnership       if true, the ownership is kept; it is updated to the target OuterPackage otherwise
	 */
	public MDFObject mdfClone(boolean withContents, boolean withReferences, boolean withAttributes, boolean withComposites, boolean withMarkers, boolean keepUUID, IRevisionIncrementor revisionIncrementor, String branchName, MContainer<?> container, MDFOutermostPackage outerPackage, boolean keepOwnership);

	/**
	 * Special clone method for a "normal" reuse.
	 * This is only used if the reuse is in the same cluster.
	 * The kind of reuse is unimportant.
	 * <p>
	 * The application is responsible to delete the clone in case of error.
	 * </p>
	 *
	 * @param originalArtifact  artifact which should used as original instead
	 *                          of {@link #mdfGetMDFContainerOfRoot()} of this instance
	 * @param container         container the clone should be created in.
	 * @return a non-null clone in the given container.
	 * @pre not null container, this instance
	 */
	public MDFObject mdfCloneForReusage(MContainer<?> container, MDFObject originalArtifact);

	/**
	 * True if this element is the root element of it's owning container
	 */
	public boolean mdfIsMDFContainerRoot();

	/**
	 * Returns the typeUUID of this element.
	 *
	 * @return The TypeUUID of this element; Can not return null
	 */
	public String mdfGetTypeUUID();

	/**
	 * Returns the version ID
	 */
	public String mdfGetVersionID();

	/**
	 * Returns the (persistent) reuseUUID of this element
	 */
	public String mdfGetReusageUUID();

	/**
	 * Returns the revision number of this element
	 */
	public String mdfGetRevision();

	/**
	 * Returns the branch the element is in
	 */
	public String mdfGetBranch();

	/**
	 * Returns the branch name as String.
	 * <p>
	 * There is a function that returns the branch as String UUID which
	 * identifies the branch in the database!
	 * </p>
	 *
	 * @return branch name
	 */
	public String mdfGetBranchDisplayName();

	/**
	 * @param typeName
	 * @return
	 * @pre: unit exists and is attached to the artifact type and the attribute exists
	 */

	public String mdfGetUnit(String typeName);

	/**
	 * @param unitTypeName
	 * @return
	 */

	public boolean mdfHasUnit(String unitTypeName);

	/**
	 * Migrates this element to a new branch.
	 * <p>
	 * Before propagating this operation to mdf associations the method checks,
	 *  if one of the containers has record reusages in the source branch or in
	 *  the target branch. In this case it throws a ReuseRecordContradictionException.
	 * <p>
	 * The methods tries to find a container which doesn't contain any reuses
	 *  in the source branch. If that fails it determines containers which contain
	 *  reuses in the target branch and throws the ReuseRecordContradictionException
	 * <p>
	 * Depending on the {@link ContainerBranchSemanticsEnum} an old-and-new
	 *  (with-superseding) or a copy (without-superseding) needs to be created.
	 *  In this case the instances needs to be assigned to a container. In case of
	 *  the with-superseding option the instance (traversal anchor) will be part
	 *  of the container owned by the new branch. All other instances will be
	 *  assigned to the new container or the new containers on the
	 *  enclosing package. See also:
	 *  {@link MDFContextBoundaryUtil#determineMainContainers(MDFObject, ru.jallezo.mdf.runtime.MDFBranch, boolean, ContainerBranchSemanticsEnum)}
	 * <p/>
	 * <p>
	 * The application is responsible to delete the clone in case of error.
	 * </p>
	 *
	 * @param aNumberCreator            vie this function the method is able to get new revision numbers or
	 *                                  increment an existing revision number of the branch
	 *                                  (must be thread safe)
	 * @param branchName                the name of the target branch
	 * @param withContentsWithReferences true if new instances will be created if instances are used by the instances, which should be cloned.
	 * @throws CompositeCycleException
	 * @throws ReuseRecordContradictionException
	 */
	public void mdfMorphToRevisionBranch(IRevisionIncrementor aNumberCreator, String branchName, boolean withContentsWithReferences,
										 boolean isReuseClone, MDFMorphPurposeEnum purpose);

	/**
	 * This method do the same as {@link #mdfMorphToRevisionBranch(IRevisionIncrementor, String, boolean, boolean, MDFMorphPurposeEnum)}
	 * (including checkin), but without checkin at the end
	 *
	 * @see #mdfMorphToRevisionBranch(IRevisionIncrementor, String, boolean, boolean, MDFMorphPurposeEnum)
	 */
	public void mdfMorphToRevisionBranch(IRevisionIncrementor aNumberCreator, String branchName, boolean withContentsWithReferences,
										 boolean isReuseClone);

	/**
	 * Deletes this object and all referenced instances.
	 * <p>
	 * Composite instances, including memberships are deleted recursively, other
	 * references are deleted in case no other reference of a non-deleted instance
	 * refers to them.
	 * <p>
	 * In case of a record the instances still referred by a record of the deleted
	 * object need to be computed before the deletion
	 * <p>
	 * {@link MProblemException} also despite its name a RuntimeException) is thrown if concurrent execution
	 *  has removed container/revision/etc.
	 *
	 * @see MDFContextBoundaryUtil#getAllContainedInstances(MDFObject)
	 * @see MDFClusterUtil
	 */
	@Override
	@Deprecated
	void refDelete();

	/**
	 * <p>
	 * Deletes this CONTEXT/SOFTLINK! in relation to context.
	 * <p>
	 * For the cluster of this object no object will be deleted.
	 * All references of the topcontainer, that represents this clusters context, are removed!
	 *
	 * @see MTransitiveCheckedException
	 */
	public void mdfDeleteInContext();

	/**
	 * <p>
	 * This method must be used with caution.
	 * <p>
	 * Deletes the MDF Object and all its references (e.g. its content) in all contexts!
	 * <p>
	 * The MdfObject may be a versioned instance or a contained instance within the context boundaries!
	 * In versioning: If you delete a revision ALL revisions will be deleted
	 * In context boundaries: If you delete a contained instance ALL referencing context boundaries will be deleted.
	 * <p>
	 * <p>
	 * This method MUST BE CALLED when delete of revision are wanted and use refDelete() for deleting of contexts!
	 * <p>
	 * This includes a validation of the whole database or context
	 * Delete only revision without checkin, but with revisionincrement is not supported at this time; the revisionnumber is incremented automatically within one context,
	 * ful delete means only delete without any interaktion for revisionincrement.
	 *
	 * @see MTransitiveCheckedException
	 */
	public void mdfDeleteAll();

	/**
	 * sets the reuseable-flag to false for all belonging contexts AND deletes this object also everywhere (in all contexts)
	 *
	 * @see MTransitiveCheckedException
	 */
	public void mdfDeleteReusage();

	/**
	 * Returns true if the artifact is checked out in the context of the mdfObject
	 *
	 * @return
	 */
	public boolean mdfIsCheckedOut();

	/**
	 * Returns true if the artifact is checked out for the context of the mdfObject
	 *
	 * @return
	 */
	public boolean mdfIsCheckedOutInDB();

	/**
	 * Returns true if the artifact carries illegal model changes.
	 *
	 * @return
	 */
	public boolean isIllegalModelChanges();

	/**
	 * Returns true if the artifact is marked as reuse artifact.
	 * <p>
	 * Reuse artifacts cannot be released by the user. The have to be
	 * released using synchronization with their origin baseline (which has to be
	 * a release baseline).
	 * </p>
	 *
	 * @return
	 */
	public boolean mdfIsReadOnlyArtifact();

	/**
	 * Sets the "isReuse" flag.
	 * NOT SUPPORTED NOW: Sets the "isReuse" flag to parameter and sets the original container to the "reusedin" container.
	 * <p>
	 * Not implementable because the (persistent information) source cluster info would be lost.
	 * There is an further problem: The source context container must be a richer kind of container with a cluster link.
	 * <p>
	 * The artifact is set to non editable status.
	 *
	 * @param isReuse
	 */
	public void mdfSetReadOnlyArtifact(boolean isReuse);

	/**
	 * Cleans context information about transient (hidden) attributes.
	 * <p>
	 * Attributes in transient context sensitive relations are not removed.
	 * <p>
	 * Notice that implementation of this method may have implications for the return code of {@link #isCheckedOut()}.
	 * </p>
	 *
	 * @see MProblemException
	 */
	public IStatus mdfCleanContextInformation(MDFCleanConfiguration cleanConfiguration);

	/**
	 * Returns the name of the attribute which identifies the object for a person.
	 * <p>
	 * If there are two attributes with defined for this method then the NLS order
	 *  determines the attribute.
	 * <p>
	 * This human readable identifier string is e.g. the name and used by the
	 *  {@link MDFObject#refGetElementName()} method.
	 *
	 * @return the name of the feature which has a naming annotation
	 * @see MDFObject#refGetElementName()
	 */
	public String mdfGetFeatureOfNameAttribute();

	/**
	 * Convenience method for RefObjImpl.refImmediateComposite() with result
	 * downcast to MDFObject.
	 *
	 * @return the object which owns this instance as (non-aggregated) composite
	 * @see MDFObjectImpl#refImmediateComposite()
	 */
	public MDFObject refImmediateComposite();

	/**
	 * Returns the CVS working directory
	 *
	 * @see CvsUtils
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public String mdfGetPersonalWorkingDirectory();

	/**
	 * Returns the CVS working directory
	 *
	 * @see CvsUtils
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public String getPersonalWorkingDirectory();

	/**
	 * Sets the CVS working directory
	 * @deprecated old mdf model, must not be used
	 * @see CvsUtils
	 */
	@Deprecated
	public void mdfSetPersonalWorkingDirectory(String personalWorkingDirectory);

	/**
	 * Sets the CVS working directory
	 * @deprecated old mdf model, must not be used
	 * @see CvsUtils
	 */
	@Deprecated
	public void setPersonalWorkingDirectory(String personalWorkingDirectory);

	/**
	 * Returns the CVS working directory
	 *
	 * @see CvsUtils
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public String mdfGetGlobalWorkingDirectory();

	/**
	 * Returns the CVS working directory
	 *
	 * @see CvsUtils
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public String getGlobalWorkingDirectory();

	/**
	 * Sets the CVS working directory
	 *
	 * @param globalWorkingDirectory
	 * @see CvsUtils
	 * @deprecated old mdf model, must not be used
	 */
	@Deprecated
	public void mdfSetGlobalWorkingDirectory(String globalWorkingDirectory);

	/**
	 * Sets the CVS working directory
	 *
	 * @param globalWorkingDirectory
	 * @deprecated old mdf model, must not be used
	 * @see CvsUtils
	 */
	@Deprecated
	public void setGlobalWorkingDirectory(String globalWorkingDirectory);

	/**
	 * @see #mdfSetNameUniquenessSuffix
	 */
	public String getNameUniquenessSuffix();

	/**
	 * Returns some additional information to guarantee the typeName/Name uniquenessConstraints in an special context.
	 * <p>
	 * In some context it could happen, that a name is not unique. IN this context a suffix is added to the name for the unique path.
	 * attention: All Artifacts with this context needs the suffix system.
	 * this function is also for setting but you should use {@link #mdfSetNameUniquenessSuffix(String)}
	 */
	public String mdfGetNameUniquenessSuffix();

	/**
	 * @see #mdfSetNameUniquenessSuffix
	 */
	public void setNameUniquenessSuffix(String nameUniquenessSuffix);

	/**
	 * see {@link #mdfGetNameUniquenessSuffix()}
	 * <p>
	 * Be careful to use this can cause different types of inconsitency. (Duplicated names or Id)
	 */
	public void mdfSetNameUniquenessSuffix(String nameUniquenessSuffix);

	/****************** MDF meta information methods ******************/

	/**
	 * Returns the "typeOf" relations of this instance.
	 *
	 * @return The "typeOf" relations of this instance, or an empty set.
	 */
	public Set<String> mdfGetTypeOfRelationNames();

	/**
	 * Returns the names of the context sensitive relations of this instance.
	 * <p>
	 * This is the same amount of information as it provided by the method "mdfGetAttributes"
	 * </p>
	 *
	 * @return The TypeOf Relations of this instance, or an empty set.
	 */
	public Set<String> mdfGetContextSensitiveRelationNames();

	/**
	 * Inverse relations for {@link #mdfGetTypeOfRelationNames()}
	 */
	public Set<String> mdfGetOppositeTypeOfRelationNames();

	/**
	 * Inverse relations for {@link #mdfGetTypeOfRelationNames()},
	 *  including the role shown in {@link #mdfGetQualifiedType()}
	 *  (including a space) at the end
	 */
	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames();

	/**
	 * States if this object is the root of the the containment hierarchy
	 * <p>
	 * In case of a unitRoot the method returns false because the unit is
	 * contained by the owning model
	 * </p>
	 *
	 * @return true if the element is a model root or a nested model root
	 */
	public boolean mdfIsModelRoot();

	/**
	 * Returns the kind of an attribute
	 *
	 * @param attributeName the name of the attribute
	 * @return the kind; returns null if the attribute kind cannot be determined
	 */
	public AttributeKind mdfGetAttributeKind(String attributeName);

	/**
	 * States if the artifact is usable in more than one product;
	 * <p>
	 * If a product contains an instance of this class the revision number of this
	 * instance must be NOT NULL.
	 * </p>
	 *
	 * @see MDFContextSensitiveUtils#getProducts(MContainer<?>)
	 *      <p>
	 *      In addition, the {@link MDFRootSoftlink}'s backreference must have,
	 *      at least, one link to a rootsoftlink in any product.
	 *      All in all, we say "public" here, if this algorithm applies to it.
	 *      </p>
	 */
	public boolean mdfIsReuseable();

	/**
	 * Returns the collection of all reuse units, where {@link IReuseUnit#getBoundary()} contains this element,
	 * should only be used if element is reuseable
	 *
	 * @return the collection of MDFReuseUnit
	 */
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits();

	/**
	 * Returns a collection of all reuse units, where this element is part of the core
	 * should only be used if element is reuseable
	 *
	 * @return the collection of MDFReuseUnit
	 */
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits();

	/**
	 * This method returns true if the artifact is a new revision that is
	 * newer than the latest checked in revision.
	 *
	 * @return true if the artifact is a new revision that is newer than the
	 * latest checked in revision
	 */
	public boolean mdfIsUpdateableRevision();

	/**
	 * Returns true if this element is in an 'occastic' scope
	 *
	 * @return true if element is occastic in scope
	 */
	public boolean mdfIsInScope();

	/**
	 * Returns true if this element is in an 'occastic' scope boundary
	 *
	 * @return true if element is in an occastic boundary scope
	 */
	public boolean mdfIsInScopeBoundary();

	/**
	 * Returns true if element may have navigable relations to out-of-scope elements.
	 * Returns false if element may not have relations to out-of-scope elements.
	 *
	 * @return
	 */
	public boolean mdfIsOutOfScopeNavigable();

	/**
	 * Creates a new reference iterator that returns the referenced MDF Objects<br>
	 * (for {@code OUTGOING or MEMBERSHIP} only! Attribute features will be skipped)
	 *
	 * @param kind Type of reference to MDF objects in the {@link MDFReference};
	 *             Must not be {@code null}
	 * @return the new iterator
	 * @see #mdfCreateReferenceIterator(EnumSet)
	 */
	public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind);


	/**
	 * Creates a new reference iterator that returns the referenced MDF Objects<br>
	 * (for {@code OUTGOING or MEMBERSHIP} only! Attribute and Marker features will be skipped)
	 *
	 * @param acceptKinds the mdf featurekinds of the returned references; if null, there it is no restriction
	 * @param skipRemoved
	 * @return the new iterator
	 * @see #mdfCreateReferenceIterator(EnumSet)
	 */
	public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind acceptKinds, boolean skipRemoved);

	/**
	 * Creates a new reference iterator that returns the referenced MDF Objects
	 * <p>
	 * <strong>!Attention!</strong> <br>
	 * About the returned type of the entries of the iterator:<br>
	 * ... differs from {@link #mdfGetLoadedReferences()} where referenced dta
	 *  objects are returned!<br>
	 * The no longer existing {@link MDFReference} method
	 *  <code>getReferenced()</code> has been replaced by <code>getMDFObject()</code>.
	 * </p>
	 *
	 * @param acceptKinds the mdf featurekinds of the returned references; if null, there it is no restriction
	 * @return
	 */
	public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> acceptKinds);

	/**
	 * Creates a new reference iterator that returns the referenced MDF Objects
	 * <p>
	 * <strong>!Attention!</strong> <br>
	 * About the returned type of the entries of the iterator:<br>
	 * ... differs from {@link #mdfGetLoadedReferences()} where referenced dta
	 *  objects are returned!<br>
	 * The no longer existing {@link MDFReference} method
	 *  <code>getReferenced()</code> has been replaced by <code>getMDFObject()</code>.
	 * </p>
	 *
	 * @param acceptKinds the mdf featurekinds of the returned references; if null, there it is no restriction
	 * @param skipRemoved if true, removed references will be skipped, otherwise they will be included into the result
	 * @return
	 */
	public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> acceptKinds, boolean skipRemoved);

	/**
	 * Check if the composedArtifact (parameter) is composed by the composedArtifact with another recordset. (forbidden!)
	 * Throws ReuseRecordContradicitionException if there exists such a recordset.
	 *
	 * @param composedArtifact
	 */
	public void checkForReuseInHierarchy(MDFObject composedArtifact);

	/**
	 * Returns the names of the relations which are synchronized only in the context.
	 */
	public Set<String> mdfGetSyncContextOnlyRelations();


	/**
	 * Returns the opposite sides of {@link #mdfGetSyncContextOnlyRelations()}.
	 */
	public Set<String> mdfGetSyncContextOnlyRelationsOtherSide();

	/**
	 * States if the given feature gets its value automatically.
	 */
	public boolean mdfIsAutoValueFeature(String featureName);

	/**
	 * Returns true if this artifact has children
	 *
	 * @return
	 */
	public boolean mdfHasChildren();

	/**
	 * Returns true if the artifact has readable children in the given composite relation
	 *
	 * @return
	 */
	public boolean mdfHasChildren(String relationName);

	/**
	 * @return a set of relations that shall have read locks during peek-check-out
	 */
	public Set<String> mdfGetRequiresSharedLockRelations();

	/**
	 * States if the artifact can be used as context freezing point.
	 */
	public boolean mdfCanBeContextFreezingPoint();

	/**
	 * States if the artifact is marked as context freezing point and if additional attributes
	 *  of the artifact are frozen in the artifact's context
	 */
	public boolean mdfIsContextFreezingPoint();

	/**
	 * Marks the element as context freezing point and freezes the additional attributes
	 *  defined in {@link org.eclipse.mdf.runtime.versioning.VersionAnnotationConstants#A_IS_CONTEXT_FREEZING_POINT} in the artifact's context.
	 * <p>
	 * This method should only be called before memory context of an artifact is filled
	 *  otherwise the intended synchronization of context relevant attribute values
	 *  may not happen because of the caching.
	 *
	 * @param isContextFreezingPoint
	 */
	public void mdfSetContextFreezingPoint(boolean isContextFreezingPoint);

	/**
	 * Returns true if the attribute is a context freezing point attribute.
	 *
	 * @param attributeName
	 *            The name of the attribute.
	 *
	 * @return true if the attribute is marked with the only for context freeze point annotation
	 */
	public boolean mdfIsContextFreezingPointAttribute(String attributeName);

	/**
	 * @return the MDF class of this element
	 */
	public MDFClass mdfGetClass();

	/**
	 * Returns the name of the feature which holds the context name.
	 *
	 * @return
	 */
	public String mdfGetFeatureOfContextNameAttribute();

	/**
	 * Returns the name of this element in its context.
	 *
	 * @return
	 */
	public String mdfGetContextName();

	/**
	 * Returns the name of the object if available, otherwise null
	 *
	 * @return
	 */
	public String mdfGetName();

	/**
	 * When the artifact forming an OuterPackage has OwnershipEnum.IN_OWNERSHIP
	 * the artifact is changeable in all contexts. If this value is set to false
	 * the element can only be changed in its own outermost package
	 *
	 * @return
	 */
	public boolean mdfArtifactIsChangeableBecauseOfOwnership();

	/**
	 * Per-feature variant of the ownership check: the answer is for the named feature rather than
	 * for the whole artifact.
	 */
	public boolean mdfArtifactIsChangeableBecauseOfOwnership(String featureName);

	/**
	 * Checks if a given artifact belongs to an outermost package that is a versioned model
	 * then return the artifact's owner ship
	 *
	 * @return retrun owner ship if the artifact belongs to an versioned model otherwise return null
	 */
	public MDFOwnershipEnum mdfGetArtifactOwnership();

	/**
	 * Returns the artifact which defines the ownership of this element.
	 */
	public MDFObject getOwnershipDefiningArtifact();

	/**
	 * States if this element is within an ownership scope.
	 */
	public boolean isInOwnershipScope();

	// returns NONE if non of the effective child artifacts has in ownership otherwise in ownership
	public MDFOwnershipEnum getOwnershipRecursive();

	/**
	 * Calls <code>mdfGetAttributes(Map<String, String> attributes, SimpleSet usedArtifacts)<code>
	 *
	 * @param attributes
	 */
	public void mdfGetAttributes(Map<String, String> attributes);

	/**
	 * Use this method to retrieve the MDFObject which resembles the artifact in newer revisions of context
	 *
	 * @return the MDF artifact of the context or null in case the artifact does not occur anymore in the next context (revision)
	 */
	public MDFObject getVersionedArtifact();

	/**
	 * Returns true if the artifact is part of the latest revision of the context
	 *
	 * @return
	 */
	public boolean mdfIsNewestRevision();

	/**
	 * States if the element is marked as changed for the given flag.
	 */
	public boolean mdfIsMarkedAsChanged(String flagName);

	/**
	 * Sets the marker value of the given attribute for the given flag.
	 */
	public void mdfSetMarkerAttributeValue(String flagName, String attributeName, boolean attributeValue);

	/**
	 * Returns the marker value of the given attribute for the given flag.
	 */
	public boolean mdfGetMarkerAttributeValue(String flagName, String attributeName);

	/**
	 * Returns the qualified type as package.name of the mdf model
	 *
	 * @return
	 */
	public String mdfGetQualifiedType();

	/**
	 * Logs that the artifact was reused on replace.
	 */
	public void logArtifactReusedOnReplace();

	/**
	 * Attention: The returned proxy object is thread save, but the proxy
	 *  object itself may hold own authority instances or further proxy instances
	 * <p>
	 * This is used by the loader framework to get the concrete proxy kind
	 *  (class).
	 *
	 * @return a proxy object managing the instance state which belongs to
	 *         the adapter patter of the proxy impl.
	 * @post non-null
	 */
	public MDFObjectProxyKind mdfGetMDFObjectProxyKind();

	/**
	 * Removes all markers from all mdfobjects
	 *
	 */
	public void mdfResetAllMarkerAttributes(String stereotype);

	/**
	 * Returns the initial value of the attribute or null
	 *
	 * @param featureName the name of the feature
	 *
	 * @return the initial value
	 *
	 * @throws NullPointerException,IllegalArgumentException
	 */
	public Object mdfGetInitialValue(String feautureName);

	/**
	 * Creates branches for revisions.
	 */
	public interface IBranchCreator {
		/**
		 * Returns the branch number of the given revision
		 *
		 * @param revisionNumber a non-null string
		 * @param branchName     a non-null string
		 * @param createBranch   true if the branch should be created,
		 *                       false if the method needs to check, if a branch must be created
		 *                       for a revision number and a branch name
		 * @return the revision number of the branch or null if there is no branch
		 */
		public String createBranch(
				String    revisionNumber,
				String    branchName,
				boolean   createBranch);
	}

	/**
	 * Creates new revision numbers.
	 */
	public interface IRevisionIncrementor {
		/**
		 * Creates a new revision number. The new revision is for an already existing branch
		 *
		 * @param revisionNumber a non-null number or an undefined String
		 * @return a new String or null
		 */
		public String incrementRevision(String revisionNumber);
	}

}
