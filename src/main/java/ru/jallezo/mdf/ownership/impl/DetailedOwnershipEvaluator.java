package ru.jallezo.mdf.ownership.impl;

import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipEvaluationResult;

/**
 * Evaluator of detailed ownership state
 */
public class DetailedOwnershipEvaluator
{

    /**
     * Source of MDFObject
     */
    private MDFObject source;

    /**
     * Name of MDF attribute
     */
    private String _attributeName;

    /**
     * Creates instance of detailed ownership evaluator
     * 
     * @param source MDFObject which correctness is to be evaluated
     * @param attributeName MDF attribute name
     */
    public DetailedOwnershipEvaluator(MDFObject source, String attributeName)
    {
        this.source = source;
        _attributeName = attributeName;
    }

    /**
     * Returns true if specified attribute value can be changed
     * 
     * @return true if attribute is changeable
     */
    public boolean isAttributeChangeable()
    {
        IOwnershipEvaluationResult result = null;
        try (IShortTermedServiceUse use = new OptionalOSGiServiceUse(getClass(), IDetailedOwnershipEvaluator.class))
        {
            IDetailedOwnershipEvaluator ownershipEvaluator = (IDetailedOwnershipEvaluator) use.getService();
            if (ownershipEvaluator != null)
            {
                result = ownershipEvaluator.isAttributeChangeable(source, _attributeName);
            }
        } catch (Exception e)
        {
            // service errors leave the attribute unchangeable
        }
        if (result == null)
            return false;
        return (result.isAttributeChangeable());
    }

    /**
     * Returns true if both ends of relation are currently located on this
     * application
     * 
     * @param source
     *            one end of relation
     * @param target
     *            another end of relation
     * @return true - if both ends are located on this application
     */
    public static boolean isBothEndsAreInSync(MDFObject source, MDFObject target)
    {
        boolean inSync = false;
        // The service is looked up on every call and released when the try block ends.
        try (IShortTermedServiceUse use = new OptionalOSGiServiceUse(DetailedOwnershipEvaluator.class, IDetailedOwnershipEvaluator.class))
        {
            IDetailedOwnershipEvaluator ownershipEvaluator = (IDetailedOwnershipEvaluator) use.getService();
            if (ownershipEvaluator != null)
            {
                inSync = ownershipEvaluator.isBothEndsAreInSync(source, target);
                // Only this path can return true; without the service the method returns false.
                return inSync;
            }
        } catch (Exception e)
        {
            // service errors keep the last known result
        }
        return inSync;
    }

    /**
     * Returns true if any end of relation is currently located on this
     * application
     * 
     * @param source
     *            one end of relation
     * @param target
     *            another end of relation
     * @return true - if one end is located on this application
     */
    public static boolean isOneEndIsInSync(MDFObject source, MDFObject target)
    {
        boolean inSync = false;
        // Same lookup and fallback as isBothEndsAreInSync, so an absent service reports false.
        try (IShortTermedServiceUse use = new OptionalOSGiServiceUse(DetailedOwnershipEvaluator.class, IDetailedOwnershipEvaluator.class))
        {
            IDetailedOwnershipEvaluator ownershipEvaluator = (IDetailedOwnershipEvaluator) use.getService();
            if (ownershipEvaluator != null)
            {
                inSync = ownershipEvaluator.isOneEndIsInSync(source, target);
                return inSync;
            }
        } catch (Exception e)
        {
            // service errors keep the last known result
        }
        return inSync;
    }

}
