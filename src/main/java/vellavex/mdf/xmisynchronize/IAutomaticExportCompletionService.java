package vellavex.mdf.xmisynchronize;

import java.util.Collection;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * If this service is referenced by an MDFOutermostPackage, during export of an MDF model, some elements that are
 * required for the correct functioning of the target application may be automatically added for the export.
 */
public interface IAutomaticExportCompletionService
{
    /**
     * Find elements needed for the correct usage of the MDF package specified in the given collection.
     * @param mdfObjectCollection1 Collection of MDF objects to be exported in any case
     * @return Collection of additional elements that should be exported
     */
    public Set<MDFObject> getAdditionalElements(Collection<MDFObject> mdfObjectCollection1);

    /**
     * Find elements needed for the correct usage of the MDF package specified in the given collection.
     * @param mdfObjectCollection1 Collection of MDF objects to be exported in any case
     * @param forward Whether the service should include indirect references to other MDF objects
     * @return Collection of additional elements that should be exported
     */
    public Set<MDFObject> getAdditionalElements(Collection<MDFObject> mdfObjectCollection1, boolean forward);
}
