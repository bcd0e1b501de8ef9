package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filters not readable {@link RefObject}s from the collection.
 * 
 */
public class NotReadableFilter extends AbstractNotReadableFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Unreadable objects are dropped and never replaced.
        return filterNotReadable(original);
    }

}
