/*
 * Exercises two runtime rules on the example library model without starting a framework. The first
 * test adds a shelf to a scope, first as a temporary entry and then as a user-visible one. It
 * checks the scope's two id sets and the change events that a recording listener receives. The
 * second test commits a scan's file through the file manager, deletes the local copy and exports
 * the file to a zip. The export has to bring the content back locally and write it into the
 * archive. The user.dir property points the workspace at a temporary folder and is restored in
 * finally.
 */
package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.example.library.Book;
import org.example.library.Library;
import org.example.library.Scan;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.importexport.ExportFilesEnvironment;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.mdf.scope.MDFScope;
import vellavex.mdf.scope.MDFScopeChangeEvent;
import vellavex.mdf.util.UUIDFactory;

/**
 * Rules of the tools on the runtime: temporary and user-visible scope entries, the export of a
 * file whose local copy is gone, the clock check on the XMI notice.
 */
class RuntimeToolsRulesTest {

	@TempDir
	Path workspace;

	@Test
	void userVisibleScopeEntryReplacesATemporaryOneAndIsNotTurnedBack() {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Library library = model.getLibrary().createLibrary();
		Shelf shelf = model.getShelf().createShelf();
		library.getShelves().add(shelf);
		Book book = model.getBook().createBook();
		shelf.getBooks().add(book);
		// The cast assumes the model's scope handler is the client implementation, which offers
		// the listener, add and activate calls used here.
		MDFClientScopeHandler scopes = (MDFClientScopeHandler) model.getMdfScopeHandler();
		List<MDFScopeChangeEvent> events = new ArrayList<>();
		// Events are recorded in arrival order. The assertions read event 0 as the temporary add
		// and event 2 as the user-visible add, so one other event lies between them.
		scopes.addScopeChangeListener(events::add);
		scopes.createScope("scope-1", "Novels");
		MDFScope scope = scopes.getScopes().get("scope-1");
		String shelfId = ((MDFObject) shelf).getXMIID();

		// false marks the entry as temporary: the shelf's XMI id lands only in the temporary set
		// and the user-visible set stays empty.
		scopes.addToScope(List.of((MDFObject) shelf), false, "scope-1");
		assertEquals(Set.of(), scope.getScope());
		assertEquals(Set.of(shelfId), scope.getTemporaryScope());
		// After activation the book is in scope although only its shelf was added, so membership
		// reaches contained objects.
		assertTrue(scopes.activateScope("scope-1", new NullProgressMonitor()).isOK());
		assertTrue(scopes.isInScope((MDFObject) book));

		// Adding the same shelf with true moves its id from the temporary set into the
		// user-visible set.
		scopes.addToScope(List.of((MDFObject) shelf), true, "scope-1");
		assertEquals(Set.of(shelfId), scope.getScope());
		assertEquals(Set.of(), scope.getTemporaryScope());
		// A later temporary add of the same shelf changes nothing, so a user-visible entry is not
		// turned back into a temporary one.
		scopes.addToScope(List.of((MDFObject) shelf), false, "scope-1");
		assertEquals(Set.of(shelfId), scope.getScope());
		assertEquals(Set.of(), scope.getTemporaryScope());

		// a temporary add is reported among the affected objects, a user-visible one as explicit
		assertEquals(List.of(shelf), List.copyOf(events.get(0).getAffectedObjects()));
		assertTrue(events.get(0).getExplicitlyAffectedObjects().isEmpty());
		assertEquals(List.of(shelf), List.copyOf(events.get(2).getExplicitlyAffectedObjects()));
		assertTrue(events.get(2).getAffectedObjects().isEmpty());
	}

	@Test
	void exportFetchesACommittedFileWhoseLocalCopyIsMissing() throws Exception {
		// user.dir is saved so finally can restore it, because the property is JVM-wide.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", workspace.toString());
		try {
			LibraryPackageImpl model = new LibraryPackageImpl();
			Scan scan = model.getScan().createScan();
			scan.mdfSetUUID(UUIDFactory.createUUID());
			assertTrue(scan.mdfReattachFile(Files.writeString(workspace.resolve("page.txt"), "page one").toFile()).isOK());
			// Commits the attached file through the file manager, so a stored copy exists apart
			// from the local one.
			assertTrue(model.getFileManager().putFiles(new PutFilesEnvironment(Map.of(scan.getFile(), new FileStoreData(null)), 8),
					new NullProgressMonitor()).isOK());
			File localCopy = scan.getFile().getFile();
			// With the local copy deleted, the export has to fetch the committed content.
			Files.delete(localCopy.toPath());

			File archive = workspace.resolve("files.zip").toFile();
			FileExportResult exported;
			// The archive is closed before ZipFile opens it, so the zip is complete when it is
			// read.
			try (ZipOutputArchive out = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
				exported = FileExportImportHelper.exportFiles(out,
						ExportFilesEnvironment.create().setFiles(Collections.<MDFFile> singleton(scan)), new NullProgressMonitor());
			}

			assertNull(exported.getException());
			assertTrue(exported.getInvalidElements().isEmpty());
			// The export restores the local copy as well as writing the archive entry.
			assertEquals("page one", Files.readString(localCopy.toPath()));
			try (ZipFile zip = new ZipFile(archive)) {
				// Entries sit under a per-file folder named by getFolderNameInZip, followed by the
				// original file name.
				String entry = FileExportImportHelper.getFolderNameInZip(scan) + "/page.txt";
				assertEquals("page one", new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), "UTF-8"));
			}
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
