/*
 * Starts one Equinox runtime over a temporary storage directory before the tests and closes it
 * after them. The first test registers a clone-relation service in the runtime bundle's context
 * that records each clone environment it receives, clones a shelf holding a book, and checks
 * copied values and parts, the unchanged original and a single notification mapping originals to
 * clones; it then clones with all flags false. The second test clones a shelf with two books
 * sharing one author into another outermost package and checks that the shared author is cloned
 * once and linked to both cloned books.
 */
package almeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.library.Author;
import org.example.library.Book;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.RuntimeInEquinox;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

/**
 * Cloning through the example's generated classes: mdfClone in the own outermost package and
 * ObjectCloneUtil into another one. Cloning relations looks up the clone-relation service through the
 * runtime bundle's context, so the runtime runs in Equinox.
 */
class CloningJobTest {

	/**
	 * A static field makes JUnit create one directory for the whole class, matching the single
	 * runtime started before all tests.
	 */
	@TempDir
	static Path storage;

	static RuntimeInEquinox runtime;

	@BeforeAll
	static void start() throws Exception {
		runtime = new RuntimeInEquinox(storage);
	}

	@AfterAll
	static void stop() throws Exception {
		runtime.close();
	}

	@Test
	void mdfCloneCopiesAttributesAndChildrenAndNotifiesTheCloneRelationService() {
		List<MDFObjectImpl.CloneEnvironment> notified = new ArrayList<>();
		// The method reference notified::add serves as the service, so every clone environment
		// passed to it lands in the list.
		ServiceRegistration<IPostCloneRelationService> registration = MDFActivator.getDefault().getBundle().getBundleContext()
				.registerService(IPostCloneRelationService.class, notified::add, null);
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Shelf shelf = pkg.getShelf().createShelf();
		Book book = pkg.getBook().createBook();
		shelf.setNumber(7);
		book.setPages(320);
		book.getKeywords().add("stars");
		book.setShelf(shelf);

		Shelf clone = shelf.mdfClone(true, true, false, false, false, null, null);
		// Unregistering right after the first clone keeps later clones, such as the bare one
		// below, out of the list, so it holds exactly one entry.
		registration.unregister();

		assertNotSame(shelf, clone);
		assertSame(pkg, clone.mdfGetOutermostPackage());
		assertEquals(7, clone.getNumber());
		assertEquals(1, clone.getBooks().size());
		Book bookClone = clone.getBooks().iterator().next();
		assertNotSame(book, bookClone);
		assertEquals(320, bookClone.getPages());
		assertEquals(List.of("stars"), List.copyOf(bookClone.getKeywords()));
		assertEquals(Set.of(book), Set.copyOf(shelf.getBooks()), "the original keeps its parts");
		assertEquals(1, notified.size(), "the relations were cloned once");
		// The recorded map pairs each original with its clone, here the shelf and its one book;
		// Map.copyOf compares it as a plain map.
		assertEquals(Map.of(shelf, clone, book, bookClone), Map.copyOf(notified.get(0)._originalToClone));

		// With all five flags false the clone keeps default values: number 0 and no books.
		Shelf bare = shelf.mdfClone(false, false, false, false, false, null, null);
		assertEquals(0, bare.getNumber());
		assertTrue(bare.getBooks().isEmpty());
	}

	@Test
	void cloneObjectClonesIntoAnotherOutermostPackage() {
		LibraryPackageImpl source = new LibraryPackageImpl();
		LibraryPackageImpl target = new LibraryPackageImpl();
		Shelf shelf = source.getShelf().createShelf();
		Book book = source.getBook().createBook();
		Book second = source.getBook().createBook();
		Author author = source.getAuthor().createAuthor();
		shelf.setNumber(3);
		author.setName("Ann");
		book.setShelf(shelf);
		second.setShelf(shelf);
		book.getAuthors().add(author);
		second.getAuthors().add(author);

		// The returned status carries a pair whose first value is the clone and whose second is
		// the clone environment.
		IResultStatus<Pair<MDFObject, ICloneEnvironment>> result = ObjectCloneUtil.cloneObjectDefault(shelf, target, null);

		assertTrue(result.isOK());
		Shelf clone = (Shelf) result.getResult().getValue1();
		assertSame(target, clone.mdfGetOutermostPackage());
		assertEquals(3, clone.getNumber());
		assertEquals(2, clone.getBooks().size());
		// Both books link to the same author, yet the target holds one author clone, so an already
		// cloned object is reused.
		assertEquals(1, target.getAuthor().refAllOfClass().size(), "an author of two books is cloned once");
		Author authorClone = (Author) target.getAuthor().refAllOfClass().iterator().next();
		assertEquals("Ann", authorClone.getName());
		assertEquals(Set.copyOf(clone.getBooks()), Set.copyOf(authorClone.getWritten()),
				"the open association's target is cloned in the second pass and linked to the cloned books");
		assertEquals(Set.of(book, second), Set.copyOf(author.getWritten()), "the source is unchanged");
		// Cloning into the source's own outermost package throws MDFRuntimeException.
		assertThrows(MDFRuntimeException.class, () -> ObjectCloneUtil.cloneObjectDefault(shelf, source, null));
	}
}
