package com.elredor.generalStore.model.transfer;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 *
 * Post copy/move actions interface from the framework moved into the namespace of general.
 *
 *
 */
public interface IGCopyMovePostActions {

	/**
	 * Action to run after a copy.
	 * @param oldCopies
	 * @param oldUUIDsToNewUUIDList
	 * @param newUUIDsToOldUUIDList
	 * @param target
	 * @param originIsFSImport
	 */
	void postCopyAction(List<MDFObject> oldCopies, Map<String, String> oldUUIDsToNewUUIDList, Map<String, String> newUUIDsToOldUUIDList, Object target,
			boolean originIsFSImport);

	/**
	 * Unlike postCopyAction this reports a result; the two lists hold the original elements and
	 * their copies.
	 */
	boolean postMoveAction(final List<? extends RefObject> oldOrigins, final List<RefObject> newCopies, boolean originIsFSImport);

	/**
	 * Runs after a file copy or move, given the newly created copies.
	 */
	void postFileCopyMoveAction(List<? extends RefObject> newCopies);
}
