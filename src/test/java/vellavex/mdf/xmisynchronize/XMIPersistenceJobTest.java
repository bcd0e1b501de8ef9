/*
 * Writes an example model with MDFXMIWriter both as plain XMI and as a zip archive, and reads each
 * file into a new package with MDFXMIFileReader through an MDFModelBridge. describe turns the
 * library, its shelves and its books into sorted lines that include XMI ids and UUIDs, so a round
 * trip is checked on values, links and identity at once. Further tests cover the reader's cache
 * flag when one reader reads an archive and then a plain file, and a canceled read of an archive
 * with authority checks, after which the archive must not be open in the process.
 */
package vellavex.mdf.xmisynchronize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.example.library.Book;
import org.example.library.GenreEnum;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import vellavex.mdf.bridge.MDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.status.IResultStatus;

/**
 * MDFXMIWriter writes a model of the generated example metamodel as plain XMI and as a zip
 * archive; MDFXMIFileReader reads each back into a new package through its bridge.
 */
class XMIPersistenceJobTest {

	@TempDir
	Path dir;

	@Test
	void modelWrittenAsXmiAndAsArchiveIsReadBack() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		// Constructing the bridge over the model is all that is needed; the instance is not kept.
		new MDFModelBridge(model);
		Library library;
		try (MDFAutoCloseable op = model.operation()) {
			library = model.getLibrary().createLibrary();
			// The title contains <, >, & and quotes, which the XMI has to escape and restore for
			// the lines to match.
			library.setTitle("City <Library> & \"Co\"");
			Shelf novels = model.getShelf().createShelf();
			novels.setTitle("Novels");
			novels.setNumber(1);
			library.getShelves().add(novels);
			Shelf science = model.getShelf().createShelf();
			science.setTitle("Science");
			science.setNumber(2);
			library.getShelves().add(science);
			Book road = model.getBook().createBook();
			road.setTitle("The Long Road");
			road.setPages(320);
			road.setLent(true);
			road.setGenre(GenreEnum.HISTORY);
			road.setShelf(novels);
			Book worlds = model.getBook().createBook();
			worlds.setTitle("Small Worlds");
			worlds.setPages(480);
			worlds.setGenre(GenreEnum.SCIENCE);
			worlds.setShelf(science);
			worlds.getKeywords().addAll(List.of("stars", "planets"));
			worlds.getAlsoGenres().addAll(List.of(GenreEnum.HISTORY, GenreEnum.FICTION));
			// UUIDs are set here, while describe prints whatever getXMIID returns on both sides.
			for (MDFObject object : List.of(library, novels, science, road, worlds)) {
				object.mdfSetUUID(UUIDFactory.createUUID());
			}
		}
		List<String> written = describe(library);

