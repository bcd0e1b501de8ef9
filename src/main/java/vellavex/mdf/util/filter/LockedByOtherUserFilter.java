package vellavex.mdf.util.filter;

import vellavex.mdf.IMDFModelAccess;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filter the not locked objects from the collection. Must filter all objects which are locked by
 * other users.
 * 
 * 
 */
public class LockedByOtherUserFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // Requires an MDFObject that is also a CheckedOutInDatabaseState, because both casts below
        // are unchecked.
        MDFObject obj = (MDFObject)original;
        IMDFModelAccess db = obj.mdfGetOutermostPackage().getDB();
        // Drops an object only when it is locked and the lock does not belong to the current user.
        // Unlocked objects always pass.
        if (((CheckedOutInDatabaseState)original).isLocked() && !db.isLockedByCurrentUser(original.getXMIID())) {
            return null;
        }
    
        return original;
    }

}
