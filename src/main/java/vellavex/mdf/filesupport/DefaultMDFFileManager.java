/*
 * Keeps each file object's local copy in a per-object folder of the model's files workspace and
 * its committed content as one flat file per file id in the file store; rich texts pass through a
 * transfer archive. Attaching or locally editing a file gives its object a not committed file id
 * and new checksum, size and times; putFiles copies local copies into the store and writes the
 * committed id back; fetchFiles, the master DB readers and getLocalCopy copy stored content out
 * again. Attribute changes go through runWithModelInitAccess, which reads the per-thread flag set
 * by execWithEnabledModelInit. Forced uploads are remembered in a shared set until the next
 * putFiles consumes them.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import almeRel.RichTextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The runtime's own file manager. The local copies of the files of a model are kept in the files
 * workspace of the model (<code>files/&lt;unique path of the model&gt;</code> in the workspace), one
 * folder per file object named by {@link FileExportImportHelper#getFolderNameInZip(String)}. The
 * committed contents of files and rich texts are kept in the file store (<code>filestore</code> in the
 * workspace), one file per file id; committing a content gives it a new file id unless the id is kept.
 */
public class DefaultMDFFileManager implements IMDFFileManager {
	private static final String PLUGIN_ID = "vellavex.mdf"; //$NON-NLS-1$

	private final IFileLocationManager locationManager = new FileLocationManager();

	/**
	 * Per-thread flag, false by default; only execWithEnabledModelInit changes it, and only
	 * runWithModelInitAccess reads it.
	 */
	private final ThreadLocal<Boolean> modelInit = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Synchronized because files can be registered from any thread; an entry stays until a
	 * putFiles run reaches that file and removes it.
	 */
	private final Set<MDFFile> forcedUploads = Collections.synchronizedSet(new HashSet<MDFFile>());

	@Override
	public boolean isManagedFile(MDFFile file) {
		// Compared by identity, so only this very instance manages the file; a file without a
		// model is never managed.
		return file.mdfGetOutermostPackage() != null && file.mdfGetOutermostPackage().getFileManager() == this;
	}

	/**
	 * Every managed file is kept in the files workspace of its model.
	 */
	@Override
	public boolean isMangedFilesWorkspaceDefiniton(MDFFile file) {
		return isManagedFile(file);
	}

	/**
	 * This file manager knows no configuration files.
	 */
	@Override
	public boolean isModelImExportConfigurationFile(MDFFile file) {
		return false;
	}

	/**
	 * This file manager knows no configuration files.
	 */
	@Override
	public boolean isConfigFile(MDFFile file) {
		return false;
	}

	@Override
	public IMDFResource getResource(MDFFile file) {
		// The folder is only computed, not created; it may not exist yet.
		return getResource(file, locationManager.getFileDirectoryInDefaultFilesWorkspace(file, false,
				locationManager.getRootFilesDirectoryInWorkspace(file.mdfGetOutermostPackage())));
	}

	/**
	 * @return <code>null</code> if the file object names no file
	 */
	@Override
	public IMDFResource getResource(MDFFile file, IPath directory) {
		// Without a name there is no path for a local copy, so callers must handle null, as
		// getResourceAndUpdateAtribute does.
		if (file.mdfGetOrigFileName() == null) {
			return null;
		}
		return new FileResource(file, directory);
	}

	@Override
	public IRichTextResource getResource(MDFRichText richText) {
		return new RichTextResource(richText);
	}

	@Override
	public IMDFResource getResourceAndUpdateAtribute(MDFFile file) {
		IMDFResource resource = getResource(file);
		// Attributes are taken over only when the local copy is newer than the recorded
		// modification time, or none is recorded.
		if (resource != null && resource.hasLocalCopy() && isChangedLocally(file, resource.getFile())) {
			updateAttributesFromLocalCopy(file, resource.getFile());
		}
		return resource;
	}

