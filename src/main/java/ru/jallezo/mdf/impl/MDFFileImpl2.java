/*
 * Adds six file-describing attributes (ID, original name, size, checksum, creation and
 * last-modification time) to a repository object, and serves them through name-based,
 * feature-based and typed accessors that handle these names first and pass any other name on to
 * the superclass. The typed getters and setters redirect to a shadow artifact while a time slice
 * is active, and internalCommit later copies the shadow's raw fields back into this object. Every
 * setter brackets a real change with operationStarted4Attribute and operationFinished, and records
 * undo, container sync, change log, trace info and an event only when the value actually differs.
 * Both serialization paths write and read the fields in one fixed order that must match on both
 * sides. Moving a container or changing a UUID can also rename the backing file on disk.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.concurrent.ICallable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Stores the six file attributes directly in fields; each generic entry point below tests its own
 * attribute names first and hands every other name or feature to the superclass.
 */
public abstract class MDFFileImpl2 extends MDFFileImpl implements MDFFile2 {

    /**
     * Collects UUID changes while runWithUuidChangeHandling listens for them; created lazily
     * there, and reset to null only after its entries have been passed to moveFileOnUUIDChange.
     */
    private Map<String, String> pendingUuidMoves;

    public MDFFileImpl2(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    @Deprecated
    public MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, MContainerType<?> owningContainerType, boolean createContainer, boolean createFixedUUID) {
        super(outermostPackage, owningContainerType, createContainer, createFixedUUID);
    }

