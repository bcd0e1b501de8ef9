/*
 * Contract the memory manager relies on for each client: size checks, memory it still reserves,
 * whether it blocks recalculation, and registration.
 */
package ru.jallezo.mdf.impl.memory;

public interface IMemoryHighWatermark extends AutoCloseable {

  public void checkArtifactSizeAgainstWatermark(long artifactSize);

  public long getAlreadyReservedFreeMemory();

  public boolean isBlockingResettingFreeMemoryFromSystem();

  public long getCurrentlyAllocated();

  public boolean isStillValid();

  public boolean isRegistered();
  
  public void setRegistered();

}
