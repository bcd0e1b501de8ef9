package ru.jallezo.mdf.ext;

/**
 * Base for MDF objects: every status setter below is a no-op and illegal model changes are never
 * reported, so subclasses override only what they track.
 */
public abstract class AbstractMDFObject implements MDFObject
{

    @Override
    public boolean isIllegalModelChanges()
    {
        // Always false here; a subclass that records illegal changes must override this together
        // with setIllegalModelChangesStatus.
        return false;
    }

    /**
     * Represents whether its able to set a specific status in order to illegal transaction of this object.
     *
     * @param status
     *        to be set.
     */
    public void setIllegalModelChangesStatus(final boolean status)
    {
        // do nothing by default
        // may be overwritten later
    }

    /**
     * Represents whether its able to set a specific status for checkout information to an element or not.
     *
     * @param status
     *        to be set.
     */
    public void setCheckoutStatus(final boolean status)
    {
        // do nothing by default
        // may be overwritten later
    }

    /**
     * Represents whether its able to set a specific status for Newest Revision to an element or not.
     *
     * @param status
     *        to be set.
     */
    public void setNewestRevisionStatus(final boolean status)
    {
        // do nothing by default
        // may be overwritten later
    }

    /**
     * Represents whether its able to set a specific status for local check-out according the database.
     *
     * @param status
     *        to be set.
     */
    public void setDBCheckoutStatus(final boolean status)
    {
        // do nothing by default
        // may be overwritten later
    }

}
