/*
 * Exercises the concurrency features of an outermost package through the example's generated
 * classes. One test covers nested operations and their count, runRepositoryLocked waiting for open
 * operations, nested runTransactional calls, and a second thread failing to get a lock. The
 * time-slice tests switch a package into that mode with enableTimeSliceMode(0), open write
 * sequences with execWithTimeSliceWrite and read sequences with execWithTimeSliceRead.
 * seenByNewReader opens its reader on another thread, so its view does not include the test
 * thread's open writer. The last tests replay a shadow list's change log and use a metamodel that
 * is generated and compiled at run time with time-slice support.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.jmi.reflect.RefObject;
import javax.tools.ToolProvider;

import org.example.library.Book;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almeRel.ModificationLoggingList;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;
import vellavex.mdf.exception.RepositoryLockedException;

/**
 * Operations, transactions, repository locks and time slices through the example's generated classes.
 */
class OperationsJobTest {

	/**
	 * Receives the generated sources and the compiled classes of the last test.
	 */
	@TempDir
	Path generated;

	@Test
	void operationsTransactionsAndRepositoryLock() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Book book = pkg.getBook().createBook();

		AtomicBoolean lockedRan = new AtomicBoolean();
		Thread locker;
		// Operations nest: each open one raises getOperationCount and each close lowers it, so the
		// inner block sees 2 and the outer block sees 1.
		try (MDFAutoCloseable outer = pkg.operation()) {
			try (MDFAutoCloseable inner = pkg.operation()) {
				book.setTitle("Road");
				assertEquals(2, pkg.getOperationCount());
			}
			assertEquals(1, pkg.getOperationCount());
			// a locked run waits until no operation is open any more
			locker = new Thread(() -> {
				try {
					pkg.runRepositoryLocked(() -> lockedRan.set(!pkg.hasOpenOperation()));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
			locker.start();
			// It waits only 300 ms; a thread that is still alive afterwards is blocked, because
			// the outer operation is still open.
			locker.join(300);
			assertTrue(locker.isAlive(), "the locked run waits for the open operation");
		}
		assertEquals(0, pkg.getOperationCount());
		// Closing the outer operation brings the count to 0 and lets the locked run proceed;
		// join(5000) bounds the wait so that a hang fails the test instead of stalling it.
		locker.join(5000);
		assertTrue(lockedRan.get());
		// runRepositoryLocked also hands back the Callable's result, here the title set inside the
		// operation.
		assertEquals("Road", pkg.runRepositoryLocked(() -> book.getTitle()));

		// The cast selects the Callable form of runTransactional.
		String result = pkg.runTransactional((Callable<String>) () -> {
			assertTrue(pkg.currentThreadBelongsToTransactionThread());
			book.setPages(12);
			// A nested call on the thread that already holds the transaction completes, and its
			// value passes out through the outer call.
			return pkg.runTransactional((Callable<String>) () -> "nested", null);
		}, null);
		assertEquals("nested", result);
		// Once the outer call returns, the thread no longer counts as a transaction thread, and
		// the write made inside it stays visible.
		assertFalse(pkg.currentThreadBelongsToTransactionThread());
		assertEquals(12, book.getPages());

		// another thread that cannot get the lock held in an operation gives up after one second
		pkg.runRepositoryLocked((Callable<Void>) () -> {
			try (MDFAutoCloseable op = pkg.operation()) {
				// runAsync moves the attempt to a pool thread that does not own the lock; get
				// rethrows a failed assertion from that thread and bounds the wait to five
				// seconds.
				CompletableFuture.runAsync(() -> assertThrows(RepositoryLockedException.class, pkg::operation))
						.get(5, TimeUnit.SECONDS);
			}
			return null;
		});
	}

	@Test
	void timeSliceWriteIsSeenByReadersOnlyAfterCommit() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		// Starts at sequence 0; the commit below moves the current sequence to 1.
		pkg.enableTimeSliceMode(0);

		// a reader that holds its sequence across the commit keeps seeing the old state
		CountDownLatch readerOpen = new CountDownLatch(1);
		CountDownLatch committed = new CountDownLatch(1);
		// The reader opens its read sequence before the writer starts, signals readerOpen, and
		// counts books only after the commit, so it reports what its own sequence saw.
		CompletableFuture<Integer> oldReader = CompletableFuture.supplyAsync(() -> {
			try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
				readerOpen.countDown();
				committed.await(5, TimeUnit.SECONDS);
				return pkg.getBook().refAllOfClass().size();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(readerOpen.await(5, TimeUnit.SECONDS));

		Book book;
		try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
			book = pkg.getBook().createBook();
			// Inside the writer's own sequence the new book is visible at once.
			assertEquals(List.of(book), List.copyOf(pkg.getBook().refAllOfClass()));
			// The reader runs on another thread, so the uncommitted book is not visible to it.
			assertEquals(0, seenByNewReader(pkg, () -> pkg.getBook().refAllOfClass().size()), "not committed yet");
			pkg.commitTimeSlice();
		}
		// This is released only after the write block has closed, so the old reader counts after
		// the commit is complete.
		committed.countDown();
		assertEquals(1, pkg.getCurrentTimeSliceModelSequenceNumber());
		// The reader that opened at sequence 0 still counts 0 books, while a reader opened now
		// counts 1.
		assertEquals(0, oldReader.get(5, TimeUnit.SECONDS));
		assertEquals(1, seenByNewReader(pkg, () -> pkg.getBook().refAllOfClass().size()));
	}

	@Test
	void aReadTransactionCannotCreate() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.enableTimeSliceMode(0);
		try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
			// Creating a book in a read sequence throws, and no book is left behind.
			assertThrows(MDFIllegalModelSequenceException.class, () -> pkg.getBook().createBook());
			assertTrue(pkg.getBook().refAllOfClass().isEmpty());
		}
	}

