/*
 * Adds reading and setting of the selected file names to a transfer.
 */
package com.elredor.generalStore.model.transfer;

public interface GFileTransfer extends GTransfer {

	String[] getSelectedFileNames();
	void setSelectedFileNames(final String[] names);
}
