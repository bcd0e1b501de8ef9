/*
 * Loads an MDF model from a file or URL, either by deserializing a model cache stored inside a ZIP
 * archive or by SAX-parsing the XMI text. The read methods store their arguments in fields, and
 * the instance itself serves as the SAX content handler. startElement hands each XMI section
 * (header, content, extensions) to its own delegate handler, and each delegate's status is merged
 * into one MultiStatus. After loading, rich texts are imported for archives, and the result is an
 * error unless exactly one root exists and no error was collected. The finally block of the file
 * read resets the per-call fields, so one instance carries the state of only one read at a time.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.UtilitiesAccess;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.fileaccess.ExtendedModelArchiveFile;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.fileaccess.IFileReader;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;

public class MDFXMIFileReader extends DefaultHandler implements IMDFReader {

    /**
     * Set by the file read before parsing and polled by startElement, which dereferences it, so a
     * parse must not start before it is assigned.
     */
    private IProgressMonitor progressMonitor;

    /**
     * The delegate for the current XMI section, replaced at each section start; while it is null,
     * elements are ignored.
     */
    private IMDFXMIReaderHandler readerHandler = null;

    /**
     * Created fresh for each file read; the statuses of finished delegates are added to it, and an
     * ERROR severity turns the result into an error.
     */
    private MultiStatus multiStatus = null;

    /**
     * Reset at the start of each file read but not in the finally block, so modelReadFromCache
     * reports the outcome of the last read.
     */
    private boolean readFromCache = false;
    
    private boolean strictMode = false;
    
    /**
     * Not reset after a read, so the setting carries over to later reads on the same instance.
     */
    private boolean _isConvertFromISO8601ToDate = false;;
    
    /**
     * When non-null, it supplies the content handler in place of the default one and also disables
     * the cache path.
     */
    private IMDFXMIReaderHandlerProvider handlerProvider;

    /**
     * Fixed at construction and only forwarded to each default content handler.
     */
    private boolean contentFlag = false;
    
    /**
     * May be null when a read starts; it is then taken from the deserialized cache or from the
     * header handler at the XMI.content element.
     */
    private IMDFModelBridge<?,?,?> bridge;
    
    /**
     * Only DISABLED allows the serialized cache to be used.
     */
    private AuthorityMode authorityMode;
    
    /**
     * Creates a new reader.
     */
    public MDFXMIFileReader() {
      super();
   }
    
    
    /**
     * Creates a new reader.
     * @param aContentFlag content flag
     */
    public MDFXMIFileReader(boolean aContentFlag) {
        super();
        contentFlag = aContentFlag;
    }

    /**
     * {@inheritDoc}
     */
    public IResultStatus<MDFObject> read(File aModelFile, IProgressMonitor aMonitor, IMDFModelBridge<?,?,?> aBridge) throws MDFXMIReaderException {
       return read(aModelFile, aMonitor, aBridge, null);
    }

    /**
     * {@inheritDoc}
     */
    public IResultStatus<MDFObject> read(File aModelFile, IProgressMonitor aMonitor, IMDFModelBridge<?,?,?> aBridge,
          IMDFXMIReaderHandlerProvider aReaderHandlerProvider) throws MDFXMIReaderException {
       // Defaults to no authority checks and non-strict reading, which leaves the cache path open
       // when no handler provider is given.
       return read(
             aModelFile, 
             aMonitor, 
             aBridge, 
             aReaderHandlerProvider, 
             AuthorityMode.DISABLED, false);
    }
    
   public IResultStatus<MDFObject> read(File aModelFile, IProgressMonitor aMonitor, IMDFModelBridge<?, ?, ?> aBridge,
         IMDFXMIReaderHandlerProvider aReaderHandlerProvider, AuthorityMode authorityMode, boolean aStrictMode)
         throws MDFXMIReaderException {
         // These fields let the SAX callbacks, which only receive element data, reach the call's
         // arguments.
         bridge = aBridge;
         handlerProvider = aReaderHandlerProvider;
         strictMode = aStrictMode;
         this.authorityMode = authorityMode;
         readFromCache = false;
         ExtendedModelArchiveFile modelArchiveFile = null;
         try {
            progressMonitor = aMonitor;
            Log.printInfoText("Read model {0}...", aModelFile.getAbsolutePath());
            // Starts with OK severity; the severity rises only as handler statuses are added.
            multiStatus = new MultiStatus(
                  "vellavex.mdf",
                  IStatus.OK,
                  MessageFormat.format(
                        "Reading model from file {0}",
                        aModelFile.getAbsolutePath()),
                  null);
            IFileReader modelFileReader;
            boolean zipArchiveFile = ZIPUtil.isZipArchive(aModelFile);
            MDFOutermostPackageImpl outermostPackage;
            if (zipArchiveFile) {
               modelArchiveFile = new ExtendedModelArchiveFile(aModelFile);
               // If Authority checks are disabled cache is read.
               if (authorityMode.equals(AuthorityMode.DISABLED) && modelArchiveFile.getCacheFileInputStream() != null
                     && handlerProvider == null) {
                  try (ObjectInputStream cacheOIS = new ObjectInputStream(
                        new BufferedInputStream(modelArchiveFile.getCacheFileInputStream()))) {
                     try {
                        if (bridge != null) {
                           outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();
                           // Lock-state checking is switched off while the cache is loaded and
                           // restored in finally, even if readModel throws.
                           boolean safedCheckLockState = outermostPackage.isCheckLockState();
                           try (MDFOutermostPackageImpl.MDFAutoCloseable dataBaseSync = outermostPackage.execSingleThreaded()) {
                              outermostPackage.setCheckLockState(false);
                              outermostPackage.readModel(cacheOIS, null);
                           } finally {
                              outermostPackage.setCheckLockState(safedCheckLockState);
                           }
                        } else {
                           // Without a bridge, deserializing builds a new outermost package, and
                           // its bridge is used for the rest of the read.
                           bridge = MDFOutermostPackageImpl.readFromSerializedCache(cacheOIS).getBridge();
                        }
                        readFromCache = true;
                        modelArchiveFile.closeArchive();
                     } catch (MDFIncorrectSerializationException e) {
                        Log.printInfoText(
                              "Serial version id of the model cache does not match. Reading model from XMI.");
                     } catch (Exception e) {
                        Log.logException(
                              "Error while reading model from Cache file - reading will be continued by reading model from XMI",
                              e);
                        // catch the exception and read the model from XMI
                     }
                  }
               }
               // The model reader is fetched whether or not the cache was read.
               modelFileReader = modelArchiveFile.getModelReader();

            } else {
               modelFileReader = UtilitiesAccess.getFileReaderFactory().createFileReader(aModelFile, true);
            }

            if (progressMonitor.isCanceled()) {
               return ResultStatus.createCancel("MDFXMIRead was canceled.");
            }

            if (readFromCache == false) {
               final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
               // external entities are not resolved
               xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
               xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               xmlReader.setContentHandler(this);

               // Both temporary caches exist only for the parse and are removed in a finally block
               // on both branches.
               TempCacheRegistry.getInstance().registerCache(
                     "CONSTRUCTOR_CREATE_MDF",
                     HashMap.class);
               TempCacheRegistry.getInstance().registerCache(
                     "CLASS_FOR_NAME",
                     HashMap.class);
               if (bridge != null) {
                  outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();
                  boolean safedCheckLockState = outermostPackage.isCheckLockState();
                  // operationStarted is paired with operationFinished in the outer finally, which
                  // runs whether or not parsing fails.
                  outermostPackage.operationStarted();
                  try {
                     try {
                        // The single-threaded section closes before the inner finally restores the
                        // saved lock-state flag.
                        try (MDFOutermostPackageImpl.MDFAutoCloseable dataBaseSync = outermostPackage.execSingleThreaded()) {
                           outermostPackage.setCheckLockState(false);
                           xmlReader.parse(new InputSource(modelFileReader.getReader()));
                        }
                     } finally {
                        outermostPackage.setCheckLockState(safedCheckLockState);
                     }
                  } finally {
                     outermostPackage.operationFinished();
                     TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
                     TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
                  }
               } else {
                  // With no bridge yet, the header handler supplies one, and startElement adopts
                  // it at XMI.content.
                  try {
                     xmlReader.parse(new InputSource(modelFileReader.getReader()));
                  } finally {
                     TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
                     TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
                  }
               }
            }

            if (zipArchiveFile) {
               // The local rich-text database connection is closed before the archive's rich texts
               // are imported into the workspace directory.
               MDFRichTextLocalDataBaseManager.closeConnection(bridge.getGenericExtend());
               FileExportImportHelper.importAllRichTexts(
                     aModelFile,
                     bridge.getGenericExtend().getRichTextWorkspaceDirectory().getAbsolutePath(),
                     aMonitor);
            }

            if (progressMonitor.isCanceled()) {
               return ResultStatus.createCancel("MDFXMIRead was canceled.");
            }

            // A root count other than one is an error. With no roots, the error has a null root
            // object. With several roots, it carries the first one the set's iterator returns.
            // Either way, the collected statuses are attached.
            Set<?> rootObjects = bridge.getGenericExtend().getRoots();

            if (rootObjects.size() != 1) {
                MDFObject rootObject = null;
                MultiResultStatus resultStatus = null;
                if (rootObjects.isEmpty()) {
                    resultStatus =
                        MultiResultStatus.createError(
                                rootObject,
                            MessageFormat.format(
                                    "Could not read model from file {0}",
                                    aModelFile.getAbsolutePath()),
                            null);
                } else {
                    resultStatus =
                        MultiResultStatus
                                .createError(
                                        (MDFObject) rootObjects.iterator().next(),
                                MessageFormat.format(
                                        "There are multiple roots after reading from file {0}"
                                        , aModelFile.getAbsolutePath()),
                                null);
                }
                resultStatus.addAll(multiStatus);
                return resultStatus;
            }
            
            MDFObject rootObject = (MDFObject) rootObjects.iterator().next();
            
            // Exactly one root was found, but some handler reported an error, so the root is
            // returned inside an error status.
            if (multiStatus.getSeverity() == IStatus.ERROR) {
                
                MultiResultStatus resultStatus =
                        MultiResultStatus
                                .createError(
                                    rootObject,
                                    MessageFormat.format(
                                            "There are errors while reading model from file {0}"
                                            , aModelFile.getAbsolutePath()),
                                    null);
                resultStatus.addAll(multiStatus);
                return resultStatus;
            }
            
            // The structure check runs only after an XMI parse and is skipped for a cache load.
            if(!readFromCache){
               outermostPackage = (MDFOutermostPackageImpl) rootObject.mdfGetOutermostPackage();
                outermostPackage.checkStructuredSync();
            }
            
            // The success result carries the MultiStatus message and the single root.
            IResultStatus<MDFObject> resultStatus =
                MultiResultStatus.create(
                    multiStatus.getMessage(),
                    rootObject);

            return resultStatus;
        } catch (SAXException e) {
            throw new MDFXMIReaderException(
                    MessageFormat.format("Error while reading file {0}", aModelFile.getAbsolutePath()), e);
        } catch (IOException e) {
            throw new MDFXMIReaderException(MessageFormat.format("Can not read from File {0}", aModelFile
                    .getAbsolutePath()), e);
        } finally {
            // The archive may already have been closed after a cache load; this closes it again on
            // every path, and a close failure is only logged.
            if (modelArchiveFile != null) {
               try {
                  modelArchiveFile.closeArchive();
               } catch (IOException e) {
                  Log.logException("Error while closing model archive {0}", e, aModelFile.getAbsolutePath());
               }
            }
            Log.printInfoText("Read model {0} {1}", aModelFile.getAbsolutePath(), "done.");
            // Clearing these fields drops the bridge and provider after each read; readFromCache
            // and the ISO8601 flag are not reset.
            bridge = null;
            handlerProvider = null;
            strictMode = false;
            this.authorityMode = AuthorityMode.DISABLED;
        }
   }

    /**
     * {@inheritDoc}
     */
    public IResultStatus<MDFObject> read(URL aModelURL, IProgressMonitor aProgressMonitor, IMDFModelBridge<?,?,?> aBridge) throws MDFXMIReaderException {
       return read(aModelURL, aProgressMonitor, aBridge, AuthorityMode.DISABLED, false);
   }

   
   /**
    * A ZIP archive and a file-protocol URL both become a File read with no handler provider; the
    * two branches pass the same arguments.
    */
   public IResultStatus<MDFObject> read(URL aModelURL, IProgressMonitor aProgressMonitor, IMDFModelBridge<?, ?, ?> aBridge,
         AuthorityMode authorityMode, boolean strictMode) throws MDFXMIReaderException {
        try {
            if (ZIPUtil.isZipArchive(aModelURL)) {
                return read(FileUtil.getFile(aModelURL), aProgressMonitor, aBridge, null, authorityMode, strictMode);
            } else if ("file".equals(aModelURL.getProtocol())) {
                return read(FileUtil.getFile(aModelURL), aProgressMonitor, aBridge, null, authorityMode,
                      strictMode);
            }
        } catch (IOException e) {
            throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", aModelURL.toString()),
                    e);
        }
        // Reached for any URL that is neither a ZIP archive nor a file URL.
        throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", aModelURL));
   }

    /**
     * Routes each element to the current delegate. At XMI.header, a header handler is created with
     * the current bridge, which may be null. At XMI.content and XMI.extensions, the previous
     * delegate is finished, its status is merged, and the next delegate is created. Other elements
     * are forwarded. After cancellation, elements are silently skipped while the parser keeps
     * running.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (progressMonitor.isCanceled()) {
            return;
        }

        if ("XMI.header".equals(localName)) {
            readerHandler = new MDFXMIReaderHeaderHandler(bridge);

        } else if ("XMI.content".equals(localName)) {
            // Content cannot be read unless a header was seen and produced a bridge.
            if ((readerHandler == null) || (readerHandler.getBridge() == null)) {
                throw new SAXException("Bridge not initialized - can not read model");
            }
            readerHandler.contentFinished();
            multiStatus.addAll(readerHandler.getHandlerStatus());
            // A bridge passed by the caller takes precedence over the one the header handler
            // created.
            if (bridge == null) {
               bridge = readerHandler.getBridge();
            }
            if (handlerProvider == null) {
               readerHandler = new MDFXMIReaderContentHandler(bridge, strictMode, contentFlag, authorityMode);
               // The conversion flag is applied to each default content handler at creation, so a
               // later setter call affects only later reads.
               readerHandler.setConvertFromISO8601ToDate(_isConvertFromISO8601ToDate);
            } else {
                readerHandler = handlerProvider
                        .create(bridge);
            }
            
         } else if ("XMI.extensions".equals(localName)) {
            if ((readerHandler == null) || (readerHandler.getBridge() == null)) {
                throw new SAXException("Bridge not initialized - can not read model");
            }
            readerHandler.contentFinished();
            multiStatus.addAll(readerHandler.getHandlerStatus());
            // The extension handler reuses the bridge that was settled at XMI.content.
            readerHandler = new MDFXMIReaderExtensionHandler(bridge);
         } else {
            if (readerHandler != null) {
               readerHandler.startElement(uri, localName, qName, attributes);
            }
         }

    }

    /**
     * The last delegate, content or extensions, is finished here because no later section start
     * would finish it, so its errors still reach the severity check.
     */
    @Override
    public void endDocument() throws SAXException {
        if (readerHandler != null) {
            readerHandler.contentFinished();
            multiStatus.addAll(readerHandler.getHandlerStatus());
        }
        super.endDocument();
    }
    
    /**
     * Gets if the model read from cache or from xmi file
     * 
     * @return true if Cache, false if Xmi
     */
    public boolean modelReadFromCache() {
        return readFromCache;
    }

    /**
     * Sets whether model attributes of type XSD{date, dateTime, time} read from the XMI as
     * ISO8601-compliant strings are converted to the Date datatype in MDF.
     *
     * @param aConvertFromISO8601ToDate
     *            true if we want to convert the model attributes of type Date from ISO8601-compliant 
     *            String to Date type in MDF, false if we want to read the String value of such 
     *            attributes.
     */
    public void setConvertFromISO8601ToDate(boolean aConvertFromISO8601ToDate) {
        // Takes effect only for content handlers created after this call, and a custom handler
        // provider bypasses it.
        this._isConvertFromISO8601ToDate = aConvertFromISO8601ToDate;
    }

    /**
     * {@inheritDoc}
     */
    public IResultStatus<MDFObject> read(URL aModelFile, IProgressMonitor aMonitor, AuthorityMode authorityMode, boolean aStrictMode)
            throws MDFXMIReaderException {
        // No bridge and no handler provider, so the cache or the XMI header must supply the
        // bridge.
        return read(aModelFile, aMonitor, null, authorityMode, aStrictMode);
   }
   
    /**
     * Passes a null bridge, so the model is read into whatever package the cache or the XMI header
     * creates.
     */
    public IResultStatus<MDFObject> read(URL aModelFile, IProgressMonitor aMonitor) throws MDFXMIReaderException {
      return read(aModelFile, aMonitor, null);
    }

    /**
     * Passes a null bridge, so the model is read into whatever package the cache or the XMI header
     * creates.
     */
    public IResultStatus<MDFObject> read(File aModelFile, IProgressMonitor aMonitor) throws MDFXMIReaderException {
      return read(aModelFile, aMonitor, null);
    }

}
