package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Event clamping for {@link MDFOutermostPackage}s: packages are enqueued into
 * the clamp and their pending events are processed later.
 */
public interface IUIEventClamp {
    /**
     * 
     * @return boolean true when currently pending events are still being
     *         processed, otherwise false with nothing to process at the moment.
     */
    boolean isProcessingEvent();

    /**
     * 
     * @param pColumn
     *            {@link MDFOutermostPackage} to enqueue into clamp
     */
    void enqueue(MDFOutermostPackage pColumn);
}
