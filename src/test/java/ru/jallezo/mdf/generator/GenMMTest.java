/*
 * Runs the GenMM generator on the example metamodel through its command-line entry and checks the
 * sources it writes, and also exercises the example classes compiled with the tests. The @TempDir
 * field gives each test a fresh output root, and read resolves a generated file against it and
 * fails when the file is missing. One test compiles a whole generated tree with the compiler from
 * ToolProvider, so that test needs a JDK rather than a bare runtime.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.example.library.GenreEnum;
import org.example.library.Magazine;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GenMM on the example metamodel, as its command line starts it.
 */
class GenMMTest {

	@TempDir
	Path out;

	/**
	 * Resolves the file against out and asserts that it is a regular file, so a missing output
	 * fails with its own name, then returns its content as text.
	 */
	private String read(String file) throws Exception {
		File f = out.resolve(file).toFile();
		assertTrue(f.isFile(), file + " was not generated");
		return Files.readString(f.toPath());
	}

	@Test
	void generatesInterfacesAndImplementationOfTheExample() throws Exception {
		// The options come in pairs: model, output directory, configuration and MOF version. The
		// example files are relative paths, so the test must run from the project root.
		GenMM.main(new String[] { "-model", "examples/library.xmi", "-d", out.toString(), "-config",
				"examples/library.properties", "-version", "1.4" });

		// Generated paths mirror the Java package, so org.example.library becomes
		// org/example/library under out.
		String book = read("org/example/library/Book.java");
		assertTrue(book.contains("public interface Book extends org.example.library.Item"), book);
		// These are substring checks: a closing parenthesis marks a getter without parameters, and
		// an open one marks a setter with arguments.
		for (String member : new String[] { "getPages()", "setPages(", "getLent()", "getGenre()", "getKeywords()",
				"getAlsoGenres()", "getShelf()", "getAuthors()" }) {
			assertTrue(book.contains(member), "Book lacks " + member);
		}
		assertTrue(read("org/example/library/Item.java").contains("getTitle()"));
		assertTrue(read("org/example/library/GenreEnum.java").contains("FICTION"));
		assertTrue(read("org/example/library/Shelf.java").contains("getBooks()"));
		assertTrue(read("org/example/library/Library.java").contains("getShelves()"));
		// The implementation extends the runtime base class MDFObjectImpl and names its interface
		// fully qualified.
		String bookImpl = read("org/example/library/impl/BookImpl.java");
		assertTrue(bookImpl.contains("class BookImpl extends ru.jallezo.mdf.impl.MDFObjectImpl implements org.example.library.Book"), bookImpl);
		assertTrue(read("org/example/library/impl/LibraryPackageImpl.java").contains("mdfGetModelName"));
		assertTrue(read("org/example/library/impl/LibraryXMIReaderImpl.java").contains("XMI11ReaderSAX2"));
		assertTrue(read("org/example/library/impl/LibraryXMIWriterImpl.java").contains("XMI11WriterSAX2"));
	}

	@Test
	void generatedCodeCompilesWithAMappedInterfacePackage() throws Exception {
		// Appends a package mapping to a copy of the example configuration. The leading newline
		// keeps it from joining the last line of the original.
		Path config = out.resolve("mapped.properties");
		Files.writeString(config, Files.readString(Path.of("examples/library.properties"))
				+ "\ninterfaces.package.map.org.example.Library=org.example.library.api\n");
		GenMM.main(new String[] { "-model", "examples/library.xmi", "-d", out.resolve("src").toString(), "-config",
				config.toString(), "-version", "1.4" });

		assertTrue(read("src/org/example/library/api/Book.java").contains("package org.example.library.api;"));
		// without the test classes, which hold the example generated into org.example.library
		String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !e.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
		// The add-exports flag lets code on the class path compile against
		// sun.reflect.generics.reflectiveObjects, an internal package of java.base.
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.resolve("bin").toString(), "-cp", cp,
				"--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED"));
		// Files.walk holds the directory open until its stream is closed, hence the
		// try-with-resources. Every .java file under src becomes a source argument.
		try (Stream<Path> files = Files.walk(out.resolve("src"))) {
			files.map(Path::toString).filter(f -> f.endsWith(".java")).forEach(args::add);
		}
		// run returns 0 on success. With null streams, the compiler uses the standard input,
		// output and error streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])),
				"the code generated with a mapped interface package does not compile");
	}

	@Test
	void theClassProxyCreatesAnInstanceWithTheGivenAttributes() {
		// The arguments follow the attribute order: title, pages, lent, genre, keywords,
		// alsoGenres and issue.
		Magazine magazine = new LibraryPackageImpl().getMagazine().createMagazine("Sky", 40, true, GenreEnum.SCIENCE,
				List.of("stars"), List.of(GenreEnum.HISTORY), 7);

		assertEquals("Sky", magazine.getTitle());
		assertEquals(40, magazine.getPages());
		assertTrue(magazine.getLent());
		assertSame(GenreEnum.SCIENCE, magazine.getGenre());
		// List.copyOf turns the multi-valued attribute's collection into a List, so that equals
		// compares content and order whatever collection type the getter returns.
		assertEquals(List.of("stars"), List.copyOf(magazine.getKeywords()));
		assertEquals(List.of(GenreEnum.HISTORY), List.copyOf(magazine.getAlsoGenres()));
		assertEquals(7, magazine.getIssue());
	}

	@Test
	void anEnumNamesItsTypeByTheSegmentsOfItsQualifiedName() {
		// refTypeName gives the qualified name as segments: the package Library, then the
		// enumeration Genre.
		assertEquals(List.of("Library", "Genre"), GenreEnum.FICTION.refTypeName());
	}
}
