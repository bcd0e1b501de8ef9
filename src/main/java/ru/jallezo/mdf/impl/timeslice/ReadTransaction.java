/*
 * Read transaction that, once the base class has set up its starting sequence for the given
 * number, binds that sequence to the calling thread.
 */
package ru.jallezo.mdf.impl.timeslice;

import almeRel.TimeSliceTransactionBase;

public class ReadTransaction extends TimeSliceTransactionBase
{
   ReadTransaction(MDFTimeSliceHandler aTimeSliceHandler, long aModelSequenceNumber)
   {
      super(aTimeSliceHandler, aModelSequenceNumber);

      _timeSliceHandler.associateModelSequence((IModelSequence) _startingTransaction);
   }
}
