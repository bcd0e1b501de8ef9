package vellavex.mdf.filesupport.importexport;

import vellavex.authentication.ILogin;
import vellavex.commonresources.services.IDialogService;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.Messages;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.filehandler.ManagedFilesChangedEvent;
import vellavex.mdf.filesupport.filehandler.ManagedFilesListenerHandler;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.LoadableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.OldFileBasedRichTextEntryHandler;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.filesupport.richtext.StorableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.operations.RichTextLoadTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextStoreTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextTransferOperation;
import vellavex.mdf.util.MDFContextUtil;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Ref;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.io.UnzipEnvironment;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.io.ZipEnvirnoment;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;
import vellavex.utilities.timing.Profile;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.SimpleReadOnlyFile;
import de.schlichtherle.util.zip.ZipEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFileImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RestoredRichTextData;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

public class FileExportImportHelper {
	private static final int MAX_REPORTED_ERRORS = 20;
	private static final float TEMP_DB_RATIO_THRESHOLD = 0.75f;

	public static RichTextExportResult exportRichTextFiles(final ZipOutputArchive zipout,
			Map<String, MDFRichText> richTextUUID2RichText, Map<String, Set<Pair<String, MDFObject>>> richTextUUID2MDFObject,
			MDFOutermostPackage pkg, boolean reuseExistingrichTextDb, boolean useTempCopy,
			boolean isLoadFilesFromRepository) {

		return exportRichTextFiles(zipout, richTextUUID2RichText, richTextUUID2MDFObject, pkg, reuseExistingrichTextDb, useTempCopy,
				isLoadFilesFromRepository, new NullProgressMonitor());
	}

