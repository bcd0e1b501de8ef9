package ru.jallezo.mdf.ext.event;

import java.util.List;

/**
 * A listener that can receive bursts of events either as a list or as a count of events it
 * skipped.
 */
public interface MDFSummarizableFeatureListener extends MDFFeatureListener
{
	/**
	 * How many single events may occur during the period within a merged event should be sent
	 */
	public int getMaximumAllowedSingleEvents();
	
	public boolean supportsProcessingEventLists();
	
	public void summarizedEventsOccured(int numberOfIgnoredEvents);

	/**
	 * Called only for listeners that report supportsProcessingEventLists.
	 */
	public void eventsOccured(List<MDFFeatureEvent> l);

}
