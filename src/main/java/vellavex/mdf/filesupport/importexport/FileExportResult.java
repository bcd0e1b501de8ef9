package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The outcome of exporting files into an archive.
 */
public class FileExportResult {
	/**
	 * Keyed by the exported File. Adding the same File again keeps only the last file object,
	 * while one file object may map from several files.
	 */
	private final Map<File, MDFFile> files = new HashMap<>();

	/**
	 * A set, so a file object added twice is recorded once.
	 */
	private final Set<MDFFile> invalidElements = new HashSet<>();

	/**
	 * Null when the export raised no exception.
	 */
	private Exception exception;

	/**
	 * Records the file exported for the given file object.
	 */
	public void addFileToMDFFile(File file, MDFFile mdfFile) {
		files.put(file, mdfFile);
	}

	public Map<File, MDFFile> getFiles() {
		return files;
	}

	/**
	 * Records a file object whose file could not be exported.
	 */
	public void addInvalidElement(MDFFile mdfFile) {
		invalidElements.add(mdfFile);
	}

	public Set<MDFFile> getInvalidElements() {
		return invalidElements;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
