/*
 * Exercises the delta model on the library metamodel read from examples/library.xmi. The first two
 * tests build a source package and copy it into a target package through a binary conversion and
 * revert. They then record changes on the source with a registered listener, convert only those
 * changes to binary and merge them into the target. Another test records a change while the
 * calling thread holds the delta model lock. The last one snapshots a shelf in binary form, edits
 * it and replaces it from the snapshot inside the started runtime. Objects get fresh UUIDs, which
 * is how the assertions find their counterparts in the target.
 */
package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IStatus;
import org.example.library.Book;
import org.example.library.GenreEnum;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.RuntimeInEquinox;
import vellavex.mdf.bridge.MDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;
import vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.status.IResultStatus;

/**
 * The delta model on the example metamodel: a listener records the changes made to one package,
 * the binary transformation writes them and merges them into another package holding the same
 * model, which then holds the changes; the replace transformation (in the started runtime bundle)
 * puts an object back to an earlier state kept in binary form.
 */
class DeltaModelJobTest {

	@Test
	void recordedChangesAreMergedIntoAnotherPackage() throws Exception {
		MOFModelPackageImpl metaModel = metaModel();
		// Source and target both use the same parsed metamodel instance.
		LibraryPackageImpl source = library(metaModel);
		Library lib = source.getLibrary().createLibrary();
		lib.setTitle("City");
		lib.setUUID(UUIDFactory.createUUID());
		Shelf novels = source.getShelf().createShelf();
		novels.setTitle("Novels");
		novels.setUUID(UUIDFactory.createUUID());
		lib.getShelves().add(novels);
		Book road = book(source, novels, "Road");
		road.getKeywords().addAll(List.of("stars", "planets"));
		Book hands = book(source, novels, "Hands");

		// The target starts as a full binary copy, so before recording both packages hold the same
		// objects under the same UUIDs.
		LibraryPackageImpl target = copy(source, metaModel);
		assertEquals("Road", ((Book) target.getUUID2MDFObject().get(road.getUUID())).getTitle());

		MDFDeltamodel delta = new MDFDeltamodel();
		// Only changes made between registerDelta and deregisterDelta under the key "job" go into
		// delta.
		source.registerDelta("job", new MDFDeltamodelListener(delta), false);
		// The recorded changes cover an attribute, an appended keyword, an enum list, a newly
		// created book and a deletion.
		road.setPages(320);
		road.getKeywords().add("moons");
		road.getAlsoGenres().addAll(List.of(GenreEnum.HISTORY, GenreEnum.FICTION));
		Book worlds = book(source, novels, "Worlds");
		// The UUID is read before refDelete so the deleted book can still be looked up afterwards.
		String handsUUID = hands.getUUID();
		hands.refDelete();
		source.deregisterDelta("job", false);
		// The changed, created and removed objects each land in their own collection of the delta.
		assertTrue(delta.getUUIDsOfChangedObjects().contains(road.getUUID()), delta.getUUIDsOfChangedObjects().toString());
		assertTrue(delta.getUUIDsOfCreatedObjects().contains(worlds.getUUID()), delta.getUUIDsOfCreatedObjects().toString());
		assertTrue(delta.uuidToRemovedObjectDataContainsKey(handsUUID), delta.getUUIDToRemovedObjectData().toString());

		BinaryModelWrapper changes = new BinaryModelWrapper();
		// convert writes only the recorded changes of the source into changes, and revert then
		// merges them into target with the default environment.
		IStatus converted = new MDFDeltaModelBinaryTransformation().convert(delta, source, changes);
		assertTrue(converted.isOK(), converted.toString());
		DeltaModelMergeResult<MDFDeltamodel> merged = new MDFDeltaModelBinaryTransformation().revert(changes, target,
				MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment());
		assertEquals(DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS, merged.getMergeStatus());

		assertEquals(320, ((Book) target.getUUID2MDFObject().get(road.getUUID())).getPages());
		// The keyword list keeps its order: the two original entries followed by the appended one.
		assertEquals(List.of("stars", "planets", "moons"), List.copyOf(((Book) target.getUUID2MDFObject().get(road.getUUID())).getKeywords()));
		assertEquals(List.of(GenreEnum.HISTORY, GenreEnum.FICTION), List.copyOf(((Book) target.getUUID2MDFObject().get(road.getUUID())).getAlsoGenres()));
		assertNull(target.getUUID2MDFObject().get(handsUUID));
		Book worldsInTarget = (Book) target.getUUID2MDFObject().get(worlds.getUUID());
		assertEquals("Worlds", worldsInTarget.getTitle());
		MDFObject novelsInTarget = target.getUUID2MDFObject().get(novels.getUUID());
		assertEquals(novelsInTarget, worldsInTarget.getShelf());
		// Road and Worlds remain on Novels in the target and Hands is gone, which gives 2 books.
		assertEquals(2, ((Shelf) novelsInTarget).getBooks().size());
	}

