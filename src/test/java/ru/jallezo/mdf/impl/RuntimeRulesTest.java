/*
 * Tests runtime rules on objects from the generated library example: which status-flag bit each
 * setter sets, which flags an undo restores, how changes made outside an undo execution are
 * marked, and that the XMI reader fails on an idref without a target. The undo tests attach an
 * MDFCheckPointUndoManager to the outermost package, take a checkpoint, make changes through
 * execute and roll back with undoTo.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.example.library.Book;
import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFCheckPoint;
import ru.jallezo.mdf.ext.undo.MDFCheckPointUndoManager;
import ru.jallezo.mdf.impl.xmi.IncompleteXMIException;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;

/**
 * Rules of the MDF runtime the jobs rest on: the status flag bits, the undo of flags and the
 * out-of-timeline mark of changes, and the XMI reader's unresolved references.
 */
class RuntimeRulesTest {

	@Test
	void eachStatusFlagSetterSetsTheBitTheDeltaModelReads() {
		MDFBaseObjectImpl book = (MDFBaseObjectImpl) new LibraryPackageImpl().getBook().createBook();
		// initial keeps whatever flags a new object starts with, so each expectation ORs bits onto
		// it rather than assuming zero.
		int initial = book.getObjectStatusFlags();
		// bits as MDFDeltaModelBinaryTransformation reads them from a binary delta
		book.setLockStatus(true);
		assertEquals(initial | 1, book.getObjectStatusFlags());
		book.setSharedLockStatus(true);
		// For example, the lock bit 1 plus the shared-lock bit 131072 gives initial | 131073.
		assertEquals(initial | 1 | 131072, book.getObjectStatusFlags());
		book.setRecreatedLocallyStatus(true);
		book.setDBCheckoutStatus(true);
		// Recreated locally is bit 8192 and database checkout is bit 1024.
		assertEquals(initial | 1 | 131072 | 8192 | 1024, book.getObjectStatusFlags());
		book.setCheckoutStatus(false);
		book.setNewestRevisionStatus(false);
		// Checkout is bit 32 and newest revision is bit 64, so setting both false clears 96 from
		// the flags.
		assertEquals((initial | 1 | 131072 | 8192 | 1024) & ~(32 | 64), book.getObjectStatusFlags());
		assertTrue(book.isLocked() && book.isSharedLocked() && book.isRecreatedLocally() && book.isCheckedoutInDatabase());
		assertFalse(book.isCheckedout() || book.isNewestRevision());
	}

	@Test
	void undoRestoresOnlyTheFlagsConsideredForUndo() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		MDFBaseObjectImpl book = (MDFBaseObjectImpl) model.getBook().createBook();
		MDFCheckPoint before = undo.createCheckPoint();
		undo.execute(() -> {
			book.setChanged(true);
			book.setLockStatus(true);
		});
		undo.undoTo(before);
		// Bit 2 is the changed flag, and undo clears it again.
		assertEquals(0, book.getObjectStatusFlags() & 2, "the changed flag is considered for undo by default");
		assertTrue(book.isLocked(), "the lock flag is not");

		// Registering bit 1, the lock flag, brings it under undo: the book is unlocked inside
		// execute, and undoTo locks it again.
		model.addObjectStatusFlagConsideredForUndo(1);
		MDFCheckPoint unlocked = undo.createCheckPoint();
		undo.execute(() -> book.setLockStatus(false));
		undo.undoTo(unlocked);
		assertTrue(book.isLocked());
	}

	@Test
	void changesOutsideAnExecutionAreMarkedOutOfTimeline() throws Exception {
		LibraryPackageImpl model = new LibraryPackageImpl();
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		model.addUndoManager(undo);
		Book book = model.getBook().createBook();
		List<Boolean> outOfTimeline = new ArrayList<>();
		// The visitor records only the out-of-timeline mark of each attribute change and ignores
		// every other event.
		model.registerDelta("rules", new ModelChangeVisitor<Object>() {
			@Override
			public void registered(MDFOutermostPackage outermostPackage) {
			}

			@Override
			public void deregistered(MDFOutermostPackage outermostPackage) {
			}

			@Override
			public boolean notifyForIntermediateEvents() {
				return true;
			}

			@Override
			public void handleCreate(Object source, MDFCreateChange<Object> change) {
			}

			@Override
			public void handleDelete(Object source, MDFDeleteChange<Object> change) {
			}

			@Override
			public void handleAttributeChange(Object source, MDFAttributeChange<Object> change) {
				outOfTimeline.add(change._causedByOutOfTimelineChange);
			}

			@Override
			public void handleRelationChange(Object source, MDFRelationChange<Object> change) {
			}
		}, false);

		book.setPages(1);
		MDFCheckPoint before = undo.createCheckPoint();
		undo.execute(() -> book.setPages(2));
		undo.undoTo(before);
		// There are three attribute changes: setPages(1) outside any execution is marked true,
		// while setPages(2) inside execute and its undo are both false.
		assertEquals(List.of(true, false, false), outOfTimeline);
	}

	@Test
	void anXmiIdrefThatNamesNoElementFailsTheRead() {
		// The book's authors value names nobody, an id that no element in the document has.
		String xmi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XMI xmi.version=\"1.1\"><XMI.content>"
				+ "<Author xmi.id=\"au1\" name=\"Ann\" written=\"b1\"/>"
				+ "<Library xmi.id=\"lib1\" title=\"City\"><Library.shelves><Shelf xmi.id=\"sh1\" number=\"1\" title=\"Novels\">"
				+ "<Shelf.books><Book xmi.id=\"b1\" title=\"Road\" pages=\"1\" lent=\"false\" genre=\"fiction\" authors=\"nobody\"/></Shelf.books>"
				+ "</Shelf></Library.shelves></Library></XMI.content></XMI>";
		MDFOutermostPackage op = new LibraryPackageImpl();
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> op.getXMIReader("1.1").read(op, new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8))));
		// Walks the cause chain because the reader may wrap the IncompleteXMIException. cause ends
		// as null when none is found, which fails the assertion.
		Throwable cause = e;
		while (cause != null && !(cause instanceof IncompleteXMIException)) {
			cause = cause.getCause();
		}
		assertInstanceOf(IncompleteXMIException.class, cause, e.toString());
	}
}
