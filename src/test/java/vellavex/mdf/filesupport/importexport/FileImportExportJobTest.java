/*
 * Round-trips a scan's file through a zip archive and checks the import rules around its local
 * copy. Before each test user.dir is redirected to a temporary folder, and it is restored
 * afterwards, so local copies land under that folder. scanWithLocalCopy attaches a fresh text file
 * to a new scan. export writes that scan to files.zip and checks the result. The tests then
 * delete, change or backdate the local copy, and one starts the runtime only to register a dialog
 * service that answers no.
 */
package vellavex.mdf.filesupport.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.example.library.Scan;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.ext.MDFFile;
import vellavex.commonresources.services.IDialogService;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.RuntimeInEquinox;
import vellavex.mdf.util.UUIDFactory;

/**
 * Exports the local copy of a file object of the example metamodel (the MofFile class Scan) into a
 * zip archive and imports it back; without a running platform the workspace is the working
 * directory, here a temporary folder. Before a managed local copy is overwritten, the import asks the
 * host's dialog service.
 */
class FileImportExportJobTest {

	@TempDir
	Path workspace;

	private String userDir;

	@BeforeEach
	void useTemporaryWorkspace() {
		// The saved value is put back after each test because user.dir is a JVM-wide property.
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", workspace.toString());
	}

	@AfterEach
	void restoreWorkspace() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void exportedFileIsImportedBackIntoTheFilesWorkspace() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Scan scan = scanWithLocalCopy(model);
		File localCopy = scan.getFile().getFile();
		File archive = export(scan);
		try (ZipFile zip = new ZipFile(archive)) {
			// The message lists every entry, so a failed lookup shows what the zip did hold.
			assertNotNull(zip.getEntry(FileExportImportHelper.getFolderNameInZip(scan) + "/page.txt"),
					Collections.list(zip.entries()).toString());
		}

		// The local copy is removed so the import has to recreate it from the archive.
		Files.delete(localCopy.toPath());
		FileImportResult imported = FileExportImportHelper.importFiles(
				ImportFilesEnvironment.create(archive, model).setFiles(Collections.<MDFFile> singleton(scan)), new NullProgressMonitor());

		assertNull(imported.getException());
		assertFalse(imported.isImportCanceled());
		assertEquals("page one", Files.readString(localCopy.toPath()));
		// getFiles maps each imported absolute local file to its scan; here one entry.
		assertEquals(Collections.singletonMap(localCopy.getAbsoluteFile(), scan), imported.getFiles());
	}

	@Test
	void overwritingAManagedLocalCopyIsCanceledWhenTheUserSaysNo() throws Exception {
		// the model is built before the runtime starts: inside it, setting file attributes asks for
		// an auto-value setter service that nothing registers
		LibraryPackageImpl model = new LibraryPackageImpl();
		Scan scan = scanWithLocalCopy(model);
		File archive = export(scan);
		// Changing the local copy after the export gives the import a managed file to overwrite,
		// which is what triggers the confirmation.
		Files.writeString(scan.getFile().getFile().toPath(), "changed");

		// The runtime supplies the bundle context in which the dialog service is registered.
		try (RuntimeInEquinox runtime = new RuntimeInEquinox(workspace.resolve("osgi"))) {
			List<String> questions = new ArrayList<>();
			// The dialog records each message and answers false; stopping the framework when the
			// runtime closes removes the registration.
			MDFActivator.getDefault().getBundle().getBundleContext().registerService(IDialogService.class, (title, message) -> {
				questions.add(message);
				return false;
			}, null);

			FileImportResult imported = FileExportImportHelper.importFiles(ImportFilesEnvironment.create(archive, model)
					.setFiles(Collections.<MDFFile> singleton(scan)).setConfirmImportOfManagedFiles(true), new NullProgressMonitor());

			// One question for the one managed file; the negative answer cancels the import and
			// leaves "changed" on disk.
			assertEquals(1, questions.size());
			assertTrue(imported.isImportCanceled());
			assertEquals("changed", Files.readString(scan.getFile().getFile().toPath()));
		}
	}

	@Test
	void anOlderLocalCopyKeepsTheFileIdOfTheNewerContent() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Scan scan = scanWithLocalCopy(model);
		String fileId = scan.mdfGetFileID();
		File localCopy = scan.getFile().getFile();
		// Gives the local copy new content and a time 60_000 ms, one minute, older than the
		// recorded modification time.
		Files.writeString(localCopy.toPath(), "page zero");
		assertTrue(localCopy.setLastModified(scan.mdfGetFileLastModificationTime().getTime() - 60_000));

		// Refreshing the attributes from the older local copy must not replace the recorded file
		// ID.
		scan.getFileAndUpdateAttributes();

		assertEquals(fileId, scan.mdfGetFileID());
	}

	/**
	 * Precondition for every caller: the attach succeeds, the local copy is a regular file and a
	 * file ID is assigned.
	 */
	private Scan scanWithLocalCopy(LibraryPackageImpl model) throws Exception {
		Scan scan = model.getScan().createScan();
		scan.mdfSetUUID(UUIDFactory.createUUID());
		// Each call writes page.txt with "page one" into the workspace, overwriting any earlier
		// content.
		Path page = Files.writeString(workspace.resolve("page.txt"), "page one");
		assertTrue(scan.mdfReattachFile(page.toFile()).isOK());
		assertTrue(scan.getFile().getFile().isFile());
		assertNotNull(scan.mdfGetFileID());
		return scan;
	}

	private File export(Scan scan) throws Exception {
		File archive = workspace.resolve("files.zip").toFile();
		FileExportResult exported;
		// Closing the archive before the checks finishes the zip so ZipFile can open it later.
		try (ZipOutputArchive out = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
			exported = FileExportImportHelper.exportFiles(out,
					ExportFilesEnvironment.create().setFiles(Collections.<MDFFile> singleton(scan)), new NullProgressMonitor());
		}
		// No exception and no invalid elements together mark a successful export.
		assertNull(exported.getException());
		assertTrue(exported.getInvalidElements().isEmpty());
		return archive;
	}
}
