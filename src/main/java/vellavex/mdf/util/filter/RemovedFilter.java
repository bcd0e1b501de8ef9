/*
 * Drops objects whose removed flag is set and passes every other object through unchanged; the
 * seen-objects set is ignored.
 */
package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filters all removed objects through the filter.
 * 
 * 
 */
public class RemovedFilter implements IFilterExtension {

    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        if (original.refIsRemoved()) {
            return null;
        }
        return original;
    }
    
}
