package vellavex.mdf.filesupport.validator;

import vellavex.utilities.collections.Triple;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Checks the given object set to be valid as a commit set, instead of finding all
 * failure points this validator will return at least one reason
 * why the set isn't valid for a commit.
 * If the set is valid for commit an empty collection is returned.
 * 
 */
public interface IFileObjectValidator {
	
    /**
     * Numeric codes start at 10000 and run in declaration order, except that 10005 is not
     * assigned.
     */
    public static enum ActionStatusCode {
        STATUS_CODE_CAN_NOT_CREATE(10000),
        STATUS_CODE_CAN_NOT_MOVE(10001),
        STATUS_CODE_CAN_NOT_COPY(10002),
        STATUS_CODE_CAN_NOT_RENAME(10003),
        STATUS_CODE_CAN_NOT_RENAME_WRONG_EXT(10004),
        STATUS_CODE_CAN_NOT_RENAME_WRONG_FILE_NAME(10006),
        STATUS_CODE_CAN_NOT_RENAME_FILE_NAME_TO_LONG(10007),
        STATUS_CODE_CAN_COMMIT(10008),
        STATUS_AFFECTED_FILES_IN_TRANSFER(10009),
        STATUS_INVALID_PATH_SEGMENTS(10010);
        /**
         * Fixed per constant; read through getCode.
         */
        private int _code;

        private ActionStatusCode(int codeID) {
            _code = codeID;
        }

        public final int getCode() {
            return _code;
        }
    }
	
	/**
	 * Checks if versions of required files are un-modified from current head rev.
	 * 
	 * @return
	 */
	MultiStatus checkForMultipleChangedReusedFiles(Collection<MDFFile> versionedFiles, Set<MDFFile> oldFiles);
	
	/**
	 * Checks the given set to be valid for a commit.
	 * 
	 * @param toCommit Objects to commit
     * @return stati containing information for invalid artifacts in all ChangeSet, or
     * an empty collection
	 */
	MultiResultStatus<Triple<MDFFile, /* uuid */String, /* bug ID */Long>> areFileObjectsValidForCommit(final Set<MDFObject> toCommit, final Set<MultiStatus> invalidURIStatus, boolean checkAll);
	
    /**
     * can this MDF Object be moved to one of the targets
     * 
     * @param toMove
     * @param targets
     *
     * @return null if it can be moved;
     * or all reasons, why the objects can not be moved.
     */
    IResultStatus<CanExecuteActionResult> canMove(MDFObject toMove, List<? extends MDFObject> targets, Map<MDFFile, File> allFilesFromTargetTree);

    /**
     * can this MDF Object be renamed
     *
     * @param toRename
     * @param newName
     * @param newFileName
     *
     * @return null if it can be renamed; oder alle Conflikte, warum sie nicht umbenannt werden können
     */
    IResultStatus<CanExecuteActionResult> canRename(MDFObject toRename, String newName, String newFileName);

    /**
     * can this MDF Object be copied to one of the targets
     * 
     * @param toCopy
     * @param targets
     *
     * @return null if it can be copied; or all reasons, why the objects can not be copied.
     */
    IResultStatus<CanExecuteActionResult> canCopy(MDFObject toCopy, List<MDFObject> targets, String newName, Map<MDFFile, File> allFilesFromTargetTree);

    /**
     * Takes the name without extension.
     */
    String getPossibleNewNameForMDFFile(MDFObject object, String newNameWithoutExtension);
    /**
     * can this MDF Object be created in one of the targets
     * @return null if it can be created or all reasons, why the targets can not be created
     */
    IStatus canCreate(final MDFObject parent, final Set<MDFFile> versionedFailes, List<String> proposedName, Class<? extends MDFFile> clazz);
	
	/**
	 * Wrapper for return value of {@link IFileObjectValidator#canMove(MDFObject, List, Map)}.
	 * Holds error code and conflict description.
	 * 
	 *
	 */
	public static class CanExecuteActionResult {
	    /**
	     * Held as passed in, without a copy, so later changes to the caller's collection show
	     * through getResult.
	     */
	    private Collection<Conflict> result;
	    private ActionStatusCode code;
	    /**
	     * Constructor for CanExecuteActionResult class
	     * 
	     * @param code
	     * @param result
	     */
        public CanExecuteActionResult(ActionStatusCode code, Collection<Conflict> result) {
	        this.code=code;
	        this.result=result;
        }
        /**
         * The conflicts detected in move destinations.
         * @return
         */
        public Collection<Conflict> getResult() {
            // Read-only view over the collection given to the constructor.
            return Collections.unmodifiableCollection(result);
        }
        /**
         * One out of the {@link ActionStatusCode} constants.
         * @return
         */
        public ActionStatusCode getCode() {
            return code;
        }
        /**
         * Returns all files listed in this validator result which are inTransfer.
         * @return
         */
        public Set<MDFFile> getInTransferFiles() {
            // Only two detail types add files. A rename detail adds its object only when that
            // object is an MDFFile. A move/copy detail adds its file as is, which may be null.
            // Other detail types add nothing.
            final Set<MDFFile> reusedVersionedFiles = new HashSet<MDFFile>();
            // Duplicates across conflicts collapse because the result is a set.
            for (Conflict conflict : getResult()) {
                for (IConflictDetail conflictDetails : conflict.getConflictDetails()) {
                    MDFObject object=null;
                    if (conflictDetails instanceof RenameConflictDetail) {
                        if ((object=((RenameConflictDetail)conflictDetails).getMDFObject()) instanceof MDFFile) {
                            reusedVersionedFiles.add((MDFFile) object);
                        }
                    }
                    else if (conflictDetails instanceof MoveCopyConflictDetail) {
                        reusedVersionedFiles.add(((MoveCopyConflictDetail)conflictDetails).getFile());
                    }
                }
            }
            // A fresh mutable set, so changing it does not affect this result.
            return reusedVersionedFiles;
        }
	}

	
}
