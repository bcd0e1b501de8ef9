package ru.jallezo.mdf.impl.memory;

/**
 * Every instance registers itself with the shared manager on construction and must be closed to
 * leave it.
 */
public abstract class AbstractMemoryHighWatermark implements AutoCloseable, IMemoryHighWatermark {

  protected ISystemMemoryManager _systemMemory;

  private long currentlyAllocated = 0;

  private boolean registered = false;

  protected AbstractMemoryHighWatermark() {
    // Registration happens in the constructor, so the manager recalculates free memory with this
    // object already counted.
    _systemMemory = SystemMemoryManager.getInstance();
    _systemMemory.register(this);
  } // constructor

  /**
   * Checks the given artifact size against free memory.
   * <p>
   * If the given size exceeds free memory abstract method
   * {@code handleOutOfMemory} is called.
   * 
   * @param artifactSize size to check
   */
  public void checkArtifactSizeAgainstWatermark(long artifactSize) {
    // Only the latest checked size is kept; it replaces the previous value rather than adding to
    // it.
    currentlyAllocated = artifactSize;
    if (!_systemMemory.isAllocationOK(this, artifactSize)) {
      // Subclasses are expected to throw here; if they return, the caller continues as though the
      // allocation succeeded.
      handleOutOfMemory();
    }
  } // checkArtifactSizeAgainstWatermark

  /**
   * Clients have to implement this method to handle situations where the
   * checked size exceeds free memory.
   */
  protected abstract void handleOutOfMemory();

  /**
   * Clients can declare their allocated memory as <i>already occupied</i>. This
   * is important if no new memory should be allocated (i.e. in a recursive
   * algorithm).
   * 
   * @return free memory, which should be acknowledged to be <i>already
   *         occupied</i>.
   */

  public long getAlreadyReservedFreeMemory() {
    // Zero by default: this watermark keeps no memory back when free memory is recalculated.
    return 0;
  } // getAlreadyReservedFreeMemory

  public long getCurrentlyAllocated() {
    return currentlyAllocated;
  } // getCurrentlyAllocated

  /**
   * Clients can overwrite this method to prevent suppliers from resetting the
   * free memory.
   * 
   * @return <tt>true</tt> iff suppliers of free memory are blocked to
   *         automatically reset free memory according to the current actual JVM
   *         memory.
   */
  public boolean isBlockingResettingFreeMemoryFromSystem() {
    return false;
  }

  /**
   * Automatically called if this object is not needed any longer.
   */
  public void close() {
    // Deregistering also recalculates free memory, so reservations reported by this object stop
    // counting.
    _systemMemory.deregister(this);
  } // close

  /**
   * Clients can overwrite this method to expose information about the validity
   * of the associated memory watermark client.
   * 
   * @return <tt>true</tt> iff the underlying memory watermark client (i.e.
   *         {@link MDFMemoryHighWatermark}) is still valid and can be notified
   *         in the context of high watermark exceedances.
   */
  public boolean isStillValid() {
    return true;
  }

  @Override
  public boolean isRegistered() {
    return registered;
  }

  @Override
  public void setRegistered() {
    this.registered = true;
  }

} // class AbstractMemoryHighWatermark
