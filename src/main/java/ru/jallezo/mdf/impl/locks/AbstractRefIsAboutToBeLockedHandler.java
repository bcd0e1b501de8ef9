package ru.jallezo.mdf.impl.locks;

import vellavex.mdf.modification.ModifiableState;

import java.util.EnumSet;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Handler class to check if a reference is about to be locked.
 * 
 * This may affect both normal (see {@link NormalLockRefIsAboutToBeLockedHandler}) and shared
 * lock (see {@link SharedLockRefIsAboutToBeLockedHandler}) states.
 * 
 */
public abstract class AbstractRefIsAboutToBeLockedHandler {

  /**
   * Checks if the reference is about to be locked, while the refernce is
   * already locked by the given user. This does only return true if
   * DELAYED_LOCKING is active.
   * 
   * @param referencedMDFObject the referenced MDFObject, can be null
   */
  public boolean isAboutToBeLockedByCurrentUser(MDFOutermostPackage outermostPackageFacade, String ref, MDFObjectImpl referencedMDFObject) {
    // Without delayed locking no reference is ever reported as about to be locked, so every other
    // check is skipped.
    if (!MDFOutermostPackage.DELAYED_LOCKING) {
      return false;
    }

    // The facade must be an MDFOutermostPackageImpl, or this cast throws ClassCastException.
    IIgnoreCheckInStatesAndLocksResult result = ((MDFOutermostPackageImpl)outermostPackageFacade).getIgnoreCheckInStatesAndLocksResult();
    // With no recorded check-in result there is nothing pending, so the answer is false.
    if (result == null) {
      return false;
    }

    // if the reference is implictly locked, then it will always be about to be locked by the
    // current user.
    if (isImplicitLock(ref, result)) {
      return true;
    }
    MDFObjectWrapper targetWrapper = result.getMDFObjectWrapper(ref);
    if (targetWrapper == null) {
      // no target wrapper found for ref: cannot be about to be locked
      return false;
    }
    // A missing entry for the wrapper means no pending state; the subclass decides which state
    // counts.
    EnumSet<ModifiableState> set = result.getMissingArtefactsStates().get(targetWrapper);
    if (set != null && set.contains(getRequiredModifiableState())) {
      return true;
    }
    // Removed objects are skipped, so a tree lock is only asked of live referenced objects.
    if (referencedMDFObject != null && !referencedMDFObject.mdfIsRemoved()) {
      if (isAboutToBeTreeLockedByCurrentUser(referencedMDFObject)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether a referenced is implicitly locked.
   */
  protected boolean isImplicitLock(String ref, IIgnoreCheckInStatesAndLocksResult result) {
    return result.isImplicitlyLocked(ref);
  }

  /**
   * The state that, when recorded as missing for the target, means the lock is pending.
   */
  protected abstract ModifiableState getRequiredModifiableState();

  private boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl object) {
    // The result is read from the object's own outermost package, not from the facade passed to
    // the caller.
    IIgnoreCheckInStatesAndLocksResult result = ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).getIgnoreCheckInStatesAndLocksResult();
    if (result != null && isTreeLocked(object, result)) {
      return true;
    }
    return false;
  }

  /**
   * Subclasses choose which pending tree lock, normal or shared, is asked of the result.
   */
  protected abstract boolean isTreeLocked(MDFObjectImpl object, IIgnoreCheckInStatesAndLocksResult result);
}
