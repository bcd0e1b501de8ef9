/*
 * Gives each thread a versioned view of a shared model. Every thread is bound to a model sequence,
 * reads and writes go through per-sequence shadow copies, and a commit copies a write sequence's
 * shadows into the live objects and advances the current sequence number. Read sequences are
 * reserved by number, counted by accessing threads and owner ids, and disposed once neither
 * remains, while the oldest reserved number is tracked. A writer takes the write lock in
 * execWithTimeSliceWrite, works on shadows created lazily by getShadowArtifact, then calls commit,
 * which releases that lock. A failed commit invalidates the handler and puts all reserved
 * sequences in error.
 */
package ru.jallezo.mdf.impl.timeslice;

import vellavex.log.Log;
import vellavex.utilities.collections.CustomizableHashMap;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import almeRel.WriteTimeSliceTransaction;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.AbstractModelSequence.ModelSequenceState;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceRuntimeException;

import vi.collections.concurrent.DirtyIteratingHashSet;

public class MDFTimeSliceHandler
{
   /**
    * Only a failed commit sets INVALID, and nothing shown sets it back; after that, checkValid
    * makes associateModelSequence throw.
    */
   public enum TimeSliceHandlerState
   {
      VALID, INVALID;

      public boolean isValid()
      {
         if (this == TimeSliceHandlerState.VALID)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * defines parallel write processes are possible or not  
    */
   public enum TimeSliceMode
   {
      /**
       * In SEQUENTIAL_WRITE, writeLock and releaseWriteLock use a real exclusive lock, so one
       * write transaction runs at a time; in PARALLEL_WRITE both return at once.
       */
      SEQUENTIAL_WRITE, PARALLEL_WRITE
   }

   /**
    * Only the field's starting value; both constructors replace it with the number they are given.
    */
   final static public long INITIAL_MODEL_SEQUENCE_NUMBER = 0;

   /**
    * Every lookup here (getShadowArtifact, commit, getOriginalForShadow and the rest) reads this,
    * so a transaction must associate a sequence before they are used.
    */
   protected ThreadLocal<IModelSequence> _threadAssociatedModelSequence = new ThreadLocal<IModelSequence>();
   /**
    * Monitor guarding _timeSliceConflicts in createShadowFor and innerCommit.
    */
   protected Object _timeSliceConflictsSync = new Object();
   /**
    * Maps each live object to the mutable sequences holding a shadow of it; built with identity
    * hash code and equality providers, so two distinct objects that are equal() get separate
    * entries.
    */
   protected Map<IShadowableObject, Set<IModelSequence>> _timeSliceConflicts = new CustomizableHashMap<IShadowableObject, Set<IModelSequence>>(
         CustomizableHashMap.DEFAULT_TOSTRING_PROVIDER, CustomizableHashMap.IDENTITY_HASHCODE_PROVIDER,
         CustomizableHashMap.IDENTITY_EQUALS_PROVIDER);
   /**
    * At most one ExistingModelSequence per number; reserve, dispose and release change it under
    * reservationSync.
    */
   protected Map<Long, ExistingModelSequence> _modelSequencesReferences = new HashMap<Long, ExistingModelSequence>();
   /**
    * Sequences whose snapshot innerCommit preserves; filled together with
    * _modelSequencesReferences and emptied on disposal.
    */
   protected Set<ExistingModelSequence> _readAccesses = new DirtyIteratingHashSet<ExistingModelSequence>(
         ExistingModelSequence.class);
   /**
    * Write sequences that shadowed an object another sequence has since committed; innerCommit
    * throws when one of them tries to commit.
    */
   protected Set<IModelSequence> _threadsToCancel = new HashSet<IModelSequence>();
   /**
    * Number of the latest committed state; only innerCommit advances it, and reservations use it
    * as their default.
    */
   private long currentModelSequenceNumber = INITIAL_MODEL_SEQUENCE_NUMBER;
   private final TimeSliceMode timeSliceMode;
   //FIXME Holding a read lock whenever the time slice is in commit could make this 
   //      implementation much easier to understand 
   //FIXME A lock/condition-pair based approach could free many classes from being concurrent
   private ReentrantReadWriteLock writeModeLock = new ReentrantReadWriteLock();
   /**
    * innerCommit holds the write side for the whole commit, so callers of lockCommit(false) wait
    * until live objects are updated.
    */
   private ReentrantReadWriteLock commitLock = new ReentrantReadWriteLock();
   /**
    * This may be used to optimize resource disposal. It indicates that there are no sequences which
    * should be kept before this value
    */
   private long oldestReservedSequenceNumber = Long.MAX_VALUE;
   private TimeSliceHandlerState handlerState = TimeSliceHandlerState.VALID;
   /**
    * Listeners notified by notifyNewArtifactsDisposed.
    */
   private Set<ITimeSliceListener> timeSliceListeners = new HashSet<ITimeSliceListener>();

   public MDFTimeSliceHandler(long aCurrentModelSequenceNumber, TimeSliceMode aTimeSliceMode)
   {
      currentModelSequenceNumber = aCurrentModelSequenceNumber;
      timeSliceMode = aTimeSliceMode;
   }

   /**
    * Same as the two-argument constructor with SEQUENTIAL_WRITE.
    */
   public MDFTimeSliceHandler(long aCurrentModelSequenceNumber)
   {
      currentModelSequenceNumber = aCurrentModelSequenceNumber;
      timeSliceMode = TimeSliceMode.SEQUENTIAL_WRITE;
   }

   /**
    * Binds the sequence to the calling thread; null clears the binding. Refused once the handler
    * is invalid.
    */
   public void associateModelSequence(IModelSequence aModelSequence)
   {
      checkValid();
      _threadAssociatedModelSequence.set(aModelSequence);
   }

   public ThreadLocal<IModelSequence> getThreadAssociatedModelSequence()
   {
      return _threadAssociatedModelSequence;
   }

   /**
    * Returns the calling thread's view of anObject. If its sequence already has a shadow, that
    * shadow is returned. Otherwise a read returns the initial sequence's shadow, which may be
    * null, and a write creates a new shadow. Throws IllegalAccessError when no sequence is
    * associated.
    */
   @SuppressWarnings("unchecked")
   public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result anObject, boolean forWriting)
   {
      IModelSequence modelSequence = _threadAssociatedModelSequence.get();

      if (modelSequence == null)
      {
         throw new IllegalAccessError("tried to access model without read/write-transaction");
      }

      T_Result shadow = (T_Result) modelSequence.getShadow(anObject);

      if (shadow == null)
      {
         if (forWriting)
         {
            // Copy base for the new shadow is the initial sequence's shadow if there is one, else
            // the live object itself.
            T_Result original = (T_Result) getInitialShadow(modelSequence, anObject);
            if (original == null)
               original = anObject;

            // This check runs only when no shadow exists yet, so a read sequence asking for
            // writing gets an existing shadow back without an error.
            if (!modelSequence.isMutuable())
            {
               throw new IllegalAccessError("tried to change model in a read-transaction");
            }

            shadow = (T_Result) createShadowFor(anObject, original, modelSequence);
         }
         else
         {
            // Null when the sequence has no initial sequence or that sequence has no shadow of the
            // object.
            shadow = (T_Result) getInitialShadow(modelSequence, anObject);
         }
      }
      return shadow;
   }

