package ru.jallezo.mdf.ownership;

public interface IOwnershipInfo {
    
    /**
     * 
     * @return true if every Artifact with this Ownership is Synchronization
     *         relevant
     */
    boolean isSyncRelevant();
}
