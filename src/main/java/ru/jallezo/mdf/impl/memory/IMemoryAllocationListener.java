/*
 * Receives each size that a non-null watermark client checks against the memory manager.
 */
package ru.jallezo.mdf.impl.memory;

public interface IMemoryAllocationListener {

  public abstract void notifyAllocation(IMemoryHighWatermark client,long artifactSize);  

}
