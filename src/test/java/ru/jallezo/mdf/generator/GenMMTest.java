package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GenMM on the example metamodel, as its command line starts it.
 */
class GenMMTest {

	@TempDir
	Path out;

	private String read(String file) throws Exception {
		File f = out.resolve(file).toFile();
		assertTrue(f.isFile(), file + " was not generated");
		return Files.readString(f.toPath());
	}

	@Test
	void generatesInterfacesAndImplementationOfTheExample() throws Exception {
		GenMM.main(new String[] { "-model", "examples/library.xmi", "-d", out.toString(), "-config",
				"examples/library.properties", "-version", "1.4" });

		String book = read("org/example/library/Book.java");
		assertTrue(book.contains("public interface Book extends org.example.library.Item"), book);
		for (String member : new String[] { "getPages()", "setPages(", "getLent()", "getGenre()", "getKeywords()",
				"getAlsoGenres()", "getShelf()", "getAuthors()" }) {
			assertTrue(book.contains(member), "Book lacks " + member);
		}
		assertTrue(read("org/example/library/Item.java").contains("getTitle()"));
		assertTrue(read("org/example/library/GenreEnum.java").contains("FICTION"));
		assertTrue(read("org/example/library/Shelf.java").contains("getBooks()"));
		assertTrue(read("org/example/library/Library.java").contains("getShelves()"));
		String bookImpl = read("org/example/library/impl/BookImpl.java");
		assertTrue(bookImpl.contains("class BookImpl extends ru.jallezo.mdf.impl.MDFObjectImpl implements org.example.library.Book"), bookImpl);
		assertTrue(read("org/example/library/impl/LibraryPackageImpl.java").contains("mdfGetModelName"));
		assertTrue(read("org/example/library/impl/LibraryXMIReaderImpl.java").contains("XMI11ReaderSAX2"));
		assertTrue(read("org/example/library/impl/LibraryXMIWriterImpl.java").contains("XMI11WriterSAX2"));
	}
}
