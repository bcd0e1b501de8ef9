package ru.jallezo.mdf.impl.memory;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * MDFMemoryHighWatermark used for merging MDFOobjects.
 */
public class MergingMDFMemoryHighWatermark extends MDFMemoryHighWatermark {

  /**
   * This method blocks resetting free memory from the system. This is to ensure
   * that valid free memory calculation is only computed as far as MDFObject
   * instances are concerned.
   */
  @Override
  public boolean isBlockingResettingFreeMemoryFromSystem() {
    // While any such watermark is registered, every recalculation returns early and the
    // free-memory figure stays as is.
    return true;
  } // isBlockingResettingFreeMemoryFromSystem

  protected MergingMDFMemoryHighWatermark(MDFOutermostPackage outermostObject) {
    super(outermostObject);
  }

  /**
   * Unlike the parent's getInstance, this ignores the disable property and never returns null.
   */
  public static MergingMDFMemoryHighWatermark getAutoClosable(MDFOutermostPackage outermostObject) {
    return new MergingMDFMemoryHighWatermark(outermostObject);
  } // getAutoClosable

}