    /**
     * Variant that gives new objects a fixed version string rather than the boolean fixed-UUID
     * flag of the deprecated constructor.
     */
    protected MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, MContainerType<?> owningContainerType, boolean createContainer, String newObjectFixedVersion) {
        super(outermostPackage, owningContainerType, createContainer, newObjectFixedVersion);
    }

    protected MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, String uuid, String xmiId) {
        super(outermostPackage, uuid, xmiId);
    }


    /**
     * Maps each of the six attribute names to its Java value type; fileSize is listed as the boxed
     * Long, which matches mdfGetFeatureType and mdfGetInitialValue.
     */
    public static final Map<String, Class<?>> FILE_INTERNAL_ATTRIBUTES;

    static {
        Map<String, Class<?>> m = new HashMap<String, Class<?>>();
        m.put("checkSum", String.class);
        m.put("fileLastModificationTime", Date.class);
        m.put("fileCreationTime", Date.class);
        m.put("fileSize", Long.class);
        m.put("origFileName", String.class);
        m.put("fileID", String.class);

        // Wrapped as unmodifiable so the public constant cannot be changed through put or remove;
        // such calls throw UnsupportedOperationException.
        FILE_INTERNAL_ATTRIBUTES = Collections.unmodifiableMap(m);
    }

    /**
     * Dispatches on the attribute name to the typed getter, so read access and time-slice
     * redirection still apply; fileSize comes back as a Long autoboxed from getFileSize().
     */
    @Override
    public Object mdfGetValue(String name) {
        if ("checkSum".equals(name)) {
            return this.getCheckSum();
        } else if ("origFileName".equals(name)) {
            return this.getOrigFileName();
        } else if ("fileID".equals(name)) {
            return this.getFileID();
        } else if ("fileSize".equals(name)) {
            return this.getFileSize();
        } else if ("fileCreationTime".equals(name)) {
            return this.getFileCreationTime();
        } else if ("fileLastModificationTime".equals(name)) {
            return this.getFileLastModificationTime();
        } else {
            return super.mdfGetValue(name);
        }
    }

    /**
     * Clears each attribute through its setter, and only when it holds a non-default value, so
     * undo entries, change-log records and events appear only for attributes that actually change.
     * super.cleanup() runs last, after the file attributes are cleared.
     */
    @Override
    public void cleanup() {
        if (checkSum != null) this.setCheckSum(null);
        if (origFileName != null) this.setOrigFileName(null);
        if (fileID != null) this.setFileID(null);
        if (fileSize != 0) this.setFileSize(0);
        // The dates are not stored as Date fields, so a time counts as set when any of its five
        // stored bytes is nonzero.
        if (fileCreationTimePart0 != 0 || fileCreationTimePart1 != 0 || fileCreationTimePart2 != 0 || fileCreationTimePart3 != 0 || fileCreationTimePart4 != 0)
            this.setFileCreationTime(null);
        if (fileLastModificationTimePart0 != 0 || fileLastModificationTimePart1 != 0 || fileLastModificationTimePart2 != 0 || fileLastModificationTimePart3 != 0 || fileLastModificationTimePart4 != 0)
            this.setFileLastModificationTime(null);
        super.cleanup();
    }

    /**
     * The casts throw ClassCastException for a value of the wrong type, and fileSize throws
     * NullPointerException on a null value because of the unboxing of ((Long) value).longValue().
     */
    @Override
    public void mdfSetValue(String name, Object value) {
        if ("checkSum".equals(name)) {
            this.setCheckSum((String) value);
        } else if ("fileLastModificationTime".equals(name)) {
            this.setFileLastModificationTime((Date) value);
        } else if ("fileCreationTime".equals(name)) {
            this.setFileCreationTime((Date) value);
        } else if ("fileSize".equals(name)) {
            this.setFileSize(((Long) value).longValue());
        } else if ("origFileName".equals(name)) {
            this.setOrigFileName((String) value);
        } else if ("fileID".equals(name)) {
            this.setFileID((String) value);
        } else {
            super.mdfSetValue(name, value);
        }
    }

    /**
     * When checkGuard rejects the baseline ID, the call is ignored silently with no exception;
     * only the two time setters reached through this interface are guarded this way.
     */
    @Override
    public void mdfSetFileLastModificationTime(Date fileLastModificationTime, Object baselineID) {
        if (this.checkGuard(baselineID)) this.setFileLastModificationTime(fileLastModificationTime);
    }

    @Override
    public Date mdfGetFileLastModificationTime() {
        return this.getFileLastModificationTime();
    }

    @Override
    public void mdfSetFileCreationTime(Date fileCreationTime, Object baselineID) {
        if (this.checkGuard(baselineID)) this.setFileCreationTime(fileCreationTime);
    }

    @Override
    public Date mdfGetFileCreationTime() {
        return this.getFileCreationTime();
    }

    /**
     * Matches the feature by its qualified name commoncore / AbstractFile / attribute; fileSize is
     * returned boxed through getFileSizeObject.
     */
    @Override
    public Object refGetValue(RefObject feature) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileID")) {
            return this.getFileID();
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "origFileName")) {
            return this.getOrigFileName();
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileSize")) {
            return this.getFileSizeObject();
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "checkSum")) {
            return this.getCheckSum();
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileCreationTime")) {
            return this.getFileCreationTime();
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileLastModificationTime")) {
            return this.getFileLastModificationTime();
        } else {
            return super.refGetValue(feature);
        }
    }

    /**
     * The (Long) cast selects the setFileSize(Long) overload, so a null size throws
     * NullPointerException there instead of being stored as 0.
     */
    @Override
    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileID")) {
            this.setFileID((String) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "origFileName")) {
            this.setOrigFileName((String) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileSize")) {
            this.setFileSize((Long) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "checkSum")) {
            this.setCheckSum((String) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileCreationTime")) {
            this.setFileCreationTime((Date) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "commoncore", "AbstractFile", "fileLastModificationTime")) {
            this.setFileLastModificationTime((Date) value);
        } else {
            super.refSetValue(feature, value);
        }
    }

    /**
     * Holds the raw value; callers must go through getFileID and setFileID so that access checks
     * and time-slice redirection apply.
     */
    private String fileID = null;
    private static final Method fileIDSetter;

    static {
        // Resolved once at class initialization; the parameter type given here must match the
        // setter's signature, and logPropertySet receives the Method together with the old and new
        // value.
        fileIDSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileID", String.class);
    }

    /**
     * When a time slice is active and this is not a shadow, the read lock is taken before the
     * shadow lookup. If a shadow exists, the lock is released and the shadow answers; if not, the
     * lock stays held through the local read and is released by the finally block. A denied read
     * returns null rather than throwing.
     */
    @Override
    public final String getFileID() {
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getFileID();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("fileID")) return null;

            String v;
            v = fileID;

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * In an active time slice a non-shadow object passes the write to its shadow (created on
     * demand by the true flag) and stays unchanged itself until internalCommit copies the shadow's
     * fields back.
     */
    @Override
    public final void setFileID(String newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileID(newValue_);
                return;
            }
        }

        String newValue = newValue_;

        // A denied write returns silently, with no exception, no undo entry and no event.
        if (!this.hasWriteAccess("fileID")) return;

        // Started before the try block so that operationFinished in finally closes it even when a
        // logging or sync step throws.
        operationStarted4Attribute("fileID", this.fileID, newValue);
        try {
            String oldValue = this.fileID;

            // When equalsSafely reports old and new as equal, nothing is recorded and no event
            // fires; otherwise the field is assigned first and all bookkeeping follows it.
            if (!equalsSafely(oldValue, newValue)) {
                // EXECUTE!
                this.fileID = newValue;

                // UNDO
                if (this.needUndo()) this.logPropertySet(MDFFileImpl2.fileIDSetter, oldValue, newValue);

                // CONTAINER-SYNC
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // CHANGE-LOG
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");


                // The event is fired last, after the field and all logs are updated, so a listener
                // that reads the attribute sees the new value.
                if (this.needEvent())
                    this.firePropertySet("fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * Raw original file name; changed only through setOrigFileName, which adds a check-out
     * requirement.
     */
    private String origFileName = null;
    private static final Method origFileNameSetter;

    static {
        origFileNameSetter = mdfGetMethod1(MDFFileImpl2.class, "setOrigFileName", String.class);
    }

    /**
     * Follows the same shadow, lock and read-access sequence as getFileID and returns null when
     * reading is denied.
     */
    @Override
    public final String getOrigFileName() {
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getOrigFileName();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("origFileName")) return null;

            String v;
            v = origFileName;

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Redirects to the shadow in a time slice, as the other setters do, before any checks run on
     * this object.
     */
    @Override
    public final void setOrigFileName(String newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setOrigFileName(newValue_);
                return;
            }
        }

        String newValue = newValue_;

        // Unlike the other five setters, this one also requires the object to be checked out and
        // silently ignores the call otherwise.
        if (!mdfIsCheckedOut()) return;
        if (!this.hasWriteAccess("origFileName")) return;

        // This setter reports its change as a VERSION_ATTRIBUTE to container sync, change log and
        // event, whereas the other setters use NON_FINALIZABLE_VERSION_ATTRIBUTE.
        operationStarted4Attribute("origFileName", this.origFileName, newValue);
        try {
            String oldValue = this.origFileName;

            if (!equalsSafely(oldValue, newValue)) {
                // EXECUTE!
                this.origFileName = newValue;

                // UNDO
                if (this.needUndo()) this.logPropertySet(MDFFileImpl2.origFileNameSetter, oldValue, newValue);

                // CONTAINER-SYNC
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newValue);

                // CHANGE-LOG
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newValue);

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");


                if (this.needEvent())
                    this.firePropertySet("origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newValue);
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * Primitive size, so an unset size reads as 0 rather than null.
     */
    private long fileSize = 0;
    private static final Method fileSizeSetter;

    static {
        // Resolved with long.class, so undo targets the primitive overload and not
        // setFileSize(Long).
        fileSizeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileSize", long.class);
    }

    /**
     * A denied read returns 0L, which cannot be told apart from a stored size of zero.
     */
    @Override
    public final long getFileSize() {
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getFileSize();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("fileSize")) return 0L;

            long v;
            v = fileSize;

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Boxes the primitive result; checkExists runs here and again inside getFileSize unless the
     * call is passed to a shadow.
     */
    @Override
    public final Long getFileSizeObject() {
        this.checkExists();
        return this.getFileSize();
    }


    /**
     * This setter is not final, unlike the other attribute setters, so subclasses can override the
     * primitive path; the Long overload and mdfSetValue both end up here.
     */
    @Override
    public void setFileSize(long newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileSize(newValue_);
                return;
            }
        }

        long newValue = newValue_;

        if (!this.hasWriteAccess("fileSize")) return;

        // Both values are boxed for the start notification; undo and the sync and log calls
        // receive them autoboxed, and the event receives explicitly boxed values.
        operationStarted4Attribute("fileSize", Long.valueOf(this.fileSize), Long.valueOf(newValue));
        try {
            long oldValue = this.fileSize;

            // A plain != is enough because the value is primitive; for example, setting 1024 when
            // 1024 is already stored causes no undo entry and no event.
            if (oldValue != newValue) {
                // EXECUTE!
                this.fileSize = newValue;

                // UNDO
                if (this.needUndo()) this.logPropertySet(MDFFileImpl2.fileSizeSetter, oldValue, newValue);

                // CONTAINER-SYNC
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // CHANGE-LOG
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");


                if (this.needEvent())
                    this.firePropertySet("fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, Long.valueOf(oldValue), Long.valueOf(newValue));
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * Rejects null explicitly instead of treating it as 0, then delegates to the primitive setter.
     */
    @Override
    public final void setFileSize(Long newValue_) {
        if (newValue_ == null) {
            throw new NullPointerException();
        }
        this.setFileSize(newValue_.longValue());
    }


    /**
     * Raw checksum; setCheckSum is the only setter here that can also mark the file as changed in
     * the outermost package.
     */
    private String checkSum = null;
    private static final Method checkSumSetter;

    static {
        checkSumSetter = mdfGetMethod1(MDFFileImpl2.class, "setCheckSum", String.class);
    }

    /**
     * Same read path as the other getters; returns null when no checksum is set or when reading is
     * denied.
     */
    @Override
    public final String getCheckSum() {
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getCheckSum();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("checkSum")) return null;

            String v;
            v = checkSum;

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Follows the common setter pattern, with an extra step that marks the file as changed before
     * the field is assigned.
     */
    @Override
    public final void setCheckSum(String newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setCheckSum(newValue_);
                return;
            }
        }

        String newValue = newValue_;

        if (!this.hasWriteAccess("checkSum")) return;

        operationStarted4Attribute("checkSum", this.checkSum, newValue);
        try {
            String oldValue = this.checkSum;

            if (!equalsSafely(oldValue, newValue)) {
                // dlService stays null when the outermost package has no DB; in that case only a
                // non-null new checksum marks the file as changed, so clearing it to null does
                // not.
                IDynamicLoadService dlService = null;
                if (this.mdfGetOutermostPackage().getDB() != null)
                    dlService = this.mdfGetOutermostPackage().getDB().getDynamicLoadService();

                // mark the file as changed when a new checksum is set or dynamic loading is active
                if ((oldValue != newValue && newValue != null) || (dlService != null && dlService.isDynamicLoadActive(null))) {
                    ((MDFOutermostPackageImpl) this.mdfGetOutermostPackage()).markFileAsChanged(this);
                }
                // Assigned after the changed-mark decision; the remaining steps follow the same
                // order as the other setters, with the event fired last.
                this.checkSum = newValue;
                if (this.needUndo()) this.logPropertySet(checkSumSetter, oldValue, newValue);
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");
                if (this.needEvent())
                    this.firePropertySet("checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * The creation time is kept as five bytes that getByteFromDate and getDateFromByte convert to
     * and from a Date; all five parts must always be written together.
     */
    private byte fileCreationTimePart0 = 0;
    private byte fileCreationTimePart1 = 0;
    private byte fileCreationTimePart2 = 0;
    private byte fileCreationTimePart3 = 0;
    private byte fileCreationTimePart4 = 0;
    /**
     * Resolved with Date.class, so logPropertySet receives the Date setter along with the decoded
     * old and new Date values.
     */
    private static final Method fileCreationTimeSetter;

    static {
        fileCreationTimeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileCreationTime", Date.class);
    }

    @Override
    public final Date getFileCreationTime() {
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getFileCreationTime();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("fileCreationTime")) return null;

            Date v;
            // No Date object is cached; the value is decoded from the five bytes on each read.
            v = getDateFromByte(fileCreationTimePart0, fileCreationTimePart1, fileCreationTimePart2, fileCreationTimePart3, fileCreationTimePart4);

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public final void setFileCreationTime(Date newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileCreationTime(newValue_);
                return;
            }
        }

        Date newValue = newValue_;

        if (!this.hasWriteAccess("fileCreationTime")) return;

        // Decoded before the start notification so that the notification, undo, logs and event all
        // receive the previous value as a Date.
        Date oldValue = getDateFromByte(fileCreationTimePart0, fileCreationTimePart1, fileCreationTimePart2, fileCreationTimePart3, fileCreationTimePart4);

        operationStarted4Attribute("fileCreationTime", oldValue, newValue);
        try {

            // Equality is judged against the stored byte form, so a new Date that encodes to the
            // same five bytes causes no change.
            if (!compareDateWithByteDate(newValue, fileCreationTimePart0, fileCreationTimePart1, fileCreationTimePart2, fileCreationTimePart3, fileCreationTimePart4)) {
                // EXECUTE!
                byte[] dateAsBytes = getByteFromDate(newValue);

                // All five parts are overwritten from the encoded array, which must therefore hold
                // at least five entries.
                fileCreationTimePart0 = dateAsBytes[0];
                fileCreationTimePart1 = dateAsBytes[1];
                fileCreationTimePart2 = dateAsBytes[2];
                fileCreationTimePart3 = dateAsBytes[3];
                fileCreationTimePart4 = dateAsBytes[4];

                // UNDO
                if (this.needUndo()) this.logPropertySet(MDFFileImpl2.fileCreationTimeSetter, oldValue, newValue);

                // CONTAINER-SYNC
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // CHANGE-LOG
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");


                if (this.needEvent())
                    this.firePropertySet("fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * Same five-byte form as the creation time; writeArtifact and writeAttributes emit this date
     * before the creation date.
     */
    private byte fileLastModificationTimePart0 = 0;
    private byte fileLastModificationTimePart1 = 0;
    private byte fileLastModificationTimePart2 = 0;
    private byte fileLastModificationTimePart3 = 0;
    private byte fileLastModificationTimePart4 = 0;
    private static final Method fileLastModificationTimeSetter;

    static {
        fileLastModificationTimeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileLastModificationTime", Date.class);
    }

    @Override
    public final Date getFileLastModificationTime() {
        // Same shadow, lock and read-access sequence as the other getters, decoding the five bytes
        // on each read.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                this.aquireTimeSliceReadLock();
                MDFFile2 o = (MDFFile2) getShadowArtifact(this, false);
                if (o != null) {
                    releaseTimeSliceReadLock();
                    return o.getFileLastModificationTime();
                }
            }
        }
        try {
            this.checkExists();

            if (!this.hasReadAccess("fileLastModificationTime")) return null;

            Date v;
            v = getDateFromByte(fileLastModificationTimePart0, fileLastModificationTimePart1, fileLastModificationTimePart2, fileLastModificationTimePart3, fileLastModificationTimePart4);

            return (v);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public final void setFileLastModificationTime(Date newValue_) {
        // test if we must switch to the shadow representation
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileLastModificationTime(newValue_);
                return;
            }
        }

        Date newValue = newValue_;

        if (!this.hasWriteAccess("fileLastModificationTime")) return;

        // Decoded before the start notification so that the notification, undo and event carry the
        // previous value as a Date.
        Date oldValue = getDateFromByte(fileLastModificationTimePart0, fileLastModificationTimePart1, fileLastModificationTimePart2, fileLastModificationTimePart3, fileLastModificationTimePart4);

        operationStarted4Attribute("fileLastModificationTime", oldValue, newValue);
        try {

            // Compared in byte form; an unchanged encoding skips every side effect.
            if (!compareDateWithByteDate(newValue, fileLastModificationTimePart0, fileLastModificationTimePart1, fileLastModificationTimePart2, fileLastModificationTimePart3, fileLastModificationTimePart4)) {
                // EXECUTE!
                byte[] dateAsBytes = getByteFromDate(newValue);
                // All five stored parts are replaced together from the encoded array.
                fileLastModificationTimePart0 = dateAsBytes[0];
                fileLastModificationTimePart1 = dateAsBytes[1];
                fileLastModificationTimePart2 = dateAsBytes[2];
                fileLastModificationTimePart3 = dateAsBytes[3];
                fileLastModificationTimePart4 = dateAsBytes[4];

                // UNDO
                if (this.needUndo()) this.logPropertySet(MDFFileImpl2.fileLastModificationTimeSetter, oldValue, newValue);

                // CONTAINER-SYNC
                if (this.needContainerSync())
                    this.syncAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // CHANGE-LOG
                if (this.mdfNeedChangeLog())
                    this.mdfChangeLogAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationTime", "systime");

                // TRACE-INFO
                if (this.mdfNeedChangeDocumentation())
                    this.mdfSetAutoValueLastModification("lastModificationUser", "os.login");


                if (this.needEvent())
                    this.firePropertySet("fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newValue);
            }
        } finally {
            operationFinished();
        }
    }


    /**
     * Reports fileSize as the boxed Long, consistent with FILE_INTERNAL_ATTRIBUTES and
     * mdfGetInitialValue; unknown names go to the superclass.
     */
    @Override
    public Class mdfGetFeatureType(String attributName) {
        if ("checkSum".equals(attributName)) {
            return String.class;
        } else if ("fileLastModificationTime".equals(attributName)) {
            return Date.class;
        } else if ("fileCreationTime".equals(attributName)) {
            return Date.class;
        } else if ("fileSize".equals(attributName)) {
            return Long.class;
        } else if ("origFileName".equals(attributName)) {
            return String.class;
        } else if ("fileID".equals(attributName)) {
            return String.class;
        } else {
            return super.mdfGetFeatureType(attributName);
        }
    }


    /**
     * Superclass data is replaced first. The file attributes are copied only when the template is
     * an MDFFile2 and interf is MDFFile2 or a subtype of it, and they go through this object's
     * setters, so write access, check-out, undo and events apply. A template that denies reading
     * yields null or 0, which then overwrites the values here.
     */
    @Override
    public void mdfReplaceData(MDFObject template, Class interf) {
        super.mdfReplaceData(template, interf);
        if ((template instanceof MDFFile2) && (MDFFile2.class.isAssignableFrom(interf))) {
            MDFFile2 file = (MDFFile2) template;
            this.setFileID(file.getFileID());
            this.setOrigFileName(file.getOrigFileName());
            this.setFileSize(file.getFileSize());
            this.setCheckSum(file.getCheckSum());
            this.setFileCreationTime(file.getFileCreationTime());
            this.setFileLastModificationTime(file.getFileLastModificationTime());
        }
    }

    /**
     * The value from getInternalAttributeKind takes precedence; the superclass is asked only when
     * that value is null.
     */
    @Override
    public AttributeKind mdfGetAttributeKind(String attname) {
        AttributeKind attKind = getInternalAttributeKind(attname);
        if (attKind != null) return attKind;
        return super.mdfGetAttributeKind(attname);
    }


    /**
     * Static lookup in which all six file attributes map to NON_FINALIZABLE_VERSION_ATTRIBUTE; any
     * other name yields null so that callers can fall back to another source.
     */
    static public AttributeKind getFileAttributeKind(String attname) {
        if ("checkSum".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else if ("fileLastModificationTime".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else if ("fileCreationTime".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else if ("fileSize".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else if ("fileID".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else if ("origFileName".equals(attname)) {
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        } else return null;
    }


    /**
     * Copies through this object's getters into the copy's setters, so access checks and
     * time-slice redirection apply on both sides; a copy that is not an MDFFileImpl2 receives only
     * the superclass attributes, which are cloned after the file attributes.
     */
    @Override
    protected void cloneAttributes(MDFObject copy, CloneEnvironment env) {
        if (copy instanceof MDFFileImpl2) {
            ((MDFFileImpl2) copy).setCheckSum(this.getCheckSum());
            ((MDFFileImpl2) copy).setFileLastModificationTime(this.getFileLastModificationTime());
            ((MDFFileImpl2) copy).setFileCreationTime(this.getFileCreationTime());
            ((MDFFileImpl2) copy).setFileSize(this.getFileSize());
            ((MDFFileImpl2) copy).setOrigFileName(this.getOrigFileName());
            ((MDFFileImpl2) copy).setFileID(this.getFileID());
        }
        super.cloneAttributes(copy, env);
    }

    /**
     * Adds the file attributes under fully qualified keys, each converted by getStringValue,
     * before the superclass adds its own; an existing key with the same name is overwritten by
     * put.
     */
    @Override
    public void mdfGetAttributes(Map<String, String> attmap) {
        attmap.put("vellavex.mm.commoncore.AbstractFile.fileID", getStringValue(this.getFileID()));
        attmap.put("vellavex.mm.commoncore.AbstractFile.origFileName", getStringValue(this.getOrigFileName()));
        attmap.put("vellavex.mm.commoncore.AbstractFile.fileSize", getStringValue(this.getFileSize()));
        attmap.put("vellavex.mm.commoncore.AbstractFile.checkSum", getStringValue(this.getCheckSum()));
        attmap.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime", getStringValue(this.getFileCreationTime()));
        attmap.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime", getStringValue(this.getFileLastModificationTime()));
        super.mdfGetAttributes(attmap);
    }

    /**
     * Layout: a presence flag plus UTF for the checksum, five bytes of last-modification time,
     * five bytes of creation time, a long size, then a flag plus UTF for origFileName and for
     * fileID, and finally the superclass data. readArtifact must mirror this order exactly.
     * writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form exceeds 65535
     * bytes.
     */
    @Override
    @Deprecated
    protected void writeArtifact(ObjectOutputStream out, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
        // checkSum
        if (checkSum != null) {
            out.writeBoolean(true);
            out.writeUTF(checkSum);
        } else {
            out.writeBoolean(false);
        }
        out.writeByte(fileLastModificationTimePart0);
        out.writeByte(fileLastModificationTimePart1);
        out.writeByte(fileLastModificationTimePart2);
        out.writeByte(fileLastModificationTimePart3);
        out.writeByte(fileLastModificationTimePart4);
        out.writeByte(fileCreationTimePart0);
        out.writeByte(fileCreationTimePart1);
        out.writeByte(fileCreationTimePart2);
        out.writeByte(fileCreationTimePart3);
        out.writeByte(fileCreationTimePart4);
        // Written as an eight-byte long even when the size is 0, so the layout has no optional
        // numeric part.
        out.writeLong(this.fileSize);
        // origFileName
        if (origFileName != null) {
            out.writeBoolean(true);
            out.writeUTF(origFileName);
        } else {
            out.writeBoolean(false);
        }
        if (fileID != null) {
            out.writeBoolean(true);
            out.writeUTF(fileID);
        } else {
            out.writeBoolean(false);
        }
        super.writeArtifact(out, env);
    }

    /**
     * Writes raw fields, with the last-modification date before the creation date; readAttributes
     * must consume the values in exactly this order.
     */
    @Override
    protected void writeAttributes(IMDFModelSerializationWriter writer) throws IOException {
        writer.writeStringAttribute(checkSum);
        writer.writeMDFDateAttribute(fileLastModificationTimePart0, fileLastModificationTimePart1, fileLastModificationTimePart2, fileLastModificationTimePart3, fileLastModificationTimePart4);
        writer.writeMDFDateAttribute(fileCreationTimePart0, fileCreationTimePart1, fileCreationTimePart2, fileCreationTimePart3, fileCreationTimePart4);
        writer.writeLongAttribute(fileSize);
        // origFileName
        writer.writeStringAttribute(origFileName);
        writer.writeStringAttribute(fileID);
        super.writeAttributes(writer);
    }

    /**
     * Assigns the fields directly, bypassing the setters, so loading records no undo, sync, change
     * log or events and skips access checks.
     */
    @Override
    protected void readAttributes(IMDFModelSerializationReader reader) throws IOException {
        checkSum = reader.readStringAttribute();
        byte[] bytes;
        // Each date read must return at least five bytes, since parts 0 to 4 are taken unchecked.
        bytes = reader.readMDFDateAttribute();
        fileLastModificationTimePart0 = bytes[0];
        fileLastModificationTimePart1 = bytes[1];
        fileLastModificationTimePart2 = bytes[2];
        fileLastModificationTimePart3 = bytes[3];
        fileLastModificationTimePart4 = bytes[4];
        bytes = reader.readMDFDateAttribute();
        fileCreationTimePart0 = bytes[0];
        fileCreationTimePart1 = bytes[1];
        fileCreationTimePart2 = bytes[2];
        fileCreationTimePart3 = bytes[3];
        fileCreationTimePart4 = bytes[4];
        fileSize = reader.readLongAttribute();
        origFileName = reader.readStringAttribute();
        fileID = reader.readStringAttribute();
        super.readAttributes(reader);
    }


    /**
     * A false presence flag leaves the string field at its current value instead of setting it to
     * null; on a freshly constructed object that value is null.
     */
    @Override
    @Deprecated
    protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream in) throws IOException, ClassNotFoundException {
        // checkSum
        boolean b = in.readBoolean();
        // Must be read before the date bytes because writeArtifact writes the checksum first.
        if (b) checkSum = in.readUTF();
        fileLastModificationTimePart0 = in.readByte();
        fileLastModificationTimePart1 = in.readByte();
        fileLastModificationTimePart2 = in.readByte();
        fileLastModificationTimePart3 = in.readByte();
        fileLastModificationTimePart4 = in.readByte();
        fileCreationTimePart0 = in.readByte();
        fileCreationTimePart1 = in.readByte();
        fileCreationTimePart2 = in.readByte();
        fileCreationTimePart3 = in.readByte();
        fileCreationTimePart4 = in.readByte();
        fileSize = in.readLong();
        // origFileName
        b = in.readBoolean();
        if (b) origFileName = in.readUTF();
        b = in.readBoolean();
        if (b) fileID = in.readUTF();
        super.readArtifact(env, in);
    }

    /**
     * Remembers the backing file and UUID, lets the superclass move the object, and then renames
     * the file on disk only if a regular file existed and the UUID changed. Each failure is logged
     * and the method returns without throwing.
     */
    @Override
    public void mdfSwitchToMDFContainer(MContainer<?> destination) {
        File previousFile = null;
        IMDFResource resource = getFile();
        if (resource != null) previousFile = resource.getFile();

        String previousUID = getUUID();

        super.mdfSwitchToMDFContainer(destination);

        // Checked after the switch, on the previously resolved path; for example, a UUID that
        // stays the same leads to the early return below even when the file exists.
        boolean existingFile = previousFile != null && previousFile.isFile();
        boolean uuidChanged = existingFile && !getUUID().equals(previousUID);

        if (!(existingFile && uuidChanged)) return;

        File newFile = null;
        resource = getFile();
        if (resource != null) newFile = resource.getFile();

        // When no resource resolves after the UUID change, the old file is left where it is and
        // only a warning is logged.
        if (newFile == null) {
            Log.log(new Status(Status.WARNING, "vellavex.mdf", Messages.getString("MDFFileImpl2.warning.missingResourceAfterUuuidChange", getUUID())));
            return;
        }

        // An unchanged path means no move is needed.
        if (!newFile.equals(previousFile)) {
            // Parent folders are created only when missing; a failed mkdirs logs an error and
            // leaves the file in its old place.
            if (!newFile.getParentFile().isDirectory() && !newFile.getParentFile().mkdirs()) {
                Log.log(new Status(Status.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.folderCreation", newFile.getParent(), getUUID())));
                return;
            } else if (previousFile == null || !previousFile.renameTo(newFile)) {
                Log.log(new Status(Status.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.movingFile", getUUID(), previousFile, newFile)));
                return;
            } else if (!newFile.isFile()) {
                Log.log(new Status(Status.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.missginFile", newFile, getUUID())));
            }
        }

    }

    /**
     * The initial values match the field defaults: a Long 0 for fileSize and null for the rest. A
     * switch on a null String throws NullPointerException, so attName must not be null.
     */
    @Override
    public Object mdfGetInitialValue(String attName) {
        switch (attName) {
            case "checkSum":
                return null;
            case "fileLastModificationTime":
                return null;
            case "fileCreationTime":
                return null;
            case "fileSize":
                return Long.valueOf(0);
            case "origFileName":
                return null;
            case "fileID":
                return null;
        }
        return super.mdfGetInitialValue(attName);
    }

    /**
     * Runs the superclass commit first, then copies the shadow's raw fields, including all ten
     * date bytes, directly into this object, bypassing the setters and therefore undo, events and
     * access checks. The shadow must be an MDFFileImpl2, or the cast throws ClassCastException.
     */
    @Override
    protected void internalCommit(ru.jallezo.mdf.ext.IShadowableObject pureShadow) {
        super.internalCommit(pureShadow);
        MDFFileImpl2 shadow = (MDFFileImpl2) pureShadow;
        this.checkSum = shadow.checkSum;
        this.fileCreationTimePart0 = shadow.fileCreationTimePart0;
        this.fileCreationTimePart1 = shadow.fileCreationTimePart1;
        this.fileCreationTimePart2 = shadow.fileCreationTimePart2;
        this.fileCreationTimePart3 = shadow.fileCreationTimePart3;
        this.fileCreationTimePart4 = shadow.fileCreationTimePart4;
        this.fileLastModificationTimePart0 = shadow.fileLastModificationTimePart0;
        this.fileLastModificationTimePart1 = shadow.fileLastModificationTimePart1;
        this.fileLastModificationTimePart2 = shadow.fileLastModificationTimePart2;
        this.fileLastModificationTimePart3 = shadow.fileLastModificationTimePart3;
        this.fileLastModificationTimePart4 = shadow.fileLastModificationTimePart4;
        this.fileSize = shadow.fileSize;
        this.origFileName = shadow.origFileName;
        this.fileID = shadow.fileID;
    }

    /**
     * The listener ID combines a fixed prefix with this object's hashCode, so it differs from
     * object to object. If a delta is already registered under that ID, an outer call is listening
     * and the callable runs directly, adding its changes to the outer collection.
     */
    @SuppressWarnings("resource")
    void runWithUuidChangeHandling(ICallable<Void, Exception> runnable) throws Exception {
        // if a UUID change listener with this id is already registered, the callable runs directly;
        // otherwise it runs while UUID changes are collected, and the affected files are moved afterwards
        String listenerId = new StringBuilder().append(MDFObjectImpl.class.getSimpleName()).append("#uuid_changes_set_internal_uuid#").append(this.hashCode())
            .toString();
        // Reused when left allocated by an earlier call whose map stayed empty.
        if (pendingUuidMoves == null) {
            pendingUuidMoves = new HashMap<>();
        }
        // Dynamic loading and scope handling are both disabled while the callable runs;
        // try-with-resources closes c2 and then c1 after the inner finally block has finished.
        try (MDFOutermostPackageImpl.MDFAutoCloseable c1 = repository.execWithDynamicLoadDisabled();
            MDFOutermostPackageImpl.MDFAutoCloseable c2 = repository.getMdfScopeHandler().execWithDisabledScope()) {
            try {
                // With no delta under this ID, the helper registers the listener, runs the
                // callable and records UUID changes into pendingUuidMoves.
                if (repository.getDelta(listenerId) == null) {
                    FileExportImportHelper.runListenOnUUIDChangesOnFileArtifacts(repository, listenerId, pendingUuidMoves, runnable);
                } else {
                    runnable.call();
                }
            } finally {
                // Runs even when the callable throws. Files are moved only when no delta remains
                // under this ID and changes were collected, so a nested call that found an outer
                // delta still present leaves the moves to the outer call. The map is then cleared
                // to null, and the next call creates a new one.
                if (repository.getDelta(listenerId) == null && !pendingUuidMoves.isEmpty()) {
                    moveFileOnUUIDChange(pendingUuidMoves);
                    pendingUuidMoves = null;
                }
            }
        }

    }
}
