package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;

public interface IDetailedOwnershipEvaluator {
    public String PROPERTY_METAMODEL_NAME = "metaModelName";

    /**
     * Note that the parameters are given in the order endB, then endA.
     */
    boolean isBothEndsAreInSync(MDFObject endB, MDFObject endA);

    /** 
     * 
     * @param source
     * @param target
     * @return true if not source nor target are sync relevant or if target
     *         is sync relevant and target is an internal association of source
     */
    boolean isOneEndIsInSync(MDFObject source, MDFObject target);

    IOwnershipEvaluationResult isAttributeChangeable(MDFObject artifact, String attributeName);

    MDFObject getOwnershipDefiningArtifact(MDFObject owningArtifact, IOwnershipDefiningInformation information);

    IOwnershipInfo getOwnershipInfo(MDFObject artifact);
}
