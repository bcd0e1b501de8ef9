package vellavex.mdf.filesupport.importexport;

import vellavex.utilities.Pair;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The outcome of importing files from an archive or a master database. The maps from file objects
 * to strings hold the path or reason reported for each file.
 */
public class FileImportResult {
	/**
	 * Keyed by the imported File. A second file object for the same File replaces the first.
	 */
	private final Map<File, MDFFile> files = new HashMap<>();

	private final Set<MDFFile> invalidElements = new HashSet<>();

	private final Set<MDFFile> invalidDestinationFolders = new HashSet<>();

	/**
	 * In these maps, a second add for the same file object replaces the earlier path or reason.
	 */
	private final Map<MDFFile, String> lockedFiles = new HashMap<>();

	private final Map<MDFFile, String> overwrittenFiles = new HashMap<>();

	private final Map<MDFFile, String> notDownloadedFiles = new HashMap<>();

	private final Map<MDFFile, String> filesNotInZip = new HashMap<>();

	private List<Pair<File, Throwable>> zipErrors = Collections.emptyList();

	/**
	 * Defaults to false.
	 */
	private boolean importCanceled;

	private Exception exception;

	/**
	 * Records the file imported for the given file object.
	 */
	public void addFileToMDFFile(File file, MDFFile mdfFile) {
		files.put(file, mdfFile);
	}

	public Map<File, MDFFile> getFiles() {
		return files;
	}

	public void addInvalidElement(MDFFile mdfFile) {
		invalidElements.add(mdfFile);
	}

	public Set<MDFFile> getInvalidElements() {
		return invalidElements;
	}

	/**
	 * Records a file object for which no destination folder was found.
	 */
	public void addInvalidDestionationFolder(MDFFile mdfFile) {
		invalidDestinationFolders.add(mdfFile);
	}

	public Set<MDFFile> getInvalidDestionationFolders() {
		return invalidDestinationFolders;
	}

	/**
	 * Records a file that was not imported because its local copy is locked.
	 */
	public void addLockedFile(MDFFile mdfFile, String path) {
		lockedFiles.put(mdfFile, path);
	}

	public Map<MDFFile, String> getLockedFiles() {
		return lockedFiles;
	}

	/**
	 * Records a file whose local copy was overwritten.
	 */
	public void addOverwrittenFile(MDFFile mdfFile, String path) {
		overwrittenFiles.put(mdfFile, path);
	}

	public Map<MDFFile, String> getOverwrittenFiles() {
		return overwrittenFiles;
	}

	/**
	 * Records a file whose content could not be fetched.
	 */
	public void addNotDownloadedFiles(MDFFile mdfFile, String reason) {
		notDownloadedFiles.put(mdfFile, reason);
	}

	public Map<MDFFile, String> getNotDownloadedFiles() {
		return notDownloadedFiles;
	}

	/**
	 * The file objects whose files the archive did not contain, with the name of the missing file;
	 * filled by the caller.
	 */
	public Map<MDFFile, String> getFilesNotInZip() {
		// The returned map is the live one, so callers put entries straight into it.
		return filesNotInZip;
	}

	public List<Pair<File, Throwable>> getZipErrors() {
		return zipErrors;
	}

	public void setZipErrors(List<Pair<File, Throwable>> zipErrors) {
		// Null becomes an empty list, so getZipErrors never returns null and printers can iterate
		// without a check.
		this.zipErrors = zipErrors == null ? Collections.<Pair<File, Throwable>> emptyList() : zipErrors;
	}

	public boolean isImportCanceled() {
		return importCanceled;
	}

	public void setImportCanceled(boolean importCanceled) {
		this.importCanceled = importCanceled;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
