package ru.jallezo.mdf.ownership;

public interface IOwnershipDefiningInformation {

    /**
     * 
     * @return true if the object calling this information did not yet exist.
     */
    boolean isPotentialNewArtifact();
}
