package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filters all objects which are neither locked or shared locked by the current user nor new.
 * 
 */
public class NotLockedAndNotNewFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Keeps an object if any one of these holds: locked by the current user, new, or
        // shared-locked by the current user.
        if (original.refIsLockedByCurrentUser() || original.refIsNewObject() || original.refIsSharedLockedByCurrentUser()) {
            return original;
        }

        return null;
    }

}