   /**
    * 
    * @param aModelSequence
    * @param anArtifact
    * @return shadow of the initial modelsequence or <code>null</code> if it doesn't exist (i.e. parent modelSequence or shadow doesn't exist) 
    */
   private IShadowableObject getInitialShadow(IModelSequence aModelSequence, IShadowableObject anArtifact)
   {
      if (aModelSequence.getInitialModelSequence() != null)
      {
         return aModelSequence.getInitialModelSequence().getShadow(anArtifact);
      }
      else
      {
         return null;
      }
   }

   /**
    * Creates the shadow-object for the given object inside the given modelSequence
    * @param anOriginalToShadow
    *       The object to be shadowed
    * @param aBasisForShadowing
    *       The initial basis for the shadows attributes
    * @param aModelSequence
    *       The modelSequence the shadow belongs to.
    * @return
    *       The created shadow
    */
   @SuppressWarnings("unchecked")
   private <T_Result extends IShadowableObject> IShadowableObject createShadowFor(T_Result anOriginalToShadow,
         T_Result aBasisForShadowing, IModelSequence aModelSequence)
   {
      final IShadowableObject shadow;
      // The copy is taken under the basis's time-slice read lock. The shadow flag stays set until
      // innerCommit clears it, which it does only for objects in the sequence's shadow-object set.
      aBasisForShadowing.aquireTimeSliceReadLock();
      try
      {
         shadow = aBasisForShadowing.createShadow();
         shadow.setShadowObject(true);
      }
      finally
      {
         aBasisForShadowing.releaseTimeSliceReadLock();
      }

      // Registered in both directions: shadow to original (flagged as not a new artifact) for
      // getOriginalForShadow, and original to shadow for getShadow.
      aModelSequence.registerShadow2Original(shadow, anOriginalToShadow, false);
      aModelSequence.registerShadow(anOriginalToShadow, shadow);

      // Only write sequences enter the conflict map, so shadows made for read sequences during a
      // commit never cancel anyone. Example: sequences A and B both shadow X, giving {A,B}; when A
      // commits X, A is removed and B goes into _threadsToCancel.
      if (aModelSequence.isMutuable())
      {
         synchronized (_timeSliceConflictsSync)
         {
            Set<IModelSequence> conflictList = _timeSliceConflicts.get(anOriginalToShadow);
            if (conflictList == null)
            {
               conflictList = new HashSet<IModelSequence>();
               _timeSliceConflicts.put(anOriginalToShadow, conflictList);
            }
            conflictList.add(aModelSequence);
         }
      }
      return shadow;
   }

