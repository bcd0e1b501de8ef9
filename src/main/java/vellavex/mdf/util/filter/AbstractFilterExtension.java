package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Base for filters that ignore the seen-objects set; subclasses implement only the single-argument
 * filter.
 */
public abstract class AbstractFilterExtension implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // The seenObjects set is dropped here, so subclasses never see it and cannot take part in
        // shared tracking.
        return filter(original);
    }

    /**
     * Filter core functionality, just like in {@link IFilterExtension}
     * 
     * @param original
     *            see {@link IFilterExtension#filter(RefObject, Set)}
     * @return see {@link IFilterExtension#filter(RefObject, Set)}
     */
    protected abstract RefObject filter(RefObject original);

}