	@Test
	void anOwnerReservesTheCurrentSequence() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.enableTimeSliceMode(0);
		// With -1 the owner is given the current sequence, which right after enabling is 0.
		assertTrue(pkg.reserveExistingModelSequence(-1, "owner"));
		assertEquals(0, pkg.getTimeSliceForReservationOwnerId("owner"));
	}

	@Test
	void aVolatileValueChangedInATimeSliceStaysOneEntry() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.enableTimeSliceMode(0);
		// A volatile map keyed by model object, fetched from the package by its name.
		MDFVolatileMap lentTo = pkg.getVolatileAttributeMap("lentTo");
		MDFObject book;
		try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
			book = (MDFObject) pkg.getBook().createBook();
			lentTo.put(book, "Ann");
			pkg.commitTimeSlice();
		}
		try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
			// put returns the value committed in the earlier sequence; the change made in a new
			// sequence replaces that entry instead of adding a second key, so the size stays 1.
			assertEquals("Ann", lentTo.put(book, "Bob"));
			assertEquals(1, lentTo.size());
			assertEquals(List.of(book), List.copyOf(lentTo.keySet()));
		}
	}

	@Test
	void aShadowListInsertsAtTheGivenIndexAndItsReplayedLogGivesTheSameList() {
		// The shadow is built from a clone of original and from original itself; insertions at
		// indices 0 and 1 must land there, giving x, y, a, b.
		MDFUnmanagedArrayList<String> original = new MDFUnmanagedArrayList<>(List.of("a", "b"));
		ModificationLoggingList<String> shadow = new ModificationLoggingList<>(original.clone(), original);
		shadow.addAll(0, List.of("x"));
		shadow.add(1, "y");
		assertEquals(List.of("x", "y", "a", "b"), List.copyOf(shadow));
		// Replaying the logged changes on a fresh clone of original has to give the same list as
		// the shadow.
		MDFUnmanagedArrayList<String> replayed = original.clone();
		shadow.applyModifications(replayed);
		assertEquals(List.copyOf(shadow), replayed);
	}

	@Test
	void aMetamodelGeneratedWithTimesliceSupportKeepsUncommittedWritesFromReaders() throws Exception {
		// the example with time slices, in org.example.ts so it does not clash with the example itself
		Path config = generated.resolve("library.properties");
		// Only values that start with "org.example" are rewritten, so for example
		// "x=org.example.library" becomes "x=org.example.ts.library".
		Files.writeString(config,
				Files.readString(Path.of("examples/library.properties")).replace("=org.example", "=org.example.ts"));
		Map<String, String> parameters = new HashMap<>();
		parameters.put("build.dir", generated.resolve("build").toString());
		parameters.put("gen.metamodel.file", "examples/library.xmi");
		parameters.put("gen.config.file", config.toString());
		parameters.put("gen.mof.version", "1.4");
		parameters.put("timesliceSupport", "true");
		// doJMILib generates sources under build.dir from the XMI metamodel; everything under
		// build/src is then compiled.
		GenMM.doJMILib(parameters);
		Path classes = Files.createDirectory(generated.resolve("classes"));
		// -proc:none skips annotation processing, and the test's own class path lets the generated
		// code see the runtime classes.
		List<String> javac = new ArrayList<>(List.of("-proc:none", "-nowarn", "-d", classes.toString(), "-cp",
				System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(generated.resolve("build/src"))) {
			files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
		}
		// run returns 0 on success; the three nulls mean System.in, System.out and System.err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

		// The test's class loader is the parent, so the generated class shares
		// MDFOutermostPackageImpl with the test and the cast succeeds.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader())) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader
					.loadClass("org.example.ts.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			pkg.enableTimeSliceMode(0);
			RefObject book;
			try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
				// Access goes through refGetClass and refSetValue, since the generated types are
				// not on the test's compile class path.
				book = pkg.refGetClass("Book").refCreateInstance(List.of());
				book.refSetValue("title", "Old");
				pkg.commitTimeSlice();
			}
			try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
				book.refSetValue("title", "New");
				assertEquals("New", book.refGetValue("title"));
				assertEquals("Old", seenByNewReader(pkg, () -> book.refGetValue("title")), "not committed yet");
			}
			// After the write sequence closes without commitTimeSlice, a new reader still sees the
			// committed "Old".
			assertEquals("Old", seenByNewReader(pkg, () -> book.refGetValue("title")), "closed without commit");
		}
	}

	/**
	 * Runs the read inside its own read sequence on a pool thread and waits at most five seconds,
	 * so the caller's open write sequence does not apply to it.
	 */
	private static <T> T seenByNewReader(MDFOutermostPackageImpl pkg, Supplier<T> read) throws Exception {
		return CompletableFuture.supplyAsync(() -> {
			try (MDFTimeSliceAutoCloseable reader = pkg.execWithTimeSliceRead()) {
				return read.get();
			}
		}).get(5, TimeUnit.SECONDS);
	}
}
