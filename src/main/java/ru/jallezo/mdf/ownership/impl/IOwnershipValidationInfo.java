package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

/**
 * Data an ownership evaluator needs about one change: the changed object, the feature and the
 * ownership on one or both sides.
 */
public interface IOwnershipValidationInfo
{
    /**
     * Returns MDF attribute name which was changed
     * @return name in format "[Package].[Class].[Attribute]", for example "UMS.Equipment.name"
     */
    public String getMdfFeature();
    
    /**
     * Returns MDFObject over which the attribute was changed
     * @return MDFObject with modifications
     */
    public MDFObject getSource();
    
    /**
     * Returns ownership of the MDF object
     * (i.e. ownership of "remote" object - in case of relation ownership)
     * @return ownership of the object
     */
    public MDFOwnershipEnum getOwnership();
    
    /**
     * Returns "local" listener ownership (optional, may be null)
     * @return ownership enum
     */
    public MDFOwnershipEnum getOwnershipOtherSide();
    
    /**
     * Rereads the ownership information using ownership provider
     * @param provider rereading provider (cannot be null)
     */
    public void rereadOwnership(IOwnershipInfoProvider provider);
    
    /**
     * IsValidForEvaluation checks whether this ownership validation can be performed
     * it should return false if objects associated with this validation information are removed
     * @return true if can be evaluated
     */
    public boolean isValidForEvaluation();
}
