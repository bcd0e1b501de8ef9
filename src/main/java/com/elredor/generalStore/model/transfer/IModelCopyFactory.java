package com.elredor.generalStore.model.transfer;

import vellavex.utilities.status.IResultStatus;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Overloads build copy transfers from the same elements and differ in options: content copy,
 * authority check, file-system import, name handler, post actions and progress monitor.
 */
public interface IModelCopyFactory {

	/**
	 * Create a simple deep copy of collection of elements.It also copy important Information of the elements that no model inconsistencies
	 * arise like consecutive numbers or names that must be unique.
	 *
	 * @param copyElements
	 * @param isCopyContent
	 *            Should the content of the elements the collection of elements consists of be copied?
	 * @return First entry is the copied root object.
	 */
	GModelTransfer createSimpleModelCopy(final Collection<?> copyElements, final boolean isCopyContent, final boolean isCopyContentNOTAuthCheck);
	/**
	 * Same as the three-argument form, with isFsImport marking the source as the file system.
	 */
	GModelTransfer createSimpleModelCopy(final Collection<?> copyElements, final boolean isCopyContent, final boolean isCopyContentNOTAuthCheck,
			final boolean isFsImport);

	/**
	 * Post actions run after the copy; the monitor reports progress for long copies.
	 */
	GModelTransfer createSimpleModelCopy(final Collection<?> copyElements, final boolean isCopyContent, final IGCopyMovePostActions[] postActions,
			IProgressMonitor progressMonitor);

	/**
	 * Create a simple deep copy of collection of elements. It uses the "transaction scenario" to set important Informations to the elements.
	 * These informations describes the model relation to another elements so that no model inconsistencies arise.
	 *
	 * @param copyElements
	 * @param isCopyContent
	 *            Should the content of the elements the collection of elements consists of be copied?
	 * @param nameHandler
	 * @return First entry is the copied root object.
	 */
	GModelTransfer createSimpleModelCopy(Collection<?> copyElements, boolean isCopyContent, ICopyGenerateNameHandler nameHandler,
			IGCopyMovePostActions[] postactions, IProgressMonitor pm);

	/**
	 * Unlike the other factory methods, this one returns a result status instead of a bare
	 * transfer, so callers can tell failure from success; createNewUUID decides whether copies get
	 * new UUIDs.
	 */
	IResultStatus<GModelTransfer> createTransfer(final Collection<? extends RefObject> copyElements,
			final IGModelTransferConstrains constrains, final IGCopyMovePostActions[] postactions, final boolean createNewUUID,
			ICopyGenerateNameHandler nameHandler);

	/**
	 * Create a simple deep copy of collection of elements.It also copy important Information of the elements that no model inconsistencies
	 * arise like consecutive numbers or names that must be unique.
	 *
	 * @param copyElements
	 * @param isCopyContent
	 *            Should the content of the elements the collection of elements consists of be copied?
	 * @return First entry is the copied root object.
	 */
	GModelTransfer createSimpleModelCopy(final Collection<?> copyElements, final boolean isCopyContent);

	/**
	 * Create a simple deep copy of collection of elements.It also copy important Information of the elements that no model inconsistencies
	 * arise like consecutive numbers or names that must be unique.
	 *
	 * @param copyElements
	 * @param isCopyContent
	 *            Should the content of the elements the collection of elements consists of be copied?
	 * @return First entry is the copied root object.
	 */
	GModelTransfer createSimpleModelCopy(final Collection<?> copyElements, final boolean isCopyContent, final IGCopyMovePostActions[] postActions,
			IProgressMonitor progressMonitor, boolean isFSImport);

	/**
	 * Create a simple deep copy of collection of elements.It also copy important Information of the elements that no model inconsistencies
	 * arise like consecutive numbers or names that must be unique.
	 *
	 * @param copyElements
	 * @param isCopyContent
	 *            Should the content of the elements the collection of elements consists of be copied?
	 * @return First entry is the copied root object.
	 */
	GModelTransfer createSimpleModelCopyAuth(final Collection<?> copyElements, final boolean isCopyContent, final boolean isCopyContentNOTAuthCheck);

}
