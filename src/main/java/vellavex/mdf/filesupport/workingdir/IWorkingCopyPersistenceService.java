package vellavex.mdf.filesupport.workingdir;

import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Bundles all functions for working copy management in filesystem.
 * 
 * 
 */
public interface IWorkingCopyPersistenceService {
	/**
	 * A string key.
	 */
	public static final String DISABLE_WORKING_COPY="disableWorkingCopy";
	/**
	 * Gets the path to working copy in the filesystem of an MDF Object 
	 * as happened by creating a working copy
	 * @param object
	 * @return
	 */
	IPath getPathToWorkingCopy(MDFObject object);
	/**
	 * Returns a java.nio Path rather than the IPath given by getPathToWorkingCopy.
	 */
	Path getPath(MDFObject object);
	/**
	 * Checks if SVN is used to persist copy of the artefact.
	 *  
	 * @param posibleMDFPObject input object
	 * @return true if SVN is in use, false otherwise.
	 */
	boolean isSVNPersistenceSupported(final Object posibleMDFPObject);

	/**
	 * Creates a working copy of the given MDF Object.
	 * @param object
	 * @return IStatus object indicating whether creation failed for some reason or not. 
	 */
	IStatus createWorkingCopy(MDFObject object);
	/***
	 * Compares versions of files in working copy with that of the ones in repository
	 * @param object
	 * @return <Map<String,Collection<MDFObject>>
	 */
	IResultStatus<Map<String,Collection<MDFObject>>> checkForModifications(MDFObject object);
    /***
     * Copies modified files from working copy based on mapping to the
     * outermost package staged for commit
     * @param outermostPackageMapping The mapping of objects between working copy and current working model
     */
    void commit(Map<MDFObject,MDFObject> outermostPackageMapping);
    /**
     * Deletes all files in the folder of the object's working copy  
     * @param object
     */
    void deleteWorkingCopy(MDFObject object);
    /***
     * Validates working copy by checking all svn tags contained in the files of every artefact present in the current ArtifactTree
     * (assumes that an associated working copy exists) 
     * @param currentModelPackage
     */
 	void validateWorkingCopy(MDFOutermostPackage currentModelPackage);
    /**
     * Delete the working copy matching the spacesId which corresponds to a ProcessingStep.propertyId attribute
     * @param propertyId
     * @param outermostPackage 
     */
	void deleteWorkingCopy(String propertyId, MDFOutermostPackage outermostPackage);
	/**
	 * Synchronize working copy with the current MDF model returned by analysis thereby updating the tags 
	 * with that of previous commit (valid id's)
	 * @param outermostPackage
	 */
	void updateWorkingCopies(MDFOutermostPackage outermostPackage);
	/**
	 * Adds a artifact to working copy and the in the svn repo using SVNAdd.
	 * @param toBeAdded
	 * @param uuidExtensionPair
	 * @param newFileToBeAdded
	 */
	IStatus createArtifactInSVN(MDFObject toBeAdded,String uuidExtensionPair,File newFileToBeAdded);
	
	/**
	 * Reports whether the working copy of the object has changes.
	 */
	public boolean isWorkingCopyModified(MDFObject object);
	/**
	 * Combines the modification check and the commit for a whole outermost package.
	 */
	void checkForModificationAndCommit(MDFOutermostPackage outermostPackage);
	/**
	 * Compares the favorites file state under the old and the new name.
	 */
	boolean isFavoritesFileChecksumUpdated(MDFObject object, String oldName, String newName);
	/**
	 * Checks, by the old name, whether the favorites file was just created.
	 */
	boolean isFavoritesFileNewlyCreated(MDFObject object, String oldName);
}
