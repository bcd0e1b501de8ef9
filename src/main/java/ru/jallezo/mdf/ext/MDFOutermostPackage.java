package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IResultStatus;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import almeRel.ModelMetadataIndex;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RunStates;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * Top-level package of a model. It combines the outermost-package contract with XMI id generation
 * and the package API, and it is the entry point for lookups, listeners, transactions and branch
 * and context bookkeeping.
 */
public interface MDFOutermostPackage extends
	IOutermostPackage<MDFObject>,
	IXMIIDGenerator,
	MDFPackage {

	/**
	 * Read once when the class is loaded, from the system property "delayedLocking". It is true
	 * when the property is absent; any value other than "true" (case ignored) gives false.
	 */
	public static final boolean DELAYED_LOCKING = Boolean
			.valueOf(System.getProperty("delayedLocking", "true"));

	/**
	 * Retrieve the data structure that holds all reusable container types.
	 * 
	 * @return A collection of all defined reusable containers.
	 */
	Collection<MContainerType<?>> getReusableContainer();

	/**
	 * Register a new reusable container type within this model.
	 * 
	 * @param container New container type.
	 */
	void addReusableContainer(MContainerType<?> container);

	/**
	 * Remove a container type from this model.
	 * 
	 * @param container Container type to be removed.
	 */
	void removeReusableContainer(MContainerType<?> container);

	/**
	 * Retrieve a reusable container type by its Uuid.
	 * 
	 * @param uuid The Uuid to search for.
	 * @return The container type that was indexed with the given Uuid, or null
	 *         if it was not found.
	 */
	MContainerType<?> getReusableContainerByUUID(String uuid);
	
	/**
	 * Registers a container instance as reused, so that getReusedContainerByUUID and
	 * getReusedContainers can find it.
	 */
	void addReusedContainer(MContainerInstance<?> container);
	void removeReusedContainer(MContainerInstance<?> container);

	
	/**
	 * Retrieve a container instance by a Uuid. Container instances can be
	 * reused by conexus elements.
	 * 
	 * @param inst Uuid to search for.
	 * @return The container instance registered with the given Uuid, or null if
	 *         it was not found.
	 */
	MContainerInstance<?> getReusedContainerByUUID(String inst);
	
	/**
	 * Returns the collection of all defined reused container instances in this model.
	 * @return All defined reused container instances.
	 */
	Collection<MContainerInstance<?>> getReusedContainers();
	
	/**
	 * Reports whether reusable container support is switched on for this model.
	 */
	boolean hasReusableContainerSupport();
	
	/**
	 * Switches reusable container support on or off. The name is spelled this way in the API and
	 * callers depend on it.
	 */
	void setResuableContainerSupport(boolean support);

	MDFObject create(Class<?> aClass);

	IMDFObjectCreator getMDFObjectCreator();

	MDFBaseObject getMetaObject_2(Class<?> aClass);

	Object getMetaObject(Class<?> classIdentifier);

	MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> interf);

	Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
			Class<? extends RefClass> proxyClass);

	RefObject getMofMetaObject(Class<?> clazz);

	Set<MDFObject> getRoots();

	MDFObject getRoot();

	void setEventPolicy(EVENT_POLICY newPolicy);

	EVENT_POLICY getEventPolicy();

	/**
	 * Declares TooManyListenersException, so an implementation may accept only a limited number of
	 * undo managers.
	 */
	void addUndoManager(MDFUndoManager mgr) throws TooManyListenersException;

	void removeUndoManager(MDFUndoManager mgr);

	XMIReader getXMIReader(String xmiVersion);

	XMI11ReaderSAX2 getXMIReader();

	XMI11WriterSAX2 getXMIWriter();

	void clearXmiReaderWriter();

	MDFObject getElementByUUID(String uuid);
	
	Set<MDFObject> getReusesByUUID(String reuseUuid);
	
	/**
	 * Looks up reuses by two keys: the context uuid and the uuid of the reused element.
	 */
	Set<MDFObject> getReusesByUUID(String contextUuid, String reusedUuid);

	MDFObject getElementByXmiId(String xmiId);

	Map<String, MDFObject> getXMIID2MDFObject();

	Map<String, MDFObject> getLoadedXMIID2MDFObject();

	Map<String, MDFObject> getUUID2MDFObject();
	
	/**
	 * Returns an estimate of the model size, not an exact count.
	 */
	int getEstimatedSizeOfModel();

	void writeModel(ObjectOutputStream out, MDFOutermostPackageImpl.SerializationEnvironment environment) throws IOException;

	void writeModelUnsafe(ObjectOutputStream out, MDFOutermostPackageImpl.SerializationEnvironment environment) throws IOException;

	<T_Exception extends Exception> boolean readModel(ObjectInputStream in, ISerializedModelInfoChecker<T_Exception> modelChecker,
			MDFOutermostPackageImpl.SerializationEnvironment environment, IProgressMonitor progressMonitor) throws IOException, T_Exception,
			ClassNotFoundException, MDFIncorrectSerializationException;

	Map<String, MDFObject> getLoadedUUID2MDFObject();

	XMIWriter getXMIWriter(String xmiVersion);

	void addMDFFeatureListener(MDFFeatureListener l);

	void removeMDFFeatureListener(MDFFeatureListener l);

	RefEnum forName(String _package, String _enum);

	/**
	 * Deprecated; the variant without the "Old" suffix takes the same package and enum name pair.
	 */
	@Deprecated
	RefEnum forNameOld(String string, String string2);

	MDFObject replaceObject(MDFObject oldObject, Class<?> interf,
			Class<?> implementation);
	
	void setMetaModel(MDFOutermostPackage pkg);

	MDFOutermostPackage getMetaModel();

	/**
	 * Deprecated string-path lookups. The overloads differ only in how many path segments they
	 * accept, from one string up to seven or a whole array.
	 */
	@Deprecated
	RefObject getMofMetaObject(String string);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2, String string3);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2, String string3,
			String string4);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2, String string3,
			String string4, String string5);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2, String string3,
			String string4, String string5, String string6);

	@Deprecated
	RefObject getMofMetaObject(String string, String string2, String string3,
			String string4, String string5, String string6, String string7);

	@Deprecated
	RefObject getMofMetaObject(String[] arr);

	void setModelAndVersionName(MDFOutermostPackage model);

	String refNLSName(String s1, String s2);
	
	String generateTemporaryXmiId();
	
	<T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge();

	<T_Object, T_Attribute, T_Relation> void setBridge (IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge);
	
	boolean isCheckAccess();
	
	void setCheckAccess(boolean checkAccess);

	IMDFModelAccess<?, ?> getDB();

	void setDatabase(IMDFModelAccess<?, ?> database);

	MDFVolatileMap getVolatileAttributeMap(String volatileGetterName);

	boolean isRightsManagementActive();

	MDFContainerKnowledge mdfGetMDFContainerKnowledge(String roleName);

	MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String roleName);
	
	boolean isSyncContainers();
	
	/**
	 * The driver id, together with isGenericVisitor, identifies the registration. Deregistration
	 * must pass the same pair.
	 */
	void registerDelta(String driverId, IModelChangeVisitor<Object> visitor, boolean isGenericVisitor);
	
	void deregisterDelta(String driverId, boolean isGenericVisitor);
	
	IModelChangeVisitor<Object> getDelta(String deltaIdentifier);
	
	/**
	 * Registers a listener object which will be called upon setting a flag
	 * or removing the flag from this object.
	 * @param changeListener Changelistener.
	 */
	void registerFlagChangeListener (IFlagChangeListener changeListener);
	
	/**
	 * Removes a previously registered flag change listener object from the system.
	 * @param changeListener Changelistener.
	 */
	void deregisterFlagChangeListener (IFlagChangeListener changeListener);

	<T> T runTransactional(Callable<T> callable, IAdaptable executionContext) throws Exception;
	
	<T_Result, T_Exception extends Exception> T_Result runTransactional (
			ICallable<T_Result, T_Exception> callable, IAdaptable executionContext) throws T_Exception;
	
	<T> T runRepositoryLocked(Callable<T> callable) throws Exception;
	
	/**
	 * Runnable variant of the locked call. Only InterruptedException is declared, for a wait on
	 * the lock that gets interrupted.
	 */
	void runRepositoryLocked(Runnable runnable) throws InterruptedException;
	
	<T> T runWithStates (Callable<T> callable, List<RunStates> staticFlags, Map<RunStates, Object> variableFlags) throws Exception;
	
	/**
	 * listener which will be notified when e.g. some operation was refused
	 * 
	 * eg. refusedCreate, refusedLink, ...
	 * 
	 * @param listener
	 */
	void addMDFRefusedActionListener(IMDFRefusedActionListener listener);
	
	void removeMDFRefusedActionListener(IMDFRefusedActionListener listener);
	
	boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener);
		
	/**
	 * listener which will be notified when some operation could not succeeded
	 * 
	 * eg. failedUndo, failedRedo, ...
	 * 
	 * @param listener
	 */
	
	void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);
	
	void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);
	
	boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	/**
	 * listener which will be notified when some operation involves
	 * a branch switch, the branches will be automatically updated!
	 * @param listener
	 */

	void addMDFBranchChangedListener(IMDFBranchChangedListener listener);
	
	void removeMDFBranchChangedListener(IMDFBranchChangedListener listener);
	
	/**
	 * The argument name is kept as it stands in the signature.
	 */
	boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listene);
	
	void setBranchesUuid2NameMap(Map<String, String> uuid2Name);
	
	void addBranchUuid2Name(String uuid, String name);

	Map<String, String> getBranchesUuid2NameMap();
	
	String getBranchName(String branchUuid);
	
	void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);

	void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);
	
	/**
	 * @return a collection with all original context UUIDs that have replacement UUIDs defined
	 */
	Collection<String> getOriginalContextUUIDsHavingReplacements();
	
	/**
	 * @param originalContextUUID uuid of the original context UUID
	 * @return all context UUIDs which are defined as replacements for the original context UUID
	 *		 If there are no replacements defined, null is returned. If more than one replacement UUID
	 *		 is defined, the context UUID there were merged into is the context UUID that returns true for the call
	 *		 to {@link MDFBranchContextInfoIntern#isMergedContext()} 
	 */
	Collection<String> getContextUUIDReplacements(String originalContextUUID);
	
	/**
	 * @param originalUUID uuid that has been replaced
	 * @return
	 */
	String getContextReplacementUUID(String originalUUID);
	
	/**
	 * Records a replacement for an original context uuid. One original can collect several
	 * replacements, as getContextUUIDReplacements shows.
	 */
	void addContextUUIDReplacementFor(String originalUUID, String replacementUUID);
	
	/**
	 * Returns a multi-value map from each original context uuid to its set of replacement uuids.
	 */
	AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap();
	
	/**
	 * @return a Map containing all replacementUUIDs of the context UUIDs as keys 
	 *         and the collection with all original context UUIDs here the replacement UUID replaced.
	 *         Note: the collection is not a copy! Do not modify it!
	 */
	Map<String, String> getContextReplacementsUUIDMap();

	/**
	 * 
	 * Immediately sets the specified artifact read only and adds it to the list of read only
	 * artifacts.
	 * 
	 * Use with care: it is prohibited to add an artifact which is not checked in through merge!
	 * 
	 */
	void mdfAddToReadOnlyArtifacts(MDFObject object);

	/**
	 * Returns true if the object was in the read-only list and has been removed.
	 */
	boolean mdfRemoveFromReadOnlyArtifacts(MDFObject object);

	boolean mdfIsReadOnlyArtifact(MDFObject object);

	/**
	 * 
	 * @return the collection of read only artifacts derived with the marker 
	 * attribute IMDFReadOnlyMarker. Those artifacts are read only only in 
	 * contexts other than the one where they have been initially created.
	 * 
	 * ATTENTION: The returned collection should not be changed from outside!
	 * Changes to this collection will have undefined consequences.
	 */
	Collection<MDFObject> mdfGetReadOnlyArtifacts();

	/**
	 * Cleans the list of read only artifacts derived with the marker 
	 * attribute IMDFReadOnlyMarker. Only clears the list, does only change
	 * no flags etc.
	 */
	void mdfClearReadOnlyArtifacts();
	
	IMDFFileManager getFileManager();
	
	
	void registerMainOperationTransactionUUID(String uuid);
	
	void deregisterMainOperationTransactionUUID(String uuid);
	
	/**
	 * Returns a boolean, so the registration can be refused; callers should check the result.
	 */
	boolean registerTransactionUUIDForOperation(String transactionUUID);
	
	void unregisterTransactionUUIDForOperation(String uuid);
	
	<T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis (ICallable<T_Result, T_Exception> callable) throws T_Exception ;

	boolean isDynamicLoadEnabled();
	
	/**
	 * Undo mechanism availability.
	 * For the existing ModelContextManager there is functionality to not record an operation/transaction
	 * that the undo stack does not get cluttered with useless undo operations. This emulates that behaviour
	 * where it makes sense to prevent the undo operation to record ongoing operations. 
	 * @param undoable Enables/disables the undo recording mechanism.
	 */
	void setUndoable(boolean undoable);
	
	boolean isUndoable();

	File getRichTextWorkspaceDirectory();

	void setRichTextWorkspaceDirectory(File dir);

	void setRichTextWorkspaceDirectory(File dir, List<MDFRichText> existingResources);

	MContainerInstance<?> getOrCreateMDFContainer (String featureName);
	
	Collection<MDFClass> getFileBaseClasses();

	Collection<MDFClass> getReuseUnitBaseClasses();
	
	IMDFScopeHandler getMdfScopeHandler();

	void setMdfScopeHandler(IMDFScopeHandler scopeManager);
	
	Set<MDFObject> getElementsByUUID(Set<String> mdfUUIDs);

	Set<MDFObject> getElementsByXMIID(Set<String> xmiIDs);

	IStatus renameBranch(MDFObject branch, String newName);
	
	/**
	 * Indicates that all reference checks can be safely turned off.
	 * 
	 * @return True when all references are trustworthy by customer specific load rules.
	 */
	boolean isInTrustworthyMode ();
	
	/**
	 * The status flag is an int that is added to the value returned by
	 * getObjectStatusFlagConsideredForUndo, so the value can be used as a bit mask.
	 */
	void addObjectStatusFlagConsideredForUndo (int statusFlag);
	
	int getObjectStatusFlagConsideredForUndo ();
	
	void setObjectStatusFlagConsideredForUndo (int objectStatusFlagConsideredForUndo); 
	
	void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);
	void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);
	
	/**
	 * Reads the next free numeric id without using it up.
	 */
	long getNextFreeNumericID();
	/**
	 * Returns the current id and then advances the counter. Two calls therefore never return the
	 * same value unless the counter is reset.
	 */
	long getAndIncrementNextFreeNumericID();

	boolean isInvisibleArtefact(RefObject obj);
	
	boolean hasQuickAttributeAccess();
	
	void registerMDFObjectWrapper (MDFObjectWrapper mdfObjectWrapper);
	
	boolean isReloadingOfEmptyRichTextsEnabled();

	boolean isAutomaticallyPropagateCheckinFromParent( );
	void setAutomaticallyPropagateCheckinFromParent(boolean newAutomaticallyPropagateCheckinFromParent);

	Set<String> getNsURIs();

	boolean hasNamespaceSupport();

	String mdfGetModelName();
	String mdfGetModelVersion();
	String mdfGetMetaModelName();
	String mdfGetMetaModelVersion();
	String mdfGetMetaModelJavaPkgPrefix();
	
	/**
	 * @return An evaluator which checks if two objects are in the same ownership
	 * sub tree.
	 */
	IDetailedOwnershipEvaluator getOwnershipEvaluator();
	
	boolean isDelayedCheckout();
	
	boolean isVolatileAttribute(String volatileGetterName);

	Set<MarkerAttributeTag> getMarkerAttributeTags();
	MarkerAttributeTag getMarkerTag (String name);

	boolean isMerging();
	
	/**
	 * Runs the structured-type check immediately and returns the result together with the metadata
	 * index. The overloads can turn off error logging or limit the check to certain artifacts.
	 */
	IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf();
	
	IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(boolean disableErrorLog);
	
	IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts);
	
	/**
	 * Force set the rich text work space directory, even if it is in operation.
	 * 
	 * @param dir The new rich text directory.
	 * @param keepExistingResources True to keep resources already loaded, false
	 *        to not load any resources at all.
	 */
	void forceSetRichTextWorkspaceDirectory(File dir, boolean keepExistingResources);

	/**
	 * Returns true if this model can retrieve the feature info for a feature.
	 * @return True if feature info is available.
	 */
	public boolean supportsFeatureInfo();

	IAuthorityProvider<?, ?, ?> getAuthorityProvider ();

	/**
	 * Sets a delayed configuration to this model.
	 * @param config The configuration provider to use.
	 */
	void configure (IMDFBridgeConfiguration config);

	/**
	 * A single id that combines several serial versions. getCombinedSerialVersionString gives it
	 * in text form.
	 */
	long getCombinedSerialVersionId ();

	String getCombinedSerialVersionString ();

	/**
	 * Controls whether events are delivered immediately or not at all.
	 */
	public enum EVENT_POLICY {
		DISABLED, IMMEDIATE;
	}
	

	/**
	 * An int counterpart to EVENT_POLICY.DISABLED, with value 0, which is also that enum
	 * constant's ordinal.
	 */
	public static final int EVENT_POLICY_DISABLED = 0;

}
