/*
 * Checks, inside a started OSGi framework, how a registered ownership evaluator changes what
 * mdfArtifactIsChangeableBecauseOfOwnership answers for Book objects. The test first asserts the
 * answers with no evaluator registered. It then registers LibraryOwnership under the metamodel
 * name property and builds a library, shelf and book chain whose library reports another
 * application as owner. LibraryOwnership walks from a book to its shelf's library and allows only
 * the pages attribute. The registration is undone in a finally block before the runtime closes.
 */
package ru.jallezo.mdf.ownership;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;

import org.example.library.Book;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryImpl;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.RuntimeInEquinox;

/**
 * Ownership of objects of the example library model in the started runtime bundle: without an
 * ownership evaluator for the metamodel every artifact is changeable; with one registered, the
 * artifact that defines the ownership of a book is its library, owned by another application, and
 * the evaluator decides per attribute.
 */
class OwnershipJobTest {

	@TempDir
	Path storage;

	@Test
	void ownedByAnotherApplicationOnlyTheAttributesTheEvaluatorAllowsAreChangeable() throws Exception {
		// The runtime is started first so that MDFActivator.getDefault() has a bundle whose
		// context can take the evaluator registration; try-with-resources stops the framework even
		// when an assertion fails.
		try (RuntimeInEquinox runtime = new RuntimeInEquinox(storage)) {
			// Baseline with no evaluator: a book on no shelf counts as changeable both for one
			// attribute and as a whole.
			Book unowned = new LibraryPackageImpl().getBook().createBook();
			assertTrue(((MDFObject) unowned).mdfArtifactIsChangeableBecauseOfOwnership(Book.PAGES));
			assertTrue(((MDFObject) unowned).mdfArtifactIsChangeableBecauseOfOwnership());

			Dictionary<String, Object> properties = new Hashtable<>();
			// Keys the evaluator to the metamodel name Library, the metamodel the Book objects
			// belong to.
			properties.put(IDetailedOwnershipEvaluator.PROPERTY_METAMODEL_NAME, "Library");
			ServiceRegistration<IDetailedOwnershipEvaluator> registration = MDFActivator.getDefault().getBundle().getBundleContext()
					.registerService(IDetailedOwnershipEvaluator.class, new LibraryOwnership(), properties);
			try {
				LibraryPackageImpl model = new LibraryPackageImpl();
				// The anonymous subclass overrides getOwnership so this library reports
				// OTHER_APPLICATION; the book reaches that answer only through the evaluator's
				// walk from book to shelf to library.
				Library library = new LibraryImpl(model) {
					@Override
					protected MDFOwnershipEnum getOwnership() {
						return MDFOwnershipEnum.OTHER_APPLICATION;
					}
				};
				// The chain has to be complete: with the shelf outside the library or the book on
				// no shelf, getOwnershipDefiningArtifact returns null instead of the library.
				Shelf shelf = model.getShelf().createShelf();
				library.getShelves().add(shelf);
				Book book = model.getBook().createBook();
				shelf.getBooks().add(book);

				// PAGES stays changeable because isAttributeChangeable is true only for that name;
				// TITLE is refused, and so is the artifact as a whole.
				assertTrue(((MDFObject) book).mdfArtifactIsChangeableBecauseOfOwnership(Book.PAGES));
				assertFalse(((MDFObject) book).mdfArtifactIsChangeableBecauseOfOwnership(Book.TITLE));
				assertFalse(((MDFObject) book).mdfArtifactIsChangeableBecauseOfOwnership());
			} finally {
				// Unregistering here keeps the service from outliving the test's own use of it.
				registration.unregister();
			}
		}
	}

	/** The library of a book defines its ownership; its pages may change, nothing else. */
	private static final class LibraryOwnership implements IDetailedOwnershipEvaluator {
		/**
		 * Returns the library reached through the book's shelf. Anything that is not a Book, or a
		 * book on no shelf, gives null.
		 */
		@Override
		public MDFObject getOwnershipDefiningArtifact(MDFObject owningArtifact, IOwnershipDefiningInformation information) {
			if (owningArtifact instanceof Book && ((Book) owningArtifact).getShelf() != null) {
				return (MDFObject) ((Book) owningArtifact).getShelf().getLibrary();
			}
			return null;
		}

		@Override
		public IOwnershipEvaluationResult isAttributeChangeable(MDFObject artifact, String attributeName) {
			// Only the exact name Book.PAGES gives true; any other name, null included, gives
			// false.
			return BooleanOwnershipEvaluationResult.create(Book.PAGES.equals(attributeName));
		}

		@Override
		public boolean isBothEndsAreInSync(MDFObject endB, MDFObject endA) {
			return false;
		}

		@Override
		public boolean isOneEndIsInSync(MDFObject source, MDFObject target) {
			return false;
		}

		@Override
		public IOwnershipInfo getOwnershipInfo(MDFObject artifact) {
			return null;
		}
	}
}