	@Test
	void aBookMovedToAnotherShelfIsMergedThroughTheBridge() throws Exception {
		MOFModelPackageImpl metaModel = metaModel();
		LibraryPackageImpl source = library(metaModel);
		Library lib = source.getLibrary().createLibrary();
		lib.setUUID(UUIDFactory.createUUID());
		Shelf fiction = shelf(source, lib, "Fiction");
		Shelf science = shelf(source, lib, "Science");
		Book dune = book(source, fiction, "Dune");
		LibraryPackageImpl target = copy(source, metaModel);

		MDFDeltamodel delta = new MDFDeltamodel();
		source.registerDelta("move", new MDFDeltamodelListener(delta), false);
		// Adding dune to science moves it; the assertions below show that the fiction shelf no
		// longer holds it.
		science.getBooks().add(dune);
		source.deregisterDelta("move", false);
		BinaryModelWrapper changes = new BinaryModelWrapper();
		assertTrue(new MDFDeltaModelBinaryTransformation().convert(delta, source, changes).isOK());
		assertEquals(DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation()
				.revert(changes, target, MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment())
				.getMergeStatus());

		Book duneInTarget = (Book) target.getUUID2MDFObject().get(dune.getUUID());
		Shelf scienceInTarget = (Shelf) target.getUUID2MDFObject().get(science.getUUID());
		assertEquals(scienceInTarget, duneInTarget.getShelf());
		assertEquals(List.of(duneInTarget), List.copyOf(scienceInTarget.getBooks()));
		assertTrue(((Shelf) target.getUUID2MDFObject().get(fiction.getUUID())).getBooks().isEmpty());
	}

