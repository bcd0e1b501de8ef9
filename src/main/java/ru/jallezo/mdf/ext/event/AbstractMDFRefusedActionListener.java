package ru.jallezo.mdf.ext.event;

/**
 * Default (empty) implementation of {@link IMDFRefusedActionListener} allowing
 * also to monitor the thread only.
 * <p />
 * By default {@link #monitorCallingThreadOnly()} will return
 * <code>false</code> thus all calls have to be monitored. To change that just
 * override this method to return <code>true</code> instead.
 * 
 */
public abstract class AbstractMDFRefusedActionListener implements IMDFRefusedActionListener {
    /**
     * Every callback is a no-op, so subclasses override only the refusals they care about.
     */
    public void refusedDueReadOnly(MDFRefusedReadOnlyAction rroAction) {
    }

    public void refusedDueMissingLock(MDFRefusedMissingLockAction rlAction) {
    }

    public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction rslAction) {
    }

    public void refusedFeatureChange(MDFRefusedFeatureChangeAction rfcAction, RefuseReason sFlags) {
    }

    public void refusedFeatureAccess(MDFRefusedFeatureAccessAction rfaAction) {
    }

    public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction rarAction) {
    }

    public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction rmcaAction) {
    }

    public void refusedObjectAccess(MDFRefusedObjectAccessAction roaAction) {
    }

    /**
     * Overload for proxy objects; both refusedObjectAccess variants must be overridden separately
     * to handle both.
     */
    public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction roaAction) {
    }

    public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction rmccAction) {
    }

    public void refusedObjectChange(MDFRefusedObjectChangeAction rocAction) {
    }

    public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction rdlioAction) {
    }

    /**
     * False means refusals from all threads are delivered; override to return true to limit them
     * to the calling thread's agent.
     */
    public boolean monitorCallingThreadOnly() {
        return false;
    }

    public void refusedCreationAccess(MDFRefusedCreationAccessAction rcaAction) {
    }

    public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction rddlAction) {
    }

    public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction rroaAction) {
    }
}
