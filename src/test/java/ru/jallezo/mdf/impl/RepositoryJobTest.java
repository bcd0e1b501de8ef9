/*
 * Exercises the runtime through the generated library example, with a LibraryPackageImpl instance
 * serving as the repository. Objects are made through create(Class), a class proxy's create
 * method, getMetaObject_2 and refCreateInstance. The tests then read attributes back, follow both
 * ends of an association after setting one end, check containment, and delete a composite. The
 * second test moves a book between shelves and expects its containment to move with it.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.BookClass;
import org.example.library.GenreEnum;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

/**
 * The repository job through the example's generated classes: objects created through create(Class) and the
 * class proxies, attributes of each kind, links, containment and delete.
 */
class RepositoryJobTest {

	@Test
	void createsSetsLinksContainsAndDeletes() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		// create takes the interface class and returns an untyped object, hence the cast.
		Library library = (Library) pkg.create(Library.class);
		Shelf shelf = pkg.getShelf().createShelf();
		// getMetaObject_2 looks up the class proxy by its interface class.
		Book book = ((BookClass) pkg.getMetaObject_2(BookClass.class)).createBook();
		// An empty argument list creates an Author without initial attribute values.
		Author author = (Author) pkg.getAuthor().refCreateInstance(List.of());

		library.setTitle("City");
		shelf.setNumber(7);
		book.setPages(320);
		book.setLent(true);
		book.setGenre(GenreEnum.SCIENCE);
		book.getKeywords().add("stars");
		book.getKeywords().add("light");
		book.getAlsoGenres().add(GenreEnum.HISTORY);
		author.setName("Ann");
		assertEquals("City", library.getTitle());
		assertEquals(7, shelf.getNumber());
		assertEquals(320, book.getPages());
		assertTrue(book.getLent());
		assertSame(GenreEnum.SCIENCE, book.getGenre());
		assertEquals(List.of("stars", "light"), List.copyOf(book.getKeywords()));
		assertEquals(List.of(GenreEnum.HISTORY), List.copyOf(book.getAlsoGenres()));
		assertEquals("Ann", author.getName());

		// Only one end of each link is set here; the opposite ends are read back from shelf and
		// author below.
		library.getShelves().add(shelf);
		book.setShelf(shelf);
		book.getAuthors().add(author);
		assertSame(library, shelf.getLibrary());
		assertEquals(Set.of(book), Set.copyOf(shelf.getBooks()));
		assertEquals(Set.of(book), Set.copyOf(author.getWritten()));
		// Books are parts of shelves and shelves are parts of the library, which has no composite
		// and so returns null.
		assertSame(shelf, book.refImmediateComposite());
		assertSame(library, shelf.refImmediateComposite());
		assertNull(library.refImmediateComposite());
		assertEquals(Set.of(shelf), library.mdfGetElementContents());
		assertEquals(Set.of(book), shelf.mdfGetElementContents());

		// Removing the link from the author's side clears it on the book's side as well.
		author.getWritten().remove(book);
		assertTrue(book.getAuthors().isEmpty());

		// Deleting the shelf removes it from the library's reference and contents, and deletes its
		// book with it.
		shelf.refDelete();
		assertTrue(library.getShelves().isEmpty());
		assertTrue(library.mdfGetElementContents().isEmpty());
		assertFalse(pkg.getShelf().refAllOfClass().contains(shelf));
		assertFalse(pkg.getBook().refAllOfClass().contains(book), "a composite's parts go with it");
		// After the delete, the library is the only remaining instance of its class.
		assertEquals(Set.of(library), Set.copyOf(pkg.getLibrary().refAllOfClass()));
	}

	@Test
	void aPartMovedToAnotherCompositeLeavesTheFirst() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf first = pkg.getShelf().createShelf();
		Shelf second = pkg.getShelf().createShelf();
		Book book = pkg.getBook().createBook();
		first.getBooks().add(book);

		// The book is added to the second shelf without first removing it from the first.
		second.getBooks().add(book);
		assertSame(second, book.getShelf());
		assertSame(second, book.refImmediateComposite());
		assertTrue(first.getBooks().isEmpty());
		assertTrue(first.mdfGetElementContents().isEmpty());
	}
}