	@Test
	void theThreadHoldingTheLockRecordsAChange() {
		MDFDeltamodel delta = new MDFDeltamodel();
		String uuid = UUIDFactory.createUUID();
		// assertTimeoutPreemptively runs the block in another thread and fails after 10 seconds,
		// so a blocked lock fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> delta.runWithLockedDeltaModel(() -> {
			// Called while the same thread holds the lock.
			delta.addToChangedObjectsCollection(uuid);
			return null;
		}));
		// Checked after the lock has been released.
		assertTrue(delta.uuidsOfChangedObjectsContainsKey(uuid));
	}

	@Test
	void replaceRevertsAnObjectToAnEarlierState(@TempDir Path storage) throws Exception {
		// The replace transformation runs inside the started runtime bundle, so the framework
		// stays up for the whole test.
		try (RuntimeInEquinox runtime = new RuntimeInEquinox(storage)) {
			LibraryPackageImpl model = library(metaModel());
			Library lib = model.getLibrary().createLibrary();
			lib.setTitle("City");
			lib.setUUID(UUIDFactory.createUUID());
			Shelf novels = model.getShelf().createShelf();
			novels.setTitle("Novels");
			novels.setUUID(UUIDFactory.createUUID());
			lib.getShelves().add(novels);
			Book road = book(model, novels, "Road");
			road.setPages(100);
			BinaryModelWrapper earlier = new BinaryModelWrapper();
			// Snapshots the shelf while its title is Novels; the revert also restores the book's
			// 100 pages, so the snapshot covers the contained book.
			assertTrue(new MDFDeltaModelBinaryTransformation().convert(novels, earlier).isOK());

			novels.setTitle("Fiction");
			road.setPages(320);
			// RevertInfo wraps the snapshot, and reverting onto the same novels object restores
			// its title and its book's page count in place.
			IResultStatus<Object> reverted = new MDFDeltaModelReplaceTransformation(model).revert(RevertInfo.build(earlier), novels);

			assertTrue(reverted.isOK(), reverted.toString());
			assertEquals("Novels", novels.getTitle());
			assertEquals(100, road.getPages());
		}
	}

	/**
	 * Reads the metamodel from examples/library.xmi, relative to the process working directory,
	 * with the XMI 1.1 reader.
	 */
	static MOFModelPackageImpl metaModel() throws Exception {
		MOFModelPackageImpl metaModel = new MOFModelPackageImpl();
		try (InputStream in = new FileInputStream("examples/library.xmi")) {
			metaModel.getXMIReader("1.1").read(in, (RefPackage) metaModel.getMetaObject_2(ModelPackage.class));
		}
		return metaModel;
	}

	/**
	 * Sets the shared metamodel, creates a model bridge for the package and configures it with the
	 * package's own name and version, the fixed METADATA and no scope definition mode.
	 */
	static LibraryPackageImpl library(MOFModelPackageImpl metaModel) {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.setMetaModel(metaModel);
		new MDFModelBridge(pkg);
		pkg.configure(new IMDFBridgeConfiguration() {
			@Override
			public IMetamodelIdentifier getMetamodelIdentifier() {
				return new MetamodelIdentifier(pkg.mdfGetModelName(), pkg.mdfGetModelVersion());
			}

			@Override
			public IMetamodelMetadata getMetamodelMetadata() {
				return METADATA;
			}

			@Override
			public boolean hasScopeDefinitionMode() {
				return false;
			}
		});
		return pkg;
	}

	/** The metadata of the example metamodel, which has no access rights. */
	private static final IMDFMetamodelMetadata METADATA = new IMDFMetamodelMetadata() {
		@Override
		public boolean supportsAuthority() {
			return false;
		}

		@Override
		public IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage outermostPackage) {
			return null;
		}

		@Override
		public IMDFObjectCreator getMDFObjectCreator() {
			return null;
		}

		@Override
		public Collection<String> getMandatoryMetaClasses() {
			// No meta class is mandatory for the example metamodel.
			return Collections.emptyList();
		}

		@Override
		public Class<? extends RefClass> getDomainMetaClassesClass() {
			return null;
		}

		@Override
		public DomainMetaClassType getDomainMetaClassType(String metaClassName, IMetamodelIdentifier identifier) {
			// Every meta class counts as NONFUNCTIONAL, whatever name or identifier is passed.
			return DomainMetaClassType.NONFUNCTIONAL;
		}
	};

	/** Another package that gets the same model from the whole source package in binary form. */
	private static LibraryPackageImpl copy(LibraryPackageImpl source, MOFModelPackageImpl metaModel) {
		// Converts the whole source package, not a delta, and merges it into a fresh package. Both
		// steps are asserted, so a broken copy fails here and not in a later check.
		LibraryPackageImpl target = library(metaModel);
		BinaryModelWrapper base = new BinaryModelWrapper();
		assertTrue(new MDFDeltaModelBinaryTransformation().convert(source, base).isOK());
		assertEquals(DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation()
				.revert(base, target, MDFDeltaModelBinaryTransformation.RevertEnvironment.createDefaultRevertEnvironment())
				.getMergeStatus());
		return target;
	}

	/**
	 * Creates a titled shelf with a fresh UUID and adds it to the library's shelves.
	 */
	static Shelf shelf(LibraryPackageImpl pkg, Library lib, String title) {
		Shelf shelf = pkg.getShelf().createShelf();
		shelf.setTitle(title);
		shelf.setUUID(UUIDFactory.createUUID());
		lib.getShelves().add(shelf);
		return shelf;
	}

	/**
	 * Creates a titled book with a fresh UUID and puts it on the given shelf, so helper-made books
	 * are never on no shelf.
	 */
	static Book book(LibraryPackageImpl pkg, Shelf shelf, String title) {
		Book book = pkg.getBook().createBook();
		book.setTitle(title);
		book.setUUID(UUIDFactory.createUUID());
		shelf.getBooks().add(book);
		return book;
	}
}
