/*
 * Base for evaluators that answer yes or no from validation info given at construction.
 */
package ru.jallezo.mdf.ownership.impl;

public abstract class AbstractOwnershipEvaluator
{

    protected IOwnershipValidationInfo _validateInfo;

    public AbstractOwnershipEvaluator(IOwnershipValidationInfo information)
    {
        _validateInfo = information;
    }

    public abstract boolean evaluate();

}
