/*
 * Plugs shared locks into the about-to-be-locked check: missing-artefact states must contain
 * SHARED_LOCKED, and the tree test asks the result about a pending shared tree lock.
 */
package ru.jallezo.mdf.impl.locks;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class SharedLockRefIsAboutToBeLockedHandler extends AbstractRefIsAboutToBeLockedHandler{

  @Override
  protected ModifiableState getRequiredModifiableState() {
    return ModifiableState.SHARED_LOCKED;
  }

  @Override
  protected boolean isTreeLocked(MDFObjectImpl object, IIgnoreCheckInStatesAndLocksResult result) {
    return result.isAboutToBeSharedTreeLockedByCurrentUser(object);
  }

}
