/*
 * Holds one process-wide free-memory budget for the watermark clients. The budget is max heap
 * minus used heap minus a buffer, less what each registered watermark still reserves.
 * isAllocationOK subtracts each requested size and recalculates from the JVM only when the budget
 * would go negative. Registering or deregistering a watermark triggers a recalculation. A
 * watermark that blocks resetting, or the global block flag, keeps the old figure.
 */
package ru.jallezo.mdf.impl.memory;

import vellavex.log.Log;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Single point of knowledge about current JVM free memory (as far as it is
 * related to artifacts and MDF). Clients can notifiy the manager about
 * allocation of memory for a certain purpose. If the requested size will not be
 * available the allocation is refused.
 * 
 */
public class SystemMemoryManager implements ISystemMemoryManager {

  private static final String lowMemoryWarningPropertyName = "lowMemoryWarningLevelAbs";

  private long freeMemory;

  /**
   * Volatile, so the double-checked creation in getInstance publishes a fully built instance.
   */
  private static volatile ISystemMemoryManager instance = null;

  private Set<IMemoryHighWatermark> highWatermarks = new HashSet<IMemoryHighWatermark>();

  private boolean blockRecalculatingFreeMemory = false;

  /**
   * Reserve left out of the budget, in bytes. It is static, so a value read from the property in
   * the constructor applies to every later calculation.
   */
  public static long DEFAULT_MEMORY_BUFFER = (long) 10 * 1000 * 1000;

  private final long maxMemory;

  /**
   * This is static and shared. Listeners are called only from isAllocationOK with a non-null
   * client.
   */
  public static Collection<IMemoryAllocationListener> _memoryAllocationListener = new ArrayList<IMemoryAllocationListener>();

  /**
   * Order matters: maxMemory and the buffer must be set before calculateFreeMemory reads them.
   */
  private SystemMemoryManager() {
    this.maxMemory = Runtime.getRuntime().maxMemory();

    initMemoryBufferFromProperty();

    calculateFreeMemory();

  }

  public static ISystemMemoryManager getInstance() {
    if (instance == null) {
      synchronized (SystemMemoryManager.class) {
        if (instance == null) {
          instance = new SystemMemoryManager();
        }
      }
    }
    return instance;
  } // getInstance

  /**
   * This counts as an allocation without a client, so listeners are not notified.
   */
  public synchronized boolean isAllocationOK(long artSize) {
    return isAllocationOK(null, artSize);
  }

  public synchronized boolean isAllocationOK(IMemoryHighWatermark client, long artSizeL) {
    long newFreeMemoryL;

    if (client != null && _memoryAllocationListener.size() > 0) {
      notifyListeners(client, artSizeL);
    }

    // Example: free 100 and request 150 gives -50, so a recalculation runs. If that yields 200, 50
    // is stored and the call returns true. If it stays negative, the call logs and returns false,
    // keeping the recalculated figure.
    if ((newFreeMemoryL = freeMemory - artSizeL) < 0) {
      calculateFreeMemory();

      if ((newFreeMemoryL = freeMemory - artSizeL) < 0) {
        logFreeMemoryCalculation();

        return false;
      } // if
    } // if

    // A success deducts the size. Nothing gives it back; only the next recalculation replaces the
    // figure.
    freeMemory = newFreeMemoryL;

    return true;

  } // isAllocationOK

  private synchronized void notifyListeners(IMemoryHighWatermark client, long artSizeL) {
    for (IMemoryAllocationListener listener : _memoryAllocationListener) {
      listener.notifyAllocation(client, artSizeL);
    }
  }

  public void calculateFreeMemory() {
    Runtime rt = Runtime.getRuntime();

    // Example: max 1000, total 600, JVM free 200, buffer 10 gives 1000 - 400 - 10 = 590 before
    // reservations.
    calculateFreeMemory(maxMemory
      - (rt.totalMemory() - rt.freeMemory())
      - DEFAULT_MEMORY_BUFFER);
  } // calculateFreeMemory

  /**
   * Invalid watermarks are dropped first. If any watermark blocks resetting, the method returns at
   * once. The global flag also discards the result, so freeMemory keeps its old value in both
   * cases.
   */
  public synchronized void calculateFreeMemory(long newFreeMemoryL) {
    long alreadyReservedL = 0;

    // removing all watermarks which are no longer associated to a client... 
    removeInvalidWatermarks();
    
    for (IMemoryHighWatermark wb : highWatermarks) {
      if (wb.isBlockingResettingFreeMemoryFromSystem()) {
        return;
      } // if

      // Example: one watermark reserving 300 and another reserving 0 turn 590 into 290.
      alreadyReservedL += wb.getAlreadyReservedFreeMemory();
    } // for

    newFreeMemoryL -= alreadyReservedL;

    if (blockRecalculatingFreeMemory) {
      return;
    } // if

    setFreeMemory(newFreeMemoryL);
  }

