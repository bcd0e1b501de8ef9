package ru.jallezo.mdf.ext;

import vellavex.mdf.filesupport.IMDFResource;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface MDFFile extends MDFObject
{
	/**
	 * File extension and MIME type pair; immutable.
	 */
	public final static class MDFFileExtension
	{
		private String extension;

		private String _mimeType;

		public MDFFileExtension(String extension, String mimeType)
		{
			this.extension = extension;
			_mimeType = mimeType;
		}

		public String getExtension()
		{
			return extension;
		}

		public String getMimeType()
		{
			return _mimeType;
		}
	}

	/**
	 * Resource for the stored file content.
	 */
	public IMDFResource getFile();

	/**
	 * Also refreshes the file attributes from the resource.
	 */
	public IMDFResource getFileAndUpdateAttributes();

	public List<MDFFileExtension> mdfGetFileExtensions();

	/**
	 * Setters take a key object along with the value, which the implementation checks before
	 * applying the change.
	 */
	void mdfSetFileID(String fileId, Object key);

	String mdfGetFileID();

	void mdfSetOrigFileName(String fileName, Object key);

	String mdfGetOrigFileName();

	void mdfSetFileSize(long size, Object key);

	long mdfGetFileSize();

	void mdfSetFileCreationTime(Date date, Object key);

	Date mdfGetFileCreationTime();

	void mdfSetFileLastModificationTime(Date date, Object key);

	Date mdfGetFileLastModificationTime();

	void mdfSetCheckSum(String checkSum, Object key);

	String mdfGetCheckSum();

	/**
	 * Attaches a new local file; success or failure is reported in the status.
	 */
	public IStatus mdfReattachFile(File file);

	/**
	 * @return TRUE if the file is not yet downloaded. Otherwise FALSE.
	 */
	public boolean isInTransfer();

	/**
	 * Set the transfer status to true.
	 * 
	 * @return true whether status has changed, otherwise false.
	 */
	public boolean setInTransfer();

	/**
	 * Set the transfer status to false.
	 * 
	 * @return true whether status has changed, otherwise false.
	 */
	public boolean resetInTransfer();

	/**
	 * Newer-version flag, set and reset like the transfer flag; the booleans report whether it
	 * changed.
	 */
	public boolean hasNewerVersion();

	public boolean setHasNewVersion();

	public boolean resetHasNewerVersion();

	/**
	 * Moves stored files when identifiers change; map is old to new identifier.
	 */
	public boolean moveFileOnUUIDChange(Map<String, String> CHANGED_UUID_IDENTIFIER);
}
