package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Manages the files of <code>MDFFile</code> objects and the contents of rich texts: their local
 * copies in the workspace and their committed contents in the file store. Only the file manager of
 * a repository may change the file attributes of its <code>MDFFile</code> objects; it passes itself
 * as key to the guarded setters.
 */
public interface IMDFFileManager {
	/**
	 * Prefix of the file ids of files and rich texts whose content is not yet committed.
	 */
	public static final String NON_COMMITED_FILEID_PREFIX = "_"; //$NON-NLS-1$

	/**
	 * Prefix of not committed file ids as written by former versions.
	 */
	public static final String OLD_NON_COMMITED_FILEID_PREFIX = "-"; //$NON-NLS-1$

	boolean isManagedFile(MDFFile file);

	/**
	 * @return <code>true</code> if the managed file is kept in the files workspace of its model
	 */
	boolean isMangedFilesWorkspaceDefiniton(MDFFile file);

	boolean isModelImExportConfigurationFile(MDFFile file);

	boolean isConfigFile(MDFFile file);

	/**
	 * Gives the resource at the file's default location; the overload below takes another
	 * directory.
	 */
	IMDFResource getResource(MDFFile file);

	/**
	 * @return the resource of the file placed in the given directory instead of its default location
	 */
	IMDFResource getResource(MDFFile file, IPath directory);

	/**
	 * The rich text overload returns a rich text resource rather than a file resource.
	 */
	IRichTextResource getResource(MDFRichText richText);

	/**
	 * Like {@link #getResource(MDFFile)}, but first updates the file attributes from a changed local copy.
	 */
	IMDFResource getResourceAndUpdateAtribute(MDFFile file);

	/**
	 * The location manager decides where this manager places local copies.
	 */
	IFileLocationManager getFileLocationManager();

	/**
	 * Computes the checksum of a local file. compareChecksum below compares two such values.
	 */
	String calculateChecksum(File file);

	boolean compareChecksum(String checkSum, String otherCheckSum);

	/**
	 * Stores the local copies of the given resources in the file store.
	 */
	IStatus putFiles(PutFilesEnvironment environment, IProgressMonitor monitor);

	/**
	 * Fetches the committed contents of the given resources into their local copies.
	 */
	IStatus getFiles(GetFilesAndRichTextsEnvironment environment, IProgressMonitor monitor);

	/**
	 * While the returned object is open, the file manager may change the file attributes of the
	 * current thread's models without access checks.
	 */
	MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledModelInit();

	/**
	 * Fetches the committed contents of the given files into the given directories.
	 */
	IResultStatus<FileImportResult> readFilesFromMasterDB(MDFOutermostPackage model, Map<MDFFile, String> filesToDestinationFolder);

	/**
	 * Loads the committed contents of the given rich texts into the rich text database of the given model.
	 */
	void readRichTextsFromMasterDB(MDFOutermostPackage model, List<MDFRichText> richTexts);

	void forceUploadDuringNextCommit(MDFFile file);

	/**
	 * Compares the repository content with all files of the model.
	 */
	void checkForNewerDocumentsAvailableInReposiotry(MDFOutermostPackage model);

	/**
	 * Does the same for the given files only.
	 */
	void checkForNewerDocumentsAvailableInReposiotry(Collection<? extends MDFFile> files);

	/**
	 * Compares the local copies of the model's files.
	 */
	void checkForNewerDocumentsAvailableLocally(MDFOutermostPackage model);

	/**
	 * @return the <code>MDFFile</code> objects contained beneath the given element
	 */
	<T extends MDFFile> List<T> getSubsequentMDFFileObjects(MDFObject element);

	/**
	 * The parameter carries the path of the local file and the file object to attach it to.
	 */
	IStatus attachFile2MDFFileObject(MDFFileAttachParamter parameter);

	/**
	 * Moves the local copies of the given files, with the files related to them, to the given targets.
	 *
	 * @param targets
	 *            the new location of each file
	 * @param source
	 *            the file object that caused the move
	 * @param movedFiles
	 *            filled with the files that were moved
	 */
	IStatus moveRelatedFilesToNewLocation(Map<MDFFile, File> targets, MDFFile source, List<File> movedFiles);

	/**
	 * Reports whether a repository can be reached for the given context id.
	 */
	boolean hasRepositoryConnection(String contextId);
}
