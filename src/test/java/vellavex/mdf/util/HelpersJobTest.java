/*
 * Exercises the runtime helpers on a fresh library built before each test: a library with one
 * shelf that holds two books, each with its own UUID and title. The tests cover collection
 * filters, the containment-tree printer, UUID adaption, unique artifact names under a temporary
 * name cache, and MDFObjectUtil queries, copy and delete. Only the last test loads the metamodel
 * and creates a bridge.
 */
package vellavex.mdf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.example.library.Book;
import org.example.library.BookClass;
import org.example.library.GenreEnum;
import org.example.library.ItemClass;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.bridge.MDFModelBridge;
import vellavex.mdf.util.filter.RefObjectCollectionFilter;
import vellavex.mdf.util.filter.RemovedFilter;
import vellavex.mdf.util.filter.TypeFilter;
import vellavex.mdf.util.print.MDFOutermostPackagePrinter;
import vellavex.mdf.uuid.UUIDAdaptionUtil;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

/**
 * The helpers of the runtime on a library of the example metamodel: a library holding a shelf that
 * holds two books.
 */
class HelpersJobTest {

	/**
	 * These fields are rebuilt by createLibrary before each test, so one test's deletes and UUID
	 * changes do not reach another.
	 */
	private LibraryPackageImpl model;
	private Library library;
	private Shelf shelf;
	private Book first;
	private Book second;

	@BeforeEach
	void createLibrary() throws Exception {
		model = new LibraryPackageImpl();
		library = model.getLibrary().createLibrary();
		shelf = model.getShelf().createShelf();
		library.getShelves().add(shelf);
		first = model.getBook().createBook();
		second = model.getBook().createBook();
		shelf.getBooks().add(first);
		shelf.getBooks().add(second);
		// Every object gets a UUID, which the printer output, the adaption test and the copy check
		// rely on.
		for (Object o : Arrays.asList(library, shelf, first, second)) {
			((MDFObject) o).mdfSetUUID(UUIDFactory.createUUID());
		}
		library.setTitle("City");
		shelf.setTitle("Novels");
		first.setTitle("First");
		second.setTitle("Second");
	}

	@Test
	void filtersKeepTheBooksThatAreNotRemoved() {
		((RefObject) second).refDelete();
		// TypeFilter keeps the two books and RemovedFilter drops the deleted one, leaving only
		// first.
		List<RefObject> filtered = RefObjectCollectionFilter.filter(Arrays.asList((RefObject) library, (RefObject) shelf, (RefObject) first,
				(RefObject) second), new TypeFilter(Book.class), new RemovedFilter());
		assertEquals(Arrays.asList((RefObject) first), filtered);
	}

	@Test
	void printerDrawsTheContainmentTree() {
		String tree = MDFOutermostPackagePrinter.printSubtree((MDFObject) library);
		// The split uses the platform line separator, so the printer's lines must end with it.
		String[] lines = tree.split(System.lineSeparator());
		assertEquals(4, lines.length, tree);
		// The root line starts at column 0 with "+-- ", and the shelf is indented by four spaces.
		assertTrue(lines[0].startsWith("+-- ") && lines[0].contains(((MDFObject) library).getUUID()), tree);
		assertTrue(lines[1].startsWith("    +-- ") && lines[1].contains(((MDFObject) shelf).getUUID()), tree);
		// Each book prefix is eight spaces plus a four-character marker, 12 characters in all. A
		// set is used because the test does not fix the books' order.
		Set<String> books = new HashSet<>(Arrays.asList(lines[2].substring(0, 12), lines[3].substring(0, 12)));
		// One book is drawn with "|-- " and the other with "+-- ".
		assertEquals(new HashSet<>(Arrays.asList("        |-- ", "        +-- ")), books, tree);
		assertTrue(tree.contains(((MDFObject) first).getUUID()) && tree.contains(((MDFObject) second).getUUID()), tree);
	}

