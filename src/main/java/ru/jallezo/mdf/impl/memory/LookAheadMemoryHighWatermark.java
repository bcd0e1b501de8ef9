package ru.jallezo.mdf.impl.memory;

/**
 * High watermark considering an iteration and providing a look-ahead facility.
 * 
 * 
 */
public class LookAheadMemoryHighWatermark extends AbstractMemoryHighWatermark {

  /**
   * Public and mutable; changing it affects only instances created afterwards and the step
   * counting of all of them.
   */
  public static int DEFAULT_LOOK_AHEAD_ITERATIONS = 50;

  private int iterationCount = 0;

  private long lookAheadSize;

  protected LookAheadMemoryHighWatermark(long size) {
    // Reserves the memory of 50 steps at once, e.g. a size of 1000 checks 50000 bytes.
    lookAheadSize = size * DEFAULT_LOOK_AHEAD_ITERATIONS;
  }

  @Override
  protected void handleOutOfMemory() {
    throw new ResultSetOutOfMemoryException("Not enough free memory to iterate over result set.");
  }

  /**
   * Steps forward one iteration. After
   * {@code DEFAULT_LOOK_AHEAD_ITERATIONS} iterations, the look-ahead size will
   * be checked against free memory.
   */
  public void iterationStep() {
    // Wraps around, so the check runs on the first step and then every 50th step.
    if (iterationCount >= DEFAULT_LOOK_AHEAD_ITERATIONS) {
      iterationCount = 0;
    }
    if (iterationCount == 0) {
      // check look ahead size against free memory
      super.checkArtifactSizeAgainstWatermark(lookAheadSize);
    }
    iterationCount++;
  }

  public long getLookAheadSize() {
    return lookAheadSize;
  }

  @Override
  public long getAlreadyReservedFreeMemory() {
    long currentlyAllocated = getCurrentlyAllocated();
    // Portion of the reserved block treated as used; e.g. 10 of 50 steps with 50000 allocated
    // leaves 40000 reserved.
    float percentage = (float) iterationCount / (float) DEFAULT_LOOK_AHEAD_ITERATIONS;
    long alreadyConsumed = (long) (percentage * (float) currentlyAllocated);
    return (currentlyAllocated - alreadyConsumed);
  }

  public static LookAheadMemoryHighWatermark getAutoClosable(long size) {
    return new LookAheadMemoryHighWatermark(size);
  }

  @Override
  public boolean isStillValid() {
    // a LookAheadMemoryHighWatermark is always valid
    return true;
  }

}