		// The same model is written first with true for plain XMI, then with false for a zip.
		for (boolean plainXml : new boolean[] { true, false }) {
			File file = dir.resolve(plainXml ? "model.xmi" : "model.zip").toFile();
			IStatus status = new MDFXMIWriter().writeModel(file, library, plainXml, true);
			assertTrue(status.isOK(), status.toString());
			byte[] head = Files.readAllBytes(file.toPath());
			// The first byte gives the format: '<' opens the XML, and 'P' begins a zip file's "PK"
			// signature.
			assertEquals(plainXml ? '<' : 'P', (char) head[0], "plain XMI or zip");

			LibraryPackageImpl target = new LibraryPackageImpl();
			// Each target gets its own rich-text workspace folder, named rttrue or rtfalse.
			target.setRichTextWorkspaceDirectory(dir.resolve("rt" + plainXml).toFile());
			IResultStatus<MDFObject> read = new MDFXMIFileReader().read(file, new NullProgressMonitor(), new MDFModelBridge(target));
			assertTrue(read.isOK(), read.toString());
			assertEquals(written, describe((Library) read.getResult()), plainXml ? "plain XMI" : "zip archive");
		}
	}

	@Test
	void oneReaderReadsAPlainFileAfterAnArchiveFromItsCache() throws Exception {
		Library library = identifiedLibrary("City");
		File zip = dir.resolve("model.zip").toFile();
		File xmi = dir.resolve("model.xmi").toFile();
		assertTrue(new MDFXMIWriter().writeModel(zip, library, false, true).isOK());
		assertTrue(new MDFXMIWriter().writeModel(xmi, library, true, true).isOK());

		MDFXMIFileReader reader = new MDFXMIFileReader();
		for (File file : new File[] { zip, xmi }) {
			LibraryPackageImpl target = new LibraryPackageImpl();
			target.setRichTextWorkspaceDirectory(dir.resolve("rt" + file.getName()).toFile());
			IResultStatus<MDFObject> read = reader.read(file, new NullProgressMonitor(), new MDFModelBridge(target));
			assertTrue(read.isOK(), read.toString());
			// The same reader instance has to report modelReadFromCache true after the zip and
			// false after the plain XMI.
			assertEquals(file == zip, reader.modelReadFromCache(), file.getName());
			assertEquals("City", ((Library) read.getResult()).getTitle());
		}
	}

	@Test
	void aCanceledReadOfAnArchiveWithAuthorityChecksLeavesTheArchiveClosed() throws Exception {
		Library library = identifiedLibrary("City");
		File zip = dir.resolve("model.zip").toFile();
		assertTrue(new MDFXMIWriter().writeModel(zip, library, false, true).isOK());

		NullProgressMonitor canceled = new NullProgressMonitor();
		// The monitor is canceled before the read starts, and the read has to end with CANCEL
		// severity.
		canceled.setCanceled(true);
		IResultStatus<MDFObject> read = new MDFXMIFileReader().read(zip, canceled, new MDFModelBridge(new LibraryPackageImpl()), null,
				AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION, false);
		assertEquals(IStatus.CANCEL, read.getSeverity());
		// Lists this process's open descriptors through /proc/self/fd, as found on Linux, and
		// requires that none of them resolves to the archive.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(zip.getCanonicalPath(), fd.getCanonicalPath(), "archive left open");
		}
	}

	/** A library with its UUID and XMI id, in a model with a bridge, as the file writer needs it. */
	private static Library identifiedLibrary(String title) {
		LibraryPackageImpl model = new LibraryPackageImpl();
		new MDFModelBridge(model);
		// The library is given a new UUID and a fixed XMI id inside one operation.
		try (MDFAutoCloseable op = model.operation()) {
			Library library = model.getLibrary().createLibrary();
			library.setTitle(title);
			((MDFObject) library).mdfSetUUID(UUIDFactory.createUUID());
			((MDFObject) library).mdfSetXmiId("library1");
			return library;
		}
	}

	/** Describes the library, its shelves and books with their values, identities and parents. */
	private static List<String> describe(Library library) {
		List<String> lines = new ArrayList<>();
		lines.add("Library " + library.getTitle() + " " + library.getXMIID() + " " + library.getUUID());
		for (Shelf s : library.getShelves()) {
			// s.getLibrary() and b.getShelf() print the parent's title, so the back links are
			// checked too.
			lines.add("Shelf " + s.getTitle() + " number=" + s.getNumber() + " library=" + s.getLibrary().getTitle() + " "
					+ s.getXMIID() + " " + s.getUUID());
			for (Book b : s.getBooks()) {
				lines.add("Book " + b.getTitle() + " pages=" + b.getPages() + " lent=" + b.getLent() + " genre=" + b.getGenre()
						+ " keywords=" + List.copyOf(b.getKeywords()) + " alsoGenres=" + List.copyOf(b.getAlsoGenres())
						+ " shelf=" + b.getShelf().getTitle() + " " + b.getXMIID() + " " + b.getUUID());
			}
		}
		// Sorting makes the order of shelves and books irrelevant, but keywords and alsoGenres are
		// copied as lists, so their order within a line still counts.
		return lines.stream().sorted().collect(Collectors.toList());
	}
}
