/*
 * Unchecked out-of-memory exception, thrown when a result-set iteration's look-ahead size no
 * longer fits in free memory.
 */
package ru.jallezo.mdf.impl.memory;

public class ResultSetOutOfMemoryException extends RuntimeException implements IOutOfMemoryException {

  private static final long serialVersionUID = -7549570117503815008L;

  public ResultSetOutOfMemoryException(String message) {
    super(message);
  }

}
