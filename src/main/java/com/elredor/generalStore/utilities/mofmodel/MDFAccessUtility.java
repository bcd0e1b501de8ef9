package com.elredor.generalStore.utilities.mofmodel;

import java.util.EnumSet;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Works out which ends of a relation must be locked, exclusively or shared, to change a link.
 */
public final class MDFAccessUtility {

	/**
	 * The lock a relation change needs on its source or target.
	 */
	public enum Lock {
		/**
		 * getRequiredLocks gives each end at most one of its plain or shared constant.
		 */
		SOURCE, SOURCE_SHARED, TARGET, TARGET_SHARED
	}

	private MDFAccessUtility() {
	}

	/**
	 * The source needs a lock for every change. A shared lock suffices when the source is the
	 * composite of an unordered to-many relation, is the type end of a typeof relation (unless it is
	 * checked out and the type is complex) or the relation requires only a shared lock there (unless
	 * that tag is switched off). The
	 * target needs a lock, by the same rules seen from its end, only when the relation is navigable
	 * back from it, i.e. has an opposite role. The target may be null.
	 */
	public static EnumSet<Lock> getRequiredLocks(MDFObject source, MDFObject target, MDFRelationInfo relationInfo) {
		EnumSet<Lock> locks = EnumSet.noneOf(Lock.class);
		// The source always gets exactly one lock, plain or shared.
		if (isSourceSharedLockSufficient(source, relationInfo)) {
			locks.add(Lock.SOURCE_SHARED);
		} else {
			locks.add(Lock.SOURCE);
		}
		// Without an opposite role the result holds only a source lock.
		if (relationInfo.getOppositeRoleName() != null) {
			if (isTargetSharedLockSufficient(target, relationInfo)) {
				locks.add(Lock.TARGET_SHARED);
			} else {
				locks.add(Lock.TARGET);
			}
		}
		return locks;
	}

	public static EnumSet<Lock> getRequiredLocks(MDFObject source, String relationName) {
		// No target is passed, so a typeof target end always gets the shared lock.
		return getRequiredLocks(source, null, source.mdfGetClass().mdfGetRelationInfo(relationName));
	}

	/**
	 * As {@link #getRequiredLocks(MDFObject, MDFObject, MDFRelationInfo)}; with
	 * considerIgnoreLockForRemove an end whose relation ignores the lock for removal needs none.
	 */
	public static EnumSet<Lock> getRequiredLocksForRemoval(MDFObject source, MDFObject target, MDFRelationInfo relationInfo,
			boolean considerIgnoreLockForRemove) {
		EnumSet<Lock> locks = getRequiredLocks(source, target, relationInfo);
		if (considerIgnoreLockForRemove) {
			// Both constants of an end are removed, since either may be the one present.
			if (relationInfo.isToSourceIgnoreLockForRemove()) {
				locks.remove(Lock.SOURCE);
				locks.remove(Lock.SOURCE_SHARED);
			}
			if (relationInfo.isToTargetIgnoreLockForRemove()) {
				locks.remove(Lock.TARGET);
				locks.remove(Lock.TARGET_SHARED);
			}
		}
		return locks;
	}

	private static boolean isSourceSharedLockSufficient(MDFObject source, MDFRelationInfo relationInfo) {
		// The composite rule is checked first and wins over the typeof and tag rules.
		if (relationInfo.isToSourceIsComposite() && relationInfo.isToTargetMultiple() && !relationInfo.isToTargetOrderRelevant()) {
			return true;
		}
		if (relationInfo.isToSourceIsTypeOf()) {
			// A null source counts as not checked out and so gets the shared lock.
			return !(source != null && source.mdfIsCheckedOut() && relationInfo.isToSourceComplexType());
		}
		// The relation's shared-lock request only counts while the global tag is on; otherwise the
		// lock is exclusive.
		return MDFObjectUtil.isRequiresSharedLockTagEnabled() && relationInfo.isToSourceRequiresSharedLock();
	}

	/**
	 * This mirrors the source check with the ends swapped; keep the two in step.
	 */
	private static boolean isTargetSharedLockSufficient(MDFObject target, MDFRelationInfo relationInfo) {
		if (relationInfo.isToTargetIsComposite() && relationInfo.isToSourceMultiple() && !relationInfo.isToSourceOrderRelevant()) {
			return true;
		}
		if (relationInfo.isToTargetIsTypeOf()) {
			return !(target != null && target.mdfIsCheckedOut() && relationInfo.isToTargetComplexType());
		}
		return MDFObjectUtil.isRequiresSharedLockTagEnabled() && relationInfo.isToTargetRequiresSharedLock();
	}
}