   /**
    * Mutable sequences are cast to FutureModelSequence after the check.
    */
   private FutureModelSequence getWritableModelSequence()
   {
      IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
      if (!modelSequence.isMutuable())
      {
         throw new MDFIllegalModelSequenceException("tried to commit model sequence that is no write transaction");
      }
      return (FutureModelSequence) modelSequence;
   }

   /**
    * Guards _modelSequencesReferences, the reservation counts and oldestReservedSequenceNumber
    * during reserve, release and dispose.
    */
   private Object reservationSync = new Object();

   /**
    * Reserves the current committed number for the calling thread, counted as an accessing thread.
    */
   ExistingModelSequence reserveDefaultModelSequence()
   {
      return reserveExistingModelSequence(currentModelSequenceNumber);
   }

   /**
    * Finds or creates the sequence for a number (-1 means current) and counts the caller in, as an
    * accessing thread when the owner is null, else under the owner id. The owner id is first
    * removed from every sequence, so this call leaves it only here. Example: current is 5 and
    * owner "x" asks for 3, which is not in the map, so the result is null; a thread asking for 3
    * instead gets a new sequence 3, and oldestReservedSequenceNumber drops to 3.
    */
   public ExistingModelSequence reserveExistingModelSequence(long aModelSequenceNumber, String aReservationOwnerId)
   {
      long modelSequenceNumber = aModelSequenceNumber;

      synchronized (reservationSync)
      {
         if (aModelSequenceNumber == -1)
         {
            modelSequenceNumber = currentModelSequenceNumber;
         }

         removeReservationOwnerId(aReservationOwnerId);

         ExistingModelSequence modelSequence = _modelSequencesReferences.get(modelSequenceNumber);
         if (modelSequence == null)
         {
            //avoid reservation for sequences already outdated 
            if (aReservationOwnerId == null || modelSequenceNumber >= currentModelSequenceNumber)
            {
               // A new sequence starts ACTIVE and joins _readAccesses, so later commits keep its
               // view.
               modelSequence = new ExistingModelSequence(modelSequenceNumber);
               modelSequence.setState(ModelSequenceState.ACTIVE);
               _modelSequencesReferences.put(modelSequenceNumber, modelSequence);
               _readAccesses.add(modelSequence);
            }
            else
            {
               return null;
            }
         }

         if (aReservationOwnerId == null)
         {
            modelSequence.addAccessThread();
         }
         else
         {
            modelSequence.addReservationOwnerId(aReservationOwnerId);
         }

         if (modelSequenceNumber < oldestReservedSequenceNumber)
         {
            oldestReservedSequenceNumber = modelSequenceNumber;
         }
         return modelSequence;
      }
   }

   public ExistingModelSequence reserveExistingModelSequence(long aModelSequenceNumber)
   {
      return reserveExistingModelSequence(aModelSequenceNumber, null);
   }

