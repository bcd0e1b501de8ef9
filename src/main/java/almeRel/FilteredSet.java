package almeRel;

import com.elredor.generalStore.utilities.ICollectionFilter;

import java.util.Set;

/**
 * Set wrapper that only shows the elements of the wrapped set which pass the collection filter.
 */
public class FilteredSet<T_Element, T_Inner> extends FilteredValues<T_Element, T_Inner> implements Set<T_Element> {
    public FilteredSet(Class<T_Element> elementType, Class<T_Inner> innerType, Set<T_Inner> wrapped, ICollectionFilter filter) {
        super(elementType, innerType, wrapped, filter);
    }
}
