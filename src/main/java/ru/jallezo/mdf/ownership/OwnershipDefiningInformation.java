/*
 * Holds one flag, fixed at construction, telling whether the calling artifact may not exist yet.
 */
package ru.jallezo.mdf.ownership;

public class OwnershipDefiningInformation implements IOwnershipDefiningInformation {
    private boolean potentialNewArtifact;

    public OwnershipDefiningInformation(boolean b) {
        this.potentialNewArtifact = b;
    }

    public boolean isPotentialNewArtifact() {
        return potentialNewArtifact;
    }

}
