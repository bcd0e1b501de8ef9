/*
 * Adds the metadata of an attached file to a model object: id, original name, size, creation and
 * change dates, and checksum. The metadata is stored as named features through mdfSetValue and
 * mdfGetValue. Setters take a caller argument and write only when that caller is the very
 * IMDFFileManager the repository holds; any other caller is ignored without notice. Resource
 * lookup, reattaching and moving all go through that file manager and back off quietly when none
 * is present. Two atomic flags track an in-transfer state and a newer-version state, each changed
 * only by compare-and-set.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParamter;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFFile;

public abstract class MDFFileImpl extends MDFObjectImpl implements MDFFile {

    /**
     * Changed only by setInTransfer and resetInTransfer; each returns true just for the caller
     * that made the change, so two threads calling setInTransfer get true and false.
     */
    private AtomicBoolean inTransferFlag  = new AtomicBoolean(false); 

    private AtomicBoolean newerVersionFlag  = new AtomicBoolean(false);  
    
    public MDFFileImpl(MDFOutermostPackageImpl mdfPackage) {
        super(mdfPackage);
    }

    @Deprecated
    public MDFFileImpl(MDFOutermostPackageImpl pack, MContainerType<?> owningContainerType, boolean createContainer, boolean createFixedUUID) {
        super(pack, owningContainerType, createContainer, createFixedUUID);
    }
    
    protected MDFFileImpl(MDFOutermostPackageImpl dbPackage, MContainerType<?> owningContainerType, boolean createContainer, String newObjectFixedVersion) {
        super(dbPackage, owningContainerType, createContainer, newObjectFixedVersion);
    }

    protected MDFFileImpl(MDFOutermostPackageImpl pack, String uuid, String xmiid) {
        super(pack, uuid, xmiid);
    }
    
	@Override
	public IMDFResource getFile()
	{
		IMDFFileManager manager = this.repository.getFileManager();
		// Returns null when the repository has no file manager, so callers must handle a missing
		// resource.
		if (manager != null)
		{
			return manager.getResource(this);
		}
		return null;
	}

	@Override
	public IMDFResource getFileAndUpdateAttributes()
	{
		IMDFFileManager manager = this.repository.getFileManager();
		if (manager != null)
		{
			return manager.getResourceAndUpdateAtribute(this);
		} 
		return null;
	}

	@Override
	public List<MDFFileExtension> mdfGetFileExtensions() 
	{
		// No extensions at this level; the returned empty list is immutable.
		return Collections.emptyList();
	}
	

	/**
	 * internal guard for filemanager set operations. Only the repository's <code>IMDFFileManager</code> may call the
	 * guarded mdfSet methods.
	 * 
	 * @param caller The <code>IMDFFileManager</code> must pass itself to <code>caller</code>
	 * @return true, if caller is the repository's IMDFFileManager
	 */
	protected final boolean checkGuard(Object caller){
		if (caller instanceof IMDFFileManager){
			IMDFFileManager manager = (IMDFFileManager) caller;
			// This is an identity comparison, so an equal but different manager instance, or a
			// null caller, fails the guard.
			if (repository.getFileManager() == manager){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * { can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetFileID(String id, Object caller)
	{
		// A rejected caller is silently ignored; no exception or log entry reports that the id was
		// not set.
		if (checkGuard(caller))
		{
			internalMdfSetFileId(id);
		}
	}
	
	/**
	 * Sets the file id without the caller guard; warns on a null or empty id.
	 * 
	 * @param id
	 */
	public void internalMdfSetFileId(String id){
		// Null or empty ids are only logged as a warning; the value is still written.
		if (id == null || id.isEmpty()){
			Log.warning("FileId to set is null or an empty string");
		}
		// The feature names used in this class reach mdfSetValue and mdfGetValue, whose base
		// versions accept only UUID and XMIID, so the concrete subclass must handle these names.
		mdfSetValue("fileID", id);
	}
	
	@Override
	public String mdfGetFileID() {
		return (String)mdfGetValue("fileID");
	}
	
	/**
	 * { can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetOrigFileName(String origFileName, Object caller){
		if (checkGuard(caller)){
			mdfSetValue("origFileName", origFileName);
		}
	}
	
	@Override
	public String mdfGetOrigFileName() {
		return (String)mdfGetValue("origFileName");
	}
	
	
	/**
	 * { can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetFileSize(long fileSize, Object caller){
		if (checkGuard(caller)){
			// The long is boxed to Long, which mdfGetFileSize unboxes.
			mdfSetValue("fileSize", fileSize);
		}
	}

	@Override
	public long mdfGetFileSize() {
		// A stored null makes the unboxing throw NullPointerException, and any non-Long value
		// throws ClassCastException.
		return (Long)mdfGetValue("fileSize");
	}
	
	/**
	 *{ can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetFileCreationTime(Date creationDate, Object caller){
		if (checkGuard(caller)){
			mdfSetValue("origDate", creationDate);
		}
	}

	@Override
	public Date mdfGetFileCreationTime() {
		return  (Date)mdfGetValue("origDate");
	}

	
	/**
	 *{ can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetFileLastModificationTime(Date lastModificationDate, Object caller){
		if (checkGuard(caller)){
			mdfSetValue("changeDate", lastModificationDate);
		}
	}

	@Override
	public Date mdfGetFileLastModificationTime() 
	{
		Object mdfGetValue = mdfGetValue("changeDate");
		// Accepts a stored Date directly, or a String parsed with DateFormat.getInstance(), the
		// default-locale short date and time format.
		if (mdfGetValue instanceof Date){
			return (Date) mdfGetValue;
		} else if (mdfGetValue instanceof String){
			String r = (String) mdfGetValue;
			try {
				return DateFormat.getInstance().parse(r);
			}
			catch (ParseException e) {
				// An unparsable string yields the current time instead of an error.
				return new Date(System.currentTimeMillis());
			}
		}
		// Reached for null or any other type; null comes back as null, and other types fail the
		// cast.
		return (Date)mdfGetValue("changeDate");
	}


	/**
	 *{ can only be set by the IMDFFileManager }
	 */
	@Override
	public void mdfSetCheckSum(String checkSum, Object caller){
		if (checkGuard(caller)){
			mdfSetValue("checkSum", checkSum);
		}
	}

	@Override
	public String mdfGetCheckSum() {
		return (String)mdfGetValue("checkSum");
	}
	

	
	/**
	 * @param newLocation
	 * @return the status of the attach operation, an error status if no file manager is available
	 */
	@Override
	public IStatus mdfReattachFile(File newLocation) 
	{
		// A null newLocation throws NullPointerException here, before the file manager is looked
		// up.
		MDFFileAttachParamter param = new MDFFileAttachParamter(newLocation.getAbsolutePath(), this);
		// The manager is looked up through mdfGetOutermostPackage rather than repository.
		IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
		if (fileManager != null)
		{
			return fileManager.attachFile2MDFFileObject(param);
		} 
		else
		{
			return new Status(Status.ERROR, "vellavex.mdf", "filemanager not found");
		}
		
	}


	@Override
	public boolean isInTransfer() {
		return inTransferFlag.get();
	}

	@Override
	public boolean setInTransfer() {
		// Succeeds only from false to true, so a second set without a reset in between returns
		// false.
		return inTransferFlag.compareAndSet(false, true);
	}

	@Override
	public boolean resetInTransfer() {
		return inTransferFlag.compareAndSet(true, false);
	}


	@Override
	public boolean hasNewerVersion() {
		return newerVersionFlag.get();
	}

	@Override
	public boolean setHasNewVersion() {
		return newerVersionFlag.compareAndSet(false, true);
	}

	@Override
	public boolean resetHasNewerVersion() {
		return newerVersionFlag.compareAndSet(true, false);
	}



	@Override
	public boolean moveFileOnUUIDChange(Map<String, String> uuidMappingFromOriginalToImportedUUID) {
		// Returns true whenever there is nothing to move or the move cannot be attempted; it
		// returns false only when the file manager's move reports a non-OK status, which is logged
		// first.
		if (getUUID() == null){
			return true;
		}
		// If the helper maps the current UUID back to a different original UUID, the file is moved
		// to that original UUID's directory; a null or identical original stops here.
		String originalUUID = FileExportImportHelper.getOriginalUuid(uuidMappingFromOriginalToImportedUUID, getUUID());
		if (originalUUID == null)
		{
			return true;
		}
		if (getUUID().equals(originalUUID))
		{
			// no need to do anything
			return true;
		}

		IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return true;
		}
		IMDFResource file = getFile();
		if (file == null) {
			return true;
		}
		// Managed files are skipped unless they are workspace-definition files that are not model
		// import/export configuration files; unmanaged files go on to the move.
		if (fileManager.isManagedFile(this)){
			if (fileManager.isMangedFilesWorkspaceDefiniton(this)){
				if (fileManager.isModelImExportConfigurationFile(this)){
					return true;
				}
			} else {
				return true;
			}
		}

		IPath rootPath = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(mdfGetOutermostPackage());
		IPath originalUUIDWorkspaceLocation = fileManager.getFileLocationManager().getLocationByUUID(rootPath, originalUUID, repository);
		if (originalUUIDWorkspaceLocation == null){
			return true;
		}
		// The target is the original file name inside the directory located for the original UUID.
		File targetLocationFile = new File(originalUUIDWorkspaceLocation.toFile(), mdfGetOrigFileName());
		
		// Maps this object to its target file; an empty list is passed as the move's third
		// argument.
		Map mapping =  new HashMap<>();
		mapping.put(this, targetLocationFile);
		IStatus refactor = fileManager.moveRelatedFilesToNewLocation(mapping, this, new ArrayList<>());
		if (!refactor.isOK()){
			Log.log(refactor);
			return false;
		}
		return true;
		
	}


}
