package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

/**
 * This class is used to filter out all elements which are not checked out.
 * 
 */
public class CheckedOutFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Objects without a checkout state always pass; only checked-in stateful objects are
        // dropped.
        if (original instanceof CheckedOutInDatabaseState && !((CheckedOutInDatabaseState)original).isCheckedout()) {
            return null;
        }
        return original;
    }
    
}
