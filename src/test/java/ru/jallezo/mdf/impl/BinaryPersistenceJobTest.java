/*
 * Checks that the binary form written by an outermost package's writeModel can be read back by
 * readModel into a new package. Each test builds objects through the example's generated classes,
 * gives them a UUID and an XMI id, writes them through an ObjectOutputStream to a file or a byte
 * array, and reads them into a second package. The describe, id and ids helpers turn a package's
 * contents into sorted lines keyed by UUID, so two packages compare with one assertEquals. Other
 * tests read a single part into a model that already holds its composite, use a checker that
 * refuses the model, and look at a no-read-access proxy once a dynamic load service is installed.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.GenreEnum;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.SerializationEnvironment;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.util.UUIDFactory;

/**
 * Binary persistence through the example's generated classes: writeModel of an outermost package, readModel into a
 * new one gives the same objects, values and links.
 */
class BinaryPersistenceJobTest {

	/**
	 * JUnit creates a new directory for each test and deletes it afterwards; the first test writes
	 * its file here.
	 */
	@TempDir
	Path dir;

	@Test
	void readsBackTheWrittenModel() throws Exception {
		// Builds one object of each class: the library contains the shelf, the book sits on the
		// shelf and has an author. Between them they carry string, int, boolean, enum, string-list
		// and enum-list values, so the round trip covers each kind.
		LibraryPackageImpl written = new LibraryPackageImpl();
		Library library = written.getLibrary().createLibrary();
		library.setTitle("City");
		Shelf shelf = written.getShelf().createShelf();
		shelf.setTitle("Novels");
		shelf.setNumber(3);
		library.getShelves().add(shelf);
		Book book = written.getBook().createBook();
		book.setTitle("Road");
		book.setPages(320);
		book.setLent(true);
		book.setGenre(GenreEnum.FICTION);
		book.getKeywords().add("journey");
		book.getAlsoGenres().add(GenreEnum.HISTORY);
		// The link is set from the book's side, but describe also reads it from the shelf's books
		// and from the book's composite, so both ends of the link are compared.
		book.setShelf(shelf);
		Author author = written.getAuthor().createAuthor();
		author.setName("Ann");
		book.getAuthors().add(author);

		// the binary form keeps every object under its UUID and XMI id, which the host assigns
		for (MDFObject o : List.<MDFObject>of(library, shelf, book, author)) {
			o.mdfSetUUID(UUIDFactory.createUUID());
			o.mdfGenXmiId();
		}

		java.io.File file = dir.resolve("library.bin").toFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			written.writeModel(out, new SerializationEnvironment());
		}
		LibraryPackageImpl read = new LibraryPackageImpl();
		// A null checker is passed; the test relies only on readModel returning true when it
		// succeeds.
		assertTrue(read.readModel(file, null));

