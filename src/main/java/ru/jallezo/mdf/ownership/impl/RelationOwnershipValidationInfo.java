/*
 * Validation info for a relation, which also tracks the ownership of the target end and rereads
 * both ends together. Evaluation needs both the source and the target present and not removed.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

public class RelationOwnershipValidationInfo extends AbstractOwnershipValidationInfo
{

    protected MDFOwnershipEnum _ownershipOtherSide;

    protected MDFObject _targetObject;

    public RelationOwnershipValidationInfo(MDFObject source, String mdfFeature, MDFOwnershipEnum ownership,
            MDFObject targetObject, MDFOwnershipEnum ownershipOtherSide)
    {
        super(source, mdfFeature, ownership);
        _targetObject = targetObject;
        _ownershipOtherSide = ownershipOtherSide;
    }

    @Override
    public MDFOwnershipEnum getOwnershipOtherSide()
    {
        return _ownershipOtherSide;
    }
    
    /**
     * The base call refreshes the source side; the other side is read from the target through the
     * same provider, so a target without a defining artifact yields ARTIFACT_HAS_NO_OWNERSHIP.
     */
    @Override
    public void rereadOwnership(IOwnershipInfoProvider provider)
    {
        super.rereadOwnership(provider);
        _ownershipOtherSide = readOwnershipFromProvider(provider, _targetObject);
    }
    
    @Override
    public boolean isValidForEvaluation()
    {
        boolean ret = super.isValidForEvaluation();
        if (!ret)
            return ret;
        
        if ((_targetObject == null) || (_targetObject.mdfIsRemoved()))
            return false;
        
        return true;
    }
}
