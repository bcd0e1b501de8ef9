package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * This filter chain class can be used for all kind of object types to be used within a filter.
 * 
 */
public class GenericObjectFilter<T> {

    /**
     * Copy of the list passed in, so later changes to the caller's list do not alter the chain.
     */
    protected List<IGenericFilterExtension<T>> _filters = new ArrayList<IGenericFilterExtension<T>>();

    
    public GenericObjectFilter(List<IGenericFilterExtension<T>> filters) {
        _filters.addAll(filters);
    }
    
    /**
     * Filter an object, if contained in the list of object to be filtered. If the object manipulated by
     * one of the filters, it (or a new one) is returned, <code>null</code> if it is replaced.
     * 
     * @param original the original (unfiltered) element
     * @return the filtered element, may be the same
     */
    public T filter(T original) {
        // Each filter receives the previous filter's result. The first null ends the chain and
        // returns null.
        T filteredReference = original;
        for (IGenericFilterExtension<T> aFilter : _filters) {
            T newReference = aFilter.filter(filteredReference);
            if (newReference == null) {
                return null;
            } else if (newReference != filteredReference) {
                filteredReference = newReference;
            }
        }
        return filteredReference;
    }
    
    
    
    
}
