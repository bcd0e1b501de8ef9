package ru.jallezo.mdf.ext.event;

import java.util.EventListener;

/**
 * Listener that gets notified about refused actions on an {@code MDFObject}.
 * 
 */
public interface IMDFRefusedActionListener extends EventListener {
    /**
     * Invoked in case of an attempt to set a read-only attribute.
     * 
     * @param rroaAction
     *            describes the refused action.
     */
    public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction rroaAction);

    /**
     * Invoked in case of an attempt to modify a read-only object.
     * 
     * @param rroAction
     *            describes the refused action.
     */
    public void refusedDueReadOnly(MDFRefusedReadOnlyAction rroAction);

    /**
     * Invoked in case of an attempt to do some transaction without holding the
     * database.
     * 
     * @param rlAction
     *            describes the refused action.
     */
    public void refusedDueMissingLock(MDFRefusedMissingLockAction rlAction);

    /**
     * Invoked in case of an operation which requires an xSharedLock, but only a
     * sharedLock is granted.
     * 
     * @param rslAction
     *            describes the refused action.
     */
    public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction rslAction);

    /**
     * Invoked in case of a structural change.
     * 
     * @param rfcAction
     *            describes the refused action.
     * @param sFlags
     *            specifies the reason for the change being refused.
     */
    public void refusedFeatureChange(MDFRefusedFeatureChangeAction rfcAction, RefuseReason sFlags);

    /**
     * Invoked in case of an access of a non-existing feature.
     * 
     * @param rfaAction
     *            describes the refused action.
     */
    public void refusedFeatureAccess(MDFRefusedFeatureAccessAction rfaAction);

    /**
     * Invoked in case of a try to access an object that has already been
     * deleted.
     * 
     * @param rarAction
     *            describes the refused action.
     */
    public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction rarAction);

    /**
     * Invoked if an attempt to access an unknown meta class is made,
     * 
     * @param rmcaAction
     *            describes the refused action.
     */
    public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction rmcaAction);

    /**
     * Invoked in case of an attempt to access an object not part of the already
     * loaded data.
     * 
     * @param roaAction
     *            describes the refused action.
     */
    public void refusedObjectAccess(MDFRefusedObjectAccessAction roaAction);

    /**
     * Invoked in case of an attempt to access an object not part of the already
     * loaded data.
     * 
     * @param roaAction
     *            describes the refused action.
     */
    public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction roaAction);

    /**
     * Invoked in case of an attempt to change the metaclass of an object.
     * 
     * @param rmccAction
     *            describes the refused action.
     */
    public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction rmccAction);

    /**
     * Invoked in case of an attempt to change the identity of an object.
     * 
     * @param rocAction
     *            describes the refused action.
     */
    public void refusedObjectChange(MDFRefusedObjectChangeAction rocAction);

    /**
     * Invoked in case of an attempt to dynamically load data while MDF is
     * working offline.
     * 
     * @param rdlioAction
     *            describes the refused action.
     */
    public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction rdlioAction);

    /**
     * Invoked in case of an attempt to dynamically load data while dynamic
     * load is disabled.
     * 
     * @param rddlAction
     *            describes the refused action.
     */
    public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction rddlAction);

    /**
     * Invoked in case of a refused creation access.
     * 
     * @param rcaAction
     *            describes the refused action.
     */
    public void refusedCreationAccess(MDFRefusedCreationAccessAction rcaAction);

    /**
     * Indicates that a listener only wants to receive evetns dispatched by
     * actions started from the same thread by the same agent and that this
     * event belongs to the same agent attached to that thread.
     * 
     * @return {@code true} only if the listener wants to get notified about
     *         those refused actions within the current thread which could be
     *         associated to the agent.
     */
    public boolean monitorCallingThreadOnly();
}
