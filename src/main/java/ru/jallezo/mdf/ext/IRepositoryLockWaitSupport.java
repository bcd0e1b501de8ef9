package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFRepositoryLock;

/**
 * By implementing this interface an instance indicates that it can wait for commands queued in command queue.
 */
public interface IRepositoryLockWaitSupport
{

	/**
	 * True means waiting happens on another thread.
	 */
	public boolean willExecuteInSeparateThread();

	/**
	 * Blocks until the lock's operation count reaches 0; may be interrupted.
	 */
	public void waitOnOperationCountIs0(final MDFRepositoryLock lock) throws InterruptedException;

}
