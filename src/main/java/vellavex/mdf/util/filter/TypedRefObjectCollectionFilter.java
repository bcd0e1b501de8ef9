package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * This filter reduces the return value of the {@link #getFilteredElements()} method to
 * the desired list. Per default, the type of the return elements is {@link RefObject}
 * (as in the super type - of course). If the element cannot be assigned to the desired
 * type, it is removed.
 * 
 * 
 */
public class TypedRefObjectCollectionFilter<T extends RefObject> extends
        RefObjectCollectionFilter {

    /**
     * Used at read time only; the filter chain itself does not check it.
     */
    private Class<T> elementType;
    
    /**
     * Constructor.
     * @param filter the filter
     * @param collection the input collection (will be copied)
     * @param expectedElementType the expected value
     */
    public TypedRefObjectCollectionFilter(IFilterExtension filter, Collection<? extends RefObject> collection, Class<T> expectedElementType) {
        // Copied first so the superclass gets a List; a null collection becomes an empty list.
        super(filter, copyToList(collection));
        this.elementType = expectedElementType;
    }

    private static List<RefObject> copyToList(Collection<? extends RefObject> collection) {
        List<RefObject> result = new ArrayList<RefObject>();
        // Null input gives an empty list instead of an exception.
        if (collection == null) {
            return result;
        }
        for (RefObject refObject : collection) {
            result.add(refObject);
        }
        return result;
    }

    /**
     * The cast is unchecked, but it is guarded by the runtime check below.
     */
    @SuppressWarnings("unchecked")
    public List<T> getTypedFilteredElements() {
        List<T> result = new ArrayList<T>();
        // Filters the full source, then drops results whose runtime class is not elementType.
        // Replacements from the chain are checked too.
        List<RefObject> filteredElements = this.getFilteredElements();
        for (RefObject element : filteredElements) {
            if (this.elementType.isAssignableFrom(element.getClass())) {
                result.add((T)element);
            }
        }
        return result;
    }
    
    
    
}
