package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

/**
 * This class is used to filter out all checked out elements.
 * 
 */
public class CheckedInFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Objects without a checkout state are never dropped by this filter.
        if (original instanceof CheckedOutInDatabaseState && ((CheckedOutInDatabaseState)original).isCheckedout()) {
            return null;
        }
        return original;
    }
    
}
