package vellavex.mdf.filesupport;

import vellavex.utilities.status.IResultStatus;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The content of a managed file: its local copy and the data of its committed content.
 */
public interface IMDFResource {
	/**
	 * @return the local copy; the file need not exist
	 */
	File getFile();

	/**
	 * Fetches the committed content if there is no local copy yet.
	 *
	 * @return the local copy, or an error status if there is none
	 */
	IResultStatus<File> getLocalCopy();

	/**
	 * @return the directory of the local copy
	 */
	String getLocation();

	/**
	 * A false result means getLocalCopy has to fetch the committed content first.
	 */
	boolean hasLocalCopy();

	/**
	 * A file id starting with NON_COMMITED_FILEID_PREFIX means the content is not yet committed.
	 */
	String getFileId();

	String getCheckSum();

	long getSize();

	/**
	 * @return the file object, or <code>null</code> if the resource holds no file object's content
	 */
	MDFFile getMDFFile();
}
