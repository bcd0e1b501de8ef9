package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * This class is used to filter a collection and remove all duplicates. Use it with great care,
 * because it is STATEFUL. This means that the result of this filter depends on the value of other
 * calls - during its lifetime.
 * 
 */
public class DuplicateFilter implements IFilterExtension {

    /**
     * The objects seen so far.
     */
    private Set<RefObject> seenObjects;
    
    /**
     * Constructor.
     */
    public DuplicateFilter() {
        super();
        // This private set lives as long as the filter instance, so one instance drops repeats
        // across every collection it is used on.
        this.seenObjects = new HashSet<RefObject>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // The seenObjects argument is ignored; only this instance's own set decides what counts as
        // a duplicate.
        if (this.seenObjects.contains(original)) {
            return null;
        }
        this.seenObjects.add(original);
        return original;
    }
    
}
