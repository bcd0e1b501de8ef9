package vellavex.mdf.util;

import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

/**
 * Util class for comparing two uuids.
 * 
 * Warning: make sure you are comparing uuids of the same structure, 
 * e.g. normalized to root context and resolved references.
 */
public class UUIDCompareUtil{

    /**
     * Checks if the branch of the two given uuids has changed.
     * 
     * @param oldUuid The old uuid.
     * @param newUuid The new uuid.
     * @return true if the object uuids are equal and the branchUuids differ, false otherwise. 
     */
    public static boolean isBranchChanged(String oldUuid, String newUuid){

        return isBranchChanged(ComposedUUIDParser.parseComposedUUID(oldUuid),
            ComposedUUIDParser.parseComposedUUID(newUuid));
    }

    /**
     * Checks if the branch of the two given uuids has changed.
     * 
     * @param oldUuid The old uuid.
     * @param newUuid The new uuid.
     * @return true if the object uuids are equal and the branchUuids differ, false otherwise. 
     */
    public static boolean isBranchChanged(ComposedUUID oldUuid, ComposedUUID newUuid){

        // Despite the variable name, this is not null safe; a null object UUID on oldUuid throws
        // NullPointerException.
        boolean objectUuidsEqualNullSafe =
            oldUuid.getObjectUUID().equals(newUuid.getObjectUUID());
        boolean branchUuidsEqualNullSafe =
            stringsEqualNullSafe(oldUuid.getBranchUUID(), newUuid.getBranchUUID());
        // When the object UUIDs differ, the result is false no matter how the branches compare.
        if (objectUuidsEqualNullSafe && !branchUuidsEqualNullSafe){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Safe way to compare two strings if they are equal. This method handels nulls correctly
     * and treat null and null as equal.
     * 
     * @param str1 The first string to compare.
     * @param str2 The second string to compare.
     * @return true if the given strings are equal or both are null. False otherwise.
     */
    private static boolean stringsEqualNullSafe(String str1, String str2){

        boolean strsEqualNullSafe;
        // Two nulls count as equal, and a null and a non-null value count as different.
        if (str1 == null){
            strsEqualNullSafe = str2 == null;
        } else{
            if (str2 == null){
                strsEqualNullSafe = false;
            } else{
                strsEqualNullSafe = (str1.equals(str2));
            }
        }
        return strsEqualNullSafe;
    }

    /**
     * Checks if the revision of the two given uuids has changed.
     * 
     * @param oldUuid The old uuid.
     * @param newUuid The new uuid.
     * @return true if the object uuids are equal and the revisions differ, false otherwise. 
     */
    public static boolean isRevisionChanged(String oldUuid, String newUuid){

        return isRevisionChanged(ComposedUUIDParser.parseComposedUUID(oldUuid),
            ComposedUUIDParser.parseComposedUUID(newUuid));
    }

    /**
     * Checks if the revision of the two given uuids has changed.
     * 
     * @param oldUuid The old uuid.
     * @param newUuid The new uuid.
     * @return true if the object uuids are equal and the revisions differ, false otherwise. 
     */
    public static boolean isRevisionChanged(ComposedUUID oldUuid, ComposedUUID newUuid){

        boolean objectUuidsEqualNullSafe =
            oldUuid.getObjectUUID().equals(newUuid.getObjectUUID());
        boolean revisionsEqualNullSafe =
            stringsEqualNullSafe(oldUuid.getRevision(), newUuid.getRevision());
        if (objectUuidsEqualNullSafe && !revisionsEqualNullSafe){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Checks if the two uuids are the same.
     * 
     * @param oldUuidStr The old uuid.
     * @param newUuidStr The new uuid.
     * @return True if the two uuids are of the same typ (i.e. object uuids are
     *         equal) false otherwise. 
     */
    public static boolean isOfSameTypeUUID(String oldUuidStr, String newUuidStr){

        // Only the object UUID is compared; branch, revision and context are ignored.
        ComposedUUID oldComposedUUID =ComposedUUIDParser.parseComposedUUID(oldUuidStr);
        ComposedUUID newlComposedUUID =ComposedUUIDParser.parseComposedUUID(newUuidStr);
   
        return oldComposedUUID.getObjectUUID().equals(newlComposedUUID.getObjectUUID());
    }

    /**
     * Checks if the context of the two given uuids has changed.
     * 
     * @param oldUuids The old uuid.
     * @param newUuids The new uuid.
     * @return false if contextUuids are equal or both are null, true otherwise. 
     */
    public static boolean isReusageContainerChanged(String oldUuids, String newUuids){

        ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUuids);
        ComposedUUID newComposedUUIDs = ComposedUUIDParser.parseComposedUUID(newUuids);

        // Only the context is compared, so a change of object with the same context returns false.
        return !stringsEqualNullSafe(oldComposedUUID.getContextUUID(), newComposedUUIDs.getContextUUID());

    }

    /**
     * Checks if two given uuids belong to a checkout. Checkouts are defined as following:
     * 
     * Context identical and object identical, and the new revision is relative, directly
     * follows the old revision, or is the base revision of a different branch.
     * 
     * @param oldUuid The old uuid.
     * @param newUuid The new uuid.
     * @return True if the second UUid belongs to a checkout of the first version 
     *         False otherwise. 
     */
    public static boolean isCheckout(String oldUuid, String newUuid){

        ComposedUUID parsedOldUuid = ComposedUUIDParser.parseComposedUUID(oldUuid);
        ComposedUUID parsedNewUuid = ComposedUUIDParser.parseComposedUUID(newUuid);
        // The context and object are checked first; if either differs, the pair is never a
        // checkout.
        boolean sameContext = ObjectUtils.equalsSafely(parsedOldUuid.getContextUUID(),parsedNewUuid.getContextUUID());
        if (!sameContext){
            return false;
        }
        boolean sameVersionObject = ObjectUtils.equalsSafely(parsedOldUuid.getObjectUUID(),parsedNewUuid.getObjectUUID());
        if (!sameVersionObject){
            return false;
        }

        if (parsedNewUuid.isRelativeRevision()){
            // A relative revision belongs to a checkout of the given version.
            return true;
        }

        // For example, old revision 4 and new revision 5 counts as a checkout on the same branch
        // without comparing the branches.
        if (parsedOldUuid.getRevisionAsNumber() == parsedNewUuid.getRevisionAsNumber() - 1){
            // Same branch
            return true;
        } else{
            // Compare the branches
            boolean differentBranch = !parsedOldUuid.getBranchUUID().equals(parsedNewUuid.getBranchUUID());
            // Revision 0 on a different branch is treated as that branch's base revision.
            boolean newRevisionIsBase = parsedNewUuid.getRevisionAsNumber() == 0;
            if (differentBranch && newRevisionIsBase){
                return true;
            } else{
                return false;
            }
        }
    }

    /**
     * Method to check if the version object - representated by both uuids - differs.
     * 
     * @param uuid1
     *            First uuid to check.
     * @param uuid2
     *            Second uuid to check.
     * @return true, if the version objects differ, false otherwise.
     */
    public static boolean isDifferentObject(ComposedUUID uuid1, ComposedUUID uuid2){

        return !(uuid1.getObjectUUID().equals(uuid2.getObjectUUID()));
    }

    /**
     * Method to check if the revision or the branch of the version object - representated by both uuids - differs.
     * 
     * @param uuid1
     *            First uuid to check.
     * @param uuid2
     *            Second uuid to check.
     * @return true, if the revision or branch differs, false otherwise 
     *         (just context or LRS may differ).
     */
    public static boolean isDifferentRevisionOrBranch(ComposedUUID uuid1, ComposedUUID uuid2){

        if (isBranchChanged(uuid1, uuid2)||isRevisionChanged(uuid1, uuid2)){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Method to check if the context of both given uuids differs.
     * 
     * @param cUuid1
     *            First uuid to check, with valid contextUUID.
     * @param cUuid2
     *            Second uuid to check, with valid contextUUID.
     * @return true, if the context differs, false otherwise.
     */
    public static boolean isDifferentContext(ComposedUUID cUuid1, ComposedUUID cUuid2){

        return !(ObjectUtils.equalsSafely(cUuid1.getContextUUID(), cUuid2.getContextUUID()));
    }

    /**
     * Method to check if the two given uuids do differ in its LRS (local Reuse Sequence), but belong to the same
     * context and version object.
     * 
     * Note: Only returns true, if both uuids refer to the same version object in the same context.
     * It returns false, otherwise - it is therefore not equal to "!uuid1.equals(uuid2)".
     * 
     * 
     * @param uuid1
     *            First uuid to check.
     * @param uuid2
     *            Second uuid to check.
     * @return true, if both uuids refer to one object within the same context but
     *            belong to different LRS. False is returned in all other cases
     *           (e.g. not erferring to the same context or version object).
     */
    public static boolean isDifferentLrs(ComposedUUID uuid1, ComposedUUID uuid2){

        // The LRS values are compared with !=, so they are primitive or identity compared. The
        // later equals calls throw if the version id or context UUID of uuid1 is null.
        if (uuid1.getLocalReuseSequence() != uuid2.getLocalReuseSequence()){
            if (uuid1.getVersionID().equals(uuid2.getVersionID())
                && uuid1.getContextUUID().equals(uuid2.getContextUUID())){
                // Only if both uuids refer to the same context and version, it
                // makes sense to consider the local Reuse Sequence
                return true;
            } else{
                return false;
            }
        } else{
            // LRS is identical, no need to filter here.
            return false;
        }
    }

    /**
     * Checks if the branch, context, and object UUID of two the given uuids has changed.
     * 
     * @param oldUuidStr The old uuid.
     * @param newUuidStr The new uuid.
     * @return True if context, branch and object of both given uuids is different,
     *              false otherwise. 
     */
    public static boolean isDifferentContextObjectBranch(String oldUuidStr, String newUuidStr){

        ComposedUUID oldUuid = ComposedUUIDParser.parseComposedUUID(oldUuidStr);
        ComposedUUID newUuid = ComposedUUIDParser.parseComposedUUID(newUuidStr);
        // All three parts must differ: context, object and branch. A change in any two alone
        // returns false.
        if (isDifferentContext(oldUuid, newUuid)&&isDifferentObject(oldUuid, newUuid)){
            // Both differ - now check the branch
            if (!(ObjectUtils.equalsSafely(oldUuid.getBranchUUID(), newUuid.getBranchUUID()))){
                return true;
            }
        }
        return false;
    }
}
