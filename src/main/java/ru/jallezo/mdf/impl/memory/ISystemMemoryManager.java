/*
 * Keeps one free-memory figure that watermark clients draw from: allocation checks subtract sizes,
 * and registered clients' reservations reduce each recalculated figure.
 */
package ru.jallezo.mdf.impl.memory;

import java.util.Collection;

public interface ISystemMemoryManager {

  boolean isAllocationOK(long size);

  boolean isAllocationOK(IMemoryHighWatermark client, long size);

  void register(IMemoryHighWatermark client);

  void deregister(IMemoryHighWatermark client);

  public void setFreeMemory(long freeMemory);

  public long getFreeMemory();

  public Collection<IMemoryHighWatermark> getMemoryHighwatermarkClients();

  public void calculateFreeMemory(long system);

  public void calculateFreeMemory();

  /**
   * While set, a recalculation computes a figure but does not store it.
   */
  public void setBlockRecalculatingFreeMemory(boolean blockRecalculatingFreeMemory);

  public void addListener(IMemoryAllocationListener listener);

  public void removeListener(IMemoryAllocationListener listener);

}
