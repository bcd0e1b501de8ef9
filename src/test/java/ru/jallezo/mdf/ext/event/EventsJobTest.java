/*
 * Under the IMMEDIATE event policy, a listener gets an operation's events only after that
 * operation closes. Recorder turns each callback into a string so that whole event lists can be
 * compared. The first operation creates a book and an author and the package listener sees both
 * creations; the book listener is added afterwards, stays empty inside the second operation and
 * afterwards holds exactly the attribute change and then the link, in that order.
 */
package ru.jallezo.mdf.ext.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * Listeners added with addMDFFeatureListener to an object and to the package of the generated
 * example metamodel get the events of an operation when it finishes (event policy IMMEDIATE).
 */
class EventsJobTest {

	/** Records each event as "type name removed->added". */
	static final class Recorder implements MDFFeatureListener {
		final List<String> events = new ArrayList<>();

		@Override
		public void propertyChanged(MDFFeatureEvent e) {
			// For setPages(42) on a new book this records PROPERTY_SET followed by " pages 0->42".
			events.add(e.getEventType() + " " + e.getName() + " " + e.getRemovedValue() + "->" + e.getAddedValue());
		}

		@Override
		public void removed(MDFFeatureEvent e) {
			events.add("removed " + e.getSource());
		}

		@Override
		public void created(MDFFeatureEvent e) {
			events.add("created " + e.getSource());
		}
	}

	@Test
	void listenersGetTheEventsOfAnOperationWhenItFinishes() {
		LibraryPackageImpl model = new LibraryPackageImpl();
		model.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.IMMEDIATE);
		Recorder onPackage = new Recorder();
		model.addMDFFeatureListener(onPackage);
		Recorder onBook = new Recorder();
		Book book;
		Author author;
		// Closing the try block ends the operation, which is when the queued events are delivered.
		try (MDFAutoCloseable op = model.operation()) {
			book = model.getBook().createBook();
			author = model.getAuthor().createAuthor();
		}
		assertTrue(onPackage.events.contains("created " + book), onPackage.events.toString());
		assertTrue(onPackage.events.contains("created " + author), onPackage.events.toString());

		// Added only after the first operation, so it sees nothing of the creations.
		book.addMDFFeatureListener(onBook);
		try (MDFAutoCloseable op = model.operation()) {
			book.setPages(42);
			book.getAuthors().add(author);
			assertEquals(List.of(), onBook.events, "events are delivered when the operation finishes");
		}
		// An added item has no removed value, so its text shows "null" before the arrow.
		assertEquals(List.of(MDFFeatureEvent.PROPERTY_SET + " pages 0->42", MDFFeatureEvent.ITEM_ADDED + " authors null->" + author),
				onBook.events);
	}
}
