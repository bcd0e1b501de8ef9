/*
 * Runs XMIReader.main with the example XMI file as standard input and catches its standard output,
 * restoring both streams afterwards. describe reads XMI into a new outermost package made by
 * reflection and turns every object into one line with its values and with its links shown by
 * title or name. The test checks the object count and two sample lines of the input, then requires
 * the output to describe the same lines, so the round trip loses no value or link.
 */
package ru.jallezo.mdf.ext.xmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.Item;
import org.example.library.Library;
import org.example.library.LibraryPackage;
import org.example.library.Magazine;
import org.example.library.Shelf;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The XMI round trip of XMIReader.main on the example instance model, through the classes GenMM
 * generated for the example metamodel.
 */
class XMIReaderRoundTripTest {

	private static final String OUTERMOST = "org.example.library.impl.LibraryPackageImpl";

	@Test
	void writesTheInstanceModelBackAsItWasRead() throws Exception {
		// A relative path resolves against the working directory, so the test must run where the
		// examples folder lies.
		byte[] instance = Files.readAllBytes(Path.of("examples/library-instance.xmi"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		try {
			System.setIn(new ByteArrayInputStream(instance));
			// Auto-flush and UTF-8 make the captured bytes complete and decoded the same way as in
			// the failure message below.
			System.setOut(new PrintStream(out, true, "UTF-8"));
			// The only argument is the class name of the outermost package to read into.
			XMIReader.main(new String[] { OUTERMOST });
		} finally {
			// Restored in finally, so later tests get the real streams even if main throws.
			System.setIn(stdin);
			System.setOut(stdout);
		}

		List<String> read = describe(instance);
		// The expected total is 13 lines, one per object; the joined lines serve as failure
		// message.
		assertEquals(2 + 3 + 4 + 1 + 3, read.size(), String.join("\n", read));
		assertTrue(read.contains("Magazine Star Maps issue=12 shelf=Novels"), String.join("\n", read));
		assertTrue(read.contains("Book The Long Road pages=320 lent=true genre=fiction keywords=[family, journey]"
				+ " alsoGenres=[history] shelf=Novels authors=[Ann Archer]"), String.join("\n", read));
		// The output is read back with the same describe, so any lost or changed value or link
		// makes the lists differ.
		assertEquals(read, describe(out.toByteArray()), out.toString("UTF-8"));
	}

	/** Reads XMI into a new outermost package and describes every object, its values and its links. */
	private static List<String> describe(byte[] xmi) throws Exception {
		// A fresh package per call keeps the two reads of the test from sharing objects.
		MDFOutermostPackage op = (MDFOutermostPackage) Class.forName(OUTERMOST).getDeclaredConstructor().newInstance();
		op.getXMIReader("1.1").read(op, new ByteArrayInputStream(xmi));
		LibraryPackage model = (LibraryPackage) op;
		List<String> lines = new ArrayList<>();
		for (Object o : model.getLibrary().refAllOfClass()) {
			Library l = (Library) o;
			lines.add("Library " + l.getTitle() + " shelves=" + l.getShelves().stream().map(Item::getTitle).collect(Collectors.toList()));
		}
		for (Object o : model.getShelf().refAllOfClass()) {
			Shelf s = (Shelf) o;
			// Each shelf must have a library, and below each book and magazine a shelf, or
			// describe fails.
			lines.add("Shelf " + s.getTitle() + " number=" + s.getNumber() + " library=" + s.getLibrary().getTitle()
					+ " books=" + sorted(s.getBooks().stream().map(Item::getTitle).collect(Collectors.toList())));
		}
		for (Object o : model.getBook().refAllOfClass()) {
			Book b = (Book) o;
			lines.add("Book " + b.getTitle() + " pages=" + b.getPages() + " lent=" + b.getLent() + " genre=" + b.getGenre()
					+ " keywords=" + sorted(b.getKeywords()) + " alsoGenres=" + sorted(b.getAlsoGenres()) + " shelf="
					+ b.getShelf().getTitle() + " authors=" + sorted(b.getAuthors().stream().map(Author::getName).collect(Collectors.toList())));
		}
		for (Object o : model.getMagazine().refAllOfClass()) {
			Magazine m = (Magazine) o;
			lines.add("Magazine " + m.getTitle() + " issue=" + m.getIssue() + " shelf=" + m.getShelf().getTitle());
		}
		for (Object o : model.getAuthor().refAllOfClass()) {
			Author a = (Author) o;
			lines.add("Author " + a.getName() + " written=" + sorted(a.getWritten().stream().map(Item::getTitle).collect(Collectors.toList())));
		}
		// Sorting the lines, like the inner lists, makes the comparison independent of the order
		// in which refAllOfClass returns objects.
		return sorted(lines);
	}

	private static List<String> sorted(Collection<?> values) {
		// String.valueOf turns every value, null included, into text before sorting, so mixed
		// value types sort and compare by their text.
		return values.stream().map(String::valueOf).sorted().collect(Collectors.toList());
	}
}
