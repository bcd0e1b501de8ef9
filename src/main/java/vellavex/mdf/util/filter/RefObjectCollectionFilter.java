/*
 * Applies a list of filter extensions to a list of RefObjects, either step by step through the
 * inherited paging of the parent class or in one pass through the static helper.
 */
package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.RefObject;

public class RefObjectCollectionFilter extends AbstractRefObjectFilter<RefObject> {

    public RefObjectCollectionFilter(IFilterExtension filter, List<RefObject> unfilteredElements) {
        super(Collections.singletonList(filter), unfilteredElements);
    }

    public RefObjectCollectionFilter(List<IFilterExtension> filterList, List<RefObject> unfilteredElements) {
        super(filterList, unfilteredElements);
    }
    
    @Override
    protected RefObject execute(RefObject toolGuideReference) {
        // Runs the element through each extension in order; a null result drops it from the
        // filtered list.
        return filter(toolGuideReference);
    }

    /**
     * Filters a list. Never returns null (returns empty list instead).
     */
    public static List<RefObject> filter(Collection<? extends RefObject> com, IFilterExtension... filters) {
        // Copies any collection into an indexed list, since the parent walks its source by list
        // index.
        List<RefObject> source = new ArrayList<RefObject>();
        for (RefObject obj : com) {
            source.add(obj);
        }
        RefObjectCollectionFilter filter = new RefObjectCollectionFilter(new ArrayList<IFilterExtension>(Arrays.asList(filters)), source);
        return filter.getFilteredElements();
    }

    
}