   /**
    * Returns the number of the first ACTIVE sequence holding the owner id, or -1, which
    * reserveExistingModelSequence reads as the current number.
    */
   public long getTimeSliceForReservationOwnerId(String aReservationOwnerId)
   {
      for (ExistingModelSequence sequence : _modelSequencesReferences.values())
      {
         if (sequence.containsReservationOwnerId(aReservationOwnerId)
               && sequence.getState().equals(ModelSequenceState.ACTIVE))
         {
            return sequence.getExistingModelSequenceNumber();
         }
      }
      return -1;
   }

   public void removeReservationOwnerId(String aReservationOwnerId)
   {
      for (ExistingModelSequence sequence : _modelSequencesReferences.values())
      {
         sequence.removeReservationOwnerId(aReservationOwnerId);
      }
   }

   /**
    * Iterates over a copy because disposeModelSequence removes entries from the map being read.
    */
   public void disposeNoLongerUsedModelSequences()
   {
      synchronized (reservationSync)
      {
         for (ExistingModelSequence sequence : new ArrayList<ExistingModelSequence>(_modelSequencesReferences
               .values()))
         {
            if (!sequence.hasAccessingThreads() && !sequence.hasReservationOwnerIds())
            {
               disposeModelSequence(sequence);
            }
         }
      }
   }

   /**
    * Releases a sequence an frees resources which may not longer be needed since a model sequence isn't used anymore.
    * 
    * @param aModelSequence
    */
   public void releaseModelSequence(final ExistingModelSequence aModelSequence)
   {
      // Clears the calling thread's binding and drops one access count. Disposal follows only when
      // no access counts and no owner ids remain, so an owner-id reservation keeps the sequence
      // alive.
      synchronized (reservationSync)
      {
         _threadAssociatedModelSequence.set(null);
         aModelSequence.removeAccessThread();

         if (!aModelSequence.hasAccessingThreads() && !aModelSequence.hasReservationOwnerIds())
         {
            disposeModelSequence(aModelSequence);
         }
      }
   }

   /**
    * If the disposed sequence was the oldest, the minimum is recomputed starting from
    * currentModelSequenceNumber, so with nothing left the value becomes current, not MAX_VALUE.
    * Example: reserved {3,7}, current 9; disposing 3 gives 7, then disposing 7 gives 9.
    */
   private void disposeModelSequence(ExistingModelSequence aModelSequence)
   {
      aModelSequence.setState(ModelSequenceState.DISPOSED);
      _readAccesses.remove(aModelSequence);
      long modelSequenceNumber = aModelSequence.getExistingModelSequenceNumber();
      _modelSequencesReferences.remove(modelSequenceNumber);
      if (oldestReservedSequenceNumber == modelSequenceNumber)
      {
         //get oldest sequence from remaining reservations 
         long oldestSequenceFromRemovedSequence = currentModelSequenceNumber;
         for (Entry<Long, ExistingModelSequence> e : _modelSequencesReferences.entrySet())
         {
            if (oldestSequenceFromRemovedSequence > e.getKey())
            {
               oldestSequenceFromRemovedSequence = e.getKey();
            }
         }
         oldestReservedSequenceNumber = oldestSequenceFromRemovedSequence;
      }
   }

   /**
    * ReadTransaction binds its starting sequence to the calling thread in its constructor.
    */
   public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceRead(long aModelSequenceNumber)
   {
      return new ReadTransaction(this, aModelSequenceNumber);
   }

   //FIXME This method may only return a valid ITransaction instance if this transaction object is valid. 
   //      This should be forced by design to avoid starting an invalid transaction.
   public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long aModelSequenceNumber)
   {
      // The lock is taken before the transaction exists, so in SEQUENTIAL_WRITE a second writer
      // blocks here until innerCommit's finally releases it.
      writeLock();
      return new WriteTimeSliceTransaction(this, aModelSequenceNumber);
   }

   /**
    * Commits as the number after the one the write sequence started from; a sequence started on 5
    * commits as 6.
    */
   public void commit() throws MDFCommitTimeSliceException
   {
      //TODO check valid handler

      long futureModelSequenceNumber = getWritableModelSequence().getExistingModelSequenceNumber();
      commit(futureModelSequenceNumber + 1);
   }

   //TODO check handler valid before executing any commit multiple time entry points
   public void commit(long aFutureModelSequenceNumber) throws MDFCommitTimeSliceException
   {
      try
      {
         innerCommit(aFutureModelSequenceNumber);
      }
      catch (Exception e)
      {
         Log.logException("", e);
         handlerState = TimeSliceHandlerState.INVALID;
         markAllSequencesInError();
         throw new MDFCommitTimeSliceException("Commit of timeslice failed.", e);
      }
   }

