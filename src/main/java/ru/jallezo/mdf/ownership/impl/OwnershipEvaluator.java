/*
 * Decides whether a change is allowed from the stored ownership: ownerless or locally owned
 * objects pass, and neutral, foreign or newly owned ones go to the detailed service, which answers
 * false when unavailable.
 */
package ru.jallezo.mdf.ownership.impl;

/**
 * Evaluates MDF attribute changeability
 */
public class OwnershipEvaluator extends AbstractOwnershipEvaluator
{

    public OwnershipEvaluator(IOwnershipValidationInfo info)
    {
        super(info);
    }

    @Override
    public boolean evaluate()
    {
        switch (_validateInfo.getOwnership())
        {
        case ARTIFACT_HAS_NO_OWNERSHIP:
        case THIS_APPLICATION:
            return true;
        case NEUTRAL:
        case OTHER_APPLICATION:
        case NEW_OWNERSHIP:
            // Without a feature name there is no attribute to check, so the change is refused.
            if (_validateInfo.getMdfFeature() == null)
                return false;
            
            DetailedOwnershipEvaluator detailedOwnershipEvaluator = new DetailedOwnershipEvaluator(_validateInfo.getSource(), _validateInfo.getMdfFeature());
            
            return detailedOwnershipEvaluator.isAttributeChangeable();

        default:
            return false;
        }
    }

}
