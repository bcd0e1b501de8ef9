/*
 * Maps a column value's Java class to an estimated size. Fixed sizes cover the numeric wrappers
 * and date-time classes. String, BigInteger and BigDecimal go through protected methods that
 * subclasses can override.
 */
package ru.jallezo.mdf.impl.memory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;

/**
 * The class referenced by the java class are the supported types of the
 * queryDIalect.
 * 
 * 
 */
public class SizeCalculationMapper implements ISizeCalculationMapper {

  /**
   * Returned for any class not listed, and for null, so unknown types add nothing to an estimate.
   */
  public static final int _default = 0;

  public int getSizeForClass(Class<?> clazz) {
    // Classes are compared by identity, so a subclass of a listed class gets the default.
    // java.sql.Date and Timestamp, though subclasses of java.util.Date, match their own branches
    // first.
    if (clazz == String.class) {
      return getAverageStringSize();
    } else if (clazz == Byte.class) {
      return 1;
    } else if (clazz == Boolean.class) {
      return 1;
    } else if (clazz == Short.class) {
      return 2;
    } else if (clazz == Integer.class) {
      return 4;
    } else if (clazz == Long.class) {
      return 8;
    } else if (clazz == Float.class) {
      return 4;
    } else if (clazz == Double.class) {
      return 8;
    } else if (clazz == BigInteger.class) {
      return getAverageBigIntegerSize();
    } else if (clazz == BigDecimal.class) {
      return getAverageBigDecimalSize();
    } else if (clazz == Time.class) {
      return 32;
    } else if (clazz == Timestamp.class) {
      return 40;
    } else if (clazz == Date.class) {
      return 32;
    } else if (clazz == java.util.Date.class) {
      return 32;
    } else {
      return _default;
    }
  }

  /**
   * These averages are overridable; BigDecimal and BigInteger both default to 80.
   */
  protected int getAverageBigDecimalSize() {
    return 80;
  }

  protected int getAverageBigIntegerSize() {
    return 80;
  }

  protected int getAverageStringSize() {
    return MDFSizeCalculationUtil.AVERAGE_STRING_SIZE;
  }

}
