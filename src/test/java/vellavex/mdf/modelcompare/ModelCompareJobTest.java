/*
 * Checks identity matching between two versions of a library model that share one metamodel read
 * from the example XMI file. Some right-hand objects reuse the UUIDs of left-hand objects and
 * others get new UUIDs but the same titles. Titles reach the matcher through the TITLES name
 * provider, which is registered in each package. The test builds the pairs from the two library
 * roots and checks which left objects map to which right objects.
 */
package vellavex.mdf.modelcompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefPackage;

import org.example.library.Book;
import org.example.library.Item;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

/**
 * Model compare on two versions of a library model: objects keep their match through their UUID
 * even when renamed, objects with a new UUID are matched by name among the contents of their
 * parent's match, and an object without counterpart stays unmatched.
 */
class ModelCompareJobTest {

	/** The name of an item is its title, as a host's name provider would give it. */
	private static final IMDFNameProvider TITLES = new IMDFNameProvider() {
		// getName casts to Item, and that cast holds for every element this method accepts.
		@Override
		public boolean canDetermineNameFor(IM2MModelElement element) {
			return element instanceof Item;
		}

		@Override
		public String getName(IM2MModelElement element) {
			return ((Item) element).getTitle();
		}

		// This throws UnsupportedOperationException, so the provider can only be used to read
		// names.
		@Override
		public String setName(IM2MModelElement element, String name) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Left: City with Novels holding Road and Hands, and Science holding Worlds. Right: the same
	 * library renamed in part, with new books on Science.
	 */
	@Test
	void matchesTwoModelsByUUIDAndByName() throws Exception {
		MOFModelPackageImpl metaModel = new MOFModelPackageImpl();
		try (InputStream in = new FileInputStream("examples/library.xmi")) {
			// The XMI 1.1 reader loads the metamodel into the MOF package, and both library
			// packages then share it.
			metaModel.getXMIReader("1.1").read(in, (RefPackage) metaModel.getMetaObject_2(ModelPackage.class));
		}
		LibraryPackageImpl left = library(metaModel);
		Library libL = item(left.getLibrary().createLibrary(), "City", null);
		Shelf novelsL = shelf(left, libL, "Novels", null);
		Shelf scienceL = shelf(left, libL, "Science", null);
		Book roadL = book(left, novelsL, "Road", null);
		Book handsL = book(left, novelsL, "Hands", null);
		Book worldsL = book(left, scienceL, "Worlds", null);

		LibraryPackageImpl right = library(metaModel);
		// Reusing the left library's UUID makes the two roots a pair without regard to names.
		Library libR = item(right.getLibrary().createLibrary(), "City", libL.getUUID());
		// The UUID outweighs the title: Fiction pairs with Novels even though the names differ.
		Shelf fictionR = shelf(right, libR, "Fiction", novelsL.getUUID()); // renamed
		// A new UUID but the same title "Science" lets this shelf pair by name among the children
		// of City, the root's match.
		Shelf scienceR = shelf(right, libR, "Science", null);
		Book roadR = book(right, fictionR, "Road", roadL.getUUID());
		// Hands has a new UUID and pairs by title only because its parent Fiction is already
		// Novels' match through the UUID.
		Book handsR = book(right, fictionR, "Hands", null);
		book(right, scienceR, "Atlas", null);
		// Neither Atlas nor Maps has a left-hand counterpart on Science.
		book(right, scienceR, "Maps", null);

		Map<MDFObject, MDFObject> pairs = IdentityMatchProviderFactory.buildIdentityMatchProvider(libL, libR)
				.getIdentityPairs(libL, libR);

		// The map's text is the failure message, so a wrong count shows every pair found.
		assertEquals(6, pairs.size(), pairs.toString());
		assertSame(libR, pairs.get(libL));
		assertSame(fictionR, pairs.get(novelsL));
		assertSame(scienceR, pairs.get(scienceL));
		assertSame(roadR, pairs.get(roadL));
		assertSame(handsR, pairs.get(handsL));
		// No book on the right Science shelf is titled Worlds, so it stays unmatched.
		assertNull(pairs.get(worldsL));
	}

	/** A library model on the example metamodel, naming its items by title. */
	private static LibraryPackageImpl library(MOFModelPackageImpl metaModel) {
		// Each package gets the TITLES provider so its items can be named by title.
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.setMetaModel(metaModel);
		pkg.getMDFNameProviders().add(TITLES);
		return pkg;
	}

	private static Shelf shelf(LibraryPackageImpl pkg, Library library, String title, String uuid) {
		Shelf shelf = item(pkg.getShelf().createShelf(), title, uuid);
		library.getShelves().add(shelf);
		return shelf;
	}

	private static Book book(LibraryPackageImpl pkg, Shelf shelf, String title, String uuid) {
		Book book = item(pkg.getBook().createBook(), title, uuid);
		shelf.getBooks().add(book);
		return book;
	}

	/**
	 * A null uuid gives the item a fresh UUID from UUIDFactory; passing a left object's UUID makes
	 * the two items identical by UUID.
	 */
	private static <T extends Item> T item(T item, String title, String uuid) {
		item.setTitle(title);
		item.setUUID(uuid == null ? UUIDFactory.createUUID() : uuid);
		return item;
	}
}
