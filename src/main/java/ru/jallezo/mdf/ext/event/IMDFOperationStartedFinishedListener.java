package ru.jallezo.mdf.ext.event;

/**
 * Listener for MDF operations starting or ending. This allows to monitor the
 * asynchronous execution of code implementing logical transactions.
 */
public interface IMDFOperationStartedFinishedListener {
    /**
     * Indicate that an MDF operation, which may going to take a while for finish, 
     * has just been started.
     */
    void operationStarted();

    /**
     * Indicate that an MDF operation completed.
     */
    void operationFinished();
}