  /**
   * This logs the figure derived from the JVM now, not the stored freeMemory.
   */
  private void logFreeMemoryCalculation() {
    Runtime rt = Runtime.getRuntime();
    long currentFreeMemoryL = maxMemory
      - (rt.totalMemory() - rt.freeMemory())
      - DEFAULT_MEMORY_BUFFER;

    Log.printInfoText("SystemMemoryManager FreeMemoryCalculation:", new Object[]{});
    Log.printInfoText("   current free memory: {0}", new Object[]{currentFreeMemoryL});

    Log.printInfoText("   already reserved memory:", new Object[]{});

    for (IMemoryHighWatermark client : highWatermarks) {
      Log.printInfoText("      {0}: {1}", new Object[]{client.
        getClass().
        getSimpleName(),
        client.
        getAlreadyReservedFreeMemory()});

    } // for
  }

  /**
   * Only watermarks that have finished registering and report themselves invalid are dropped. They
   * are collected first because the set cannot be changed while it is iterated.
   */
  private synchronized void removeInvalidWatermarks() {
    Collection<IMemoryHighWatermark> toBeRemoved = new ArrayList<IMemoryHighWatermark>();
    for (IMemoryHighWatermark wb : highWatermarks) {
      if (wb.isRegistered() && !wb.isStillValid()) {
        toBeRemoved.add(wb);
      }
    }
    highWatermarks.removeAll(toBeRemoved);
  }

  public synchronized void deregister(IMemoryHighWatermark client) {
    highWatermarks.remove(client);
    // Recalculates so that the removed client's reservation no longer counts.
    calculateFreeMemory();
  } // deregister

  public synchronized void register(IMemoryHighWatermark client) {
    highWatermarks.add(client);
    calculateFreeMemory();
    // Marked registered only after the recalculation, so the sweep inside it cannot drop the
    // client just added.
    client.setRegistered();
  } // register

  /* (non-Javadoc)
   * @see ru.jallezo.mdf.impl.memory.ISystemMemoryManager#getFreeMemory()
   */
  public synchronized long getFreeMemory() {
    return freeMemory;
  } // getFreeMemory

  /* (non-Javadoc)
   * @see ru.jallezo.mdf.impl.memory.ISystemMemoryManager#setFreeMemory(long)
   */
  public synchronized void setFreeMemory(long freeMemory) {
    this.freeMemory = freeMemory;
  } // setFreeMemory

  /* (non-Javadoc)
   * @see ru.jallezo.mdf.impl.memory.ISystemMemoryManager#getMemoryHighwatermarkClients()
   */
  public Collection<IMemoryHighWatermark> getMemoryHighwatermarkClients() {
    // Returns the internal set itself.
    return highWatermarks;
  } // getMemoryHighwatermarkClients

  /* (non-Javadoc)
   * @see ru.jallezo.mdf.impl.memory.ISystemMemoryManager#setBlockRecalculatingFreeMemory(boolean)
   */
  public void setBlockRecalculatingFreeMemory(boolean blockRecalculatingFreeMemory) {
    this.blockRecalculatingFreeMemory = blockRecalculatingFreeMemory;
  } // setBlockRecalculatingFreeMemory

  /* (non-Javadoc)
   * @see ru.jallezo.mdf.impl.memory.ISystemMemoryManager#addListener(ru.jallezo.mdf.impl.memory.IMemoryAllocationListener)
   */
  public synchronized void addListener(IMemoryAllocationListener l) {
    _memoryAllocationListener.add(l);
  } // addListener

  public synchronized void removeListener(IMemoryAllocationListener l) {
    _memoryAllocationListener.remove(l);
  } // removeListener

  /**
   * Gives OK with the parsed value. Gives an error status when the property is unset or not a
   * valid long; a parse failure is also logged.
   */
  public static IResultStatus<Long> getLowMemoryWarningLevelAbs() {
    String value = System.getProperty(lowMemoryWarningPropertyName);
    if (value != null) {
      try {
        Long valueL = new Long(value);
        Log.printInfoText("Setting absolute low memory level to "
          + valueL
          + " Bytes ("
          + getMB(valueL) + "MB)", new Object[]{}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return ResultStatus.createOK(valueL);
      } catch (NumberFormatException ex) {
        Log.logException("Couldn't read parameter lowMemoryWarningLevelAbs", ex, new Object[]{}); //$NON-NLS-1$
      }
    }
    return ResultStatus.createError();
  } // getLowMemoryWarningLevelAbs

  public static String getMB(long valueL) {
    // Integer division happens before the conversion, so 1,572,864 shows as 1.0, not 1.5.
    return Double.toString((valueL / (long) 1048576));
  } // getMB

  private void initMemoryBufferFromProperty() {
    IResultStatus<Long> res;
    if ((res = getLowMemoryWarningLevelAbs()).isOK()) {
      DEFAULT_MEMORY_BUFFER = res.getResult();
    }
  } // initMemoryBufferFromProperty

}
