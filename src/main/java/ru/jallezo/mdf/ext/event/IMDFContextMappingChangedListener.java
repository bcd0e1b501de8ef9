package ru.jallezo.mdf.ext.event;

import java.util.EventListener;

/**
 * Listener interface to be notified on context mapping changes of editable
 * MDFModels triggered by the user.
 * 
 */
public interface IMDFContextMappingChangedListener extends EventListener {

    /**
     * Invoked when an MDFModel added or removed a context mapping triggered by
     * the user
     * 
     * @param e
     *            describes the change
     */
    public void contextMappingChanged(MDFContextMappingEvent e);

}
