package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * This interface defines a filter construct for {@link Collection}s with the type {@link RefObject}.
 * Classes implementing this interface can be incorporated in a {@link RefObjectCollectionFilter}.
 * The filter combines different types of filters to create a filtered collection of the original one.
 * 
 */
public interface IFilterExtension {

    
    /**
     * Filter an object, if contained in the list of object to be filtered. If the object manipulated by
     * one of the filters, it (or a new one) is returned, <code>null</code> if it is replaced.
     * 
     * @param original the original (unfiltered) element
     * @param seenObjects a set of objects which was already seen before
     * @return the filtered element, may be the same
     */
    public RefObject filter(RefObject original, Set<RefObject> seenObjects);
    
}