	@Override
	public IFileLocationManager getFileLocationManager() {
		return locationManager;
	}

	/**
	 * @return the MD5 checksum of the file as hex string, <code>null</code> if the file cannot be read
	 */
	@Override
	public String calculateChecksum(File file) {
		// A null, missing or directory path yields null, which compareChecksum treats as equal
		// only to another null.
		if (file == null || !file.isFile()) {
			return null;
		}
		// The digest stream updates MD5 as bytes pass, so draining it into a null stream is
		// enough; HexFormat.of() writes lower case hex.
		try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) { //$NON-NLS-1$
			in.transferTo(java.io.OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			Log.logException("Cannot calculate the checksum of {0}", e, file); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public boolean compareChecksum(String checkSum, String otherCheckSum) {
		if (checkSum == null || otherCheckSum == null) {
			// Two nulls are equal; one null against a value, e.g. null and "ab12", is unequal.
			return checkSum == otherCheckSum;
		}
		// Case is ignored, so a recorded "AB12" matches the computed "ab12".
		return checkSum.equalsIgnoreCase(otherCheckSum);
	}

	/**
	 * Copies the local copy of each resource into the file store. Unless the file ids are kept, each
	 * content gets a new file id; a kept id loses its not committed prefix. A content the store
	 * already holds under its kept id is not copied again unless its upload was forced.
	 */
	@Override
	public IStatus putFiles(PutFilesEnvironment environment, IProgressMonitor monitor) {
		// Each failing resource adds a child status and is skipped, so the others are still
		// stored; with no children the status stays OK.
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "Storing files", null); //$NON-NLS-1$
		for (Entry<IMDFResource, FileStoreData> entry : environment.getResources().entrySet()) {
			IMDFResource resource = entry.getKey();
			if (!resource.hasLocalCopy()) {
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "No local copy to store: " + resource.getFile())); //$NON-NLS-1$
				continue;
			}
			// A checksum supplied by the caller wins; it is computed only when absent or empty.
			String checkSum = entry.getValue().getCheckSum();
			if (checkSum == null || checkSum.isEmpty()) {
				checkSum = calculateChecksum(resource.getFile());
			}
			String fileId = resource.getFileId();
			// Without keeping ids, or with no id, the content gets a fresh GUID; a kept but not
			// committed id loses its first character.
			if (!environment.isKeepFileId() || fileId == null || fileId.isEmpty()) {
				fileId = UUIDFactory.generateGUID();
			} else if (!isCommitted(fileId)) {
				fileId = fileId.substring(1);
			}
			File stored = getStoredFile(fileId);
			MDFFile mdfFile = resource.getMDFFile();
			// remove returns true only if the file was registered, so a forced upload is used
			// once; resources without local copy never reach this and stay registered.
			boolean forced = mdfFile != null && forcedUploads.remove(mdfFile);
			try {
				// The copy is skipped only for a kept, unchanged id whose stored file already has
				// the same checksum; a new or shortened id always differs from the resource's id
				// and forces the copy.
				if (forced || !fileId.equals(resource.getFileId()) || !stored.isFile()
						|| !compareChecksum(calculateChecksum(stored), calculateChecksum(resource.getFile()))) {
					// The store folder may not exist before the first put.
					stored.getParentFile().mkdirs();
					Files.copy(resource.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot store " + resource.getFile(), e)); //$NON-NLS-1$
				continue;
			}
			// Reached only after a successful copy, so on failure the object keeps its previous
			// id; a rich text gets only its id, a file object also checksum, size and times.
			if (resource instanceof IRichTextResource) {
				((IRichTextResource) resource).getRichText().setFileId(fileId);
			} else if (mdfFile != null) {
				setCommittedAttributes(mdfFile, resource.getFile(), fileId, checkSum);
			}
			// Progress counts only stored resources.
			monitor.worked(1);
		}
		return status;
	}

	@Override
	public IStatus getFiles(final GetFilesAndRichTextsEnvironment environment, IProgressMonitor monitor) {
		// As a job the work runs in the background and its status goes to the job framework; the
		// caller gets OK at once. Any other mode runs in the calling thread.
		if (environment.getExecAsJob() == GetFilesAndRichTextsEnvironment.EXEC_AS.JOB) {
			Job job = new Job("Fetching files") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor jobMonitor) {
					return fetchFiles(environment, jobMonitor);
				}
			};
			job.schedule();
			return Status.OK_STATUS;
		}
		return fetchFiles(environment, monitor);
	}

	/**
	 * Copies the stored content of each resource to its local copy; rich texts are then imported
	 * into the rich text database of their model. Resources without stored content are reported,
	 * as errors if the number of fetched files is to be checked, otherwise as warnings.
	 */
	private IStatus fetchFiles(GetFilesAndRichTextsEnvironment environment, IProgressMonitor monitor) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "Fetching files", null); //$NON-NLS-1$
		int missingSeverity = environment.isCheckNumberOfFiles() ? IStatus.ERROR : IStatus.WARNING;
		for (IMDFResource resource : environment.getResources()) {
			// Cancelling drops the statuses gathered so far; files already copied stay in place.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// A null id yields no stored file, so isCommitted below is only reached with a
			// non-null id.
			File stored = resource.getFileId() == null ? null : getStoredFile(resource.getFileId());
			if (stored == null || !isCommitted(resource.getFileId()) || !stored.isFile()) {
				status.add(new Status(missingSeverity, PLUGIN_ID, "No stored content for " + resource.getFile())); //$NON-NLS-1$
				continue;
			}
			MDFFile mdfFile = resource.getMDFFile();
			if (mdfFile != null) {
				// Marked while copying; the finally below resets the mark even when the copy or
				// import fails.
				mdfFile.setInTransfer();
			}
			try {
				resource.getFile().getParentFile().mkdirs();
				Files.copy(stored.toPath(), resource.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The archive is only a transfer copy: it is imported into the rich text database
				// of the model and deleted afterwards, even when the import fails.
				if (resource instanceof IRichTextResource) {
					MDFRichText richText = ((IRichTextResource) resource).getRichText();
					try {
						RichTextUtil.importRichTextFile(resource, richText.getOutermostPackage());
					} finally {
						resource.getFile().delete();
					}
				} else if (mdfFile != null) {
					// Giving the local copy the recorded time keeps isChangedLocally false:
					// recorded 1000 ms, file set to 1000, and 1000 > 1000 is false.
					Date lastModification = mdfFile.mdfGetFileLastModificationTime();
					if (lastModification != null) {
						resource.getFile().setLastModified(lastModification.getTime());
					}
					mdfFile.resetHasNewerVersion();
				}
			} catch (IOException | SQLException e) {
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot fetch " + resource.getFile(), e)); //$NON-NLS-1$
			} finally {
				if (mdfFile != null) {
					mdfFile.resetInTransfer();
				}
			}
			// Counted after failed copies too, but not for resources without stored content.
			monitor.worked(1);
		}
		return status;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledModelInit() {
		// The previous value is restored on close, so nested uses keep the outer state; close must
		// run on the same thread, e.g. with try-with-resources.
		final Boolean previousValue = modelInit.get();
		modelInit.set(Boolean.TRUE);
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			@Override
			public void close() {
				modelInit.set(previousValue);
			}
		};
	}

	@Override
	public IResultStatus<FileImportResult> readFilesFromMasterDB(MDFOutermostPackage model, Map<MDFFile, String> filesToDestinationFolder) {
		// Failures are recorded per file in the result; the status is OK even when no file was
		// copied.
		FileImportResult result = new FileImportResult();
		for (Entry<MDFFile, String> entry : filesToDestinationFolder.entrySet()) {
			MDFFile file = entry.getKey();
			String fileId = file.mdfGetFileID();
			if (fileId == null || !isCommitted(fileId) || !getStoredFile(fileId).isFile()) {
				result.addNotDownloadedFiles(file, "No stored content for file id " + fileId); //$NON-NLS-1$
				continue;
			}
			// The copy is named by the object's original file name inside the given destination
			// folder.
			File target = new File(entry.getValue(), file.mdfGetOrigFileName());
			try {
				target.getParentFile().mkdirs();
				Files.copy(getStoredFile(fileId).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				result.addFileToMDFFile(target, file);
			} catch (IOException e) {
				result.addNotDownloadedFiles(file, e.getMessage());
			}
		}
		return ResultStatus.createOK(result);
	}

	@Override
	public void readRichTextsFromMasterDB(MDFOutermostPackage model, List<MDFRichText> richTexts) {
		for (MDFRichText richText : richTexts) {
			String fileId = richText.getFileId();
			if (fileId == null || !isCommitted(fileId) || !getStoredFile(fileId).isFile()) {
				Log.warning("No stored content for rich text {0} with file id {1}", richText.getUUID(), fileId); //$NON-NLS-1$
				continue;
			}
			try {
				// Imported straight from the stored bytes, without a local transfer archive;
				// failures are only logged.
				RichTextUtil.importRichTextBytesNamed(Files.readAllBytes(getStoredFile(fileId).toPath()), model, richText.getUUID(), true);
			} catch (IOException | SQLException e) {
				Log.logException("Cannot read rich text {0}", e, richText.getUUID()); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void forceUploadDuringNextCommit(MDFFile file) {
		// A set, so registering a file twice still forces only one upload.
		forcedUploads.add(file);
	}

	@Override
	public void checkForNewerDocumentsAvailableInReposiotry(MDFOutermostPackage model) {
		checkForNewerDocumentsAvailableInReposiotry(getFileObjects(model));
	}

	/**
	 * Marks the files whose local copy differs from the stored content the model refers to, unless
	 * the local copy was changed after that content.
	 */
	@Override
	public void checkForNewerDocumentsAvailableInReposiotry(Collection<? extends MDFFile> files) {
		for (MDFFile file : files) {
			IMDFResource resource = getResource(file);
			String fileId = file.mdfGetFileID();
			// No comparison is possible without a local copy or committed stored content, and a
			// locally changed copy takes precedence over the store, so the mark is reset in those
			// cases.
			if (resource == null || !resource.hasLocalCopy() || fileId == null || !isCommitted(fileId) || !getStoredFile(fileId).isFile()
					|| isChangedLocally(file, resource.getFile())) {
				file.resetHasNewerVersion();
			} else if (!compareChecksum(file.mdfGetCheckSum(), calculateChecksum(resource.getFile()))) {
				file.setHasNewVersion();
			} else {
				file.resetHasNewerVersion();
			}
		}
	}

	/**
	 * Takes over the attributes of the local copies changed after the content the model refers to.
	 */
	@Override
	public void checkForNewerDocumentsAvailableLocally(MDFOutermostPackage model) {
		for (MDFFile file : getFileObjects(model)) {
			IMDFResource resource = getResource(file);
			if (resource != null && resource.hasLocalCopy() && isChangedLocally(file, resource.getFile())) {
				updateAttributesFromLocalCopy(file, resource.getFile());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MDFFile> List<T> getSubsequentMDFFileObjects(MDFObject element) {
		// Depth first: each child is added before its own contents. The cast is unchecked, so
		// every file object below the element must fit the caller's T.
		List<T> files = new ArrayList<>();
		for (MDFObject child : element.mdfGetElementContents()) {
			if (child instanceof MDFFile) {
				files.add((T) child);
			}
			files.addAll(this.<T> getSubsequentMDFFileObjects(child));
		}
		return files;
	}

	/**
	 * Copies the given file into the files workspace as new local copy of the file object, which
	 * gets a not committed file id.
	 */
	@Override
	public IStatus attachFile2MDFFileObject(MDFFileAttachParamter parameter) {
		File source = new File(parameter.getPath());
		if (!source.isFile()) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "File to attach not found: " + source); //$NON-NLS-1$
		}
		final MDFFile file = parameter.getFile();
		// Taken before renaming, because a resource's path follows the object's current name.
		IMDFResource previous = getResource(file);
		runWithModelInitAccess(file, () -> file.mdfSetOrigFileName(source.getName(), this));
		File target = getResource(file).getFile();
		try {
			// Attaching the local copy itself needs no copy.
			if (!target.equals(source)) {
				target.getParentFile().mkdirs();
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot attach " + source, e); //$NON-NLS-1$
		}
		// The old local copy is deleted only after the new one exists and only when its path
		// differs, e.g. after attaching a file with another name.
		if (previous != null && !previous.getFile().equals(target) && previous.getFile().isFile()) {
			previous.getFile().delete();
		}
		// The creation time is taken from the local copy's modification time.
		final Date created = new Date(target.lastModified());
		runWithModelInitAccess(file, () -> file.mdfSetFileCreationTime(created, this));
		// Re-attaching the same content leaves id and checksum untouched, since
		// updateAttributesFromLocalCopy stops when the checksums match.
		updateAttributesFromLocalCopy(file, target);
		return Status.OK_STATUS;
	}

	/**
	 * Moves each local copy to its target, and the files beside it into the target's folder.
	 */
	@Override
	public IStatus moveRelatedFilesToNewLocation(Map<MDFFile, File> targets, MDFFile source, List<File> movedFiles) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "Moving files of " + source.mdfGetUUID(), null); //$NON-NLS-1$
		for (Entry<MDFFile, File> entry : targets.entrySet()) {
			IMDFResource resource = getResource(entry.getKey());
			// Objects without name or local copy are skipped without a status.
			if (resource == null || !resource.hasLocalCopy()) {
				continue;
			}
			File file = resource.getFile();
			File target = entry.getValue();
			// Listed before moving, so the list still holds the local copy itself, which the loop
			// skips.
			File[] relatedFiles = file.getParentFile().listFiles();
			try {
				target.getParentFile().mkdirs();
				// A failure stops moving this file's neighbours but not the other entries;
				// movedFiles holds what was moved before it.
				Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				movedFiles.add(target);
				for (File relatedFile : relatedFiles) {
					if (!relatedFile.equals(file)) {
						File relatedTarget = new File(target.getParentFile(), relatedFile.getName());
						Files.move(relatedFile.toPath(), relatedTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
						movedFiles.add(relatedTarget);
					}
				}
			} catch (IOException e) {
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot move " + file + " to " + target, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return status;
	}

	/**
	 * The file store is reachable once it exists.
	 */
	@Override
	public boolean hasRepositoryConnection(String contextId) {
		// The context id is not used; only the store folder's existence counts.
		return getStoreDirectory().isDirectory();
	}

	private static boolean isCommitted(String fileId) {
		// An empty id counts as not committed; the id must not be null.
		return !fileId.isEmpty() && !fileId.startsWith(NON_COMMITED_FILEID_PREFIX) && !fileId.startsWith(OLD_NON_COMMITED_FILEID_PREFIX);
	}

	private static File getStoreDirectory() {
		return WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("filestore", false); //$NON-NLS-1$
	}

	private static File getStoredFile(String fileId) {
		// The store is flat: one file per id directly in the store folder.
		return new File(getStoreDirectory(), fileId);
	}

	private static List<MDFFile> getFileObjects(MDFOutermostPackage model) {
		List<MDFFile> files = new ArrayList<>();
		for (MDFObject object : model.getUUID2MDFObject().values()) {
			if (object instanceof MDFFile) {
				files.add((MDFFile) object);
			}
		}
		return files;
	}

	private static boolean isChangedLocally(MDFFile file, File localCopy) {
		// With no recorded time the copy always counts as changed; equal times count as unchanged.
		Date lastModification = file.mdfGetFileLastModificationTime();
		return lastModification == null || localCopy.lastModified() > lastModification.getTime();
	}

	/**
	 * Takes over checksum, size and modification time of a changed local copy; its content is not
	 * committed, so the file object gets a not committed file id.
	 */
	private void updateAttributesFromLocalCopy(final MDFFile file, final File localCopy) {
		final String checkSum = calculateChecksum(localCopy);
		// A copy whose content is unchanged, e.g. only touched, keeps its committed id.
		if (compareChecksum(file.mdfGetCheckSum(), checkSum)) {
			return;
		}
		runWithModelInitAccess(file, () -> {
			// The not committed id marks content that putFiles must still store.
			file.mdfSetFileID(NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID(), this);
			file.mdfSetCheckSum(checkSum, this);
			file.mdfSetFileSize(localCopy.length(), this);
			file.mdfSetFileLastModificationTime(new Date(localCopy.lastModified()), this);
		});
	}

	private void setCommittedAttributes(final MDFFile file, final File localCopy, final String fileId, final String checkSum) {
		runWithModelInitAccess(file, () -> {
			file.mdfSetFileID(fileId, this);
			file.mdfSetCheckSum(checkSum, this);
			file.mdfSetFileSize(localCopy.length(), this);
			file.mdfSetFileLastModificationTime(new Date(localCopy.lastModified()), this);
			// An existing creation time is kept.
			if (file.mdfGetFileCreationTime() == null) {
				file.mdfSetFileCreationTime(new Date(localCopy.lastModified()), this);
			}
		});
	}

	/**
	 * Runs the change of file attributes; while model initialization is enabled, without access checks.
	 */
	private void runWithModelInitAccess(MDFFile file, Runnable change) {
		// Without model initialization the change runs under the model's usual access checks.
		if (!modelInit.get()) {
			change.run();
			return;
		}
		MDFOutermostPackage pkg = file.mdfGetOutermostPackage();
		// The setting is restored in the finally block even when the change throws.
		boolean originalCheckSetting = pkg.isCheckAccess();
		try {
			pkg.setCheckAccess(false);
			change.run();
		} finally {
			pkg.setCheckAccess(originalCheckSetting);
		}
	}

	private static final class FileLocationManager implements IFileLocationManager {
		@Override
		public IPath getRootFilesDirectoryInWorkspace(MDFOutermostPackage model) {
			// Root is <workspace>/files/<unique path of the model's database>.
			return new Path(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false).getAbsolutePath()).append("files") //$NON-NLS-1$ //$NON-NLS-2$
					.append(model.getDB().getUniquePath(model.getDB().getLoginInfo(), true));
		}

		@Override
		public IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath rootDirectory) {
			// One folder per file object, derived from its UUID.
			IPath directory = getLocationByUUID(rootDirectory, file.mdfGetUUID(), file.mdfGetOutermostPackage());
			if (create) {
				directory.toFile().mkdirs();
			}
			return directory;
		}

		@Override
		public IPath getLocationByUUID(IPath rootDirectory, String uuid, MDFOutermostPackage model) {
			return rootDirectory.append(FileExportImportHelper.getFolderNameInZip(uuid));
		}

		/**
		 * Configuration files are kept like all other files.
		 */
		@Override
		public String getDirectoryForImExportConfigurationFile(MDFFile file) {
			return getDefaultDirectory(file);
		}

		/**
		 * Managed files are kept like all other files.
		 */
		@Override
		public String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file) {
			return getDefaultDirectory(file);
		}

		private String getDefaultDirectory(MDFFile file) {
			return getFileDirectoryInDefaultFilesWorkspace(file, false, getRootFilesDirectoryInWorkspace(file.mdfGetOutermostPackage())).toOSString();
		}
	}

	private final class FileResource implements IMDFResource {
		private final MDFFile mdfFile;

		private final IPath directory;

		FileResource(MDFFile mdfFile, IPath directory) {
			this.mdfFile = mdfFile;
			this.directory = directory;
		}

		@Override
		public File getFile() {
			// The name is read on each call, so renaming the object moves the expected path.
			return directory.append(mdfFile.mdfGetOrigFileName()).toFile();
		}

		@Override
		public IResultStatus<File> getLocalCopy() {
			// Fetches synchronously with this resource alone; if the copy is still missing, the
			// fetch status's message becomes the error.
			if (!hasLocalCopy()) {
				GetFilesAndRichTextsEnvironment environment = new GetFilesAndRichTextsEnvironment(Collections.singleton(this));
				environment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
				IStatus status = fetchFiles(environment, new NullProgressMonitor());
				if (!hasLocalCopy()) {
					return ResultStatus.createError(status.getMessage());
				}
			}
			return ResultStatus.createOK(getFile());
		}

		@Override
		public String getLocation() {
			return directory.toOSString();
		}

		@Override
		public boolean hasLocalCopy() {
			return getFile().isFile();
		}

		@Override
		public String getFileId() {
			return mdfFile.mdfGetFileID();
		}

		@Override
		public String getCheckSum() {
			return mdfFile.mdfGetCheckSum();
		}

		@Override
		public long getSize() {
			return mdfFile.mdfGetFileSize();
		}

		@Override
		public MDFFile getMDFFile() {
			return mdfFile;
		}

		@Override
		public boolean equals(Object obj) {
			// Objects are compared by identity and folders by value, matching hashCode.
			return obj instanceof FileResource && ((FileResource) obj).mdfFile == mdfFile && ((FileResource) obj).directory.equals(directory);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mdfFile) * 31 + directory.hashCode();
		}
	}

	/**
	 * The local copy of a rich text is an archive of its files in the workspace folder
	 * <code>richtexttransfer</code>, present only while its content is transferred.
	 */
	private final class RichTextResource implements IRichTextResource {
		private final MDFRichText richText;

		RichTextResource(MDFRichText richText) {
			this.richText = richText;
		}

		@Override
		public MDFRichText getRichText() {
			return richText;
		}

		@Override
		public File getFile() {
			// The archive is named by the rich text's UUID.
			return new File(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexttransfer", false), richText.getUUID() + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Copies the committed content to the local copy without importing it.
		 */
		@Override
		public IResultStatus<File> getLocalCopy() {
			// Unlike fetchFiles, the archive stays in place and is not imported.
			String fileId = getFileId();
			if (!hasLocalCopy()) {
				if (fileId == null || !isCommitted(fileId) || !getStoredFile(fileId).isFile()) {
					return ResultStatus.createError("No stored content for rich text " + richText.getUUID()); //$NON-NLS-1$
				}
				try {
					getFile().getParentFile().mkdirs();
					Files.copy(getStoredFile(fileId).toPath(), getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					return ResultStatus.createError("Cannot fetch rich text " + richText.getUUID(), e); //$NON-NLS-1$
				}
			}
			return ResultStatus.createOK(getFile());
		}

		@Override
		public String getLocation() {
			return getFile().getParent();
		}

		@Override
		public boolean hasLocalCopy() {
			return getFile().isFile();
		}

		@Override
		public String getFileId() {
			return richText.getFileId();
		}

		@Override
		public String getCheckSum() {
			return richText.getCheckSum();
		}

		@Override
		public long getSize() {
			// File.length gives 0 while no local copy exists.
			return getFile().length();
		}

		@Override
		public MDFFile getMDFFile() {
			// No file object, so putFiles and fetchFiles skip the file-object steps for rich
			// texts.
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof RichTextResource && ((RichTextResource) obj).richText == richText;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(richText);
		}
	}
}
