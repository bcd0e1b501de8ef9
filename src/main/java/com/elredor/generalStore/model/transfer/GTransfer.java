package com.elredor.generalStore.model.transfer;

import vellavex.mdf.exception.GIllegalCopyTransferException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 *
 * Transfer interface from the framework moved into the namespace of general. This intervace could be extended with extra methods for
 * the model specific modifications for the transfer.
 * 
 */
public interface GTransfer {

	/**
	 * Tells whether the held selection may be pasted into the given target, without changing
	 * anything.
	 */
	boolean canBePasted(MDFObject target);

	/**
	 * @param target
	 * @return false if the copy could be technical done but something went wrong and how.
	 * @throws GIllegalCopyTransferException
	 *             if there is something wrong with the selection to transfer
	 */
	boolean paste(MDFObject target) throws GIllegalCopyTransferException;

	/**
	 * @return false if the copy could be technical done but something went wrong and how.
	 */
	boolean paste(MDFObject target, Collection<MDFObject> elements) throws GIllegalCopyTransferException;

	/**
	 * Returns the parent to use for the selected element; it may differ from the element's current
	 * parent.
	 */
	MDFObject checkForChangingParent(MDFObject selected);

	/**
	 * Elements created by the last paste.
	 */
	List<MDFObject> getCreatedElements();

	/**
	 * @return false if the copy could be technical done but something went wrong and how.
	 */
	boolean paste(MDFObject target, Collection<MDFObject> elements, final IProgressMonitor progressMonitor) throws GIllegalCopyTransferException;
}
