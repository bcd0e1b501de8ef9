package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

public class OwnershipUtilMdf {

    /**
     * Passes false: the artifact is treated as already existing.
     */
    public static MDFObject getOwnershipDefiningArtifact(MDFObject mdfObject) {
        return OwnershipRangeCalculator.getOwnershipDefiningArtifact(mdfObject, new OwnershipDefiningInformation(false));
    }
    
    /** Calculates whether this object is Synchronization relevant.
     * Returns false if no ownership info is available.
     * @param mdfObject
     */
    public static boolean isSyncRelevant(MDFObject mdfObject) {
        // No ownership info means the object is not relevant for synchronization.
        IOwnershipInfo ownershipRange = getOwnershipInfo(mdfObject);
        if (ownershipRange == null) return false;
        return ownershipRange.isSyncRelevant();
    }

    public static IOwnershipInfo getOwnershipInfo(MDFObject mdfObject) {
        return OwnershipRangeCalculator.getOwnershipInfo(mdfObject);
    }

}
