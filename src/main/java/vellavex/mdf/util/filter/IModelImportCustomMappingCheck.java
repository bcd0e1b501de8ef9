package vellavex.mdf.util.filter;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * This class provides a filtering of master-instance mapping entries if those are
 * inconsistent.
 * 
 */
public interface IModelImportCustomMappingCheck {

    /**
     * Simple check, executed on instance (and master) level.
     * 
     * @param sourceObject
     *            the master object
     * @param targetObject
     *            the potentially inconsistent object
     * @return <code>true</code> if the type of the instance seems consistent
     */
    boolean accept(MDFObject sourceObject, MDFObject targetObject);

    /**
     * Tracks down a generic model issue by looking up if the from model is consistent with the targetModel.
     * 
     * @param from
     *            the source model
     * @param toPkg
     *            the target model
     */
    IStatus checkTartgetModelConsistency(MDFOutermostPackage from, MDFOutermostPackage toPkg);

}
