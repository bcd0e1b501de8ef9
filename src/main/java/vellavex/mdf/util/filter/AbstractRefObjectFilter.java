package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Lazily filters a source list in chunks. Results are cached in filteredElements across calls, and
 * sourceIndex records how far the source has been consumed.
 */
public abstract class AbstractRefObjectFilter<T> {

    protected List<IFilterExtension> _filters = new ArrayList<IFilterExtension>();

    private List<T> additionalElements;

    private List<T> filteredElements = new ArrayList<T>();

    private List<T> unfilteredElements;

    /**
     * Set handed to the filter extensions on each call.
     */
    private Set<RefObject> processedObjects;

    /**
     * Position in unfilteredElements where the next call resumes, so already processed elements
     * are not filtered again.
     */
    private int sourceIndex = 0;

    public AbstractRefObjectFilter(List<IFilterExtension> filters, List<T> unfilteredElements) {
        _filters.addAll(filters);
        this.unfilteredElements = unfilteredElements;
        this.processedObjects = new HashSet<RefObject>();
        additionalElements = Collections.emptyList();
    }
    
    public AbstractRefObjectFilter(List<IFilterExtension> filters, List<T> unfilteredElements, List<T> additionalElements) {
        _filters.addAll(filters);
        this.unfilteredElements = unfilteredElements;
        this.processedObjects = new HashSet<RefObject>();
        this.additionalElements = additionalElements;
    }

    protected abstract T execute(T toolGuideReference);
    
    /**
     * Runs the extensions in order, each on the previous result. The first null ends the chain and
     * drops the element.
     */
    protected RefObject filter(RefObject refObject) {
        RefObject filteredRefObject = refObject;
        for (IFilterExtension aFilter : _filters) {
            RefObject newRefObject = aFilter.filter(filteredRefObject, processedObjects);
            if (newRefObject == null) {
                return null;
            } else if (newRefObject != filteredRefObject) {
                filteredRefObject = newRefObject;
            }
        }
        return filteredRefObject;
    }

    /**
     * Filters source elements only until minimumSize results exist or the source runs out. A later
     * call with a larger size continues from sourceIndex.
     */
    public List<T> getFilteredElements(int minimumSize) {
        List<T> rawElements = unfilteredElements;
        // go to the start position at which we left the last time
        ListIterator<T> iterator = rawElements.listIterator(sourceIndex);
        int initialFilteredSize = filteredElements.size();
        // The size check also stops the loop if the source list shrank between calls.
        while (filteredElements.size() < minimumSize && sourceIndex < rawElements.size() && iterator.hasNext()) {
            T nextReference = iterator.next();
            // Stored before the null check, so skipped null entries are not visited again.
            sourceIndex = iterator.nextIndex();
            if (nextReference == null) {
                continue;
            }
            T filteredReference = execute(nextReference);
            if (filteredReference != null) {
                filteredElements.add(filteredReference);
            }
        }
        // filter the list additionally
        if (filteredElements.size() > initialFilteredSize) {
            filteredElements = filterAdditional(filteredElements);
        }

        // inject additional elements at last
        List<T> result = filteredElements;
        if (additionalElements != null) {
            result = new ArrayList<T>(filteredElements);
            for (T t : additionalElements) {
                if (!result.contains(t)) {
                    result.add(t);
                }
            }
        }
        
        // Caps the result at minimumSize. Example: 7 cached and minimumSize 5 gives the first 5.
        int till = (result.size() > minimumSize) ? minimumSize : result.size();
        // The returned subList may be a view backed by the cache; structural changes to the cache on a
        // later call make it unusable.
        return result.subList(0, till);
    }

    protected List<T> filterAdditional(List<T> filteredList) {
        return filteredList;
    }

    /**
     * Uses the source size plus the additional elements as the target, so the whole remaining
     * source is filtered and all additional elements are returned.
     */
    public List<T> getFilteredElements() {
        return getFilteredElements(unfilteredElements.size()
                + (additionalElements == null ? 0 : additionalElements.size()));
    }

    public List<T> getUnfilteredElements() {
        return Collections.unmodifiableList(unfilteredElements);
    }

    public void addFilterExtension(IFilterExtension filter) {
        _filters.add(filter);
    }
    
}