		List<String> expected = describe(written);
		// The four lines, one per object, guard against an empty describe, since two empty
		// packages would also compare equal.
		assertEquals(4, expected.size());
		assertEquals(expected, describe(read));
	}

	@Test
	void aPartReadIntoTheModelOfItsCompositeGetsThatComposite() throws Exception {
		// First round: only the shelf is written and read, so the target already holds a shelf
		// with that UUID before the book arrives.
		LibraryPackageImpl written = new LibraryPackageImpl();
		Shelf shelf = written.getShelf().createShelf();
		shelf.mdfSetUUID(UUIDFactory.createUUID());
		shelf.mdfGenXmiId();
		LibraryPackageImpl read = new LibraryPackageImpl();
		assertTrue(read.readModel(new ObjectInputStream(new ByteArrayInputStream(write(written, new SerializationEnvironment()))), null));

		// the book alone is written; its shelf is already in the model it is read into
		Book book = written.getBook().createBook();
		book.mdfSetUUID(UUIDFactory.createUUID());
		book.mdfGenXmiId();
		book.setShelf(shelf);
		SerializationEnvironment onlyTheBook = new SerializationEnvironment();
		// addArtifactsToSave limits this write to the book, so the shelf is not in the stream and
		// the book's composite can only be the shelf already in read.
		onlyTheBook.addArtifactsToSave(List.of(book));
		assertTrue(read.readModel(new ObjectInputStream(new ByteArrayInputStream(write(written, onlyTheBook))), null));

		// read holds exactly one book, so the first element is the one just read.
		Book readBook = (Book) read.getBook().refAllOfClass().iterator().next();
		// Compared by UUID because the composite is read's own shelf, not the instance from
		// written.
		assertEquals(shelf.mdfGetUUID(), id(readBook.refImmediateComposite()));
	}

	/**
	 * Writes the package to memory with the given environment and closes the stream before
	 * toByteArray, so every buffered byte is included.
	 */
	private static byte[] write(LibraryPackageImpl pkg, SerializationEnvironment environment) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			pkg.writeModel(out, environment);
		}
		return bytes.toByteArray();
	}

	@Test
	void aRefusedModelIsNotRead() throws Exception {
		LibraryPackageImpl written = new LibraryPackageImpl();
		Book book = written.getBook().createBook();
		book.mdfSetUUID(UUIDFactory.createUUID());
		book.mdfGenXmiId();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			written.writeModel(out, new SerializationEnvironment());
		}

		LibraryPackageImpl read = new LibraryPackageImpl();
		// Only checkModelUUID answers false and the other two checks accept, so the false result
		// comes from the model UUID check.
		ISerializedModelInfoChecker<RuntimeException> refuse = new ISerializedModelInfoChecker<>() {
			public boolean checkModelUUID(String uuid) {
				return false;
			}

			public boolean checkDynamicLoad(boolean dynamicLoad) {
				return true;
			}

			public boolean checkDeltaId(String gdmDeltaUuid) {
				return true;
			}
		};
		assertFalse(read.readModel(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), refuse));
		// A refused read adds no book to read.
		assertTrue(read.getBook().refAllOfClass().isEmpty());
	}

	@Test
	void aReadProxyWithoutReadAccessIsLeftOutOfTheObjectsByUuidWhenLoadingDynamically() throws Exception {
		LibraryPackageImpl written = new LibraryPackageImpl();
		// The written package holds only this proxy, with a new UUID and the name "hidden".
		written.createNoReadAccessProxy(UUIDFactory.createUUID(), "hidden");
		LibraryPackageImpl read = new LibraryPackageImpl();
		assertTrue(read.readModel(new ObjectInputStream(new ByteArrayInputStream(write(written, new SerializationEnvironment()))), null));
		// Implements IDynamicLoadService with a JDK dynamic proxy whose boolean methods return
		// false and whose other methods return null.
		IDynamicLoadService dynamicLoad = (IDynamicLoadService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDynamicLoadService.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
		// The model access differs from the default only in returning that load service.
		read.setDatabase(new DefaultMDFModelAccess<Object, Object>() {
			@Override
			public IDynamicLoadService getDynamicLoadService() {
				return dynamicLoad;
			}
		});

		List<String> uuids = new ArrayList<>();
		for (Map.Entry<String, MDFObject> entry : read.getUUID2MDFObject().entrySet()) {
			uuids.add(entry.getKey());
		}
		// The map has to have no keys at all, because the proxy was the only object read.
		assertEquals(List.of(), uuids);
	}

	/** Every object of the package with its UUID, values, links and composite, sorted. */
	private static List<String> describe(LibraryPackageImpl pkg) {
		// The TreeSet sorts the lines, so the order in which refAllOfClass returns objects does
		// not matter.
		TreeSet<String> lines = new TreeSet<>();
		for (Object o : pkg.getLibrary().refAllOfClass()) {
			Library l = (Library) o;
			lines.add(id(l) + " Library " + l.getTitle() + " shelves=" + ids(l.getShelves()));
		}
		for (Object o : pkg.getShelf().refAllOfClass()) {
			Shelf s = (Shelf) o;
			// refImmediateComposite gives the container, here the library, printed as its UUID or
			// "-" when there is none.
			lines.add(id(s) + " Shelf " + s.getTitle() + " " + s.getNumber() + " in=" + id(s.refImmediateComposite()) + " books=" + ids(s.getBooks()));
		}
		for (Object o : pkg.getBook().refAllOfClass()) {
			Book b = (Book) o;
			lines.add(id(b) + " Book " + b.getTitle() + " " + b.getPages() + " " + b.getLent() + " " + b.getGenre() + " " + b.getKeywords() + " "
					+ b.getAlsoGenres() + " in=" + id(b.refImmediateComposite()) + " authors=" + ids(b.getAuthors()));
		}
		for (Object o : pkg.getAuthor().refAllOfClass()) {
			Author a = (Author) o;
			lines.add(id(a) + " Author " + a.getName() + " written=" + ids(a.getWritten()));
		}
		return new ArrayList<>(lines);
	}

	/**
	 * Null becomes "-", so an object without a composite still yields a line instead of failing.
	 */
	private static String id(MDFObject o) {
		return o == null ? "-" : o.mdfGetUUID();
	}

	/**
	 * The UUIDs are sorted so that the order of a multi-valued link does not affect the
	 * comparison; toString gives the bracketed form.
	 */
	private static String ids(java.util.Collection<? extends MDFObject> objects) {
		TreeSet<String> ids = new TreeSet<>();
		objects.forEach(o -> ids.add(id(o)));
		return ids.toString();
	}
}