	@Test
	void adaptedRootUUIDHasRevisionBranchAndContext() {
		String objectUUID = ((MDFObject) library).getUUID();
		// The library's plain UUID is replaced by a composed one that the lines below parse.
		UUIDAdaptionUtil.adaptUUIDs((MDFObject) library);

		ComposedUUID adapted = ComposedUUIDParser.parseComposedUUID(((MDFObject) library).getUUID());
		assertEquals(objectUUID, adapted.getObjectUUID());
		assertEquals("0", adapted.getRevision());
		// The plain UUID becomes the object part and also the branch, the revision is "0", the
		// root flag is set and a context is present.
		assertEquals(objectUUID, adapted.getBranchUUID());
		assertTrue(adapted.isRoot());
		assertFalse(adapted.getContextUUID() == null || adapted.getContextUUID().isEmpty());
		// The branch is known under the old plain UUID, with the name "-".
		assertEquals("-", model.getBranchName(objectUUID));
		// After adaption the element is found under its new composed UUID.
		assertEquals(library, model.getElementByUUID(((MDFObject) library).getUUID()));
	}

	@Test
	void booksOfTheSameNameGetDistinctArtifactNamesWhileNamesAreCached() {
		// The name cache is registered before naming runs and removed in finally, so it does not
		// outlive this test even on failure.
		TempCacheRegistry.getInstance().registerCache(UniqueNameUtility.NAME_CACHE, HashMap.class);
		try {
			// The recursive naming runs on another thread and is aborted if it takes longer than
			// ten seconds.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> UniqueNameUtility.setNameUniquenessSuffixRecursive((MDFObject) library));
			assertNotEquals(UniqueNameUtility.getArtifactName((RefObject) first), UniqueNameUtility.getArtifactName((RefObject) second));
		} finally {
			TempCacheRegistry.getInstance().removeCache(UniqueNameUtility.NAME_CACHE);
		}
	}

	@Test
	void objectQueriesCopyAndDelete() throws Exception {
		// the queries by type need the metamodel, copyElement the host's bridge
		MOFModelPackageImpl metaModel = new MOFModelPackageImpl();
		try (InputStream in = new FileInputStream("examples/library.xmi")) {
			metaModel.getXMIReader("1.1").read(in, (RefPackage) metaModel.getMetaObject_2(ModelPackage.class));
		}
		model.setMetaModel(metaModel);
		new MDFModelBridge(model);

		// The query by ItemClass returns all four objects, so library, shelf and book all count as
		// items.
		Collection<RefObject> items = MDFObjectUtil.getAllOfType(model, ItemClass.class);
		assertEquals(new HashSet<>(Arrays.asList(library, shelf, first, second)), new HashSet<>(items));
		assertEquals(2, MDFObjectUtil.getAllOfTypeSafe(model, BookClass.class).size());
		// The recursive children include the shelf and both books but not the library itself.
		assertEquals(new HashSet<>(Arrays.asList(shelf, first, second)),
				new HashSet<>(MDFObjectUtil.<RefObject> getAllChildrenRecursive((RefObject) library)));

		first.setPages(320);
		first.setGenre(GenreEnum.FICTION);
		first.getKeywords().addAll(Arrays.asList("stars", "planets"));
		// The copy gets its own UUID but keeps the title, pages, genre and keyword order of the
		// original.
		Book copy = (Book) MDFObjectUtil.copyElement((MDFObject) first);
		assertNotEquals(((MDFObject) first).getUUID(), ((MDFObject) copy).getUUID());
		assertEquals("First", copy.getTitle());
		assertEquals(320, copy.getPages());
		assertEquals(GenreEnum.FICTION, copy.getGenre());
		assertEquals(Arrays.asList("stars", "planets"), new ArrayList<>(copy.getKeywords()));

		Collection<RefObject> deleted = MDFObjectUtil.deleteElement((MDFObject) shelf);
		// Deleting the shelf also deletes the books it contains, and all three are returned.
		assertEquals(new HashSet<>(Arrays.asList(shelf, first, second)), new HashSet<>(deleted));
		assertTrue(((RefObject) first).refIsRemoved());
		assertTrue(library.getShelves().isEmpty());
		// The copy is not contained in the deleted shelf, so it stays in the model next to the
		// library.
		assertEquals(new HashSet<>(Arrays.asList(library, copy)), new HashSet<>(MDFObjectUtil.getAllOfType(model, ItemClass.class)));
	}
}
