package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This filter filters the underlying {@link RefObject}s which is no Root container and displays
 * the root of its container instead.
 * 
 * 
 */
public class NonVersionArtefactShowParentFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // The cast requires an MDFObject input.
        MDFObject obj = (MDFObject)original;
        if (!obj.mdfIsMDFContainerRoot()) {
            // Replaces a non-root object with the root of its container, so several children can
            // map to the same root.
            return obj.mdfGetMDFContainer().mdfGetRoot();
        }
        return original;
    }
}
