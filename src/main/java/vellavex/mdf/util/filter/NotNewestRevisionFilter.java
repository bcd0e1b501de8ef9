package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

/**
 * This class is used to filter out the newest revision of an element
 * 
 */
public class NotNewestRevisionFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Drops the newest revision; stateless objects and older revisions pass.
        if (original instanceof CheckedOutInDatabaseState && ((CheckedOutInDatabaseState)original).isNewestRevision()) {
            return null;
        }
        return original;
    }
    
}
