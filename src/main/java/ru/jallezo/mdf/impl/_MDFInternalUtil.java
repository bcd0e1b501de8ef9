package ru.jallezo.mdf.impl;

import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * Gives classes outside this package access to runtime internals of the outermost package.
 */
public final class _MDFInternalUtil {

	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private _MDFInternalUtil() {
	}

	/**
	 * Registers an artifact created while a time slice is active with that time slice.
	 */
	public static void registerNewArtifactForTimeSlice(IShadowableObject artifact, MDFOutermostPackageImpl outermostPackage) {
		outermostPackage.registerNewArtifactInTimeSlice(artifact);
	}

	/**
	 * The reuses of an artifact are locked together, so a change of the reuses of reuseRoot needs
	 * its lock. While the repository collects missing states instead of refusing the change, a
	 * missing lock is recorded; otherwise nothing happens.
	 */
	public static void evaluateAndAddMissingArtifactStatesForReuse(MDFOutermostPackageImpl outermostPackage, MDFObject reuseRoot) {
		// A lock is recorded only while missing states are being collected (the result holder is
		// non-null), the package is writable, and access and lock checks are both on. A reuse root
		// that is already locked adds nothing.
		if ((outermostPackage._ignoreCheckInStatedAndLocksResult != null) && !outermostPackage.isReadOnly()
				&& outermostPackage.isCheckAccess() && outermostPackage.isCheckLockState()
				&& !ModifiableUtils.isLocked(reuseRoot)) {
			outermostPackage._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(reuseRoot),
					ModifiableState.LOCKED);
		}
	}
}
