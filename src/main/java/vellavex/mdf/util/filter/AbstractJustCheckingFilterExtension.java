package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * This abstract class can be used for filter implementations only performing some validity
 * checks on the presented {@link RefObject}s. It implements the "original or null" behavior
 * of a filter and is therefore easier to implement.
 * 
 */
public abstract class AbstractJustCheckingFilterExtension extends AbstractFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    protected RefObject filter(RefObject original) {
        // Returning the same instance tells a chain to keep the element unchanged; null tells it
        // to drop the element.
        if (isValid(original)) {
            return original;
        } else {
            return null;
        }
    }

    /**
     * This method must return <code>true</code> if the presented RefObject is valid for this filter.
     * Otherwise they are removed.
     * 
     * @param original
     *            the original refObject as presented to the filter
     * @return <code>true</code> it the presented RefObject should remain in the collection
     */
    protected abstract boolean isValid(RefObject original);
}
