/*
 * Each test adds an MDFCheckPointUndoManager to a fresh package, sets up a state, takes a
 * checkpoint, runs changes through undo.execute and takes a second checkpoint. undoTo and redoTo
 * then move between the two, and the checks cover both ends of each two-sided link, such as a
 * book's shelf and the shelf's books. The last test shows that executing a new change after an
 * undo makes the later checkpoint impossible to redo while the earlier one stays reachable.
 */
package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * Undo and redo of attribute and link changes made in operations, through an MDFCheckPointUndoManager
 * added to the package of the generated example metamodel.
 */
class UndoJobTest {

	@Test
	void undoRestoresAndRedoReappliesAttributesAndLinks() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		Book book;
		Shelf shelf;
		Author author;
		// The objects and their first values are set before the first checkpoint, so undoing to it
		// keeps them and restores "Old" and 100.
		try (MDFAutoCloseable op = model.operation()) {
			book = model.getBook().createBook();
			shelf = model.getShelf().createShelf();
			author = model.getAuthor().createAuthor();
			book.setTitle("Old");
			book.setPages(100);
		}
		MDFCheckPoint before = undo.createCheckPoint();
		undo.execute(() -> {
			try (MDFAutoCloseable op = model.operation()) {
				book.setTitle("New");
				book.setPages(250);
				book.setShelf(shelf);
				book.getAuthors().add(author);
			}
		});
		MDFCheckPoint after = undo.createCheckPoint();

		undo.undoTo(before);
		assertEquals("Old", book.getTitle());
		assertEquals(100, book.getPages());
		assertNull(book.getShelf());
		// Undoing the link from the book's side clears the shelf's and the author's side as well.
		assertTrue(shelf.getBooks().isEmpty());
		assertTrue(book.getAuthors().isEmpty());
		assertTrue(author.getWritten().isEmpty());

		undo.redoTo(after);
		assertEquals("New", book.getTitle());
		assertEquals(250, book.getPages());
		assertSame(shelf, book.getShelf());
		assertEquals(List.of(book), List.copyOf(shelf.getBooks()));
		assertEquals(List.of(author), List.copyOf(book.getAuthors()));
		assertEquals(List.of(book), List.copyOf(author.getWritten()));
	}

	@Test
	void undoAndRedoOfCreateDeleteAndMultiValuedAttribute() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		Shelf shelf = model.getShelf().createShelf();
		Author author = model.getAuthor().createAuthor();
		Book kept = model.getBook().createBook();
		// These keywords, links and objects exist before the checkpoint, so undoTo(before) must
		// bring back exactly this state.
		kept.getKeywords().addAll(List.of("a", "b"));
		Book gone = model.getBook().createBook();
		gone.setShelf(shelf);
		gone.getAuthors().add(author);
		MDFCheckPoint before = undo.createCheckPoint();
		// A one-element array lets the lambda hand out the book it creates, since a lambda can
		// capture only effectively final locals.
		Book[] created = new Book[1];
		undo.execute(() -> {
			try (MDFAutoCloseable op = model.operation()) {
				kept.getKeywords().add("c");
				kept.getKeywords().remove("a");
				// Deleting gone drops its shelf and author links; after undo the object must be
				// back with both links, as checked below.
				gone.refDelete();
				created[0] = model.getBook().createBook();
				created[0].setShelf(shelf);
			}
		});
		MDFCheckPoint after = undo.createCheckPoint();

		undo.undoTo(before);
		assertEquals(List.of("a", "b"), List.copyOf(kept.getKeywords()));
		assertEquals(List.of(gone), List.copyOf(shelf.getBooks()));
		assertEquals(List.of(author), List.copyOf(gone.getAuthors()));
		assertEquals(List.of(gone), List.copyOf(author.getWritten()));
		// The book created inside execute disappears on undo, leaving only kept and gone.
		assertEquals(Set.of(kept, gone), Set.copyOf(model.getBook().refAllOfClass()));

		undo.redoTo(after);
		// Starting from "a", "b", adding "c" and removing "a" gives "b", "c".
		assertEquals(List.of("b", "c"), List.copyOf(kept.getKeywords()));
		assertEquals(List.of(created[0]), List.copyOf(shelf.getBooks()));
		assertTrue(author.getWritten().isEmpty());
		assertEquals(Set.of(kept, created[0]), Set.copyOf(model.getBook().refAllOfClass()));
	}

	@Test
	void aChangeAfterUndoDropsTheChangesThatCouldBeRedone() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		Book book = model.getBook().createBook();
		book.setPages(100);
		MDFCheckPoint before = undo.createCheckPoint();
		// Changes run through execute without an operation here, unlike the other tests.
		undo.execute(() -> book.setPages(200));
		MDFCheckPoint after = undo.createCheckPoint();
		undo.undoTo(before);
		// A new change after undo discards what could have been redone: after can no longer be
		// redone, redoTo(after) throws IllegalArgumentException and the page count stays 300.
		undo.execute(() -> book.setPages(300));

		assertFalse(after.canBeRedone());
		assertThrows(IllegalArgumentException.class, () -> undo.redoTo(after));
		assertEquals(300, book.getPages());
		// The earlier checkpoint is still reachable, so undoing from 300 returns to 100.
		undo.undoTo(before);
		assertEquals(100, book.getPages());
	}
}
