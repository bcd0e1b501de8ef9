package vellavex.mdf.filesupport.importexport;

import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.IMDFFileManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The archive entries of a file object and where to unzip them. The files of an object are kept in
 * the archive beneath the folder named by {@link FileExportImportHelper#getFolderNameInZip(String)};
 * archives of former versions hold a file as single entry named by its not committed file id with
 * the old prefix.
 */
public class UnzipEntryWrapper {
	private final String entryName;

	private final IPath destinationFolder;

	private final IPath destFilePath;

	private final boolean singleFileEntry;

	/**
	 * @param file
	 *            the file object to unzip the file of
	 * @param destinationFolder
	 *            the folder to unzip to; a relative path is taken relative to the workspace
	 * @param storedUnderOldFileId
	 *            <code>true</code> if the archive holds the file under its file id with the old not committed prefix
	 * @param mdfObjectUUID
	 *            the UUID the file object had when the archive was written
	 */
	public UnzipEntryWrapper(MDFFile file, String destinationFolder, boolean storedUnderOldFileId, String mdfObjectUUID) {
		IPath folder = new Path(destinationFolder);
		// A relative folder is resolved against the workspace folder, so "files/a" becomes the
		// workspace path followed by "/files/a".
		if (!folder.isAbsolute()) {
			folder = new Path(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false).getAbsolutePath()).append(folder); //$NON-NLS-1$
		}
		this.destinationFolder = folder;
		// Appends the original file name. For example, folder "/ws/files" and name "report.pdf"
		// give "/ws/files/report.pdf".
		this.destFilePath = folder.append(file.mdfGetOrigFileName());
		this.singleFileEntry = storedUnderOldFileId;
		if (storedUnderOldFileId) {
			// Swaps the first character of the file id for the old prefix, so "_abc" becomes
			// "-abc". An empty file id throws StringIndexOutOfBoundsException.
			this.entryName = IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX + file.mdfGetFileID().substring(1);
		} else {
			this.entryName = FileExportImportHelper.getFolderNameInZip(mdfObjectUUID);
		}
	}

	/**
	 * @return the path the file of the file object is unzipped to
	 */
	public IPath getDestFilePath() {
		return destFilePath;
	}

	/**
	 * Adds the entry to the entries to unzip: a folder entry maps to the folders its content is
	 * unzipped to, a single file entry to the paths it is unzipped to. Entries of several file
	 * objects sharing an archive folder are merged into one set.
	 *
	 * @param entry
	 *            the entry to add
	 * @param unzipEntries
	 *            the destinations by archive entry
	 */
	public static void mergeUnzipEntryAndRelatedFiles(UnzipEntryWrapper entry, Map<String, Set<String>> unzipEntries) {
		// The first wrapper with a given entry name creates the set, and later wrappers add to it.
		Set<String> destinations = unzipEntries.get(entry.entryName);
		if (destinations == null) {
			destinations = new HashSet<>();
			unzipEntries.put(entry.entryName, destinations);
		}
		// The set keeps a destination only once when several file objects give the same one.
		destinations.add(entry.singleFileEntry ? entry.destFilePath.toOSString() : entry.destinationFolder.toOSString());
	}
}
