package ru.jallezo.mdf.impl.timeslice.collections;

/**
 * A node of a linked list holding one version of a value together with the
 * range of sequence numbers in which this version is valid.
 *
 * @param <V> the type of value stored
 */
public class TimeSliceValue<V>
{
  /**
   * A version is valid for start <= sequence < end, so the end is exclusive.
   */
  private long startSequenceNumber;
  private long endSequenceNumber;
  
  private V _value;
  
  /**
   * The list is ordered by sequence range, and the newest version is at the tail.
   */
  private TimeSliceValue<V> next;
  
  /**
   * Instantiates a new time slice value.
   *
   * @param startSequenceNumber the start sequence number when this value became valid
   * @param endSequenceNumber the end sequence number when this value is replaced by some other value
   * @param value the value to be stored
   */
  public TimeSliceValue(long startSequenceNumber, long endSequenceNumber, V value)
  {
    this.startSequenceNumber = startSequenceNumber;
    this.endSequenceNumber = endSequenceNumber;
    _value = value;
  }

  /**
   * Gets the start sequence number when this value became valid.
   *
   * @return the start sequence number
   */
  public long getStartSequenceNumber()
  {
    return startSequenceNumber;
  }

  /**
   * Sets the start sequence number when this value became valid.
   *
   * @param startSequenceNumber the new start sequence number
   */
  public void setStartSequenceNumber(long startSequenceNumber)
  {
    this.startSequenceNumber = startSequenceNumber;
  }

  /**
   * Gets the end sequence number when this value is replaced by some other value.
   *
   * @return the end sequence number
   */
  public long getEndSequenceNumber()
  {
    return endSequenceNumber;
  }

  /**
   * Sets the end sequence number when this value is replaced by some other value.
   *
   * @param endSequenceNumber the new end sequence number
   */
  public void setEndSequenceNumber(long endSequenceNumber)
  {
    this.endSequenceNumber = endSequenceNumber;
  }

  /**
   * Gets the value.
   *
   * @return the value
   */
  public V getValue()
  {
    return _value;
  }

  /**
   * Sets the value.
   *
   * @param value the new value
   */
  public void setValue(V value)
  {
    _value = value;
  }

  /**
   * Gets the next time slice value.
   *
   * @return the next
   */
  public TimeSliceValue<V> getNext()
  {
    return next;
  }

  /**
   * Sets the next time slice value.
   *
   * @param next the next to set
   */
  public void setNext(TimeSliceValue<V> next)
  {
    this.next = next;
  }
}
