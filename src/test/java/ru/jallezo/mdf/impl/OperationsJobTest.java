package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.example.library.Book;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;

/**
 * Operations, transactions, repository locks and time slices through the example's generated classes.
 */
class OperationsJobTest {

	@Test
	void operationsTransactionsAndRepositoryLock() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		Book book = pkg.getBook().createBook();

		AtomicBoolean lockedRan = new AtomicBoolean();
		Thread locker;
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
			locker.join(300);
			assertTrue(locker.isAlive(), "the locked run waits for the open operation");
		}
		assertEquals(0, pkg.getOperationCount());
		locker.join(5000);
		assertTrue(lockedRan.get());
		assertEquals("Road", pkg.runRepositoryLocked(() -> book.getTitle()));

		String result = pkg.runTransactional((Callable<String>) () -> {
			assertTrue(pkg.currentThreadBelongsToTransactionThread());
			book.setPages(12);
			return pkg.runTransactional((Callable<String>) () -> "nested", null);
		}, null);
		assertEquals("nested", result);
		assertFalse(pkg.currentThreadBelongsToTransactionThread());
		assertEquals(12, book.getPages());
	}

	@Test
	void timeSliceWriteIsSeenByReadersOnlyAfterCommit() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.enableTimeSliceMode(0);

		// a reader that holds its sequence across the commit keeps seeing the old state
		CountDownLatch readerOpen = new CountDownLatch(1);
		CountDownLatch committed = new CountDownLatch(1);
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
			assertEquals(List.of(book), List.copyOf(pkg.getBook().refAllOfClass()));
			assertEquals(0, booksSeenByNewReader(pkg), "not committed yet");
			pkg.commitTimeSlice();
		}
		committed.countDown();
		assertEquals(1, pkg.getCurrentTimeSliceModelSequenceNumber());
		assertEquals(0, oldReader.get(5, TimeUnit.SECONDS));
		assertEquals(1, booksSeenByNewReader(pkg));
	}

	@Test
	void aReadTransactionCannotCreate() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.enableTimeSliceMode(0);
		try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
			assertThrows(MDFIllegalModelSequenceException.class, () -> pkg.getBook().createBook());
			assertTrue(pkg.getBook().refAllOfClass().isEmpty());
		}
	}

	private static int booksSeenByNewReader(LibraryPackageImpl pkg) throws Exception {
		return CompletableFuture.supplyAsync(() -> {
			try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
				return pkg.getBook().refAllOfClass().size();
			}
		}).get(5, TimeUnit.SECONDS);
	}
}
