package ru.jallezo.mdf.ownership;

public interface IOwnershipEvaluationResult {
    /**
     * @return true if changes to the underlying artifact should have an effect
     * on synchronization to the CCF.
     */
    boolean isAttributeChangeable();
}
