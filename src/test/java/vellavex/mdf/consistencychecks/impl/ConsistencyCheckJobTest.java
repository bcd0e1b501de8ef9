/*
 * Builds a ConsistencyCheckService by hand, binding four checks as a component runtime would, and
 * runs it over a model with one library, one shelf and one book created in the constructor. The
 * structured sync check gets a dynamic proxy as its checker, which counts books on no shelf and
 * answers OK or an error naming that count. One test checks the sound model, then adds a loose
 * book and expects exactly one failing child, and then excludes the STRUCTURE type. The other test
 * binds the structured check alone to show that excluding it gives an OK result.
 */
package vellavex.mdf.consistencychecks.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.example.library.Book;
import org.example.library.Library;
import org.example.library.Shelf;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.utilities.status.ResultStatus;

/**
 * ConsistencyCheckService with the checks of OSGI-INF bound as the DS runtime binds them, on the
 * example library model; the structured sync check runs a bound checker that wants every book on
 * a shelf.
 */
class ConsistencyCheckJobTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own model, service and
	 * checker binding.
	 */
	private final LibraryPackageImpl model = new LibraryPackageImpl();

	private final ConsistencyCheckService service = new ConsistencyCheckService();

	private final CheckStructuredSync structuredSync = new CheckStructuredSync();

	ConsistencyCheckJobTest() {
		// The proxy answers only checkOutermostPackageWitResult; any other method call throws, so
		// the test fails if the check calls another checker method.
		structuredSync.bindCoreCheckers((IMDFStructuredSyncChecker) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMDFStructuredSyncChecker.class }, (proxy, method, args) -> {
					if (!method.getName().equals("checkOutermostPackageWitResult")) {
						throw new UnsupportedOperationException(method.getName());
					}
					// Counts every Book of the model that has no shelf: zero gives OK, and one
					// loose book gives the error text "1 book(s) on no shelf".
					long loose = model.getBook().refAllOfClass().stream().filter(b -> ((Book) b).getShelf() == null).count();
					return loose == 0 ? ResultStatus.createOK() : ResultStatus.createError(loose + " book(s) on no shelf");
				}));
		service.bindIModelConsistencyCheck(new CheckDependentArtifactUUID());
		service.bindIModelConsistencyCheck(new CheckReuseUnits());
		service.bindIModelConsistencyCheck(new CheckReuses());
		service.bindIModelConsistencyCheck(structuredSync);

		Library library = model.getLibrary().createLibrary();
		((MDFObject) library).setUUID("library-1");
		Shelf shelf = model.getShelf().createShelf();
		library.getShelves().add(shelf);
		Book book = model.getBook().createBook();
		shelf.getBooks().add(book);
	}

	@Test
	void soundModelPassesAllChecksAndAFaultIsReportedByTheStructuredSyncCheck() {
		IStatus sound = service.checkConsistency(model);
		assertTrue(sound.isOK(), sound.toString());
		// Each bound check contributes one child status: four bound checks, four children.
		assertEquals(4, sound.getChildren().length);

		((MDFObject) model.getBook().createBook()).setUUID("loose-book");
		// The book just created has no shelf, so the proxy reports a count of 1.
		IStatus faulty = service.checkConsistency(model);
		assertEquals(IStatus.ERROR, faulty.getSeverity(), faulty.toString());
		IStatus[] errors = Arrays.stream(faulty.getChildren()).filter(s -> !s.isOK()).toArray(IStatus[]::new);
		assertEquals(1, errors.length, faulty.toString());
		ConsistencyCheckStatus error = (ConsistencyCheckStatus) errors[0];
		assertTrue(error.getDescription().endsWith("1 book(s) on no shelf"), error.getDescription());
		// The affected artifact may be the library or the loose book, so either UUID is accepted.
		assertTrue(Set.of("library-1", "loose-book").contains(error.getUuidOfAffectedArtifact()), error.getUuidOfAffectedArtifact());
		// the check switches the structured sync on only while it runs
		assertEquals(null, System.getProperty(IMDFStructuredSyncChecker.DISABLE_ALL_STRUCTURE_CHECK));

		// The set lists the types to leave out: with STRUCTURE excluded, the other three checks
		// give three children and the loose book goes unreported.
		IStatus withoutStructure = service.checkConsistency(model, EnumSet.of(ConsistencyCheckTypeEnum.STRUCTURE));
		assertTrue(withoutStructure.isOK(), withoutStructure.toString());
		assertEquals(3, withoutStructure.getChildren().length);
	}

	@Test
	void anExcludedCheckDoesNotRunWhenItIsTheOnlyOne() {
		ConsistencyCheckService structureOnly = new ConsistencyCheckService();
		structureOnly.bindIModelConsistencyCheck(structuredSync);
		// The extra book has no shelf, so the structure check fails whenever it runs.
		model.getBook().createBook();

		assertEquals(IStatus.ERROR, structureOnly.checkConsistency(model).getSeverity());
		// With its only bound check excluded, the service reports OK although the model is faulty.
		IStatus excluded = structureOnly.checkConsistency(model, EnumSet.of(ConsistencyCheckTypeEnum.STRUCTURE));
		assertTrue(excluded.isOK(), excluded.toString());
	}
}
