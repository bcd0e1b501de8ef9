package vellavex.mdf.uuid;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Default UUID adapter. This adapter does nothing.
 */
public class DefaultUUIDAdapter extends AbstractUUIDAdapter
{
    /**
     * Leaves every UUID unchanged and always reports success.
     */
    @Override
    public IStatus adaptUUIDs(Collection<MDFObject> objectCollection)
    {
        return Status.OK_STATUS;
    }

    /**
     * Build a new instance of this class.
     * @return The new instance
     */
    public static DefaultUUIDAdapter build()
    {
        return new DefaultUUIDAdapter();
    }
}
