package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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
	void aChangeAfterUndoDropsTheChangesThatCouldBeRedone() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		Book book = model.getBook().createBook();
		book.setPages(100);
		MDFCheckPoint before = undo.createCheckPoint();
		undo.execute(() -> book.setPages(200));
		MDFCheckPoint after = undo.createCheckPoint();
		undo.undoTo(before);
		undo.execute(() -> book.setPages(300));

		assertFalse(after.canBeRedone());
		assertThrows(IllegalArgumentException.class, () -> undo.redoTo(after));
		assertEquals(300, book.getPages());
		undo.undoTo(before);
		assertEquals(100, book.getPages());
	}
}
