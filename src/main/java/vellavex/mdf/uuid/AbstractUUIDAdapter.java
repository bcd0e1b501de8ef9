/*
 * Bridges the package-level adapter entry point to a collection-based hook, handing subclasses
 * every object found in the values of the package's UUID-to-object map.
 */
package vellavex.mdf.uuid;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class AbstractUUIDAdapter implements IUUIDAdapter
{
    @Override
    public IStatus adaptUUIDs(MDFOutermostPackage mdfop)
    {
        return adaptUUIDs(mdfop.getUUID2MDFObject().values());
    }

    protected abstract IStatus adaptUUIDs(Collection<MDFObject> objectCollection);
}
