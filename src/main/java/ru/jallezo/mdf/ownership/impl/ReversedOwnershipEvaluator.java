/*
 * Decides relation changes from the source ownership: objects owned by another application, newly
 * owned or ownerless pass, while local or neutral ones need the detailed service.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

public class ReversedOwnershipEvaluator extends AbstractOwnershipEvaluator
{
    public ReversedOwnershipEvaluator(IOwnershipValidationInfo info)
    {
        super(info);
    }

    @Override
    public boolean evaluate()
    {
        switch (_validateInfo.getOwnership())
        {
        case THIS_APPLICATION:
            // A locally owned source passes at once when its other side is NEW_OWNERSHIP; any
            // other other-side value goes to the detailed check.
            if (_validateInfo.getOwnershipOtherSide() == MDFOwnershipEnum.NEW_OWNERSHIP)
                return true;
            // falls through to the detailed evaluation
        case NEUTRAL:
            if (_validateInfo.getMdfFeature() == null)
                return false;

            DetailedOwnershipEvaluator detailedOwnershipEvaluator = new DetailedOwnershipEvaluator(_validateInfo.getSource(), _validateInfo.getMdfFeature());

            return detailedOwnershipEvaluator.isAttributeChangeable();
        case ARTIFACT_HAS_NO_OWNERSHIP:
            return true;
        case OTHER_APPLICATION:
        case NEW_OWNERSHIP:
            return true;
        default:
            return false;
        }
    }
}
