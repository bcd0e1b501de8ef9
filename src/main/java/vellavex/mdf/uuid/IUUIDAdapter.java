package vellavex.mdf.uuid;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Interface definition for UUID adapters.
 */
public interface IUUIDAdapter
{
    /**
     * Adapt the UUIDs of all objects in an MDF model.
     * @param mdfop The MDF model, given by its outermost package.
     * @return Success of the operation.
     */
    IStatus adaptUUIDs(MDFOutermostPackage mdfop);
}
