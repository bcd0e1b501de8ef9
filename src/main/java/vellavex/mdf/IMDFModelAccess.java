/*
 * Declares what an outermost package asks of the store behind its model: login and connection
 * state, locks and new objects looked up by UUID string, loading of containers and proxies,
 * revisions, notifications of delta operations, and the model's files. T_ElementType is what
 * getModelGObjectByUUID returns and what getOwnExclusiveLockObjects maps its string keys to.
 * T_ModelType is used by none of these methods. Ownership requests and post-operation steps report
 * their outcome as an IStatus.
 */
package vellavex.mdf;

import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.UpdateConflictResult;

/**
 * Access of an outermost package to the store behind its model: login, locks, revisions, dynamic
 * load, delta operations and the files of the model.
 *
 * @param <T_ModelType> type of a model in the store
 * @param <T_ElementType> type of an element in the store
 */
public interface IMDFModelAccess<T_ModelType, T_ElementType>
{
	boolean hasReusages(MDFObject obj);

	void containerChanged(MDFObject containingElement);

	ILogin getLoginInfo();

	String getUniquePath(ILogin login, boolean serverConnection);

	IModelAccessSupportKnowledge getDatabaseSupportKnowledge();

	MDFObject loadContainer(String containerName, String nodeName, MContainerInstance<?> containerInstance);

	/**
	 * This overload returns nothing; the one below takes a context object and a node name and
	 * returns the loaded objects.
	 */
	void loadMDFObjectProxies(IAdaptable contextObject, MDFObjectProxy[] proxies);

	MDFObject[] loadMDFObjectProxies(MDFObject contextObject, String nodeName, MDFObjectProxy[] proxies);

	T_ElementType getModelGObjectByUUID(String uuid);

	ComposedUUID getNewVersionIdForPrepareForReusage(MDFObject rootToReuse, MDFObject containerRootToReuseTo);

	boolean isInOfflineMode();

	boolean isLockedByCurrentUser(String aUuid);

	boolean isSharedLockedByCurrentUser(String aUuid);

	boolean isSharedLockedByOtherUser(String aUuid);

	boolean isNewObject(String aUuid);

	Map<String, T_ElementType> getOwnExclusiveLockObjects();

	boolean isConnected();

	/**
	 * Requesting and releasing ownership both work on a collection of artifact ids and report the
	 * outcome as an IStatus rather than by throwing.
	 */
	IStatus requestOwnership(Collection<String> anArtifacts);

	IStatus releaseOwnership(Collection<String> anArtifacts);

	IStatus performPostOperationLockWithConflictCheck(IExecutionWithIgnoreCheckInStatesAndLocks lockExecOperation,
			IProgressMonitor aMonitor);

	IStatus performPostOperationUpdateAfterConflict(UpdateConflictResult aResult, IStatus aPostResultOperationStatus,
			IProgressMonitor aMonitor);

	boolean supportsUndoAfterLock();

	IDynamicLoadService getDynamicLoadService();

	void hintSubtreeTraverse(MDFObject anSubtreeRoot);

	boolean isLatestRevision(MDFObject anObject);

	/**
	 * The only method here that declares a checked Exception, so callers must catch it or rethrow
	 * it.
	 */
	void loadAllOfType(Class<?> aType, IProgressMonitor aMonitor) throws Exception;

	IModelContext getContext();

	boolean isHistoricVersion();

	void setContext(IModelContext aContext);

	IDeltaModel getDeltaModel();

	void prepareContainerTypeInstantiation(MContainerType<?> aContainerType);

	boolean isInBackupOrRestore();

	void notifyDeltaOperationStarted();

	void hintModelTraverse(MDFObject aCatchall, boolean aContainerRoot, boolean aReferencedRoot);

	void notifyDeltaOperationFinished();

	void notifyDeltaOperationCountReset();

	boolean isNoNewObjectIfIllegalModelChange(MDFObject result);

	IMDFFileManager getFileManager();

	/**
	 * Returns only a status; the Pair<Long, Boolean> values of the query map are the only per-key
	 * slot in the signature.
	 */
	IStatus getMaximumRevisions(Map<Pair<String, String>, Pair<Long, Boolean>> query);
}
