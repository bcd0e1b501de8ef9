/*
 * Capability queries about the store behind a model access. Each is answered as a boolean flag
 * except three int values: the management port and the maximum lengths of user name and password.
 * Only two queries take an argument, so their answer can differ by login or by node name.
 */
package vellavex.mdf;

import vellavex.authentication.ILogin;

/**
 * Tells which features the store behind an {@link IMDFModelAccess} supports.
 */
public interface IModelAccessSupportKnowledge
{
	boolean hasMarkerAttributeSupport();

	boolean hasSearchDateSupport();

	boolean isDynamicLoadSupported();

	boolean hasRevisionSupport();

	boolean hasExternalWorkingCopySupport();

	boolean hasBranchSupport();

	boolean hasHistorySearchSupport();

	boolean isServerConnection();

	boolean hasCommitHistorySupport();

	boolean hasManagementSupport();

	int getManagementPort();

	boolean hasAnonymizeModelSupport();

	boolean isPreferencesSupported();

	boolean handlesUpdateBeforeLockAutomatically();

	boolean hasCommitSupport();

	boolean hasBaseliningSupport();

	boolean hasLockSupport();

	int getMaxLengthOfUserPassword();

	int getMaxLengthOfUserName();

	boolean needToMergeThroughLocalDelta(String pNodeName);

	boolean hasModelManagementSupport();

	boolean isDynamicLoadActivated();

	boolean hasPatternExpansionOnCommitSupport();

	/**
	 * Unlike hasExternalWorkingCopySupport, the answer here depends on the given login.
	 */
	boolean hasExternalWorkingCopySupportForLogin(ILogin aLogin);

	boolean isRelativeRevisionReuseAllowed();

	boolean supportsLocalRestoreIllegalModelChanges();

	boolean supportsCheckinReuseWithoutLock();

	boolean hasVersionHistorySupport();

	boolean hasReusageSupported();
}
