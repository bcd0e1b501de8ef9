package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * Shared readability check for filters that either drop unreadable objects or replace them with
 * something else.
 */
public abstract class AbstractNotReadableFilter implements IFilterExtension {

    /**
     * Filter to check the readability
     * 
     * @param original
     *            see {@link IFilterExtension#filter(RefObject, Set)}
     * @return see {@link IFilterExtension#filter(RefObject, Set)}
     */
    protected RefObject filterNotReadable(RefObject original) {
        // Readable objects pass through unchanged; unreadable ones give null, which callers treat
        // as "drop" or "try another object".
        if (original.hasReadAccess()) {
            return original;
        }
        return null;
    }

}
