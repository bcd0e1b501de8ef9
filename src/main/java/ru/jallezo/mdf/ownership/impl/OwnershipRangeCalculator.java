package ru.jallezo.mdf.ownership.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipDefiningInformation;
import ru.jallezo.mdf.ownership.IOwnershipInfo;
import ru.jallezo.mdf.ownership.OwnershipDefiningInformation;

/**
 * Object ownership range calculator
 */
public class OwnershipRangeCalculator
{

    /**
     * Returns ownership defining artifact for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @return ownership defining artifact
     */
    public static MDFObject getOwnershipDefiningArtifact(MDFObjectImpl object)
    {
        // Takes the evaluator from the object's outermost package; a null evaluator makes the
        // result null.
        return getOwnershipDefiningArtifact(object, null, object.mdfGetOutermostPackage().getOwnershipEvaluator());
    }

    /**
     * Returns ownership defining artifact for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @param ownershipEvaluator
     *            OwnershipEvaluator
     * @return ownership defining artifact
     */
    public static MDFObject getOwnershipDefiningArtifact(MDFObjectImpl object,
            IDetailedOwnershipEvaluator ownershipEvaluator)
    {
        return getOwnershipDefiningArtifact(object, null, ownershipEvaluator);
    }

    /**
     * Returns ownership defining artifact for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @param ownershipDefiningInformation
     *            ownership defining information
     * @return ownership defining artifact
     */
    public static MDFObject getOwnershipDefiningArtifact(MDFObject object,
            OwnershipDefiningInformation ownershipDefiningInformation)
    {
        // Takes the evaluator from the object's outermost package; a null evaluator makes the
        // result null.
        return getOwnershipDefiningArtifact(object, ownershipDefiningInformation,
                object.mdfGetOutermostPackage().getOwnershipEvaluator());
    }

    /**
     * Returns ownership defining artifact for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @param ownershipDefiningInformation
     *            ownership defining information
     * @param ownershipEvaluator
     *            OwnershipEvaluator
     * @return ownership defining artifact
     */
    public static MDFObject getOwnershipDefiningArtifact(MDFObject object,
            IOwnershipDefiningInformation ownershipDefiningInformation,
            IDetailedOwnershipEvaluator ownershipEvaluator)
    {
        // A null evaluator gives null instead of throwing, so callers must handle a missing
        // artifact.
        if (ownershipEvaluator == null)
            return null;

        return ownershipEvaluator.getOwnershipDefiningArtifact(object, ownershipDefiningInformation);
    }

    /**
     * Returns ownership for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @return ownership info
     */
    public static IOwnershipInfo getOwnershipInfo(MDFObject object)
    {
        // Takes the evaluator from the object's outermost package, so a null object throws before
        // any check.
        return getOwnershipInfo(object, object.mdfGetOutermostPackage().getOwnershipEvaluator());
    }

    /**
     * Returns ownership for a given MDF object
     * 
     * @param object
     *            MDF object that defines ownership
     * @param ownershipEvaluator
     *            OwnershipEvaluator
     * @return ownership info
     */
    public static IOwnershipInfo getOwnershipInfo(MDFObject object, IDetailedOwnershipEvaluator ownershipEvaluator)
    {
        // A null evaluator gives null ownership info.
        if (ownershipEvaluator == null)
            return null;

        return ownershipEvaluator.getOwnershipInfo(object);
    }

}
