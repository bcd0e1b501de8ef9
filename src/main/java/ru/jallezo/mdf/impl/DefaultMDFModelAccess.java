/*
 * Supplies model access for a model with no server or database behind it. It reports almost every
 * capability as missing, treats every UUID as a new object locked by the current user, and answers
 * loading, locking, ownership and delta requests with no-ops, nulls, empty results or an OK
 * status. The only state it holds is a login, created per instance with a random data store name
 * and replaceable through setLogin, and a context set through setContext. Reusage is derived from
 * the container type's instance count, and the file manager comes from a registry lookup.
 * loadContainer and isInBackupOrRestore throw UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl;

import vellavex.authentication.DefaultLogin;
import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;
import vellavex.mdf.util.ModelUniquePathUtils;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFObject;

public class DefaultMDFModelAccess<T_ModelType, T_ElementType> implements 
	IMDFModelAccess<T_ModelType, T_ElementType> 
{


	/**
	 * The instance initializer below fills this before any constructor body runs; setLogin
	 * replaces it, data store name included.
	 */
	private ILogin login;
	{
		login = new DefaultLogin();
		// give each instance a unique data store name
		login.setDataStoreName(UUIDFactory.createUUID());
	}
	
	/**
	 * Null until setContext is called; both accessors are final, so subclasses cannot redirect the
	 * context.
	 */
	private IModelContext context;
	
	@Override
	public boolean hasReusages(MDFObject obj) {
		// reusable containers must be supported and the container type must have more than one instance
		if (obj != null) {
			if (obj.mdfGetOutermostPackage().hasReusableContainerSupport())
			{
				// Requires the object to have a container with a container type once reusable
				// container support is on. Example: a type with 2 instances returns true, and one
				// with 1 instance returns false.
				int size = obj.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances().size();
				if (size > 1)
					return true;
			}
		}
		return false;
	}

	@Override
	public void containerChanged(MDFObject containingElement) {
		// nothing to do
	}
	
	@Override
	public ILogin getLoginInfo() 
	{
		return login;
	}

	@Override
	public String getUniquePath(ILogin login, boolean serverConnection) {

		// Uses the file-system variant of the path utility and passes both arguments through
		// unchanged.
		return ModelUniquePathUtils.getUniquePathFileSystemModel(login, serverConnection);
	}

	@Override
	public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {

		// Builds a new anonymous object on each call. Only marker attribute support and relative
		// revision reuse report true; the management port is -1, and the user name and password
		// length limits are 0.
		return new IModelAccessSupportKnowledge() {

			@Override
			public boolean hasMarkerAttributeSupport() {
				return true;
			}
			
			@Override
			public boolean hasSearchDateSupport() {
				return false;
			}

			@Override
			public boolean isDynamicLoadSupported() {
				return false;
			}

			@Override
			public boolean hasRevisionSupport() {
				return false;
			}

			@Override
			public boolean hasExternalWorkingCopySupport() {
				return false;
			}

			@Override
			public boolean hasBranchSupport() {
				return false;
			}

			@Override
			public boolean hasHistorySearchSupport() {
				return false;
			}

			@Override
			public boolean isServerConnection() {
				return false;
			}

			@Override
			public boolean hasCommitHistorySupport() {
				return false;
			}

			@Override
			public boolean hasManagementSupport() {
				return false;
			}

			@Override
			public int getManagementPort() {
				return -1;
			}

			@Override
			public boolean hasAnonymizeModelSupport() {
				return false;
			}

			@Override
			public boolean isPreferencesSupported() {
				return false;
			}

			@Override
			public boolean handlesUpdateBeforeLockAutomatically() {
				return false;
			}

			@Override
			public boolean hasCommitSupport() {
				return false;
			}

			@Override
			public boolean hasBaseliningSupport() {
				return false;
			}

			@Override
			public boolean hasLockSupport() {
				return false;
			}

			@Override
			public int getMaxLengthOfUserPassword() {
				return 0;
			}

			@Override
			public int getMaxLengthOfUserName() {
				return 0;
			}

			@Override
			public boolean needToMergeThroughLocalDelta(String pNodeName) {
				return false;
			}

			@Override
			public boolean hasModelManagementSupport() {
				return false;
			}

			@Override
			public boolean isDynamicLoadActivated() {
				return false;
			}

			@Override
			public boolean hasPatternExpansionOnCommitSupport() {
				return false;
			}

			@Override
			public boolean hasExternalWorkingCopySupportForLogin(ILogin aLogin) {
				return false;
			}

			@Override
			public boolean isRelativeRevisionReuseAllowed() {
				return true;
			}

			@Override
			public boolean supportsLocalRestoreIllegalModelChanges() {
				return false;
			}

			@Override
			public boolean supportsCheckinReuseWithoutLock() {
				return false;
			}

			@Override
			public boolean hasVersionHistorySupport() {
				return false;
			}

			@Override
			public boolean hasReusageSupported() {
				return false;
			}

		};

	}

	@Override
	public MDFObject loadContainer(String containerName, String nodeName, MContainerInstance<?> containerInstance) 
	{
		// Callers must not load containers through this access; the call always fails.
		throw new UnsupportedOperationException("loadContainer is not supported here");
	}

	@Override
	public void loadMDFObjectProxies(IAdaptable contextObject, MDFObjectProxy[] proxies) 
	{
	}

	@Override
	public MDFObject[] loadMDFObjectProxies(MDFObject contextObject, String nodeName, MDFObjectProxy[] proxies) {
		// Returns null rather than an empty array, so callers must handle null.
		return null;
	}

	@Override
	public T_ElementType getModelGObjectByUUID(String uuid) 
	{
		// No UUID resolves here; the result is null for every input.
		return null;
	}

	@Override
	public ComposedUUID getNewVersionIdForPrepareForReusage(
			MDFObject rootToReuse, MDFObject containerRootToReuseTo) {
		// The version id takes its object UUID from the type UUID of the root being reused, with
		// relative revision 1 and the root flag set. The target container root does not affect the
		// result.
		ComposedUUID result = new ComposedUUID();
		result.setObjectUUID(rootToReuse.mdfGetTypeUUID());
		result.setRelativeRevision(1L);
		result.setRoot(true);
		return result;
	}

	@Override
	public boolean isInOfflineMode() {
		return false;
	}

	@Override
	public boolean isLockedByCurrentUser(String aUuid) {
		// Every UUID counts as locked by the current user and, below, as a new object, so lock
		// checks always pass here.
		return true;
	}

	@Override
	public boolean isSharedLockedByCurrentUser(String aUuid) {
		return false;
	}

	@Override
	public boolean isSharedLockedByOtherUser(String aUuid) {
		return false;
	}

	@Override
	public boolean isNewObject(String aUuid) {
		return true;
	}

	@Override
	public Map<String, T_ElementType> getOwnExclusiveLockObjects() {
		// An immutable empty map, so callers cannot add entries to it.
		return Collections.emptyMap();
	}

	public void setLogin(ILogin aLogin) {
		// A null login is stored as given.
		this.login = aLogin;
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public IStatus requestOwnership(Collection<String> anArtifacts) {
		// Returns a null status rather than OK, for release as well as request.
		return null;
	}

	@Override
	public IStatus releaseOwnership(Collection<String> anArtifacts) {
		return null;
	}

	@Override
	public IStatus performPostOperationLockWithConflictCheck(
			IExecutionWithIgnoreCheckInStatesAndLocks lockExecOperation,
			IProgressMonitor aMonitor) {
		// Reports OK without running the given lock operation.
		return Status.OK_STATUS;
	}

	@Override
	public IStatus performPostOperationUpdateAfterConflict(
			UpdateConflictResult aResult, IStatus aPostResultOperationStatus,
			IProgressMonitor aMonitor) {
		return Status.OK_STATUS;
	}

	@Override
	public boolean supportsUndoAfterLock() {
		return false;
	}

	@Override
	public IDynamicLoadService getDynamicLoadService() {
		return null;
	}

	@Override
	public void hintSubtreeTraverse(MDFObject anSubtreeRoot) {
		// nothing to do
	}

	@Override
	public boolean isLatestRevision(MDFObject anObject) {
		// No object is reported as the latest revision.
		return false;
	}

	@Override
	public void loadAllOfType(Class<?> aType, IProgressMonitor aMonitor)
			throws Exception {
		// nothing to do
	}

	@Override
	public final IModelContext getContext() {
		return context;
	}

	@Override
	public boolean isHistoricVersion() {
		return false;
	}

	@Override
	public final void setContext(IModelContext aContext) {
		context = aContext;
	}

	@Override
	public IDeltaModel getDeltaModel() {
		return null;
	}

	@Override
	public void prepareContainerTypeInstantiation(
			MContainerType<?> aContainerType) {
		// nothing to do
	}

	@Override
	public boolean isInBackupOrRestore() {
		// Always throws; callers must not ask this access about backup or restore.
		throw new UnsupportedOperationException("isInBackupOrRestore is not supported here!");
	}

	@Override
	public void notifyDeltaOperationStarted() {
		// nothing to do
	}

	@Override
	public void hintModelTraverse(MDFObject aCatchall, boolean aContainerRoot,
			boolean aReferencedRoot) {
		// nothing to do
	}

	@Override
	public void notifyDeltaOperationFinished() {
		// nothing to do
	}

	@Override
	public void notifyDeltaOperationCountReset() {
		// nothing to do
	}

	@Override
	public boolean isNoNewObjectIfIllegalModelChange(MDFObject result) {
		return false;
	}
	
	@Override
	public IMDFFileManager getFileManager()
	{
		// Looks up the manager registered under the key "FileManager" on every call; it holds no
		// reference of its own.
		return MDFFileManagerRegistry.getFileManager("FileManager");
	}

	@Override
	public IStatus getMaximumRevisions(Map<Pair<String, String>, Pair<Long, Boolean>> query) {
		// Reports OK and leaves the query map unchanged.
		return Status.OK_STATUS;
	}

}
