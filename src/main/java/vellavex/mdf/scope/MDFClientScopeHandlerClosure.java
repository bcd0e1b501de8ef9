package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.Collection;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Removes objects from a scope of a {@link MDFClientScopeHandler}; it is run with authority
 * management disabled. The objects are given as {@link MDFObject}s, proxies or xmiids. An object
 * that is a root of the scope, user-visible or temporary, is removed from the scope and collected
 * as removed, with its loaded object or proxy; a user-visible root is also collected as explicitly
 * removed. In the active scope the scope flags of the removed objects are cleared.
 */
public class MDFClientScopeHandlerClosure implements Runnable
{

    private final MDFClientScopeHandler handler;

    private final Collection<Object> objects;

    private final MDFScope scope;

    private final Set<Object> removedObjects;

    private final Set<Object> explicitlyRemovedObjects;

    public MDFClientScopeHandlerClosure(MDFClientScopeHandler handler, Collection<Object> objects, MDFScope scope, Set<Object> removedObjects,
            Set<Object> explicitlyRemovedObjects)
    {
        this.handler = handler;
        this.objects = objects;
        this.scope = scope;
        this.removedObjects = removedObjects;
        this.explicitlyRemovedObjects = explicitlyRemovedObjects;
    }

    @Override
    public void run()
    {
        for (Object obj : objects)
        {
            String xmiid;
            Object element;
            if (obj instanceof MDFObject)
            {
                xmiid = ((MDFObject) obj).getXMIID();
                element = obj;
            }
            else if (obj instanceof AbstractMDFObjectProxy)
            {
                xmiid = ((AbstractMDFObjectProxy) obj).getXmiid();
                element = obj;
            }
            else
            {
                // Anything that is neither an MDFObject nor a proxy must be an xmiid string; any
                // other type fails this cast.
                xmiid = (String) obj;
                // only a loaded object has flags to clear and can be unloaded
                element = handler.getOutermostPackage().getLoadedXMIID2MDFObject().get(xmiid);
            }

            // The two removals are separate statements so both always run; their results tell
            // which of the sets held the xmiid.
            boolean explicitlyRemoved = scope.getScope().remove(xmiid);
            boolean temporarilyRemoved = scope.getTemporaryScope().remove(xmiid);
            if (!explicitlyRemoved && !temporarilyRemoved)
            {
                // not a root of the scope, nothing removed
                continue;
            }
            if (explicitlyRemoved)
            {
                // The object as the caller gave it (object, proxy or xmiid) is recorded, not the
                // loaded element.
                explicitlyRemovedObjects.add(obj);
            }
            // An xmiid whose object is not loaded leaves the scope without being collected as
            // removed.
            if (element != null)
            {
                removedObjects.add(element);
                // Flags follow the active scope only; removing from another scope changes its sets
                // and nothing else.
                if (handler.activeScope == scope)
                {
                    MDFClientScopeHandler.markNotInScope(handler, element);
                }
            }
        }
    }
}
