package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * This collection filter provides filter functionality to all kind of objects besides RefObjects.
 * It triggers the execution of the filterchain in an iterating sense: elements of the original
 * collection are filtered lazily, elements replaced by <code>null</code> are dropped.
 * 
 * @param <T> the type of filtered objects
 * 
 */
public class GenericObjectCollectionFilter<T> extends GenericObjectFilter<T> implements Iterable<T> {

    /**
     * Cache of accepted results in source order. Every iterator and getFilteredElements read from
     * and extend this same list.
     */
    private List<T> filteredElements = new ArrayList<T>();
    
    private List<T> unfilteredElements;
    
    /**
     * One source iterator shared by all consumers, so each source element is filtered at most
     * once.
     */
    private Iterator<T> sourceIterator;
    
    public GenericObjectCollectionFilter(List<IGenericFilterExtension<T>> filters, List<T> unfilteredElements) {
        super(filters);
        this.unfilteredElements = unfilteredElements;
        this.sourceIterator = this.unfilteredElements.iterator();
    }

    /**
     * Filter the next elements in terms of the filterchain until one is not replaced by
     * <code>null</code>; that one is added to the filtered elements.
     * 
     * @return true, if a further element was added to the filtered elements
     */
    private boolean filterNextElement() {
        // Pulls source elements until one survives the chain. Dropped elements are used up and
        // never looked at again.
        while (sourceIterator.hasNext()) {
            T original = sourceIterator.next();
            T filtered = filter(original);
            if (filtered != null) {
                this.filteredElements.add(filtered);
                return true;
            }
        }
        
        return false;
    }
    
    public List<T> getFilteredElements() {
        // Drains the rest of the source so that the returned view holds every accepted element.
        while (filterNextElement()) {
            // Do nothing here
        }
        return Collections.unmodifiableList(this.filteredElements);
    }
    
    public List<T> getUnfilteredElements() {
        return Collections.unmodifiableList(this.unfilteredElements);
    }

    @Override
    public Iterator<T> iterator() {
        return new FilterIterator();
    }

    
    
    
    /**
     * Walks the shared cache by index and filters more source elements only when it reaches the
     * end. Several iterators can coexist and each sees the full result.
     */
    class FilterIterator implements Iterator<T> {

        private int _index = 0;

        private FilterIterator() {
        }
        
        @Override
        public boolean hasNext() {
            // Already cached results are served first, without calling the filter chain.
            if (_index < filteredElements.size()) {
                return true;
            }
            if (filterNextElement()) {
                return true;
            }
            return false;
        }

        @Override
        public T next() {
            // Call only after hasNext returned true; otherwise the index may be past the cache and
            // get throws.
            return filteredElements.get(_index++);
        }

        @Override
        public void remove() {
            throw new NotImplementedException();
        }
        
    }
    
}
