/*
 * A single callback that receives the MDFMemoryHighWatermark that was reached.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;

public interface IMDFHighWatermarkReachedHandler {
	public void highWatermarkReached(MDFMemoryHighWatermark highWatermark);
}
