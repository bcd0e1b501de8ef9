package vellavex.mdf.util.filter;

/**
 * Generic filter interface for all kind of objects.
 * 
 * @param <T> the type of object which is to be filtered
 */
public interface IGenericFilterExtension<T> {

    /**
     * Filter an object, if contained in the list of object to be filtered. If the object manipulated by
     * one of the filters, it (or a new one) is returned, <code>null</code> if it is replaced.
     * 
     * @param original the original (unfiltered) element
     * @return the filtered element, may be the same
     */
    public T filter(T original);
    
}