   protected void innerCommit(long aFutureModelSequenceNumber)
   {
      // Held exclusively for the whole commit, so shared holders of the commit lock never see
      // half-applied live objects.
      lockCommit(true);
      try
      {
         FutureModelSequence modelSequence = getWritableModelSequence();
         modelSequence.setState(ModelSequenceState.COMMITING);

         // Thrown when an earlier commit wrote an object this sequence also shadowed; the sequence
         // stays COMMITING and the finally still releases the locks.
         if (_threadsToCancel.contains(modelSequence))
         {
            //TODO Specify transaction information in denoted exception.
            throw new MDFRuntimeException("Changes of thread \"" + modelSequence + "\" have conflict with former commit");
         }

         // Set before any live change, so getFutureModelSequenceNumber can return it from here on.
         modelSequence.setFutureModelSequenceNumber(aFutureModelSequenceNumber);

         Map<IShadowableObject, IShadowableObject> shadows = modelSequence.getShadows();
         if (shadows != null)
         {
            for (Entry<IShadowableObject, IShadowableObject> objectToShadow : shadows.entrySet())
            {
               IShadowableObject liveObject = objectToShadow.getKey();
               IShadowableObject shadowObject = objectToShadow.getValue();

               /*
                * Ensures that other subsequences still have their expected version. 
                * This hopefully only happens if a read sequence still reads the current live object.
                */
               for (ExistingModelSequence readSequence : _readAccesses)
               {
                  if (readSequence.isValid())
                  {
                     Map<IShadowableObject, IShadowableObject> readSequenceShadows = readSequence.getShadows();
                     if (readSequenceShadows == null || !readSequenceShadows.containsKey(liveObject))
                     {
                        // The copy is taken from liveObject before liveObject.commit below, so the
                        // read sequence keeps the pre-commit values.
                        createShadowFor(liveObject, liveObject, readSequence);
                     }
                  }
               }

               // The shadow's values are applied to the live object under its commit lock.
               liveObject.lockForTimeSliceCommit();
               try
               {
                  liveObject.commit(shadowObject);
               }
               finally
               {
                  liveObject.releaseTimeSliceCommitLock();
               }

               // Removes this sequence from the object's conflict set. Any write sequences still
               // in it shadowed the same object and are marked to fail at their own commit; an
               // empty set removes the entry.
               synchronized (_timeSliceConflictsSync)
               {
                  Set<IModelSequence> conflictList = _timeSliceConflicts.get(liveObject);
                  if (conflictList != null)
                  {
                     conflictList.remove(modelSequence);
                     if (conflictList.isEmpty())
                     {
                        _timeSliceConflicts.remove(liveObject);
                     }
                     else
                     {
                        _threadsToCancel.addAll(conflictList);
                     }
                  }
               }
            }
         }

         //TODO: Revise brute force approach.
         //TODO: consider lock for ITimeSliceSensitiveCollections in another life cycle phase otherwise check if this is a thread save commit
         Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> sequenceModifiedCollections = modelSequence
               .getModifiedCollections();

         if (sequenceModifiedCollections != null)
         {
            for (Entry<ITimeSliceSensitiveCollection<?>, IShadowCollection> collectionEntry : sequenceModifiedCollections
                  .entrySet())
            {
               if (collectionEntry != null)
               {
                  IShadowCollection shadowCollection = collectionEntry.getValue();
                  if (shadowCollection != null)
                  {
                     // The shadow collection's changes are applied first, then each valid read
                     // sequence gets the collection registered with a null shadow.
                     shadowCollection.commit();

                     //set state to dirty for other series
                     for (ExistingModelSequence sequence : _readAccesses)
                     {
                        if (sequence.isValid())
                        {
                           sequence.registerModifiedCollection(collectionEntry.getKey(), null);
                        }
                     }
                  }
               }
            }
         }

         //FIXME Shadow objects should NEVER be exposed to outside the MDFTransactionService,
         //      or it must be a read-only shadow object. The description says that they should
         //      be "new model artifacts" though. Why should the shadowed be kept available to 
         //      them? They may only be referenced by a single object?
         Set<IShadowableObject> shadowObjects = modelSequence.getShadowObjects();
         if (shadowObjects != null)
         {
            for (IShadowableObject newArtifact : shadowObjects)
            {
               /*
                * unset ShadowObject flag, otherwise, this object has to be re-registered 
                * for future transactions or is always drop inside them.
                * This call has also an important effect on the access behaviour of objects.
                * This needs to be documented.
                */
               newArtifact.setShadowObject(false);
            }
         }

         // The number advances only after all objects and collections are committed. The calling
         // thread is then moved to a fresh reservation of that number.
         currentModelSequenceNumber = aFutureModelSequenceNumber;
         modelSequence.setState(ModelSequenceState.COMMITED);
         transferToExistingSequence(modelSequence);
      }
      finally
      {
         // Runs on failure too; releaseWriteLock does nothing if this thread holds no write lock.
         unlockCommit(true);
         releaseWriteLock();
      }
   }

