/*
 * Joins the branch-requiring artifact collection with a closeable state entry, adding nothing
 * else.
 */
package ru.jallezo.mdf.ext;

public interface IExecutionWithIgnoreDisabledReuseByBranching extends IIgnoreDisabledReuseByBranching, IStateEntry
{

}
