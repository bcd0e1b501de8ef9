/*
 * Tests the client scope handler of an example model. The first test puts one shelf into a named
 * scope and activates it. It then checks which related objects count as in scope, on the scope's
 * boundary, or navigable from outside it. Finally it removes the shelf and checks the events that
 * each step sent to listeners. The second test checks that, under an active scope, a multi-valued
 * link shows only the shelves in scope to list iterators and sub-lists.
 */
package vellavex.mdf.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.example.library.Author;
import org.example.library.Book;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;

/**
 * The scope handler of an example library model: a shelf is put into a scope, the scope is
 * activated, and the shelf is taken out again.
 */
class ScopeJobTest {

	@Test
	void scopeOfOneShelfCoversItsBooksBordersTheirAuthorsAndTellsItsListeners() {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Library library = model.getLibrary().createLibrary();
		Shelf inScope = model.getShelf().createShelf();
		Shelf other = model.getShelf().createShelf();
		library.getShelves().add(inScope);
		library.getShelves().add(other);
		Book book = model.getBook().createBook();
		Book otherBook = model.getBook().createBook();
		inScope.getBooks().add(book);
		other.getBooks().add(otherBook);
		Author author = model.getAuthor().createAuthor();
		book.getAuthors().add(author);

		// The cast to MDFClientScopeHandler exposes createScope, addToScope and the listener
		// methods used below.
		MDFClientScopeHandler scopes = (MDFClientScopeHandler) model.getMdfScopeHandler();
		List<MDFScopeChangeEvent> events = new ArrayList<>();
		scopes.addScopeChangeListener(events::add);

		scopes.createScope("scope-1", "Novels");
		scopes.addToScope(List.of((MDFObject) inScope), true, "scope-1");
		// The scope holds XMI ids, so its contents are compared as a set holding the shelf's id.
		assertEquals(Set.of(((MDFObject) inScope).getXMIID()), scopes.getScopes().get("scope-1").getScope());
		// no scope is active yet: everything counts as in scope
		assertFalse(scopes.isScopeActive());
		assertTrue(scopes.isInScope((MDFObject) otherBook));

		// Once the scope is active, the shelf's book is in scope through the shelf, the other
		// shelf and its book are out, the library is navigable from outside, and the author linked
		// from the in-scope book lies on the boundary.
		assertTrue(scopes.activateScope("scope-1", new NullProgressMonitor()).isOK());
		assertEquals("Novels", scopes.getActiveScopeName());
		assertTrue(scopes.isInScope((MDFObject) inScope));
		assertTrue(scopes.isInScope((MDFObject) book));
		assertFalse(scopes.isInScope((MDFObject) other));
		assertFalse(scopes.isInScope((MDFObject) otherBook));
		assertTrue(scopes.isOutOfScopeNavigable((MDFObject) library));
		assertTrue(scopes.isInScopeBoundary((MDFObject) author));
		assertFalse(scopes.isInScopeBoundary((MDFObject) otherBook));

		// Removing the shelf empties the scope; with the scope still active, the shelf, its book
		// and the library all lose their status.
		scopes.removeFromScope(List.<Object> of(inScope));
		assertTrue(scopes.getScopes().get("scope-1").getScope().isEmpty());
		assertFalse(scopes.isInScope((MDFObject) inScope));
		assertFalse(scopes.isInScope((MDFObject) book));
		assertFalse(scopes.isOutOfScopeNavigable((MDFObject) library));

		// Only the add, activate and remove steps are recorded. The add event comes before
		// activation, so its isActiveScope is false, while the remove event's is true.
		assertEquals(List.of(MDFScopeChangeEventType.ARTIFACTS_ADDED, MDFScopeChangeEventType.SCOPE_ACTIVATED,
				MDFScopeChangeEventType.ARTIFACTS_REMOVED), events.stream().map(MDFScopeChangeEvent::getType).toList());
		assertFalse(events.get(0).isActiveScope());
		assertEquals(List.of(inScope), List.copyOf(events.get(0).getExplicitlyAffectedObjects()));
		assertTrue(events.get(2).isActiveScope());
		assertEquals(Set.of(inScope), Set.copyOf(events.get(2).getExplicitlyAffectedObjects()));
	}

	@Test
	void listIteratorAndSubListOfAnActiveScopeCountOnlyTheShelvesInScope() {
		LibraryPackageImpl model = new LibraryPackageImpl();
		Library library = model.getLibrary().createLibrary();
		Shelf outside = model.getShelf().createShelf();
		Shelf first = model.getShelf().createShelf();
		Shelf second = model.getShelf().createShelf();
		library.getShelves().addAll(List.of(outside, first, second));
		MDFClientScopeHandler scopes = (MDFClientScopeHandler) model.getMdfScopeHandler();
		scopes.createScope("scope-1", "Novels");
		scopes.addToScope(List.of((MDFObject) first, (MDFObject) second), true, "scope-1");
		assertTrue(scopes.activateScope("scope-1", new NullProgressMonitor()).isOK());

		// With outside hidden the visible shelves are first and second, so index 1 is second.
		assertEquals(second, library.getShelves().listIterator(1).next());
		// subList(1, 2) of the visible list covers second only; clearing it leaves first visible,
		// and outside, being out of scope, is not in the copy.
		library.getShelves().subList(1, 2).clear();
		assertEquals(List.of(first), List.copyOf(library.getShelves()));
	}
}
