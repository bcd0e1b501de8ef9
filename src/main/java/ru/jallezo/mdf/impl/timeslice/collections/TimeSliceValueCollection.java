package ru.jallezo.mdf.impl.timeslice.collections;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * The collection of time slice values of a {@link TimeSliceHashMap} entry value object
 *
 * @param <V> the class of contained value objects
 */
public class TimeSliceValueCollection<V>
{
  private TimeSliceValue<V> head;
  
  /**
   * Check all time slice values in the list if they are valid for the requested sequence number.
   * Values ending at or before the oldest reserved sequence number are dropped from the head of the list.
   *
   * @param sequenceNumber the sequence number to return the valid time slice value for
   * @param oldestReservedSequenceNumber the oldest sequence number still reserved, as provided by the sequence provider
   * @return the time slice value
   */
  public TimeSliceValue<V> getIntervalForStartingSequence(long sequenceNumber, long oldestReservedSequenceNumber)
  {
    TimeSliceValue<V> value = head;
    while (value != null)
    {
      // A version covers a sequence number when start <= sequence < end.
      if ( (value.getStartSequenceNumber() <= sequenceNumber) && (value.getEndSequenceNumber() > sequenceNumber) )
      {
        return value;
      }
      // this value is no longer needed by any reader, so the head is moved past it
      else if (value.getEndSequenceNumber() <= oldestReservedSequenceNumber)
      {
        // Only the head moves. Nodes behind a pruned one stay linked until the head passes them.
        head = value.getNext();
      }
      value = value.getNext();
    }
    // Reached when no version covers the sequence number, including after every version has been
    // pruned.
    throw new MDFRuntimeException("No time slice value found for sequence: "+sequenceNumber);
  }
  
  /**
   * adds the given value for the given start sequence number
   *
   * @param startSequenceNumber the sequence number
   * @param endSequenceNumber the end sequence number of the new value
   * @param value the value
   * @return the previous (current) value
   */
  public V insert(long startSequenceNumber, long endSequenceNumber, V value)
  {
    TimeSliceValue<V> newValue = new TimeSliceValue<>(startSequenceNumber, endSequenceNumber, value);
    
    V oldValue = null;
    TimeSliceValue<V> tsValue = head;
    while (tsValue != null)
    {
      // Skips versions that start at or after the new start, or that end before the new end.
      if ( (startSequenceNumber <= tsValue.getStartSequenceNumber()) || (endSequenceNumber > tsValue.getEndSequenceNumber() ) )
      {
        tsValue = tsValue.getNext();
      }
      else
      {
        // The first version that starts earlier and ends no earlier than the new end is cut off at
        // the new start. For example, [10,max) with a new start of 15 becomes [10,15), followed by
        // the new version.
        tsValue.setEndSequenceNumber(startSequenceNumber);
        oldValue = tsValue.getValue();
        
        // insert new Value between current and next right where the endsequencenumber is bigger then startsequencenumber
        TimeSliceValue<V> nextValue = tsValue.getNext();
        tsValue.setNext(newValue);
        newValue.setNext(nextValue);
        break;
      }
    }
    
    // Null when no version matched; in that case the list is left unchanged.
    return oldValue;
  }

  /**
   * initializes the list with the current value, valid up to the future model sequence number,
   * followed by the new value, valid from the future model sequence number on.
   *
   * @param newValue the new value
   * @param currentValue the current value
   * @param sequenceProvider the sequence provider
   */
  public void initTimeSliceValueCollection(V newValue, V currentValue, IModelSequenceProvider sequenceProvider)
  {
    // Example: with a future sequence number of 10, the current value covers [0,10) and the new
    // value covers [10,Long.MAX_VALUE).
    head = new TimeSliceValue<>(0L, sequenceProvider.getFutureModelSequenceNumber(), currentValue);
    TimeSliceValue<V> newerValue = new TimeSliceValue<>(sequenceProvider.getFutureModelSequenceNumber(), Long.MAX_VALUE, newValue);
    head.setNext(newerValue);
  }

  /**
   * checks if this list contains more than one element, because otherwise there is no need to wrap any value anymore.
   *
   * @return true if more than one element is contained in the list
   */
  public boolean isTimesliceWrappingStillNeeded()
  {
    // Expects the list to be initialized so that head is not null.
    if (head.getNext() != null)
    {
      return true;
    }
    return false;
  }
}
