package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * This is a {@link IFilterExtension} which allows you to combine multiple {@link IFilterExtension}s to a one.
 * Each filter is applied to the result of the previous filter; the result of the last filter is returned.
 * 
 * 
 */
public class MultiFilterExtension implements IFilterExtension {
    
    /**
     * The filters to execute.
     */
    private Collection<IFilterExtension> filters;

    /**
     * Constructor.
     */
    public MultiFilterExtension() {
        // The filters run in the order they were added.
        super();
        this.filters = new ArrayList<IFilterExtension>();
    }

    /**
     * Adds a filter.
     * 
     * @param filter the filter to add
     */
    public void addFilter(IFilterExtension filter) {
        this.filters.add(filter);
    }
    
    /**
     * Adds a filter collection.
     * 
     * @param filters the filters
     */
    public void addFilter(Collection<IFilterExtension> filters) {
        // A null collection is ignored rather than failing.
        if (filters == null) {
            return;
        }
        this.filters.addAll(filters);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        RefObject current = original;
        for (IFilterExtension extension : filters) {
            // Each filter receives the previous result, so replacements are chained, and the
            // last filter's result is returned.
            current = extension.filter(current, seenObjects);
            // The first null short-circuits the loop, and later filters do not run.
            if (current == null) {
                return null;
            }
        }
        // With no filters added, the original is returned unchanged.
        return current;
    }

}
