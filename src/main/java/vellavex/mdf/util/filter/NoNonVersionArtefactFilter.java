package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This filter filters the underlying {@link RefObject}s which is no Root container.
 * 
 * 
 */
public class NoNonVersionArtefactFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Only container roots survive; every other MDFObject is dropped. Non-MDFObject input
        // fails the cast.
        MDFObject obj = (MDFObject)original;
        if (!obj.mdfIsMDFContainerRoot()) {
            return null;
        }
        return original;
    }
}
