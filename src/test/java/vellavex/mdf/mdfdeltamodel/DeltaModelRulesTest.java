/*
 * Tests the delta path between two library packages on one metamodel. A full binary copy of the
 * source is first merged into an empty target. Source changes are recorded by a listener between
 * registerDelta and deregisterDelta, converted to binary and reverted into the target. The binary
 * helper wraps the full-model conversion and the merge helper wraps revert, reducing its result to
 * the merge status. The second test checks that list order and attribute values of several kinds
 * survive one full round trip.
 */
package vellavex.mdf.mdfdeltamodel;

import static vellavex.mdf.mdfdeltamodel.DeltaModelJobTest.book;
import static vellavex.mdf.mdfdeltamodel.DeltaModelJobTest.shelf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.example.library.Book;
import org.example.library.GenreEnum;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.deltamodel.DeltaModelMergeResult.MergeStatus;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;
import vellavex.mdf.util.UUIDFactory;

/**
 * Rules of the binary delta model: a change of an object the target lacks, and the order of what
 * the binary form holds.
 */
class DeltaModelRulesTest {

	/**
	 * A change to an object the target lacks is dropped by a default merge, but creates the object
	 * when the environment asks for adds instead of changes.
	 */
	@Test
	void changeOfAnObjectTheTargetLacksIsSkippedUnlessAddedInstead() throws Exception {
		MOFModelPackageImpl metaModel = DeltaModelJobTest.metaModel();
		LibraryPackageImpl source = DeltaModelJobTest.library(metaModel);
		Library lib = source.getLibrary().createLibrary();
		Shelf novels = shelf(source, lib, "Novels");
		LibraryPackageImpl target = DeltaModelJobTest.library(metaModel);
		// This first merge copies only the library and the Novels shelf, because the book does not
		// exist yet, so the target never gets it.
		assertEquals(MergeStatus.MERGE_SUCCESS, merge(binary(source), target, RevertEnvironment.createDefaultRevertEnvironment()));
		// the book comes after the target's copy, only its later change is recorded
		Book road = book(source, novels, "Road");
		MDFDeltamodel delta = new MDFDeltamodel();
		// The listener sees only calls made while it is registered, so the delta holds the pages
		// change and nothing from the book's creation.
		source.registerDelta("rules", new MDFDeltamodelListener(delta), false);
		road.setPages(320);
		source.deregisterDelta("rules", false);
		BinaryModelWrapper changes = new BinaryModelWrapper();
		// The three-argument convert writes just the recorded delta, not the whole package, into
		// changes.
		assertTrue(new MDFDeltaModelBinaryTransformation().convert(delta, source, changes).isOK());

		assertEquals(MergeStatus.MERGE_SUCCESS, merge(changes, target, RevertEnvironment.createDefaultRevertEnvironment()));
		// The default merge still reports success, yet no object under the book's UUID reaches the
		// target: the change had nothing to apply to.
		assertNull(target.getUUID2MDFObject().get(road.getUUID()));

		RevertEnvironment addInstead = RevertEnvironment.createDefaultRevertEnvironment();
		// With this flag the same binary is merged again and the missing book is created from the
		// change entry.
		addInstead.setAlwaysAddInsteadOfChange(true);
		assertEquals(MergeStatus.MERGE_SUCCESS, merge(changes, target, addInstead));
		Book added = (Book) target.getUUID2MDFObject().get(road.getUUID());
		assertEquals(320, added.getPages());
		assertEquals("Road", added.getTitle());
		// The added book carries its title and its shelf link, not only the changed pages, and the
		// shelf resolves by UUID to the target's copy of Novels.
		assertEquals(target.getUUID2MDFObject().get(novels.getUUID()), added.getShelf());

		// An empty wrapper is not merged at all and reports a status of its own rather than
		// success.
		assertEquals(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED,
				merge(new BinaryModelWrapper(), target, RevertEnvironment.createDefaultRevertEnvironment()));
	}

	/**
	 * Checks that the list order of shelves and keywords and each attribute type come back
	 * unchanged through one full conversion and merge.
	 */
	@Test
	void binaryFormGivesBackOrderedShelvesAndValuesOfEveryKind() throws Exception {
		MOFModelPackageImpl metaModel = DeltaModelJobTest.metaModel();
		LibraryPackageImpl source = DeltaModelJobTest.library(metaModel);
		Library lib = source.getLibrary().createLibrary();
		// The copy is looked up by this UUID.
		lib.setUUID(UUIDFactory.createUUID());
		shelf(source, lib, "Novels");
		shelf(source, lib, "Science");
		Shelf first = shelf(source, lib, "Atlases");
		lib.getShelves().remove(first);
		// Moving Atlases to the front gives Atlases, Novels, Science, which differs from creation
		// order, so the later check proves the stored order is kept.
		lib.getShelves().add(0, first);
		Book road = book(source, first, "Road");
		road.setPages(320);
		road.setLent(true);
		road.setGenre(GenreEnum.HISTORY);
		// The keywords are deliberately unsorted, so an equal list on the copy shows order is kept
		// rather than rebuilt by sorting.
		road.getKeywords().addAll(List.of("z", "a", "m"));
		road.getAlsoGenres().add(GenreEnum.HISTORY);

		LibraryPackageImpl target = DeltaModelJobTest.library(metaModel);
		assertEquals(MergeStatus.MERGE_SUCCESS, merge(binary(source), target, RevertEnvironment.createDefaultRevertEnvironment()));

		Library copy = (Library) target.getUUID2MDFObject().get(lib.getUUID());
		assertEquals(List.of("Atlases", "Novels", "Science"), copy.getShelves().stream().map(Shelf::getTitle).toList());
		Book roadCopy = (Book) target.getUUID2MDFObject().get(road.getUUID());
		// One list compares an int, a boolean, an enum literal and a string together; the
		// primitives are boxed before the equals comparison.
		assertEquals(List.of(320, true, GenreEnum.HISTORY, "Road"),
				List.of(roadCopy.getPages(), roadCopy.getLent(), roadCopy.getGenre(), roadCopy.getTitle()));
		assertEquals(List.of("z", "a", "m"), List.copyOf(roadCopy.getKeywords()));
		assertEquals(List.of(GenreEnum.HISTORY), List.copyOf(roadCopy.getAlsoGenres()));
		// The book must point at the copy's first shelf, which is the Atlases copy, not at a shelf
		// of the source.
		assertEquals(copy.getShelves().get(0), roadCopy.getShelf());
	}

	/**
	 * Converts the whole package, and fails the test here if the conversion status is not OK.
	 */
	private static BinaryModelWrapper binary(LibraryPackageImpl pkg) {
		BinaryModelWrapper wrapper = new BinaryModelWrapper();
		assertTrue(new MDFDeltaModelBinaryTransformation().convert(pkg, wrapper).isOK());
		return wrapper;
	}

	/**
	 * A fresh transformation per call reverts the binary into target under the given environment
	 * and returns only the merge status.
	 */
	private static MergeStatus merge(BinaryModelWrapper binary, LibraryPackageImpl target, RevertEnvironment environment) {
		return new MDFDeltaModelBinaryTransformation().revert(binary, target, environment).getMergeStatus();
	}
}
