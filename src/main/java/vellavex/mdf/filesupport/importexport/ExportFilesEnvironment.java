package vellavex.mdf.filesupport.importexport;

import java.util.Collections;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The files to export with {@link FileExportImportHelper#exportFiles} and how to export them.
 * Built from {@link #create()}.
 */
public class ExportFilesEnvironment {
	/**
	 * Starts as an empty immutable set, so getFiles returns null only after setFiles(null).
	 */
	private Set<MDFFile> files = Collections.emptySet();

	/**
	 * Defaults to false.
	 */
	private boolean onlyManagedFiles;

	private boolean exportForBackup;

	/**
	 * -1 means the latest version.
	 */
	private long pvSuccNumberForFiles = -1L;

	private ExportFilesEnvironment() {
	}

	/**
	 * Every setter returns this, so a configuration chains from here.
	 */
	public static ExportFilesEnvironment create() {
		return new ExportFilesEnvironment();
	}

	public Set<MDFFile> getFiles() {
		return files;
	}

	public ExportFilesEnvironment setFiles(Set<MDFFile> files) {
		this.files = files;
		return this;
	}

	public boolean isOnlyManagedFiles() {
		return onlyManagedFiles;
	}

	public ExportFilesEnvironment setOnlyManagedFiles(boolean onlyManagedFiles) {
		this.onlyManagedFiles = onlyManagedFiles;
		return this;
	}

	/**
	 * @return <code>true</code> if the files are exported from a backup copy fetched from the repository
	 */
	public boolean isExportForBackup() {
		return exportForBackup;
	}

	public ExportFilesEnvironment setExportForBackup(boolean exportForBackup) {
		this.exportForBackup = exportForBackup;
		return this;
	}

	/**
	 * @return the succession number of the version whose files are exported, or -1 for the latest
	 */
	public long getPvSuccNumberForFiles() {
		return pvSuccNumberForFiles;
	}

	public ExportFilesEnvironment setPvSuccNumberForFiles(long pvSuccNumberForFiles) {
		this.pvSuccNumberForFiles = pvSuccNumberForFiles;
		return this;
	}
}
