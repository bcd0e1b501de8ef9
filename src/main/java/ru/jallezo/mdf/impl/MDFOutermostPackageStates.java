package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * A bunch of state flags for an outermost package.
 */
public class MDFOutermostPackageStates implements Cloneable
{
    /**
     * Indicates if the outermost package is active.
     */
    boolean active = true;

    /**
     * Indicates, if the outermost package is locked or not.
     */
    boolean locked = false;

    /**
     * Indicates, if the outermost package is in read-only mode.
     */
    boolean readOnly = false;

    /**
     * Indicates if the outermost package has unsaved changes.
     */
    boolean modified;
    
    /**
     * Indicates if the rights for the outermost package were already checked.
     */
    boolean rightsChecked = false;

    /**
     * Indicates if the cache is enabled or not.
     */
    boolean cacheEnabled = true;
    
    /**
     * Indicates if the scope is enabled or not.
     */
    boolean scopeEnabled = true;
    
    /**
     * A flag to indicate if the outermost package is currently validating or not.
     */
    boolean validating = false;

    /**
     * A flag to indicate if the repository was already closed or not.
     */
    boolean closed = false;

    /**
     * A flag to indicate if the outermost package is rolling back or not.
     */
    boolean rollingBack = false;

    /**
     * Indicates if the repository is committing or not.
     */
    boolean committing = false;

    /**
     * Indicates if the outermost package is loaded.
     */
    boolean loaded = false;

    /**
     * This flag will be <code>true</code> if the repository is in
     * delayed-checkout-mode, <code>false</code> otherwise.
     */
    boolean delayedCheckout = MDFOutermostPackageImpl.DELAYED_CHECKOUT;

    /**
     * Indicates if structured check exceptions are disabled.
     */
    boolean structuredCheckExceptionDisabled = false;

    /**
     * Object.clone copies field by field. Since every field is a boolean, the copy's flags change
     * independently of the original. delayedCheckout keeps its current value instead of re-reading
     * DELAYED_CHECKOUT.
     */
    @Override
    public MDFOutermostPackageStates clone() 
    {
        MDFOutermostPackageStates result = null;
        try {
            result = (MDFOutermostPackageStates) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected because the class implements Cloneable. It is wrapped so callers don't
            // have to catch a checked exception.
            throw new MDFRuntimeException("Could not clone outermost package states", e);
        }
        return result;
    }
}