   /**
    * Reserves the just-committed number for the calling thread and rebinds the thread to it. That
    * reservation becomes the write sequence's appending sequence, which
    * deregisterFutureModelSequence releases later, and the package states are copied to it.
    */
   private void transferToExistingSequence(FutureModelSequence aModelSequence)
   {
      MDFOutermostPackageStates states = aModelSequence.getOutermostPackageStates();

      ExistingModelSequence referenceSequence = reserveDefaultModelSequence();
      //update referenceSequence to current to avoid releasing thread on same sequence in returned future sequence of its following its next transaction
      associateModelSequence(referenceSequence);
      aModelSequence.addAppending(referenceSequence);

      if (states != null)
      {
         referenceSequence.setOutermostPackageStates(states);
      }
   }

   /**
    * The object is registered with no original and the new-artifact flag, and added to the
    * shadow-object set so a commit clears its shadow flag. Read sequences are refused.
    */
   public void registerNewArtifact(IShadowableObject aNewArtifact)
   {
      IModelSequence sequence = getThreadAssociatedModelSequence().get();
      if (!sequence.isMutuable())
      {
         throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction");
      }

      FutureModelSequence futureMS = (FutureModelSequence) sequence;
      sequence.registerShadow2Original(aNewArtifact, null, true);
      futureMS.getShadowObjects().add(aNewArtifact);
   }

   public long getExistingModelSequenceNumber()
   {
      return getThreadAssociatedModelSequence().get().getExistingModelSequenceNumber();
   }

   /**
    * The number exists only once innerCommit has set it; a negative value means not yet committed,
    * and an exception is thrown.
    */
   public long getFutureModelSequenceNumber()
   {
      IModelSequence sequence = getThreadAssociatedModelSequence().get();
      if (!sequence.isMutuable())
      {
         throw new MDFIllegalModelSequenceException("model sequence is not mutable");
      }

      FutureModelSequence ms = (FutureModelSequence) sequence;
      long result = ms.getFutureModelSequenceNumber();

      if (result >= 0)
      {
         return result;
      }
      else
      {
         throw new MDFIllegalModelSequenceException(
               "model sequence is not commited - future model sequence number can not be determined");
      }
   }

   /**
    * Unbinds the thread and reports new artifacts never committed (still flagged as shadows). It
    * then releases the reservation that transferToExistingSequence attached, if any.
    */
   public void deregisterFutureModelSequence(FutureModelSequence aFutureModelSequence)
   {
      _threadAssociatedModelSequence.set(null);
      notifyNewArtifactsDisposed(aFutureModelSequence);

      //release resources before commit but don't unregister (to keep artifacts as shadow objects)       
      ExistingModelSequence appendingModelSequence = aFutureModelSequence.getAppendingModelSequence();
      if (appendingModelSequence != null)
      {
         releaseModelSequence(appendingModelSequence);
      }
   }

   private void notifyNewArtifactsDisposed(FutureModelSequence aModelSequence)
   {
      Set<IShadowableObject> shadowObjects = aModelSequence.getShadowObjects();
      if (shadowObjects != null)
      {
         for (IShadowableObject newArtifact : shadowObjects)
         {
            /*
             * Skip this for shadow objects, which are
             * in commit state and never reached the dispose state
             */
            if (newArtifact.isShadowObject())
            {
               for (ITimeSliceListener listener : timeSliceListeners)
               {
                  listener.newArtifactDisposed(newArtifact);
               }
            }
         }
      }
   }

