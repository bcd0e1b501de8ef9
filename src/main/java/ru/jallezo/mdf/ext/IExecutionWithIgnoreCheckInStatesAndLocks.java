/*
 * Joins the ignore-check-in-states-and-locks result with a closeable state entry.
 */
package ru.jallezo.mdf.ext;

public interface IExecutionWithIgnoreCheckInStatesAndLocks extends IIgnoreCheckInStatesAndLocksResult, IStateEntry
{

}
