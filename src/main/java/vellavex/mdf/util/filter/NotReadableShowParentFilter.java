package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filtered not readable {@link RefObject}s and displays a parent in this context if
 * it is readable.
 * 
 */
public class NotReadableShowParentFilter extends AbstractNotReadableFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // A readable object is returned unchanged, so the parent search runs only for unreadable
        // ones.
        RefObject replace = filterNotReadable(original);
        if (replace != null) {
            return replace;
        }
        
        // Walks up the containment chain and returns the nearest readable ancestor.
        RefObject parent = original.refImmediateComposite();
        while (parent != null) {
            RefObject parentReplace = filterNotReadable(parent);
            if (parentReplace != null) {
                return parentReplace;
            }
            parent = parent.refImmediateComposite();
        }
        
        // Reached when no ancestor is readable or the object has no composite.
        return null;
    }


    /**
     * Returns the description message used on this filter.
     * 
     * @return the message
     */
    public String getMessage() {
        // The bundle key is returned as-is if the message is missing.
        return Messages.getString("NotReadableShowParentFilter.message");
    }
}
