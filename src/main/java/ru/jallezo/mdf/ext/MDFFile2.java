/*
 * File interface adding plain getters and setters for the stored file properties, without the key
 * argument the MDFFile methods take, plus each property's feature name as a constant.
 */
package ru.jallezo.mdf.ext;

import java.util.Date;

public interface MDFFile2 extends MDFFile
{
	static final String FILE_ID = "fileID"; //$NON-NLS-1$
	static final String ORIG_FILE_NAME = "origFileName"; //$NON-NLS-1$
	static final String FILE_SIZE = "fileSize"; //$NON-NLS-1$
	static final String CHECK_SUM = "checkSum"; //$NON-NLS-1$
	static final String FILE_CREATION_TIME = "fileCreationTime"; //$NON-NLS-1$
	static final String FILE_LAST_MODIFICATION_TIME = "fileLastModificationTime"; //$NON-NLS-1$

	String getFileID();

	void setFileID(String fileID);

	String getOrigFileName();

	void setOrigFileName(String origFileName);

	long getFileSize();

	/**
	 * Boxed form of the size, which unlike the primitive getter can be null.
	 */
	Long getFileSizeObject();

	void setFileSize(long fileSize);

	/**
	 * Boxed overload, so a null size can be passed.
	 */
	void setFileSize(Long fileSize);

	String getCheckSum();

	void setCheckSum(String checkSum);

	Date getFileCreationTime();

	void setFileCreationTime(Date CreationTime);

	public Date getFileLastModificationTime();

	public void setFileLastModificationTime(Date fileLastModificationTime);

}