   /**
    * If an object is a shadow registered in the model sequence
    * of this thread, this method will return its original object.
    * Otherwise it will return <code>null</code>.
    * @param aShadow
    * @return
    *       Null, if aShadow isn't a shadow of this thread. 
    *       Otherwise the original object.
    */
   public IShadowableObject getOriginalForShadow(IShadowableObject aShadow)
   {
      IModelSequence interal = getThreadAssociatedModelSequence().get();
      ShadowInfo info = interal.getShadowInfo(aShadow);
      if (info != null)
      {
         return info.getOriginal();
      }
      else
      {
         return null;
      }
   }

   /**
    * Throws unless the object is registered as a shadow in the calling thread's sequence and that
    * sequence is valid.
    */
   public void validateShadowObject(IShadowableObject aShadowObject)
   {
      IModelSequence interal = getThreadAssociatedModelSequence().get();
      if (interal.getShadowInfo(aShadowObject) == null || !interal.isValid())
      {
         throw new MDFInvalidShadowObject("shadow is not valid");
      }
   }

   public long getCurrentModelSequenceNumber()
   {
      return currentModelSequenceNumber;
   }

   /**
    * The first call gives the thread's sequence its own clone of aFresh; later calls return that
    * same instance and ignore aFresh.
    */
   public MDFOutermostPackageStates getOutermostPackageStatesForCurrentModelSequence(MDFOutermostPackageStates aFresh)
   {
      IModelSequence modelSequence = getThreadAssociatedModelSequence().get();

      if (modelSequence.getOutermostPackageStates() == null)
      {
         modelSequence.setOutermostPackageStates(aFresh.clone());
      }

      return modelSequence.getOutermostPackageStates();
   }

   public void writeLock()
   {
      if (TimeSliceMode.PARALLEL_WRITE.equals(timeSliceMode))
      {
         return;
      }
      writeModeLock.writeLock().lock();
   }

   /**
    * Unlocks only when the current thread holds the lock, and only one hold per call.
    */
   public void releaseWriteLock()
   {
      if (TimeSliceMode.PARALLEL_WRITE.equals(timeSliceMode))
      {
         return;
      }

      if (writeModeLock.writeLock().isHeldByCurrentThread())
      {
         writeModeLock.writeLock().unlock();
      }
   }

   /**
    * Prohibits access on live data.
    * @ensure lockCommit: commitLock.writeLock().isHeldByCurrentThread() == aCommit
    */
   public void lockCommit(boolean aCommit)
   {
      if (aCommit)
      {
         commitLock.writeLock().lock();
      }
      else
      {
         commitLock.readLock().lock();
      }
   }

   /**
    * Unlocking a side this thread does not hold throws IllegalMonitorStateException.
    */
   public void unlockCommit(boolean aCommit)
   {
      if (aCommit)
      {
         commitLock.writeLock().unlock();
      }
      else
      {
         commitLock.readLock().unlock();
      }
   }

   /**
    * Read-only view that tracks later reservations and disposals.
    */
   public Collection<ExistingModelSequence> getReservedModelSequences()
   {
      return Collections.unmodifiableCollection(_modelSequencesReferences.values());
   }

   /**
    * Read-only view of the sequences that commits preserve.
    */
   public Set<IModelSequence> getActiveModelSequences()
   {
      return Collections.unmodifiableSet(_readAccesses);
   }

   /**
    * Long.MAX_VALUE until the first reservation.
    */
   public long getOldestReservedSequenceNumber()
   {
      return oldestReservedSequenceNumber;
   }

   /**
    * Called only after a failed commit; touches reserved existing sequences, not write sequences.
    */
   private void markAllSequencesInError()
   {
      for (Entry<Long, ExistingModelSequence> e : _modelSequencesReferences.entrySet())
      {
         e.getValue().setState(ModelSequenceState.ERROR);
      }
   }

   public boolean isValid()
   {
      return handlerState.isValid();
   }

   public void checkValid()
   {
      if (isValid())
         return;

      throw new MDFTimeSliceRuntimeException("Time slice handler is no longer valid.");
   }

   /**
    * Listeners receive newArtifactDisposed from deregisterFutureModelSequence.
    */
   public void addTimeSliceListener(ITimeSliceListener aListener)
   {
      timeSliceListeners.add(aListener);
   }

   public void removeTimeSliceListener(ITimeSliceListener aListener)
   {
      timeSliceListeners.remove(aListener);
   }
}
