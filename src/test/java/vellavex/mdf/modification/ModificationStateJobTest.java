package vellavex.mdf.modification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.example.library.Book;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.RuntimeInEquinox;
import vellavex.mdf.bridge.MDFModelBridge;

/**
 * Modification states of objects of the example library model in the started runtime bundle: the
 * attribute path reads the extension point isModifyableChecker from the extension registry.
 */
class ModificationStateJobTest {

	@TempDir
	Path storage;

	@Test
	void attributesAndRelationsAreChangeableOnceCheckedOut() throws Exception {
		// Closing the runtime at the end of the block stops it; its storage lives in the temporary
		// directory.
		try (RuntimeInEquinox runtime = new RuntimeInEquinox(storage)) {
			// The registry bundle is started by hand so that the isModifyableChecker extension
			// point can be read from the extension registry.
			for (Bundle bundle : MDFActivator.getDefault().getBundle().getBundleContext().getBundles()) {
				if ("org.eclipse.equinox.registry".equals(bundle.getSymbolicName())) {
					bundle.start();
				}
			}
			LibraryPackageImpl model = new LibraryPackageImpl();
			Library library = model.getLibrary().createLibrary();
			Shelf shelf = model.getShelf().createShelf();
			library.getShelves().add(shelf);
			Book book = model.getBook().createBook();
			shelf.getBooks().add(book);
			// The bridge is constructed only for its effect on the model; the reference is not
			// kept.
			new MDFModelBridge(model);

			// no checker is registered for the model: the object is granted every state
			assertEquals(ModifiableState.ALL_AVAILABLE_STATES, ModifiableUtils.getModifiableState(book));

			// checked in (a new object starts checked out): an element attribute and the shelf's books cannot change
			((MDFObjectImpl) book).setCheckoutStatus(false);
			((MDFObjectImpl) shelf).setCheckoutStatus(false);
			// Both ends are checked in, because the relation check is asked of the shelf and the
			// book.
			assertFalse(ModifiableUtils.isAttributeChangeable((MDFObject) book, Book.PAGES));
			assertFalse(ModifiableUtils.isRelationChangeable((MDFObject) shelf, Shelf.BOOKS, (MDFObject) book));

			((MDFObjectImpl) book).setCheckoutStatus(true);
			((MDFObjectImpl) shelf).setCheckoutStatus(true);
			assertTrue(ModifiableUtils.isAttributeChangeable((MDFObject) book, Book.PAGES));
			assertTrue(ModifiableUtils.isRelationChangeable((MDFObject) shelf, Shelf.BOOKS, (MDFObject) book));

			// locked by the current user (the default model access) the book stays changeable
			((MDFObjectImpl) book).setLockStatus(true);
			// A lock alone does not block changes when it is held by the current user.
			assertTrue(ModifiableUtils.isAttributeChangeable((MDFObject) book, Book.PAGES));

			((MDFObject) book).mdfSetReadOnlyArtifact(true);
			// A read-only artifact gets no state at all, even though it is checked out.
			assertEquals(ModifiableState.EDITABLE_NOTHING, ModifiableUtils.getModifiableState(book));
		}
	}

	@Test
	void theBooksOfADeletedShelfCannotChange() {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Shelf shelf = model.getShelf().createShelf();
		Book book = model.getBook().createBook();
		shelf.getBooks().add(book);
		new MDFModelBridge(model);

		((MDFObject) shelf).refDelete();
		assertFalse(ModifiableUtils.isRelationChangeable((MDFObject) shelf, Shelf.BOOKS, (MDFObject) book));
	}
}
