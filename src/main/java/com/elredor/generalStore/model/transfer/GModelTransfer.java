package com.elredor.generalStore.model.transfer;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 *
 * Transfer interface from the framework moved into the namespace of general.
 * This intervace could be extended with extra methods for the model specific modifications for the transfer.
 *
 */
public interface GModelTransfer extends GTransfer {

	/**
	 * The given constraints decide what may be moved, copied, deleted or pasted during this
	 * transfer.
	 */
	void setConfig(final IGModelTransferConstrains configureModelTransferConstrains);

	/** not only used for post actions, but also sets optimization of the target on true and saving both times on false ...
	 */
	void setPostActions(IGCopyMovePostActions[] cmPostActions);

	/**
	 * Marks the data as coming from the file system, not from a model in memory.
	 */
	void setIsImport(boolean isImportDataFromFileSystem);

	/**
	 * UUIDs of every element taking part in the transfer, as strings.
	 */
	List<String> getUUIDsOfElementsInTransfer();

	/**
	 * False is implicitly set when not isFileMode.
	 * @param isFSImport
	 */
	void setIsFileMode(boolean isFSImport);

	/**
	 * Allows importing only part of the selection.
	 */
	void setImportPartly(boolean isImportPartly);

	/**
	 * When set, copied elements get fresh UUIDs; getUuidReplacementMapNewToOld then maps each new
	 * UUID back to its source.
	 */
	void setIsCreateNewUUID(boolean isImportWithNewUUID);

	/**
	 * Get the initially created OutermostPackage, which contains all the copied objects (and added referenced ones)
	 * Attention: The OutermostPackage after the successful return of the paste operation contains only clones!
	 *
	 * Caller need to cast that to ModelItemPackage of wihcih MDFOutermostPackage is a subclass
	 */
	MDFOutermostPackage getOrigOutermostPackage();

	/**
  	 * Map NEW->OLD
  	 */
	Map<String, String> getUuidReplacementMapNewToOld();

}
