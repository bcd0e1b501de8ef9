package vellavex.mdf.util.filter;

import vellavex.mdf.IMDFModelAccess;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filter the not locked objects from the collection. Must filter all objects which are not locked by
 * the current user.
 * 
 * 
 */
public class NotLockedFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Asks the model database rather than the object for lock ownership, by XMI id.
        MDFObject obj = (MDFObject)original;
        IMDFModelAccess db = obj.mdfGetOutermostPackage().getDB();
        // Drops every object not locked by the current user, including unlocked ones.
        if (!db.isLockedByCurrentUser(original.getXMIID())) {
            return null;
        }
        return original;
    }

}
