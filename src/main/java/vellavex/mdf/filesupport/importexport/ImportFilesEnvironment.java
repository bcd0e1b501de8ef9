package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The archive and files to import with {@link FileExportImportHelper#importFiles} and how to import them.
 * Built from {@link #create(File, MDFOutermostPackage)}.
 */
public class ImportFilesEnvironment {
	/**
	 * The archive and the model are fixed at creation; everything else is set through chained
	 * setters.
	 */
	private final File inputFile;

	private final MDFOutermostPackage outermostPackage;

	/**
	 * Starts as an empty immutable set, so getFiles returns null only after setFiles(null).
	 */
	private Collection<MDFFile> files = Collections.emptySet();

	/**
	 * This flag and the four below all default to false.
	 */
	private boolean showOverwrittenFiles;

	private boolean overwriteLockedFiles;

	private boolean confirmImportOfManagedFiles;

	private boolean importFromBackup;

	private boolean importFromInitModel;

	/**
	 * Stays null unless it is set.
	 */
	private Map<String, String> newUuid2OldUuidMapping;

	/**
	 * Private, so instances come only from create.
	 */
	private ImportFilesEnvironment(File inputFile, MDFOutermostPackage outermostPackage) {
		this.inputFile = inputFile;
		this.outermostPackage = outermostPackage;
	}

	/**
	 * @param inputFile
	 *            the archive to import from
	 * @param outermostPackage
	 *            the model of the files to import
	 */
	public static ImportFilesEnvironment create(File inputFile, MDFOutermostPackage outermostPackage) {
		return new ImportFilesEnvironment(inputFile, outermostPackage);
	}

	public File getInputFile() {
		return inputFile;
	}

	public MDFOutermostPackage getOutermostPacakge() {
		return outermostPackage;
	}

	public Collection<MDFFile> getFiles() {
		return files;
	}

	public ImportFilesEnvironment setFiles(Collection<MDFFile> files) {
		this.files = files;
		return this;
	}

	/**
	 * @return <code>true</code> if overwritten local copies are reported
	 */
	public boolean isShowOverwrittenFiles() {
		return showOverwrittenFiles;
	}

	public ImportFilesEnvironment setShowOverwrittenFiles(boolean showOverwrittenFiles) {
		this.showOverwrittenFiles = showOverwrittenFiles;
		return this;
	}

	public boolean isOverwriteLockedFiles() {
		return overwriteLockedFiles;
	}

	public ImportFilesEnvironment setOverwriteLockedFiles(boolean overwriteLockedFiles) {
		this.overwriteLockedFiles = overwriteLockedFiles;
		return this;
	}

	/**
	 * @return <code>true</code> if the user is asked before the local copy of a managed file is overwritten
	 */
	public boolean isConfirmImportOfManagedFiles() {
		return confirmImportOfManagedFiles;
	}

	public ImportFilesEnvironment setConfirmImportOfManagedFiles(boolean confirmImportOfManagedFiles) {
		this.confirmImportOfManagedFiles = confirmImportOfManagedFiles;
		return this;
	}

	public boolean isImportFromBackup() {
		return importFromBackup;
	}

	public ImportFilesEnvironment setImportFromBackup(boolean importFromBackup) {
		this.importFromBackup = importFromBackup;
		return this;
	}

	/**
	 * @return <code>true</code> if the import is part of a model initialization
	 */
	public boolean isImportFromInitModel() {
		return importFromInitModel;
	}

	public ImportFilesEnvironment setImportFromInitModel(boolean importFromInitModel) {
		this.importFromInitModel = importFromInitModel;
		return this;
	}

	/**
	 * @return the mapping of current to former UUIDs of the imported objects, or <code>null</code>
	 */
	public Map<String, String> getNewUuid2OldUuidMapping() {
		return newUuid2OldUuidMapping;
	}

	public ImportFilesEnvironment setNewUuid2OldUuidMapping(Map<String, String> newUuid2OldUuidMapping) {
		this.newUuid2OldUuidMapping = newUuid2OldUuidMapping;
		return this;
	}
}
