package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.utilities.concurrent.CallableRunnableWrapper;
import vellavex.utilities.concurrent.CallableWrapper;
import vellavex.utilities.concurrent.ICallable;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IRepositoryLockWaitSupport;

public class MDFRepositoryLock
{
	private static final boolean DEBUG = false;

	/**
	 * Hold this ReentrantLock for atomic operations on this repository.
	 * Block on lock to wait on an atomic operation.
	 */
	protected ReentrantLock _lock = new ReentrantLock(false);

	/**
	 * Use this condition to wait up for state operation count = 0
	 */
	private Condition operationCountCondition = _lock.newCondition();

	/**
	 * Link to internal state of OutermostPackage to check
	 * run locking preconditions
	 */
	private MDFOutermostPackageImpl _repository;

	private IRepositoryLockWaitSupport waitSupport;
	
	protected MDFRepositoryLock(MDFOutermostPackageImpl repository)
	{
		if (MDFActivator.getDefault() != null)
		{
			BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
			ServiceReference<IRepositoryLockWaitSupport> waitServiceSupportReference = context.getServiceReference( IRepositoryLockWaitSupport.class);
			if( waitServiceSupportReference != null)
			{
				waitSupport = context.getService(waitServiceSupportReference);
			}
		}
		_repository = repository;
	}
	
	public void runRepositoryLocked(final Runnable runnable) throws InterruptedException
	{
		runRepositoryLocked(new CallableRunnableWrapper(runnable));
	}
	
	public <T_Result> T_Result runRepositoryLocked(Callable<T_Result> callable) throws Exception
	{
		return runRepositoryLocked(new CallableWrapper<T_Result, Exception>(callable));
	}
	
	/**
	 * Blocks the current thread while waiting on a lock of the central
	 * operation lock (_lock). The method will wait until there are no
	 * more operations / notifications in progress except the current one.
	 * If this method returns the callable will be
	 * invoked while the current thread holds the central operation lock (_lock).
	 * 
	 * @param callable
	 *            operation to call
	 * @return return value of the operation
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 */
	public <T_Result, T_Exception extends Exception> T_Result runRepositoryLocked(ICallable<T_Result, T_Exception> callable) throws T_Exception, InterruptedException
	{
		// While a time slice is active the callable runs at once, without taking _lock or waiting
		// for the operation count.
		if (_repository.isTimeSliceActive()) { 
			Log.warning("TimeSlice is active - ignore run repository locked call");
			return callable.call();
		}

		// ReentrantLock allows nested calls from the thread that already holds it, so the callable
		// runs directly without locking again.
		if (_lock.isHeldByCurrentThread())
		{
			return callable.call();
		}

        // Wenn es keine NotificationsThread und kein Command ist, dann muss das Repository locked werden. 
		if( !_repository.currentThreadBelongsToTransactionThread() && !this._repository.currentThreadIsRegistered() )
		{
			try
			{
				_lock.lock();
				_lockHoldingThread = Thread.currentThread(); 

				// A while loop rather than an if, because await can wake up spuriously and the
				// count can change again before the lock is reacquired.
				while (!this._repository.isReadOnly() && this._repository._operationDepthCount != 0)
				{
					// _lock is released while the separate thread waits so that running operations
					// can finish; _lockHoldingThread is cleared first so no other code sees a
					// stale owner.
					if( waitSupport != null && this.waitSupport.willExecuteInSeparateThread() )
					{
						this._lockHoldingThread = null;
						_lock.unlock();
						try
						{
							this.waitSupport.waitOnOperationCountIs0(this);
						}
						finally
						{
							_lock.lock();
							this._lockHoldingThread = Thread.currentThread();
						}
					}
					else
					{   
						// signalOperationCountIs0() wakes up the thread waiting here in await
						operationCountCondition.await();
					}
				}
				return callable.call();
			}
			finally
			{
				// Cleared before unlock so no other thread sees this thread as the holder after
				// release, including when the callable throws.
				_lockHoldingThread = null;
				_lock.unlock();
			}
		}
		else 
		{
			// Transaction or registered threads take _lock without waiting on the operation count,
			// but only when no thread currently holds it.
			if (_lockHoldingThread == null)
			{
				try
				{
					_lock.lock(); 
					_lockHoldingThread = Thread.currentThread();
					return callable.call();
				}
				finally
				{
					_lockHoldingThread = null;
					_lock.unlock();
				}
			}
			// requested by notifications thread or  _lockHoldingThread
			else
			{
				// Another thread already holds _lock, so the callable runs without locking.
				return callable.call();
			}
		}
	}
	
	/**
	 * Cancels a running {@link #runRepositoryLocked(ICallable)}.
	 * The {@link #runRepositoryLocked(ICallable)} method might be still waiting on lock.
	 */
	protected void interruptRepositoryLockThread() {
		// Only the thread currently recorded as holder is interrupted; with no holder this does
		// nothing.
		if (_lockHoldingThread != null) {
			_lockHoldingThread.interrupt();
		}
	}
	
	protected Thread _lockHoldingThread;

	/**
	 * signalAll rather than signal, because several threads may be waiting in runRepositoryLocked
	 * and each has to recheck the count itself. The caller must hold _lock, as Condition requires.
	 */
	protected void signalOperationCountIs0()
	{
		operationCountCondition.signalAll();
	}
}
