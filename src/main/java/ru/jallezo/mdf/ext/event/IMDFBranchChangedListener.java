package ru.jallezo.mdf.ext.event;

import java.util.EventListener;

/**
 * Listener interface to be notified on branch changes of editable MDFModels
 * triggered by the user.
 * 
 */
public interface IMDFBranchChangedListener extends EventListener {

    /**
     * Invoked when an MDFModel changed its branch by the user
     * 
     * @param e
     *            describes the change
     */
    public void branchChanged(MDFBranchEvent e);

}