	public static RichTextExportResult exportRichTextFiles(final ZipOutputArchive zipout,
			Map<String, MDFRichText> richTextUUID2RichText, Map<String, Set<Pair<String, MDFObject>>> richTextUUID2MDFObject,
			MDFOutermostPackage pkg, boolean reuseExistingrichTextDb, boolean useTempCopy, boolean isLoadFilesFromRepository,
			IProgressMonitor monitor) {
		// An empty input gives null rather than an empty result, so callers must check for null.
		if (richTextUUID2RichText.isEmpty()) {
			return null;
		}
		Map<String, MDFRichText> filteredRichTexts = new HashMap<>();
		List<Pair<File, Throwable>> zipErrors = new ArrayList<>();
		RichTextExportResult exportResult = new RichTextExportResult();
		for (Entry<String, MDFRichText> entryRt : richTextUUID2RichText.entrySet()) {
			String richTextUUID = entryRt.getKey();
			if (richTextUUID == null || richTextUUID.isEmpty()) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidUuid", richTextUUID), new Object[0]);
				continue;
			}
			MDFRichText richText = entryRt.getValue();
			if (richText == null) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalid"), new Object[0]);
				continue;
			}
			String fileId = richText.getFileId();
			// Rich texts without a committed file id cannot be fetched or exported; they are only
			// logged for the owning elements.
			if (fileId == null || fileId.isEmpty() || fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
					|| (fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX))) {
				logRichTextInvalidFileIds(pkg, richTextUUID2MDFObject, richTextUUID, fileId);
				continue;
			}
			Map<String, Pair<byte[], Boolean>> richtextContent = richText.getAllRichTextContent(false);
			// Only rich texts whose content is still empty are collected for download; each UUID
			// is added once.
			if (richtextContent.isEmpty()) {
				if (!filteredRichTexts.containsKey(richTextUUID)) {
					if (Profile.DEBUG) {
						Log.printInfoText(
								Messages.getString(
										new StringBuilder().append("FileExportImport").append(".info.richTextDownload").toString(),
										richText.getFileId()),
								new Object[0]);
					}
					filteredRichTexts.put(richTextUUID, richText);
				}
			}
		}
		if (!filteredRichTexts.isEmpty()) {
			// In offline mode nothing can be downloaded, so the owners of the missing rich texts
			// are reported as invalid instead.
			if (pkg.getDB().isInOfflineMode()) {
				for (Entry<String, MDFRichText> rtEntry : filteredRichTexts.entrySet()) {
					Set<Pair<String, MDFObject>> owners = richTextUUID2MDFObject.get(rtEntry.getKey());
					// Filtered UUIDs without an owner set in the map are skipped.
					if (owners != null && !owners.isEmpty()) {
						exportResult.getInvalidElements().addAll(owners);
					}
				}
			} else {
				Set<IRichTextResource> resources = FileExportImportHelper
						.preapareRichTextsForLoading(new LoadableRichTextTransferData(filteredRichTexts.values()));
				loadRichTexts(resources);
			}
		}
		File tmpExportLocation = null;
		try {
			File richTextDir = pkg.getRichTextWorkspaceDirectory();

			try {
				if (!reuseExistingrichTextDb) {
					MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(pkg, richTextUUID2RichText.keySet(), monitor);
				}
				// If only a part of the local db is to be exported, a temporary copy holding just these rich texts is used
				if (useTempCopy) {
					long nrRichTextInLocalDb = MDFRichTextLocalDataBaseManager.countRichTexts(pkg);
					// Skip the copy if the richText cache db is empty or the needed RT are at least 75%
					if (nrRichTextInLocalDb > 0 && ((double) richTextUUID2RichText.size() / nrRichTextInLocalDb) < TEMP_DB_RATIO_THRESHOLD) {
						Log.trace("Createing temporary HSQL DB for richtext export");
						tmpExportLocation = new Path(richTextDir.getParent()).append("tempExportDatabase").toFile(); //$NON-NLS-1$

						try {
							MDFRichTextLocalDataBaseManager.copyRichTexts(richTextDir, tmpExportLocation, richTextUUID2RichText.keySet());
						} catch (Exception e) {
							Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[0]);
							exportResult.setException(e);
						} finally {
							// The temporary db connection is closed even when copying fails, so
							// the directory can be deleted in the outer finally block.
							MDFRichTextLocalDataBaseManager.closeConnection(tmpExportLocation);
						}
					}
				}
			} finally {
				// The connection of the package db is closed before its files are zipped, whether
				// or not the cleanup or the copy failed.
				MDFRichTextLocalDataBaseManager.closeConnection(pkg);
			}

			File dbPathToExport = tmpExportLocation != null ? tmpExportLocation : richTextDir;
			if (dbPathToExport.exists()) {
				File[] fileToExport = dbPathToExport.listFiles(new FileFilter() {

					@Override
					public boolean accept(final File pathname) {
						if (pathname.isFile() && pathname.getName().startsWith("richtextDB")) {
							return true;
						}
						return false;
					}
				});
				for (File file : fileToExport) {
					monitor.worked(10);
					// The prefix length plus one strips the db directory and its separator, so
					// entries are stored under their plain file names.
					Zip64Util.addFileRecursively(zipout, null, file, dbPathToExport.getAbsolutePath().length() + 1, null,
							null, zipErrors, null);
				}
				int i = 1;
				for (Pair<File, Throwable> zipError : zipErrors) {
					Log.logException(Messages.getString("FielExportImport.zip.error"), zipError.getValue2(), new Object[0]);
					// Only the first MAX_REPORTED_ERRORS errors are logged one by one; e.g. with
					// 25 errors, 20 are logged and a summary reports the remaining 5. With exactly
					// 20 errors no summary is written.
					if ((i == MAX_REPORTED_ERRORS) && (zipErrors.size() != MAX_REPORTED_ERRORS)) {
						Log.errorMessage(Messages.getString("FileExportImport.repeat.error.message", zipErrors.size() - MAX_REPORTED_ERRORS),
								new Object[0]);
						break;
					}
					i++;
				}
			} else {
				Log.errorMessage("Could not find local database with rich text information for model {0}", new Object[] { pkg });
			}
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[0]);
			exportResult.setException(e);
		} catch (SQLException e) {
			// TODO: fix exception message key
			Log.logException(Messages.getString("RichText.databse.clean.error"), e, new Object[0]); //$NON-NLS-1$
			exportResult.setException(e);
		} finally {
			// Always delete the temporary files
			if (tmpExportLocation != null) {
				FileUtil.deleteDir(tmpExportLocation);
			}
			// TODO: do not clean the database if something was downloaded for the model
			if (isLoadFilesFromRepository && pkg.getRichTextWorkspaceDirectory() != null) {
				FileUtil.deleteDir(pkg.getRichTextWorkspaceDirectory());
			}

		}

		return exportResult;
	}

	private static void logRichTextInvalidFileIds(MDFOutermostPackage pkg, Map<String, Set<Pair<String, MDFObject>>> richTextUUID2MDFObject,
			String richTextUUID, String fileId) {
		ILogin loginInfo;
		// Warnings are written only for logins of type 1; without a db or login nothing is logged.
		if ((pkg.getDB() == null) || ((loginInfo = pkg.getDB().getLoginInfo()) == null) || (loginInfo.getType() != 1)) {
			return;
		}
		// List the UUIDs of the elements owning the rich text
		Set<Pair<String, MDFObject>> uuidsOfAffectedElements = richTextUUID2MDFObject.get(richTextUUID);
		if (uuidsOfAffectedElements == null) {
			return;
		}
		int counter = 0;
		for (Pair<String, MDFObject> uuidO : uuidsOfAffectedElements) {
			if (uuidO == null) {
				continue;
			}
			MDFObject affectedElement = uuidO.getValue2();
			if (affectedElement == null) {
				continue;
			}
			// The header warning is written once, before the first owner, and the closing bracket
			// only when at least one owner was listed.
			if (counter == 0) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidFileId", fileId), new Object[0]);
			}
			counter++;
			Log.warning(MessageFormat.format("UUID: {0}", affectedElement.mdfGetUUID()), new Object[0]); //$NON-NLS-1$
		}
		if (counter > 0) {
			Log.warning("]", new Object[0]);
		}
	}

	public static RichTextExportResult exportRichTextFiles(final ZipOutputArchive zipout, Map<String, Set<Pair<String, String>>> affectedRichTexts,
			MDFOutermostPackage pkg, boolean reuseExistingrichTextDb, boolean useTempCopy, boolean isLoadFilesFromRepository) {

		final Map<String, MDFRichText> richTexts = new HashMap<>();
		final Map<String, Set<Pair<String, MDFObject>>> affectedElements = new HashMap<>();

		// process the rich texts
		for (final Entry<String, Set<Pair<String, String>>> richTextAndOwnersUuid : affectedRichTexts.entrySet()) {
			// add the rich text
			final MDFRichText richText = MDFInputOutputUtils.convertExpressionToRichText(richTextAndOwnersUuid.getKey(), true);
			richText.setOutermostPackage(pkg);
			richTexts.put(richText.getUUID(), richText);

			// now add the owners for the rich text
			for (final Pair<String, String> owner : richTextAndOwnersUuid.getValue()) {
				// first load the element
				final MDFObject o = pkg.getElementByUUID(owner.getValue2());

				// Several owners of the same rich text are collected into one set under its UUID.
				if (affectedElements.get(richText.getUUID()) == null) {
					affectedElements.put(richText.getUUID(), new HashSet<>());
				}
				affectedElements.get(richText.getUUID()).add(new Pair<>(owner.getValue1(), o));
			}
		}

		return FileExportImportHelper.exportRichTextFiles(zipout, richTexts, affectedElements, pkg, reuseExistingrichTextDb, useTempCopy,
				isLoadFilesFromRepository);
		// TODO: we might want to report the result to the user, to be discussed
	}

	public static FileExportResult exportFiles(final ZipOutputArchive zipout, ExportFilesEnvironment env, IProgressMonitor monitor) {
		final Set<MDFFile> files = env.getFiles();
		final boolean exportForBackup = env.isExportForBackup();
		final boolean onlyManagedFiles = env.isOnlyManagedFiles();
		final long pvSuccNumberForFiles = env.getPvSuccNumberForFiles();

		// The set is used to collect the folders for the backup and is deleted in the finally block
		Set<IPath> backupFolders = null;
		if (exportForBackup) {
			backupFolders = new HashSet<>();
		}

		FileExportResult exportResult = new FileExportResult();
		try {
			// The return inside try still runs the finally block, which is harmless here since no
			// backup folder was added yet.
			if (files.isEmpty()) {
				return null;
			}

			// Get the outermost package from the first file object
			final MDFOutermostPackage outermostModel = files.iterator().next().mdfGetOutermostPackage();

			// TODO: Do we have to check, if PV is stored in the model?
			if (!exportForBackup && MDFContextUtil.getContextID(outermostModel) != null) {
				checkForNewerDocuments(outermostModel);
			}

			// Get the file manager
			final IMDFFileManager fileManager = outermostModel.getFileManager();

			// Filter for managed files if this is necessary
			Set<MDFFile> filesToExport = files;
			if (onlyManagedFiles) {
				filesToExport = filterManagedFiles(files, fileManager);
			}

			// This map contains pairs of MDFFile objects and the path to the files. The files are
			// to be exported
			Map<MDFFile, File> filesToZipLocations = new HashMap<>();

			// This set will be used to trigger the fetching of the files corresponding to
			// the IMDFResource objects
			Set<IMDFResource> resources = new HashSet<>();

			// The Set reUsedMDFFiles contains all reused MDFFile objects
			// The correct files need to be fetched and set for all elements of reUsedMDFFiles
			Set<MDFFile> reUsedMDFFiles = new HashSet<>();
			Set<MDFFile> alreadyProcessedReUsedMDFFiles = new HashSet<>();

			for (MDFFile file : filesToExport) {
				// Reused files are recorded before the removed check, so a removed reuse still
				// takes part in choosing the newest copy.
				if (MDFObjectUtil.isReUsed(file)) {
					reUsedMDFFiles.add(file);
				}
				if (file.mdfIsRemoved()) {
					continue;
				}
				// TODO: check if this is used
				// First check if file is managed file and if it is not and we only want to export
				// managed files, then skip this file
				if (!fileManager.isManagedFile(file) && onlyManagedFiles) {
					continue;
				}

				IMDFResource resource = null;
				if (exportForBackup) {
					// determine where to store the file
					IFileLocationManager locationManager = fileManager.getFileLocationManager();
					// Backup exports write into a backup folder under the files root, which the
					// finally block deletes again.
					IPath backupDirectory = locationManager.getRootFilesDirectoryInWorkspace(outermostModel).append("backup"); //$NON-NLS-1$
					// now get a resource for the path in the backup directory
					resource = fileManager.getResource(file, locationManager.getFileDirectoryInDefaultFilesWorkspace(file, true, backupDirectory));
					if (backupFolders != null) {
						backupFolders.add(backupDirectory);
					}
				} else {
					resource = file.getFile();
				}

				if (resource == null) {
					exportResult.addInvalidElement(file);
					continue;
				}

				// Add the MDFFile object to filesToExport
				filesToZipLocations.put(file, resource.getFile());
				// Add the file to the result object
				exportResult.addFileToMDFFile(resource.getFile(), file);

				// check if we have a local file which should be the file from the repository, but does not seem to be
				// thus, download it again
				if (!resource.hasLocalCopy() || !resource.getCheckSum().equals(fileManager.calculateChecksum(resource.getFile()))) {
					resources.add(resource);
				}
				monitor.worked(100);
			}

			// TODO:
			// remove all mdf files from resources, which have no file id
			// only add resources, where the local copy is invalid (size, guid, etc differ)

			if (outermostModel.getDB().isInOfflineMode()) {
				for (IMDFResource resource : resources) {
					exportResult.addInvalidElement(resource.getMDFFile());
					// remove the file from file to zip locations
					filesToZipLocations.remove(resource.getMDFFile());
				}

			} else {
				// fetch the resources
				fetchFilesForResources(pvSuccNumberForFiles, outermostModel, fileManager, resources);
			}

			if (!reUsedMDFFiles.isEmpty()) {
				for (MDFFile reusedMDFFile : reUsedMDFFiles) {
					// If the reused file has been already processed, skip
					if (alreadyProcessedReUsedMDFFiles.contains(reusedMDFFile)) {
						continue;
					}
					File mostRecent = null;

					Set<MDFFile> reUseList = MDFObjectUtil.getReUsesOfObject(reusedMDFFile);
					for (MDFFile reUsedFile : reUseList) {
						alreadyProcessedReUsedMDFFiles.add(reUsedFile);
						IMDFResource reUsedResource = reUsedFile.getFile();
						if (reUsedResource != null && reUsedResource.hasLocalCopy()) {
							File localCopy = reUsedResource.getFile();
							if (mostRecent == null) {
								mostRecent = localCopy;
							} else if (!mostRecent.equals(localCopy)) {
								// Among the local copies of all reuses, the one with the latest
								// modification time wins.
								if (mostRecent.lastModified() < localCopy.lastModified()) {
									// we found the newer file
									mostRecent = localCopy;
								}
							}
						}
					}

					// Do not set anything, since no reused file exists locally
					if (mostRecent == null) {
						// TODO: should we log something?
						continue;
					}

					// now we have the most recent file, we can set this most recent file for all reuses
					// but do this only for the files we have to export!
					for (MDFFile reUsedFile : reUseList)
						if (filesToZipLocations.containsKey(reUsedFile)) {
							filesToZipLocations.put(reUsedFile, mostRecent);
						}

				}
			}

			// List of ignored archive folders/files
			List<String> ignoredArchiveEntries = new ArrayList<>();
			// Version control and .pv entries are kept out of the archive.
			ignoredArchiveEntries.add(".svn");
			ignoredArchiveEntries.add(".pv");

			zipManagedFiles(zipout, filesToZipLocations, ignoredArchiveEntries);
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[0]);
			exportResult.setException(e);
		} finally {
			if (backupFolders != null) {
				// the backup folders are deleted at the end of this code again
				for (IPath folder : backupFolders) {
					FileUtil.deleteDir(folder.toFile());
				}

			}

		}
		return exportResult;
	}

	private static void fetchFilesForResources(Long pvSuccNumber, MDFOutermostPackage pkg, IMDFFileManager fileManager,
			Set<IMDFResource> resources) {
		// Get the files and rich texts from the file manager
		if (resources.isEmpty()) {
			// Nothing to download
			return;
		}
		GetFilesAndRichTextsEnvironment environment = new GetFilesAndRichTextsEnvironment(resources);
		environment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
		environment.setCheckNumberOfFiles(false);
		// A negative or missing number leaves the environment at its default.
		if (pvSuccNumber != null && pvSuccNumber >= 0) {
			environment.setPvSuccNumberForFiles(pvSuccNumber);
		}
		fileManager.getFiles(environment, new NullProgressMonitor());

	}

	private static void checkForNewerDocuments(MDFOutermostPackage outermostModel) {
		IMDFFileManager fileManager = outermostModel.getFileManager();
		fileManager.checkForNewerDocumentsAvailableInReposiotry(outermostModel);
		fileManager.checkForNewerDocumentsAvailableLocally(outermostModel);

	}

	/**
	 * Filters the <code>MDFFile</code> objects managed by the file manager from the given set.
	 *
	 * @param files
	 *            the set of files to filter from
	 * @param fileManager
	 *            the file maanger to apply the filter
	 * @return the set of filtered <code>MDFFile</code> objects
	 */
	private static Set<MDFFile> filterManagedFiles(Set<MDFFile> files, IMDFFileManager fileManager) {
		Set<MDFFile> filteredFiles = new HashSet<>();
		for (MDFFile file : files) {
			if (fileManager.isManagedFile(file)) {
				filteredFiles.add(file);
			}
		}
		return filteredFiles;
	}

	/**
	 * Add managed files to zip archive
	 *
	 * @param zipout
	 *            the zipout stream to add the file to
	 * @param filesToExport
	 *            the files
	 * @param ignoredArchiveEntries
	 *            the list of ignored archive paths/files
	 * @throws IOException
	 *             if zip output stream cannot be written
	 */
	private static void zipManagedFiles(ZipOutputArchive zipout, Map<MDFFile, File> filesToExport, List<String> ignoredArchiveEntries)
			throws IOException {
		Map<String, Set<String>> zipFileEntriesToRootFolder = new HashMap<>();
		for (Entry<MDFFile, File> fileToExport : filesToExport.entrySet()) {
			MDFFile mdfFile = fileToExport.getKey();

			File file = fileToExport.getValue();
			ZipEntryWrapper fileEntry = new ZipEntryWrapper();
			fileEntry.setRootFolder(getFolderNameInZip(mdfFile));
			fileEntry.setFile(file);
			ZipEntryWrapper.mergeZipEntriesAndRelatedFiles(fileEntry, ignoredArchiveEntries, zipFileEntriesToRootFolder);
		}

		Zip64Util.zipEntries(zipout, ZipEnvirnoment.create().addEntriesToIgnore(ignoredArchiveEntries).addZipEntries(zipFileEntriesToRootFolder),
				new NullProgressMonitor());
	}

	public static String getFolderNameInZip(MDFFile mdfFile) {
		return getFolderNameInZip(mdfFile.mdfGetUUID());
	}

	public static String getFolderNameInZip(String mdfObjectUUID) {
		ComposedUUID guid = ComposedUUIDParser.parseComposedUUID(mdfObjectUUID);
		// The context UUID and reuse sequence are cleared, so all reuses of one object share the
		// same folder in the archive.
		guid.setContextUUID(null);
		guid.setLocalReuseSequence(-1);
		return guid.toString();
	}

	public static void importRichTexts(File inputFile, Collection<MDFRichText> richTextsToImport, String richtextDataBaseDir) {
		if (richTextsToImport.isEmpty()) {
			return;
		}
		Set<String> uuidsOfRichTextsToImport = new HashSet<>();
		for (MDFRichText richtext : richTextsToImport) {
			if (richtext.getUUID() == null) {
				continue;
			}
			uuidsOfRichTextsToImport.add(richtext.getUUID());
		}

		IResultStatus importStatus = null;
		try {
			importStatus = importRichTextArchive(inputFile, uuidsOfRichTextsToImport, richtextDataBaseDir, new NullProgressMonitor());
		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[0]);
			return;
		} finally {
			// The result is printed even when the import threw; then its zip error list stays
			// unset.
			RichTextImportResult importResultInfo = new RichTextImportResult();
			if (importStatus != null) {
				// The double cast is needed because importRichTextArchive returns the raw
				// IResultStatus type here.
				importResultInfo.setZipErrors((List<Pair<File, Throwable>>) (Object) importStatus.getResult());
			}
			FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(importResultInfo);
		}
	}

	public static void importAllRichTexts(File inputFile, String richTextDataBaseDir, IProgressMonitor monitor) {
		IResultStatus importStatus = null;
		try {
			// An empty UUID set means that every rich text in the archive is imported.
			importStatus = importRichTextArchive(inputFile, Collections.<String> emptySet(), richTextDataBaseDir, monitor);
		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[0]);
			return;
		} finally {
			RichTextImportResult importResultInfo = new RichTextImportResult();
			if (importStatus != null) {
				importResultInfo.setZipErrors((List<Pair<File, Throwable>>) (Object) importStatus.getResult());
			}
			FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(importResultInfo);
		}
	}

	/**
	 * @param inputFile
	 *            the archive
	 * @param uuidsRichTextsToImport
	 *            if empty all rich texts are imported
	 * @param richtextDataBaseDir
	 *            the directory of the local rich text database
	 * @param monitor
	 *            the progress monitor
	 * @throws IOException
	 *             if the archive cannot be read
	 */
	private static IResultStatus<List<Pair<File, Throwable>>> importRichTextArchive(File inputFile, Set<String> uuidsRichTextsToImport,
			String richtextDataBaseDir, IProgressMonitor monitor) throws IOException {
		// A file that is not a zip archive yields an OK status with no errors.
		if (!ZIPUtil.isZipArchive(inputFile)) {
			return ResultStatus.createOK(Collections.<Pair<File, Throwable>> emptyList());
		}
		File dbTargetDir = new File(richtextDataBaseDir);
		OldFileBasedRichTextEntryHandler richTextEntryHandler = new OldFileBasedRichTextEntryHandler(dbTargetDir);

		ZipInputArchive archive = null;
		try {
			SimpleReadOnlyFile fileData = new SimpleReadOnlyFile(inputFile);
			archive = new ZipInputArchive(fileData, "UTF-8", false, false); //$NON-NLS-1$
			// Only the four richtextDB files are copied; entries missing in the archive are
			// skipped.
			copyArchiveEntry(archive, "richtextDB.lobs", dbTargetDir, monitor); //$NON-NLS-1$
			copyArchiveEntry(archive, "richtextDB.data", dbTargetDir, monitor); //$NON-NLS-1$
			copyArchiveEntry(archive, "richtextDB.script", dbTargetDir, monitor); //$NON-NLS-1$
			copyArchiveEntry(archive, "richtextDB.properties", dbTargetDir, monitor); //$NON-NLS-1$
			return ResultStatus.createOK();
		} catch (ZipException e) {
			// fall back to reading the archive via ZipInputStream
			Set<String> entriesToUnzip = new HashSet<String>();
			entriesToUnzip.add("modelfile_V2");
			entriesToUnzip.add("modelfile");
			entriesToUnzip.add("managedfile");
			entriesToUnzip.add("unmanagedfile");
			return ZIPUtil.unzipEntries(new ZipInputStream(new FileInputStream(inputFile)), uuidsRichTextsToImport, entriesToUnzip, dbTargetDir,
					true, false, richTextEntryHandler, monitor);
		} finally {
			if (archive != null) {
				archive.close();
			}
		}
	}

	private static void copyArchiveEntry(ZipInputArchive archive, String entryName, File targetDir, IProgressMonitor monitor) throws IOException {
		ZipEntry entry = archive.getEntry(entryName);
		if (entry == null) {
			return;
		}
		if (entry.isDirectory()) {
			new File(targetDir, entry.getName()).mkdirs();
		} else {
			File fileTarget = new File(targetDir, entry.getName());
			fileTarget.getParentFile().mkdirs();
			// The output stream is handed to IOUtils.copy, which is expected to close it.
			IOUtils.copy(archive.getInputStream(entry), new FileOutputStream(fileTarget), false, true, monitor);
		}
	}

	/**
	 * Stores all files induced by the given <code>MDFObject</code> in the repository. This method does not store rich text files or any other embedded
	 * commands using rich text attributes. So it does not take care to fix the fileId of rich texts. It stores the files with new fileId.
	 *
	 * @param rootElement
	 *            the element whose files are stored
	 * @param monitor
	 *            the progress monitor
	 * @return the status of committing in repository
	 */
	public static IStatus storeImportedFilesInRepositoryForInitModel(MDFObject rootElement, IProgressMonitor monitor) {
		FilesImportInformation filesImportInfo = new FilesImportInformation();
		IMDFFileManager fileManager = rootElement.mdfGetOutermostPackage().getFileManager();

		// Get the file objects induced by the MDF element
		List<MDFFile> fileObjects = fileManager.<MDFFile> getSubsequentMDFFileObjects(rootElement);
		// Model initialization stays enabled only while the files are stored.
		try (MDFOutermostPackageImpl.MDFAutoCloseable c = fileManager.execWithEnabledModelInit()) {
			return storeFilesInRepository(new HashSet<>(fileObjects), rootElement.mdfGetOutermostPackage(), false, filesImportInfo, monitor);
		}
	}

	/**
	 * TODO: We need to check if this is correct: We do not need FilesImportInformation for importing the whole model (with MimExport). Create a new
	 * FilesImportInformation for every Import that is implemented in FileExportImportHelper.
	 *
	 * @param mdfFilesToImport
	 *            the <code>MDFFile</code> objects to store
	 * @param modelToImportFilesTo
	 *            the model into which the files are stored
	 * @param filesImportInfo
	 *            the structure for collecting the import information
	 * @param keepFileId
	 *            <code>true</code> if the model initialization is to be enabled while storing
	 * @param monitor
	 *            the progress monitor
	 * @return the status of committing in repository
	 */
	public static IStatus storeImportedFilesInRepositoryKeepFileId(Set<MDFFile> mdfFilesToImport, MDFOutermostPackage modelToImportFilesTo,
			FilesImportInformation filesImportInfo, boolean keepFileId, IProgressMonitor monitor) {
		IMDFFileManager fileManager = modelToImportFilesTo.getFileManager();
		// With keepFileId the store runs under enabled model initialization; both paths keep the
		// file ids by passing true.
		if (keepFileId) {
			// Allow modification of file manager to be called
			try (MDFOutermostPackageImpl.MDFAutoCloseable c = fileManager.execWithEnabledModelInit()) {
				return storeFilesInRepository(mdfFilesToImport, modelToImportFilesTo, true, filesImportInfo, monitor);
			}
		} else {
			return storeFilesInRepository(mdfFilesToImport, modelToImportFilesTo, true, filesImportInfo, monitor);
		}
	}

	/**
	 * Stores the files of the given <code>MDFFile</code> objects that have a local copy to the repository.
	 *
	 * @param mdfFilesToStore
	 *            the <code>MDFFile</code> objects to committ in the repository
	 * @param modelToStoreFilesTo
	 *            the model into which we are committing in the repository
	 * @param storeRichTextFiles
	 *            <code>true</code> if the file ids are to be kept, otherwise <code>false</code>
	 * @param filesImportInfo
	 *            the structure for collecting the import information
	 * @param monitor
	 *            the progress monitor
	 * @return the status of committing in repository
	 */
	private static IStatus storeFilesInRepository(Set<MDFFile> mdfFilesToStore, MDFOutermostPackage modelToStoreFilesTo, boolean storeRichTextFiles,
			FilesImportInformation filesImportInfo, IProgressMonitor monitor) {
		Map<IMDFResource, FileStoreData> resourcesToStore = new HashMap<>();
		IMDFFileManager fileManager = modelToStoreFilesTo.getFileManager();
		Ref<Long> sizeOfFilesToStore = new Ref<>(0L);
		for (MDFFile fileObject : mdfFilesToStore) {
			IMDFResource resource = fileObject.getFile();
			// Files without a resource or file id are not stored; those with a resource are listed
			// as missing.
			if (resource == null || resource.getFileId() == null) {
				if (resource != null) {
					filesImportInfo.getMissingFileInformation().add(new FilesImportInformation.MissingFileInformation(resource));
				}
				continue;
			}
			filesImportInfo.addFilesImported(fileObject, resource.getFile());
			if (resource.hasLocalCopy()) {
				addFileToStoreMap(resource, resourcesToStore, sizeOfFilesToStore, fileManager);
			} else if (isDummyFileCreationEnabled()) {
				// File not found in repository or attached locally, a dummy file will be created instead
				FilesImportInformation.MissingFileInformation missingInformation = new FilesImportInformation.MissingFileInformation(resource);
				filesImportInfo.getMissingFileInformation().add(missingInformation);
				shortenFileIdIfNecessary(fileObject);
			}
		}
		if (resourcesToStore.isEmpty()) {
			return Status.OK_STATUS;
		}
		PutFilesEnvironment environemnt = new PutFilesEnvironment(resourcesToStore, sizeOfFilesToStore.getValue());
		environemnt.setCommitComment("");
		if (storeRichTextFiles) {
			// TODO: move this to the put files environment
			environemnt.setKeepFileId(true);
		} else {
			environemnt.setKeepFileId(false);
		}
		return fileManager.putFiles(environemnt, monitor);
	}

	private static void addFileToStoreMap(IMDFResource file, Map<IMDFResource, FileStoreData> map, Ref<Long> fileSize, IMDFFileManager fileManager) {
		// The total size sums all stored files and is handed to the put environment.
		fileSize.setValue(fileSize.getValue() + file.getSize());
		String checkSum = file.getCheckSum();
		// A missing checksum is computed from the local file.
		if (checkSum == null || checkSum.isEmpty()) {
			checkSum = fileManager.calculateChecksum(file.getFile());
		}
		map.put(file, new FileStoreData(checkSum));
	}

	/**
	 * Stores the given rich texts to the repository during model initialization.
	 *
	 * @param modelToStoreFilesTo
	 *            the element of the model into which we are committing in the repository
	 * @param richtexts
	 *            the rich texts to committ in the repository
	 * @return the status of committing in repository
	 * @throws Exception
	 */
	public static IStatus storeImportedRichTextsInRepositoryOnModelInitialization(MDFObject modelToStoreFilesTo, List<StorableRichText> richtexts)
			throws Exception {
		// TODO: check if this is ok, set keepFileId to false
		return executeRichTextStore(modelToStoreFilesTo, richtexts, false, true, new HashMap<String, Map<String, RestoredRichTextData>>());
	}

	private static IStatus storeRichTexts(MDFObject modelToStoreFilesTo, List<StorableRichText> richtexts) {
		// TODO: check if this is ok, set keepFileId to false
		return executeRichTextStore(modelToStoreFilesTo, richtexts, false, false, new HashMap<String, Map<String, RestoredRichTextData>>());
	}

	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(MDFObject poModelElement, List<StorableRichText> richTextObjects,
			Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts) {
		return executeRichTextStore(poModelElement, richTextObjects, true, false, fromPlainTextRestoredRichTexts);
	}

	/**
	 * Stores the rich texts of the given rich text objects.
	 *
	 * @param poModelElement
	 *            the MMF element to use for creating an undo command needed by the set operations on the model, can be <code>null</code>.
	 * @param richTextObjects
	 *            the list of rich text objects to store
	 * @param keepFileId
	 *            <code>true</code> if the file ids are to be kept
	 * @param fromPlainTextRestoredRichTexts
	 *            filled with the rich texts restored from plain text if storing succeeded
	 * @return the status of the store operation
	 */
	private static IStatus executeRichTextStore(MDFObject poModelElement, List<StorableRichText> richTextObjects, boolean keepFileId,
			boolean codeGeneration, Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts) {

		IStatus status = Status.OK_STATUS;
		// Without a model element nothing is stored and the status is OK.
		if (poModelElement != null) {
			// Prepare the environment for import and trigger the import in the RichTextTransferOperation class
			RichTextStoreTransferOperation environment = new RichTextStoreTransferOperation("Store richtext files", richTextObjects, //$NON-NLS-1$ // TODO: protect string
					keepFileId, codeGeneration, codeGeneration ? poModelElement.mdfGetOutermostPackage() : null);
			try {
				// run the operation to store the rich texts in the repository
				status = environment.execute(new NullProgressMonitor(), null);
				if (!status.isOK()) {
					Log.log(status);
				} else {
					// The map is replaced only when storing succeeded; on failure it keeps its
					// former content.
					fromPlainTextRestoredRichTexts.clear();
					fromPlainTextRestoredRichTexts.putAll(environment.getFromPlainTextRestoredRichTexts());
				}
			} catch (ExecutionException e) {
				Log.logException("", e, new Object[0]);
				status = new Status(IStatus.ERROR, FileExportImportHelper.class.getName(), e.getMessage(), e);
			}
		}
		return status;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void importRichTextsFromMasterDatabase(MDFOutermostPackage modelToImportTo, MDFOutermostPackage masterDb,
			Map<String, String> uuidToUUIDMap) {
		IMDFModelBridge<?, ?, ?> bridge = masterDb.getBridge();
		if (bridge == null) {
			return;
		}
		List<MDFRichText> storableRichTexts = new ArrayList<>();
		Set<MDFObject> pos = new HashSet<>();
		for (String uuid : uuidToUUIDMap.keySet()) {
			MDFObject po = masterDb.getElementByUUID(uuid);
			pos.add(po);
			XMI11WriterSAX2 writer = (XMI11WriterSAX2) bridge.getXMIWriter();
			Map richTextAttributes;
			try {
				richTextAttributes = writer.getMDFRichTextAttributes(po, false);
				if (richTextAttributes != null) {
					for (MDFRichText rt : (Collection<MDFRichText>) richTextAttributes.values()) {
						// Only rich texts with a committed file id are read from the master db.
						if (rt.getFileId() != null && (!rt.getFileId().startsWith(new String(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)))
								&& (!rt.getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX))) {
							storableRichTexts.add(rt);
						}
					}
				}
			} catch (SAXException e) {
				Log.logException("", e, new Object[0]);
			}
		}
		// Read all rich texts from the master DB
		IMDFFileManager fileManager = modelToImportTo.getFileManager();
		fileManager.readRichTextsFromMasterDB(modelToImportTo, storableRichTexts);
		List<StorableRichText> richTexts = new ArrayList<>();
		for (MDFObject po : pos) {
			List<StorableRichText> richTextsMustBeStored = collectRichTextsMustBeStored(po, masterDb.getBridge());
			if (!richTextsMustBeStored.isEmpty()) {
				richTexts.addAll(richTextsMustBeStored);
			}
		}
		// The rich texts are stored through the first root of the master db.
		storeRichTexts(masterDb.getRoots().iterator().next(), richTexts);
	}

	public static void resetConfirmationOfImportOfMangedFiles() {
		FileActionsInfoViewPrinterRegistry.getResultPriniter().resetShowFileActionQuestionWithToggle();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Set<IRichTextResource> readAllRichTextsAttributesMustBeLoaded(MDFObject po) {
		// Prepare the rich text resources of all embedded commands by running the algorithm over the MDF object
		IMDFModelBridge<?, ?, ?> bridge = po.mdfGetOutermostPackage().getBridge();
		try {
			XMI11WriterSAX2 writer = (XMI11WriterSAX2) bridge.getXMIWriter();
			Map attr2RichText = writer.getMDFRichTextAttributes(po, false);
			if (attr2RichText != null) {
				return FileExportImportHelper
						.preapareRichTextsForLoading(new LoadableRichTextTransferData(attr2RichText.values()));
			}
		} catch (SAXException e) {
			Log.logException("", e, new Object[0]);
		}
		return Collections.emptySet();
	}

	public static Set<IRichTextResource> preapareRichTextsForLoading(LoadableRichTextTransferData data) {
		Set<IRichTextResource> resources = new HashSet<>();

		Collection<MDFRichText> richTextObjects = data.getLoadableRichTexts();
		// This loop iterate over the rich texts and checks the conditions for loading the content
		// from the database
		for (MDFRichText richtext : richTextObjects) {
			String fileId = richtext.getFileId();
			// Load only rich texts that have defined FileId, that are not in temporary state
			if (fileId == null || fileId.isEmpty() || fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
					|| fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
				continue;
			}
			// If the context UUID is null we cannot request the rich text from repository
			if (data.getContextId() == null) {
				continue;
			}
			// Load the content from repository only if it is not already loaded from DB
			if (!richtext.isLoadedFromDatabase()) {

				// Get the rich text resource to download the content
				MDFOutermostPackage rp = richtext.getOutermostPackage();
				if (rp == null) {
					continue;
				}
				IMDFFileManager rootfileManager = rp.getFileManager();
				if (rootfileManager == null) {
					continue;
				}
				// avoid load in offline mode
				if (rp.getDB().isInOfflineMode()) {
					continue;
				}
				IRichTextResource resource = rootfileManager.getResource(richtext);
				if (resource == null) {
					continue;
				}
				resources.add(resource);
			}
		}
		return resources;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<StorableRichText> collectRichTextsMustBeStored(MDFOutermostPackage modelToImportTo) {

		List<StorableRichText> richTextObjectsToBeStored = new ArrayList<>();
		IMDFModelBridge bridge = modelToImportTo.getBridge();
		for (MDFObject po : modelToImportTo.getUUID2MDFObject().values()) {
			List<StorableRichText> richTextsMustBeStored = collectRichTextsMustBeStored(po, bridge);
			if (!richTextsMustBeStored.isEmpty()) {
				richTextObjectsToBeStored.addAll(richTextsMustBeStored);
			}
		}
		return richTextObjectsToBeStored;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<StorableRichText> collectRichTextsMustBeStored(MDFOutermostPackage pkg, Map<String, Set<Pair<String, MDFObject>>> uuidsOfMDFRichTexts,
			boolean filterRichTextsByUuid) {
		List<StorableRichText> richTextObjectsToBeStored = new ArrayList<>();
		IMDFModelBridge bridge = pkg.getBridge();
		for (Map.Entry<String, Set<Pair<String, MDFObject>>> entry : uuidsOfMDFRichTexts.entrySet()) {
			String uuid = entry.getKey();
			for (Pair<String, MDFObject> owner : entry.getValue()) {
				MDFObject po = owner.getValue2();
				List<StorableRichText> richTextsMustBeStored = collectRichTextsMustBeStored(po, bridge);
				if (!richTextsMustBeStored.isEmpty()) {
					if (filterRichTextsByUuid) {
						for (StorableRichText rt : richTextsMustBeStored) {
							if (rt.getRichTextUUID().equals(uuid)) {
								richTextObjectsToBeStored.add(rt);
							}
						}
					} else {
						richTextObjectsToBeStored.addAll(richTextsMustBeStored);
					}
				}
			}
		}
		return richTextObjectsToBeStored;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<StorableRichText> collectRichTextsMustBeStored(MDFObject po, IMDFModelBridge<Object, Object, Object> bridge) {
		try {
			XMI11WriterSAX2 writer = (XMI11WriterSAX2) bridge.getXMIWriter();
			Map attributesToRichText = writer.getMDFRichTextAttributes(po, false);
			if (attributesToRichText != null) {
				return prepareRichTxtForStoring(new StorableRichTextTransferData(po, attributesToRichText));
			}
		} catch (SAXException e) {
			Log.logException("", e, new Object[0]);
		}
		return Collections.emptyList();
	}

	/**
	 * @informalDesc Prepares the list containing all rich texts which have to be stored in repository.
	 * @param data
	 *            - encapsulate all needed information, in order to identify all rich texts needed to be stored in repository.
	 * @return the list of all <code>StorableRichText</code> to store in repository.
	 */
	public static synchronized List<StorableRichText> prepareRichTxtForStoring(StorableRichTextTransferData data) {
		List<StorableRichText> stRichTexts = new ArrayList<>();
		if (data == null) {
			return stRichTexts;
		}
		if (data.getOwner() == null) {
			return stRichTexts;
		}
		MDFOutermostPackage pkg = data.getOwner().mdfGetOutermostPackage();
		if (pkg == null) {
			return stRichTexts;
		}
		IMDFFileManager fileMgr = pkg.getFileManager();
		if (fileMgr == null) {
			return stRichTexts;
		}

		for (Entry<String, MDFRichText> textRichText : data.getStorableRichTexts().entrySet()) {
			String attributeName = textRichText.getKey();
			MDFRichText richText = textRichText.getValue();
			String fileID = richText.getFileId();
			// A missing file id is only logged; the rich text is still added to the list.
			if (fileID == null || fileID.isEmpty()) {
				Log.warning("The richtext:{0} has invalid fileId:{1}", richText.getUUID(), fileID);
			}
			IRichTextResource res = fileMgr.getResource(richText);
			stRichTexts.add(new StorableRichText(richText.getUUID(), attributeName, data.getOwner().getUUID(), res));
		}
		return stRichTexts;
	}

	public static synchronized void loadRichTexts(Set<IRichTextResource> resources) {
		if (resources.size() > 0) {
			// Prepare the environment for download and trigger the download in the RichTextLoadTransferOperation class
			RichTextTransferOperation environment = new RichTextLoadTransferOperation("Load richtext files", resources);
			try {
				// run the operation to download the files and rich text contents
				IStatus executed = environment.execute(new NullProgressMonitor(), null);
				if (!executed.isOK()) {
					Log.errorMessage(executed.getMessage());
				}
			} catch (ExecutionException e) {
				Log.logException("An exception is occurred", e, new Object[0]);
			}
		}
	}

	public static boolean isDummyFileCreationEnabled() {
		String propString = System.getProperty("enableDummyFileCreation");
		if (propString == null || propString.length() == 0) {
			return false;
		}
		// Any value other than a case insensitive "true" disables dummy file creation.
		return Boolean.valueOf(propString).booleanValue();
	}

	/**
	 * The target of this method is file object with temporary file id and affected resource where checksum cannot be calculated because of unexisting
	 * or temporary file. If the file is temporary, so its id will be shortend by the substring method in order to operate together with file
	 * resources. This change will not be persisted in repository.
	 */
	public static boolean shortenFileIdIfNecessary(MDFFile dummyFileObject) {
		IMDFFileManager fileMgr = dummyFileObject.mdfGetOutermostPackage().getFileManager();

		if (isFileNameTemporary(dummyFileObject)) {
			// Access checks are switched off only for the id change and restored afterwards, even
			// if it throws.
			boolean originalCheckSetting = dummyFileObject.mdfGetOutermostPackage().isCheckAccess();
			try {
				dummyFileObject.mdfGetOutermostPackage().setCheckAccess(false);
				// The leading underscore is removed, e.g. "_abc" becomes "abc".
				dummyFileObject.mdfSetFileID(dummyFileObject.mdfGetFileID().substring(1), fileMgr);
			} finally {
				dummyFileObject.mdfGetOutermostPackage().setCheckAccess(originalCheckSetting);
			}
		} else {
			// Returns true when the id was not temporary and left as is, false when it was
			// shortened.
			return true;
		}
		return false;
	}

	public static boolean internalShortenFileIdIfNecessary(MDFFile file) {
		if (isFileNameTemporary(file)) {
			boolean originalCheckSetting = file.mdfGetOutermostPackage().isCheckAccess();
			try {
				file.mdfGetOutermostPackage().setCheckAccess(false);
				((MDFFileImpl) file).internalMdfSetFileId(file.mdfGetFileID().substring(1));
			} finally {
				file.mdfGetOutermostPackage().setCheckAccess(originalCheckSetting);
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The target of this method is collection of file objects with temporary file ids and affected resources where checksum cannot be calculated
	 * because of unexisting or temporary file. If the file is temporary, so its id will be shortend by the substring method in order to operate
	 * together with file resources. This change will not be persisted in repository.
	 */
	public static void shortenFileIdIfNecessary(Collection<MDFFile> files) {
		if (files.size() == 0) {
			return;
		}
		// Without dummy file creation enabled nothing is shortened.
		if (isDummyFileCreationEnabled() == false) {
			return;
		}
		// All files are assumed to share the package of the first one.
		MDFOutermostPackage pkg = files.iterator().next().mdfGetOutermostPackage();
		IMDFFileManager fileMgr = pkg.getFileManager();

		for (MDFFile dummyFileObject : files) {
			if (isFileNameTemporary(dummyFileObject)) {
				boolean originalCheckSetting = pkg.isCheckAccess();
				try {
					pkg.setCheckAccess(false);
					dummyFileObject.mdfSetFileID(dummyFileObject.mdfGetFileID().substring(1), fileMgr);
				} finally {
					pkg.setCheckAccess(originalCheckSetting);
				}
			}
		}
	}

	public static boolean isFileNameTemporary(MDFFile dummyFileObject) {
		if ((dummyFileObject != null) && (dummyFileObject.mdfGetFileID() != null) && (dummyFileObject.mdfGetFileID().length() != 0)) {
			// An id counts as temporary when it starts with an underscore; null or empty ids never
			// do.
			return dummyFileObject.mdfGetFileID().startsWith("_"); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Import all files linked to an MDF element into the repository work space. The import is done by copying the files (contained in the given archive)
	 * to the respective locations for the files.
	 *
	 * @param env
	 *            the environment describing the archive, the files to import and the import options
	 * @param monitor
	 *            the progress monitor
	 * @return the result of the import operation containing the file-resource information and the result of the extraction of the files
	 */
	public static FileImportResult importFiles(ImportFilesEnvironment env, IProgressMonitor monitor) {
		if (env.isImportFromInitModel()) {
			// Model initialization stays enabled for the whole import.
			try (MDFOutermostPackageImpl.MDFAutoCloseable arc = env.getOutermostPacakge().getFileManager().execWithEnabledModelInit()) {
				return importFilesInternal(env, monitor);
			}
		} else {
			return importFilesInternal(env, monitor);
		}
	}

	private static FileImportResult importFilesInternal(ImportFilesEnvironment env, IProgressMonitor monitor) {
		monitor.subTask(Messages.getString("FileExportImportHelper.importFiles"));
		File archive = env.getInputFile();
		Collection<MDFFile> filesToImport = env.getFiles();
		MDFOutermostPackage outermostElement = env.getOutermostPacakge();
		boolean showOverwriteOverwriteMessage = env.isShowOverwrittenFiles();
		boolean overwriteLockedFiles = env.isOverwriteLockedFiles();
		boolean showQuestionDialogForManagedFilesImport = env.isConfirmImportOfManagedFiles();
		boolean importFromBackup = env.isImportFromBackup();
		Map<String, String> currentUUIDToOldUUID = env.getNewUuid2OldUuidMapping();

		FileImportResult importResult = new FileImportResult();

		IResultStatus<List<Pair<File, Throwable>>> resultStatus = ResultStatus.createOK();
		List<MDFFile> managedFilesToFillCache = new ArrayList<>();

		IMDFFileManager fileManager = outermostElement.getFileManager();
		if (fileManager == null) {
			return importResult;
		}

		// If no files are selected for import, then the result is returned
		if (filesToImport.isEmpty()) {
			return importResult;
		}

		try {

			// If the file is not an archive, then the result is returned
			if (!ZIPUtil.isZipArchive(archive)) {
				return importResult;
			}

			Set<String> filesInArchive = new HashSet<>();
			// Archive entries with the old non committed prefix are recorded without that prefix,
			// to match temporary ids of files being imported.
			collectBackupFileIds(archive, filesInArchive);

			Ref<Boolean> showQuestionDialogForManagedFilesImportPRef = new Ref<>(showQuestionDialogForManagedFilesImport);
			// This map contains the files, which will be extracted from the ZIP archive
			Map<String, Set<String>> unzipEntries = new HashMap<>();

			String workspaceRootFolder = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false).getAbsolutePath();

			String workspaceRootFiles = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(outermostElement).toString();

			for (final MDFFile file : filesToImport) {
				// We get the resource from the file
				IMDFResource resource = file.getFile();

				// If there is no no resource provided for the MDFFile, then this MDFFile is considered as invalid
				if (resource == null) {
					importResult.addInvalidElement(file);
					continue;
				}

				// If file.getMDFFileId() returns null, then the file is invalid
				if (file.mdfGetFileID() == null) {
					importResult.addInvalidElement(file);
					continue;
				}
				res: {
					Ref<FileImportResult> importResultPRef = new Ref<>(importResult);
					if (checkFileForImport(fileManager, showOverwriteOverwriteMessage, overwriteLockedFiles, resource,
							showQuestionDialogForManagedFilesImportPRef, importResultPRef)) {
						// A skipped file leaves the labelled block, so it is not unzipped, but
						// progress is still reported.
						break res;
					}
					importResult = importResultPRef.getValue();

					// Stop if the user canceled the import
					if (importResult.isImportCanceled()) {
						// The finally block sees the cancel flag and then skips resetting
						// attributes and printing the result.
						return importResult;
					}
					String destionationFolder = resolveImportDestination(fileManager, managedFilesToFillCache, workspaceRootFolder, workspaceRootFiles,
							file, resource);
					if (destionationFolder == null) {
						// A configuration file without a destination is deleted instead of being
						// reported, except for backup imports.
						if (importFromBackup || !handleNotFoundConfigurationFolder(file)) {
							importResult.addInvalidDestionationFolder(file);
						}
						// This continue goes over the for (file : iterator) loop
						continue;
					}

					if (file.getFile() == null) {
						importResult.addInvalidDestionationFolder(file);
						// This continue goes over the for (file : iterator) loop
						continue;
					}

					// If file.getMDFFileId() returns null, then the file is invalid
					if (file.mdfGetFileID() == null) {
						importResult.addInvalidDestionationFolder(file);
						// This continue goes over the for (file : iterator) loop
						continue;
					}
					String mdfObjectUUID = getOriginalUuid(currentUUIDToOldUUID, file.mdfGetUUID());
					final UnzipEntryWrapper fileEntry = new UnzipEntryWrapper(file, destionationFolder,
							file.mdfGetFileID().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
									&& filesInArchive.contains(file.mdfGetFileID().substring(1)), mdfObjectUUID);
					// create an unzip entry from the file object
					UnzipEntryWrapper.mergeUnzipEntryAndRelatedFiles(fileEntry, unzipEntries);

					// add the file to the result set
					importResult.addFileToMDFFile(fileEntry.getDestFilePath().toFile(), file);
				}

				monitor.worked(1);
			}

			// Unzip all files to their respective destination
			resultStatus = unzipEntriesFromArchive(archive, unzipEntries);

			// Fix time stamp of imported files
			for (final MDFFile file : filesToImport) {
				IMDFResource resource = file.getFile();
				if (resource == null) {
					continue;
				}
				File f = resource.getFile();
				if (f.exists()) {
					Date lastModificationTimestamp = file.mdfGetFileLastModificationTime();
					if (lastModificationTimestamp != null) {
						f.setLastModified(lastModificationTimestamp.getTime());
					}
				}
			}

		} catch (IOException e) {
			// Log the exception
			Log.logException(Messages.getString("FileExportImport.message.exception"), e);

			// Set the exception for the importResult
			importResult.setException(e);
		} finally {
			// Normal imports reset the file attributes from the imported files; backup imports
			// only fix checksums and sizes.
			if (!importResult.isImportCanceled() && !importFromBackup) {

				// after the file import the file attributes may not correspond to the imported files,
				// so they are reset to the values of the imported files
				resetFileAttributes(importResult.getFiles(), fileManager, managedFilesToFillCache, importResult.getFilesNotInZip());
				ManagedFilesListenerHandler.getInstance().notifyToFillCache(managedFilesToFillCache, ManagedFilesChangedEvent.TYPE.ALL);

				// last but not least, add every zip error to the result
				// TODO: inform the user for the zip errors
				importResult.setZipErrors(resultStatus.getResult());

				// Print the import result
				FileActionsInfoViewPrinterRegistry.getResultPriniter().printFileImportResult(importResult);
			}
			if (importFromBackup) {
				resetChecksumsAndSizes(importResult, fileManager);
			}
		}
		return importResult;
	}

	/**
	 * <code>Map<(new uuid) ,(old uuid)></code> deeply search via new uuid for the starting origin uuid
	 *
	 * @param currentUuidToOldUuid
	 *            the mapping of new to old uuids
	 * @param currentUUID
	 *            the uuid to start from
	 * @return the original uuid, or <code>currentUUID</code> if no mapping exists
	 */
	public static String getOriginalUuid(Map<String, String> currentUuidToOldUuid, String currentUUID) {
		if (currentUuidToOldUuid == null) {
			return currentUUID;
		}
		String mdfObjectUUID = currentUuidToOldUuid.get(currentUUID);
		if (mdfObjectUUID != null) {
			// TODO:prevent endless loop: throw IllegalStateException("Recursive setting of uuids");
			if (mdfObjectUUID.equals(currentUUID)) {
				return currentUUID;
			}
			// The chain is followed to its start; e.g. c→b and b→a gives a for c.
			mdfObjectUUID = getOriginalUuid(currentUuidToOldUuid, mdfObjectUUID);
		}
		if (mdfObjectUUID == null) {
			return currentUUID;
		}
		return mdfObjectUUID;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean checkFileForImport(IMDFFileManager fileManager, boolean showOverwriteOverwriteMessage, Boolean overwriteLockedFiles,
			IMDFResource fileResource, Ref<Boolean> showQuestionDialogForManagedFilesImportPRef,
			Ref<FileImportResult> importResultPRef) {
		boolean skipCurrentFile = false;
		// If the resource has no local copy, then it is considered for import without further checks
		if (!fileResource.hasLocalCopy()) {
			return skipCurrentFile;
		}
		File fileDestination = fileResource.getFile();
		if (fileDestination == null) {
			return skipCurrentFile;
		}
		// If no overwriting of locked files is allowed, then for locked resources the
		// status value is set to true (to indicate that no import is possible for this resources)
		if (FileUtil.isFileLocked(fileDestination)) {
			// If overwriting of locked files is allowed, then the files are made writable
			if (overwriteLockedFiles) {
				// If the file cannot be made writable, it is added to the locked files
				if (!fileResource.getFile().setWritable(true)) {
					skipCurrentFile = true;
					importResultPRef.getValue().addLockedFile(fileResource.getMDFFile(), fileResource.getFile().getAbsolutePath());
				}

			} else {
				skipCurrentFile = true;
				importResultPRef.getValue().addLockedFile(fileResource.getMDFFile(), fileResource.getFile().getAbsolutePath());
			}
		} else {
			// The question is asked once for the first managed file; afterwards it is no longer
			// shown, whatever was answered.
			if (showQuestionDialogForManagedFilesImportPRef.getValue() && fileManager.isManagedFile(fileResource.getMDFFile())) {
				// If the user has not turned off the question dialog and we have a managed file then we must show the QDialog
				try (IShortTermedServiceUse uiModeUse = new MandatoryOSGiServiceUse(FileExportImportHelper.class, IDialogService.class)) {
					IDialogService uiSerice = (IDialogService) uiModeUse.getService();
					boolean answer = uiSerice.openQuestionDialog(Messages.getString("FileExportImport.qestion.title"),
							Messages.getString("FileExportImport.qestion.text"));
					if (!answer) {
						importResultPRef.getValue().setImportCanceled(true);
					}
				}
				// In that case we will not longer show any questions
				showQuestionDialogForManagedFilesImportPRef.setValue(false);
			}
			// The existing local file will be overwritten, so it is added to the set of overwritten files
			if (showOverwriteOverwriteMessage) {
				importResultPRef.getValue().addOverwrittenFile(fileResource.getMDFFile(), fileResource.getFile().getAbsolutePath());
			}
		}
		return skipCurrentFile;
	}

	private static IResultStatus<List<Pair<File, Throwable>>> unzipEntriesFromArchive(File archive,
			Map<String, Set<String>> unzipEntries) throws IOException, UnsupportedEncodingException, FileNotFoundException {
		IResultStatus<List<Pair<File, Throwable>>> resultStatus;
		// With no entries the archive is not opened.
		if (unzipEntries.isEmpty()) {
			return ResultStatus.createOK();
		}

		UnzipEnvironment environment = UnzipEnvironment.create().addZipEntries(unzipEntries);
		try {
			resultStatus = Zip64Util.unzipEntries(
					new ZipInputArchive(new de.schlichtherle.io.rof.SimpleReadOnlyFile(archive), "UTF-8", false, false), environment, //$NON-NLS-1$
					new NullProgressMonitor());
		} catch (final ZipException ze) {
			// fall back to java.util.zip if the archive cannot be read as zip64
			@SuppressWarnings("resource")
			final ZipFile zipfile = new ZipFile(archive);
			resultStatus = ZIPUtil.unzipEntries(zipfile, environment, new NullProgressMonitor());
		}
		return resultStatus;
	}

	private static String resolveImportDestination(IMDFFileManager fileManager, List<MDFFile> managedFilesToFillCache, String workspaceRootFolder,
			String workspaceRootFiles, final MDFFile file, IMDFResource fileResource) {
		String destionationFolder;
		// First check if file is an im-/export configuration file and if yes, the destination
		// specified for configuration files is used
		if (fileManager.isModelImExportConfigurationFile(file)) {
			destionationFolder = fileManager.getFileLocationManager().getDirectoryForImExportConfigurationFile(file);
		} else {
			// Now we must handle normal child files and managed files and set the destination
			// folder
			// according to whether the fileresource is placed in the workspace
			// for managed files or not
			if (fileManager.isManagedFile(file) && !fileManager.isMangedFilesWorkspaceDefiniton(file)) {
				destionationFolder = fileManager.getFileLocationManager().getDirectoryForManagedFileWithoutWorkspaceDefinition(file);
				if (destionationFolder != null && !destionationFolder.isEmpty()) {
					managedFilesToFillCache.add(file);
				}
			} else {
				destionationFolder = fileResource.getLocation();
				// Paths in the files workspace are made relative to the workspace root by dropping
				// its prefix and separator.
				if (destionationFolder.startsWith(workspaceRootFiles)) {
					// Only for files in workspace (to avoid creating a wrong destination as c:\c:/
					destionationFolder = destionationFolder.substring(workspaceRootFolder.length() + 1);
				}
			}
		}
		return destionationFolder;
	}

	private static void resetChecksumsAndSizes(FileImportResult importResult, IMDFFileManager fileManager) {
		try {
			for (Entry<File, MDFFile> mdfFileToFile : importResult.getFiles().entrySet()) {
				File file = mdfFileToFile.getKey();
				MDFFile mdfFile = mdfFileToFile.getValue();

				if (!mdfFile.getFile().hasLocalCopy()) {
					continue;
				}
				String newChecksum = fileManager.calculateChecksum(file);
				if (!fileManager.compareChecksum(mdfFile.mdfGetCheckSum(), newChecksum)) {
					Log.errorMessage("Resetting checkSum of file object: {0} uuid: {1} | old: {2} new: {3}", new Object[] { mdfFile,
							mdfFile.getUUID(), mdfFile.mdfGetCheckSum(), newChecksum });
					mdfFile.mdfSetCheckSum(newChecksum, fileManager);
				}
				if (file.length() != mdfFile.mdfGetFileSize()) {
					Log.errorMessage("Resetting file size of file object: {0} uuid: {1} | old: {2} new: {3}",
							new Object[] { mdfFile, mdfFile.getUUID(), mdfFile.mdfGetFileSize(), file.length() });
					mdfFile.mdfSetFileSize(file.length(), fileManager);
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		}
	}

	private static void resetFileAttributes(Map<File, MDFFile> files, IMDFFileManager fileManager, List<MDFFile> managedFilesToFillCache,
			Map<MDFFile, String> map) {
		try {

			for (Entry<File, MDFFile> mdfFileToFile : files.entrySet()) {
				File file = mdfFileToFile.getKey();
				MDFFile mdfFile = mdfFileToFile.getValue();

				if (mdfFile.getFile().hasLocalCopy()) {
					if (mdfFile.mdfGetFileID() == null) {
						// A file with a local copy but no id gets a new non committed id.
						String fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID();
						Log.errorMessage("Resetting fileId of file object: {0}", mdfFile);
						// TODO: check outcome of this change (zip fallback)
						mdfFile.mdfSetFileID(fileId, fileManager);
					}
					String newChecksum = fileManager.calculateChecksum(file);
					if (!fileManager.compareChecksum(mdfFile.mdfGetCheckSum(), newChecksum)) {
						Log.errorMessage("Resetting checkSum of file object: {0}", mdfFile);
						mdfFile.mdfSetCheckSum(newChecksum, fileManager);
						// A changed checksum forces the file to be uploaded on the next commit.
						mdfFile.mdfGetOutermostPackage().getFileManager().forceUploadDuringNextCommit(mdfFile);
					}
					if (file.length() != mdfFile.mdfGetFileSize()) {
						Log.errorMessage("Resetting fileSize of file object: {0}", mdfFile);
						mdfFile.mdfSetFileSize(file.length(), fileManager);
					}
					if (mdfFile.mdfGetFileLastModificationTime() == null) {
						Log.errorMessage("Resetting fileLastModificationTime of file object: {0}", mdfFile);
						mdfFile.mdfSetFileLastModificationTime(new Date(file.lastModified()), fileManager);
					}
					if (mdfFile.mdfGetFileCreationTime() == null) {
						Log.errorMessage("Resetting fileCreationTime of file object: {0}", mdfFile);
						// The creation time is taken from the modification time, as that is the
						// time available from the file.
						mdfFile.mdfSetFileCreationTime(new Date(file.lastModified()), fileManager);
					}
				} else {
					// Without a local copy all file attributes are cleared and the file is
					// recorded as not contained in the archive.
					Log.errorMessage("Resetting all file attributes of file object: {0}", new Object[] { mdfFile });
					mdfFile.mdfSetFileID(null, fileManager);
					mdfFile.mdfSetCheckSum(null, fileManager);
					mdfFile.mdfSetFileSize(0, fileManager);
					mdfFile.mdfSetFileLastModificationTime(null, fileManager);
					managedFilesToFillCache.remove(mdfFile);
					map.put(mdfFile, file.getName());
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		}
	}

	private static void collectBackupFileIds(File archive, Set<String> torenamedFiles) {
		ZipInputArchive in = null;
		boolean zipException = false;
		try {
			in = new ZipInputArchive(new SimpleReadOnlyFile(archive), "UTF-8", false, false); //$NON-NLS-1$
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> e = in.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();

				String fileId = ze.getName();
				if (fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
					torenamedFiles.add(fileId.substring(1));
				}
			}
		} catch (final ZipException ze) {
			// A ZipException triggers a second reading of the archive through ZipInputStream
			// below.
			zipException = true;
		} catch (final Exception ioe) {
			Log.logException("", ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.logException("", e);
				}
			}
		}

		// workaround in case we have a zip creation fallback
		if (zipException) {
			try {
				// try to load via ZipInputStream
				try (ZipInputStream zIn = new ZipInputStream(new FileInputStream(archive))) {
					java.util.zip.ZipEntry entry;
					while ((entry = zIn.getNextEntry()) != null) {
						String name = entry.getName();
						if (name.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
							torenamedFiles.add(name.substring(1));
						}
					}

				}
			} catch (final FileNotFoundException fnf) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), fnf);
			} catch (IOException e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e);
			}
		}
	}

	/**
	 * Parse all files objects beneath the given element and add them to the specified set.
	 */
	public static void parseFileObjects(MDFObject element, Set<MDFFile> filesInspected) {

		if (element instanceof MDFFile) {
			// if the element itself is an file add it to the list
			filesInspected.add((MDFFile) element);
		}

		IMDFFileManager fileManager = element.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return;
		}

		List<MDFFile> filesFound = fileManager.<MDFFile> getSubsequentMDFFileObjects(element);
		filesInspected.addAll(filesFound);
	}

	/**
	 * Parse all files beneath the given element and add them to the specified set.
	 */
	public static void parseFileResources(MDFObject element, Set<IMDFResource> filesInspected) {

		if (element instanceof MDFFile) {
			// if the element itself is an file add it to the list
			filesInspected.add(((MDFFile) element).getFile());
		}

		IMDFFileManager fileManager = element.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return;
		}

		List<MDFFile> filesFound = fileManager.<MDFFile> getSubsequentMDFFileObjects(element);

		for (MDFFile file : filesFound) {
			filesInspected.add(file.getFile());
		}
	}

	public static void importFilesFromMasterDatabase(MDFOutermostPackage modelToImportTo, MDFOutermostPackage masterDb,
			Map<String, String> uuidToUUIDMap, Map<String, String> currentUUIDToOldUUID) {
		FileImportResult fileImportInfo = new FileImportResult();

		Map<MDFFile, String> filesForImport = new HashMap<>();
		File workspaceRoot = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false);
		IPath filesLocation = new Path(workspaceRoot.getAbsolutePath()).append(new Path("files"));
		// Files of the master db go under files/ followed by the unique path of its db.
		filesLocation = filesLocation.append(new Path(masterDb.getDB().getUniquePath(masterDb.getDB().getLoginInfo(), true)));

		for (String destUUID : uuidToUUIDMap.keySet()) {
			MDFObject moduleEl = masterDb.getElementByUUID(destUUID);

			if (!(moduleEl instanceof MDFFile)) {
				continue;
			}

			MDFFile file = (MDFFile) moduleEl;
			if (file.getFile() == null) {
				fileImportInfo.addInvalidElement(file);
				continue;
			}

			IMDFFileManager fileManager = moduleEl.mdfGetOutermostPackage().getFileManager();
			if (fileManager == null) {
				continue;
			}
			String destinationFolder = null;
			if (fileManager.isModelImExportConfigurationFile(file)) {
				destinationFolder = moduleEl.mdfGetOutermostPackage().getFileManager().getFileLocationManager()
						.getDirectoryForImExportConfigurationFile(file);
			} else if (fileManager.isManagedFile(file) && !fileManager.isMangedFilesWorkspaceDefiniton(file)) {
				destinationFolder = moduleEl.mdfGetOutermostPackage().getFileManager().getFileLocationManager()
						.getDirectoryForManagedFileWithoutWorkspaceDefinition(file);
			} else {
				ComposedUUID cuuid = ComposedUUIDParser.parseComposedUUID(destUUID);
				cuuid.setContextUUID(null);
				// The same folder naming as getFolderNameInZip is used.
				cuuid.setLocalReuseSequence(-1);
				destinationFolder = filesLocation.append(cuuid.toString()).toOSString();
			}
			if (destinationFolder == null) {
				boolean handled = handleNotFoundConfigurationFolder(file);
				if (!handled) {
					fileImportInfo.addInvalidDestionationFolder(file);
				}
				continue;
			}
			MDFObject originalObject = modelToImportTo.getElementByUUID(uuidToUUIDMap.get(destUUID));
			if (originalObject != null) {
				filesForImport.put((MDFFile) originalObject, destinationFolder);
			}
		}

		IMDFFileManager masterFileManager = masterDb.getFileManager();
		IMDFFileManager fileMgr = modelToImportTo.getFileManager();
		if (fileMgr != null && masterFileManager != null) {
			IResultStatus<FileImportResult> status = fileMgr.readFilesFromMasterDB(modelToImportTo, filesForImport);
			if (status.getResult() != null) {
				fileImportInfo = mergeImportResults(fileImportInfo, status.getResult(), currentUUIDToOldUUID, masterDb);
			}
			for (MDFFile file : fileImportInfo.getFiles().values()) {
				// the imported light file should have a non commited file ID
				String fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID();
				file.mdfSetFileID(fileId, masterFileManager);
			}
		}
		FileActionsInfoViewPrinterRegistry.getResultPriniter().printFileImportResult(fileImportInfo);
	}

	private static FileImportResult mergeImportResults(FileImportResult fileImportInfo, FileImportResult result, Map<String, String> uuidToUUIDMap,
			MDFOutermostPackage masterDb) {
		FileImportResult resultToReturn = fileImportInfo;
		for (Entry<File, MDFFile> entry : result.getFiles().entrySet()) {
			MDFObject source = masterDb.getElementByUUID(uuidToUUIDMap.get(entry.getValue().getUUID()));
			resultToReturn.addFileToMDFFile(entry.getKey(), (MDFFile) source);
		}
		for (Entry<MDFFile, String> entry : result.getNotDownloadedFiles().entrySet()) {
			resultToReturn.addNotDownloadedFiles((MDFFile) masterDb.getElementByUUID(uuidToUUIDMap.get(entry.getKey().getUUID())), entry.getValue());
		}
		for (Entry<MDFFile, String> entry : result.getLockedFiles().entrySet()) {
			// Locked files are merged as not downloaded files.
			resultToReturn.addNotDownloadedFiles((MDFFile) masterDb.getElementByUUID(uuidToUUIDMap.get(entry.getKey().getUUID())), entry.getValue());
		}
		for (Entry<MDFFile, String> entry : result.getOverwrittenFiles().entrySet()) {
			resultToReturn.addOverwrittenFile((MDFFile) masterDb.getElementByUUID(uuidToUUIDMap.get(entry.getKey().getUUID())), entry.getValue());
		}

		return resultToReturn;
	}

	public static boolean handleNotFoundConfigurationFolder(MDFFile file) {
		IMDFFileManager mdfFileMgr = file.mdfGetOutermostPackage().getFileManager();
		if (mdfFileMgr == null) {
			return false;
		}
		if (mdfFileMgr.isConfigFile(file)) {
			// in case the file belongs to the configuration but no destination folder was found, it is removed
			Log.logInfoText(Messages.getString("FileExportImportHelper.info.removingConfigFile", file.mdfGetOrigFileName()));
			// A configuration file with no destination is deleted from the model, and true means
			// it was handled.
			file.mdfDeleteInContext();
			return true;
		}
		return false;
	}

	public static void addNew2OldUuidMappingOfFileArtifacts(String newUUID, String oldUUID, Map<String, String> currentUUIDToOldUUID) {
		if (currentUUIDToOldUUID == null) {
			return;
		}
		// Chained renames are collapsed, so the map keeps the first UUID; e.g. a→b then b→c stores
		// c→a.
		String oldOldUuid = currentUUIDToOldUUID.remove(oldUUID);
		if (oldOldUuid != null) {
			// In case the new uuid has changed exactly back to the original uuid, it must not be added here
			if (oldOldUuid.equals(newUUID)) {
				return;
			}
			currentUUIDToOldUUID.put(newUUID, oldOldUuid);
			return;
		}
		currentUUIDToOldUUID.put(newUUID, oldUUID);
	}

	public static <T_Result, T_CallException extends Exception> T_Result runListenOnUUIDChangesOnFileArtifacts(final MDFOutermostPackage modelToListenOn,
			final String deltaName, final Map<String, String> uuidMapping, ICallable<T_Result, T_CallException> call) throws T_CallException {
		try {
			final ModelChangeVisitor<Object> chaneListner = new ModelChangeVisitor<Object>() {

				@Override
				public boolean notifyForIntermediateEvents() {
					return true;
				}

				@Override
				public void registered(MDFOutermostPackage pkg) {
				}

				@Override
				public void handleRelationChange(Object eo, MDFRelationChange<Object> change) {
				}

				@Override
				public void handleDelete(Object eo, MDFDeleteChange<Object> change) {
				}

				@Override
				public void handleCreate(Object eo, MDFCreateChange<Object> change) {
				}

				@Override
				public void handleAttributeChange(Object eo, MDFAttributeChange<Object> change) {
					// Only UUID changes of file objects are recorded in the mapping.
					if ("UUID".equals(change._attributeName) && eo instanceof MDFFile) {
						FileExportImportHelper.addNew2OldUuidMappingOfFileArtifacts((String) change._newValue, (String) change._oldValue,
								uuidMapping);
					}
				}

				@Override
				public void deregistered(MDFOutermostPackage pkg) {
				}
			};
			modelToListenOn.registerDelta(deltaName, chaneListner, false);
			return call.call();
		} finally {
			// The listener is removed even if the call throws.
			modelToListenOn.deregisterDelta(deltaName, false);
		}
	}

}
