package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.importexport.ExportFilesEnvironment;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.utilities.Convert;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.string.AlphabeticalCharacterSequenceGenerator;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.util.zip.BasicZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Writes an XMI file ...
 * 
 */
public class MDFXMIWriter implements IGXMIConstants {
	/**
	 * The Version that will be used for XMI-Export
	 */
	public static final XMIExporterVersion VERSIONNAME = XMIExporterVersion.V_1_0_0;
	/**
	 * The Name of the application for the XMI
	 */
	public static final String APPLICATIONNAME = "PREEvision"; //$NON-NLS-1$

	/** The version to use. **/
	private XMIExporterVersion exporterVersion;

	/**
	 * Used verbosity.
	 */
	private boolean verbose;
	/**
	 * Value written to the attribute "xmi.version". Default is "1.1"
	 */
	private Object xmiVersion = "1.1"; //$NON-NLS-1$
	/**
	 * Used log level.
	 */
	private boolean logInfo;
	/**
	 * The XMLSupport object for writing elements
	 */
	private XMLSupport xmlSupport;

	/**
	 * Extra information about the model that needs to be stored in the
	 * "XMI.header" section. This should include a model UUID and version
	 * information.<br>
	 * Format sample:<br>
	 * <code>
	 * <XMI.dbmodel xmi.uuid="68c0dc04-e8d1-4f24-a263-53400ed41e51"
	 * xmi.majorVersion="1" xmi.minorVersion="0" />
	 * </code>
	 */
	protected IModelInfo _modelInfo = null;

	/**
	 * A flag to allow for interrupting an export directly at the beginning of
	 * the next object processing.
	 */
	private boolean interruptExport = false;
	/**
	 * Map with all RichTexts used within the written model elements. key: UUID
	 * of richText. value: RichText object.
	 */
	private Map<String, MDFRichText> richTextByUuid = new HashMap<String, MDFRichText>();
	/**
	 * Map with all RichText-Owners. key: UUID of richText. value: A set of
	 * Pair<AttributeName, Object>.
	 */
	private Map<String, Set<Pair<String, MDFObject>>> richTextOwnersByUuid = new HashMap<String, Set<Pair<String, MDFObject>>>();
	/**
	 * Set with all MDFFiles used within the written model elements
	 */
	private Set<MDFFile> files = new HashSet<MDFFile>();
	/**
	 * Set with all branchUUIDs used within the written model elements
	 */
	private Set<String> branchUuids = new HashSet<String>();

	/**
	 * Export all files (<code>true</code>) or only the files managed by an
	 * IMDFFileManager (<code>false</code>).
	 */
	private boolean exportAllFiles = false;
	/**
	 * Write Checkout and IsLatest information from VCS
	 */
	private boolean writeCheckoutInformation = true;

	/**
	 * Either use the container root for retrieving checkout information *
	 * {@link CheckedOutInDatabaseState} or use the object itself.
	 */
	private boolean useContainerRoot;
	/**
	 * Caches the XML element name for each type. key: Type. value: Element Name
	 */
	private Map<String, String> prefixByName = new HashMap<String, String>();
	/**
	 * Contains a namespace prefix for each namespace used. key: namespace value:
	 * namespace prefix
	 */
	private Map<String, String> namespacePrefixes;

	/**
	 * All elements that will be written to the file. null if everything will be
	 * written.
	 */
	private Set<RefObject> selectedElements = null;

	/**
	 * Filter to be applied to objects, operation names and attribute names
	 */
	private IXMIMDFModelFilter filter = null;

	/**
	 * Create a temporary db if necessary in the file manager
	 * (IMDFFileManager.createTempDbForExport()) for rich text export.
	 */
	private boolean createTempDbForRichTextExport = true;

	/**
	 * Art und Weise wie das Model in die datei geschrieben werden soll
	 */
	private MDFXMIWriterMode writeMode = MDFXMIWriterMode.all;
	/**
	 * The model bridge used for the model export. Determined from the model
	 * when the XMI document is written.
	 */
	private IMDFModelBridge<Object, Object, Object> bridge;

	/**
	 * The XMI-Reader of the model bridge. Determined from the model when the
	 * XMI document is written.
	 */
	private XMI11ReaderSAX2 _xmiReader;
	/**
	 * Should date objects be converted as ISO 8601 strings?
	 * @see MDFObjectUtil#convertToISO8601String(Date)
	 * @see MDFObjectUtil#convertToString(Date) */
	private boolean convertDateToISO8601;
	/**
	 * Should DB-Infos be written into the archive?
	 * Is null if no DBInfos should be written. 
	 * The default is <code>null</code>.
	 * You can enable them using {@link MDFXMIWriter#setDBInfos(String)}
	 */
	private String dbInfos = null;
	/** Successor number passed on to the file export; negative values are not passed on */
	private long fileSuccNumber = -1L;

	/**
	 * An XMI writer for the MDF persistency layer.
	 */
	public MDFXMIWriter() {
		xmlSupport = new XMLSupport(true);
	}

	/**
	 * An XMI writer for the MDF persistency layer.
	 * @param exportAllFiles <code>true</code> <=> export all files. <code>false</code> export only managed by a IMDFFileManager.
	 */
	public MDFXMIWriter(final boolean exportAllFiles) {
		this();
		this.exportAllFiles = exportAllFiles;
	}

	/**
	 * An XMI writer for the MDF persistency layer.
	 * @param exportAllFiles <code>true</code> <=> export all files. <code>false</code> export only managed by a IMDFFileManager.
	 * @param writeMode     <code>MDFXMIWriterMode</code> Modus also whether only a cache or xml should be written
	 */
	public MDFXMIWriter(final boolean exportAllFiles, final MDFXMIWriterMode writeMode) {
		this();
		this.exportAllFiles = exportAllFiles;
		this.writeMode = writeMode;
	}

	/**
	 * <p>
	 * This method performs the serialization of a passed MDFObject starting at
	 * the outermost package and writes a XMI 1.1 file.
	 * </p>
	 * <p>
	 * This method supports the XMI specification V1.1, so it will include a
	 * header and a content section.
	 * </p>
	 * 
	 * @param target
	 *            the file to write to
	 * @param object
	 *            the object to write as XMI
	 * @param plainXml
	 *            <code>true</code> <=> plain XML is written, otherwise a zip
	 *            archive
	 * @param indented
	 *            indicates whether the output should be pretty printed
	 * @return OK_Status if all is done and OK, but Error if the Objectstream
	 *         throws Exceptions on try to write in OutputStream
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModel(final File target, final MDFObject object, final boolean plainXml, final boolean indented)
			throws MDFXMIWriterException {
		return writeModel(target, object, plainXml, indented, null);
	}

	/**
	 * <p>
	 * This method performs the serialization of a passed MDFObject starting at
	 * the outermost package and writes a XMI 1.1 file.
	 * </p>
	 * <p>
	 * This method supports the XMI specification V1.1, so it will include a
	 * header and a content section.
	 * </p>
	 * 
	 * @param target
	 *            the file to write to
	 * @param object
	 *            the object to write as XMI
	 * @param plainXml
	 *            <code>true</code> <=> plain XML is written, otherwise a zip
	 *            archive
	 * @param indented
	 *            indicates whether the output should be pretty printed
	 * @param modelFile
	 *            a file to be included in the generated file. If set to
	 *            <code>null</code>, no additional file is written.
	 * @return OK_Status if all is done and OK, but Error if the Objectstream
	 *         throws Exceptions on try to write in OutputStream
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModel(final File target, final MDFObject object, final boolean plainXml, final boolean indented,
			final File modelFile) throws MDFXMIWriterException {
		return writeModel(target, object, plainXml, indented, modelFile, -1L, new NullProgressMonitor());
	}

	/**
	 * all Elements which are direct or indirect children of given Elements
	 * 
	 * @param elements
	 *            direct Elements from graphic-Model
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModelWithPropagation(final File target, final Set<MDFObject> elements, Set<MDFObject> links)
			throws MDFXMIWriterException {
		return writeModelWithPropagation(target, elements, links, false, false, null, new NullProgressMonitor());
	}

	/**
	 * all Elements which are direct or indirect children of given Elements
	 * 
	 * @param elements
	 *            direct Elements from graphic-Model
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModelWithPropagation(final File target, final Set<MDFObject> elements, Set<MDFObject> links,
			final boolean plainXml, final boolean indented, final File modelFile, final IProgressMonitor monitor)
			throws MDFXMIWriterException {
		if (elements == null || elements.isEmpty()) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
		}

		final Set<MDFObject> allElements = new HashSet<MDFObject>(elements);
		try (final IShortTermedServiceUse<IAutomaticExportCompletionService> service = new MandatoryOSGiServiceUse<IAutomaticExportCompletionService>(
				getClass(), IAutomaticExportCompletionService.class)) {
			final IAutomaticExportCompletionService completor = service.getService();
			// In the first pass, children, parents and completion elements of the given elements
			// are added recursively. In the second pass, links only add their parents and
			// completion results, not their children.
			propagate(allElements, allElements, completor, true);
			propagate(allElements, links, completor, false);
		}


		setSelectedElements(new HashSet<RefObject>(allElements));

		// The export starts from the root of the outermost package. setSelectedElements restricts
		// which objects are actually written.
		return writeModel(target, elements.iterator().next().mdfGetOutermostPackage().getRoot(), plainXml, indented,
				modelFile, -1L, monitor);
	}

	/**
	 * Determines propagated elements (children and parents) by using
	 * {@link IAutomaticExportCompletionService}
	 * 
	 * @param allElements
	 *            the set to add the found elements to
	 * @param usedElements
	 *            the elements to find propagated ones for
	 * @param service
	 *            service for finding suitable elements
	 */
	public void propagate(final Set<MDFObject> allElements, final Set<MDFObject> usedElements,
			final IAutomaticExportCompletionService service, final boolean parentsPropagation) {
		final Set<MDFObject> children = new HashSet<MDFObject>();
		final Set<MDFObject> parents = new HashSet<MDFObject>();

		for (final MDFObject element : usedElements) {
			if (parentsPropagation) {
				MDFObjectUtil.getAllChildrenRecursive(element, children);
			}

			children.add(element);
			parents.addAll(MDFObjectUtil.getAllParents(element));
		}

		allElements.addAll(children);
		allElements.addAll(parents);

		// Additional elements are asked for only for the children set, which here includes the
		// used elements themselves. Parents are not passed on to the service.
		final Set<MDFObject> additionalElements = service.getAdditionalElements(children, false);

		final Set<MDFObject> newEl = new HashSet<MDFObject>();

		if (additionalElements == null) {
			return;
		}

		for (MDFObject additionalElement : additionalElements) {
			// Only elements not already present trigger another round. This ends the recursion
			// once the service returns no new elements, even when its results form cycles.
			if (allElements.add(additionalElement)) {
				newEl.add(additionalElement);
			}
		}

		if (!newEl.isEmpty()) {
			propagate(allElements, newEl, service, parentsPropagation);
		}
	}

	/**
	 * <p>
	 * This method performs the serialization of a passed MDFObject starting at
	 * the outermost package and writes a XMI 1.1 file.
	 * </p>
	 * <p>
	 * This method supports the XMI specification V1.1, so it will include a
	 * header and a content section.
	 * </p>
	 * 
	 * @param target
	 *            the file to write to
	 * @param object
	 *            the object to write as XMI
	 * @param plainXml
	 *            <code>true</code> <=> plain XML is written, otherwise a zip
	 *            archive
	 * @param indented
	 *            indicates whether the output should be pretty printed
	 * @param modelFile
	 *            a file to be included in the generated file. If set to
	 *            <code>null</code>, no additional file is written.
	 * @param fileSuccNumber
	 *            a successor number passed on to the file export; negative
	 *            values are not passed on
	 * @param monitor
	 *            progress monitor
	 * @return OK_Status if all is done and OK, but Error if the Objectstream
	 *         throws Exceptions on try to write in OutputStream
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModel(final File target, final MDFObject object, final boolean plainXml, final boolean indented,
			final File modelFile, final long fileSuccNumber, final IProgressMonitor monitor)
			throws MDFXMIWriterException {
		if (object == null) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
		}

		this.fileSuccNumber = fileSuccNumber;
		// Container-root checkout information is used only when the database lacks branch support
		// but the package has reusable containers.
		if ((!object.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge().hasBranchSupport())
				&& (object.mdfGetOutermostPackage().hasReusableContainerSupport())) {
			this.useContainerRoot = true;
		} else {
			this.useContainerRoot = false;
		}
		// Scopes are disabled during serialization, and default value services are disabled until
		// the try block closes, so the export sees stored values without defaults being applied.
		return object.mdfGetOutermostPackage().getMdfScopeHandler()
				.runScopeDisabled(new ICallable<IStatus, MDFXMIWriterException>() {
					@Override
					public IStatus call() throws MDFXMIWriterException {
						// default value services stay disabled until the closeable is closed
						try (MDFOutermostPackageImpl.MDFAutoCloseable closeAbleonSerialisation = ((MDFOutermostPackageImpl) object
								.mdfGetOutermostPackage()).execWithDisabledDefaultValueServices()) {
							if (verbose) {
								Log.printStatusBar(Messages.getString("MDFXMIWriter.Writing_XMI-file.text") //$NON-NLS-1$
										, new Object[0]);
							}

							// Missing parent directories are created, because FileOutputStream
							// fails on a missing directory.
							final File parent = target.getParentFile();
							if (parent != null) {
								// create the directory
								parent.mkdirs();
							}
							final IStatus status;
							if (plainXml) {
								status = writeModelToFile(target, object, indented, monitor);
							} else {
								status = writeArchiveToFile(target, object, indented, modelFile, monitor);
							}

							if (verbose) {
								Log.printInfoText(Messages.getString("MDFXMIWriter.Writing_XMI-file-DONE.text") //$NON-NLS-1$
										, new Object[0]);
							}
							if (verbose) {
								Log.printStatusBar("MDFXMIWriter.ready", new Object[0]); //$NON-NLS-1$
							}
							return status;
						}
					}

				});
	}

	/**
	 * Writes the content of a modelFile into an entry of an archive.
	 * 
	 * @param archive
	 *            archive to write to
	 * @param modelFile
	 *            model file to add
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	private void writeModelFileIntoArchive(final ZipOutputArchive archive, final File modelFile)
			throws MDFXMIWriterException {
		try { // Add files and subfiles recursively

			if (modelFile == null || !modelFile.exists()) {
				return;
			}

			final ArrayList<File> exportedFiles = new ArrayList<File>();
			// Archive entry paths are made relative to the model file's parent directory, whose
			// path length plus one for the separator is stripped. This requires the model file to
			// have a parent.
			Zip64Util.addFileRecursively(archive, null, modelFile, modelFile.getParent().length() + 1, null,
					"modelfile_V2", exportedFiles, null); //$NON-NLS-1$
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		}
	}

	private void clearCache() {
	}

	/**
	 * Writes the model into a file.
	 * 
	 * @param target
	 *            target file
	 * @param object
	 *            object to write
	 * @param indented
	 *            if the file should be indented
	 * @return status depending on the result of the write process
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	private IStatus writeModelToFile(final File target, final MDFObject object, final boolean indented,
			IProgressMonitor monitor) throws MDFXMIWriterException {
		try {
			if (logInfo) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.open_xmi_theFile_({0}).text") //$NON-NLS-1$
						, new Object[] { target.getPath() });
			}

			return writeToStream(new FileOutputStream(target), object, indented, monitor, true);
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		}

	}

	/**
	 * Writes the model into a ZIP archive.
	 * 
	 * @param target
	 *            target file
	 * @param object
	 *            object to write
	 * @param indented
	 *            if the file should be indented
	 * @return status depending on the result of the export 
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	private IStatus writeArchiveToFile(final File target, final MDFObject object, final boolean indented,
			final File modelFile, final IProgressMonitor monitor) throws MDFXMIWriterException {
		try {
			return writeArchive(new FileOutputStream(target), object, indented, modelFile, target.getAbsolutePath(),
					monitor, true);
		} catch (FileNotFoundException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		}
	}

	private FileExportResult exportFiles(final ZipOutputArchive archive, final IProgressMonitor monitor) {
		try {
			final ExportFilesEnvironment exportFilesEnvironment = ExportFilesEnvironment.create().setFiles(this.files)
					.setOnlyManagedFiles(!exportAllFiles).setExportForBackup(false);

			// A negative successor number means none is set, and the environment is left at its
			// default.
			if (this.fileSuccNumber >= 0L) {
				exportFilesEnvironment.setPvSuccNumberForFiles(this.fileSuccNumber);
			}
			return FileExportImportHelper.exportFiles(archive, exportFilesEnvironment, monitor);
		} finally {
			// Collected files are cleared even if the export fails, so a later export with this
			// writer starts empty.
			this.files.clear();
		}
	}

	/**
	 * Exports the collected rich texts into the archive
	 */
	private RichTextExportResult exportRichTextFiles(final ZipOutputArchive archive, final MDFOutermostPackage mdfop,
			final boolean indented, final IProgressMonitor monitor) {
		try {
			if (richTextByUuid.isEmpty()) {
				// Null means that there are no rich texts to export. It is passed on to the result
				// printer as is.
				return null;
			} else {
				return FileExportImportHelper.exportRichTextFiles(archive, richTextByUuid, richTextOwnersByUuid, mdfop,
						indented, createTempDbForRichTextExport, false, monitor);
			}
		} finally {
			richTextByUuid.clear();
		}
	}

	/**
	 * Writes out the complete document
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws MDFXMIInterruptException
	 */
	private void writeXmiDocument(final Writer target, final MDFObject outermostObject, final boolean indented,
			final IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		// The bridge, reader and version are set on every document write. The namespace helpers
		// read them, so they must be set before the header.
		bridge = outermostObject.mdfGetOutermostPackage().getBridge();
		_xmiReader = (XMI11ReaderSAX2) bridge.getXMIReader();
		exporterVersion = bridge.getExporterVersion();
		if (null == exporterVersion) {
			exporterVersion = MDFXMIWriter.VERSIONNAME;
		}

		xmlSupport.resetIndent();
		// The declaration states UTF-8, and callers must write with that encoding. writeToStream
		// and the archive writer do this explicitly.
		StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<"); //$NON-NLS-1$
		buffer.append("XMI"); //$NON-NLS-1$
		appendXmlnsDeclarations(outermostObject, buffer);
		buffer.append(" xmi.version=\"" + xmiVersion + "\" >"); //$NON-NLS-1$ //$NON-NLS-2$
		target.write(buffer.toString());
		xmlSupport.increaseIndent();
		writeXmiHeader(target, indented, outermostObject);
		monitor.worked(1);
		writeContentAndExtensions(target, outermostObject, indented, monitor);
		xmlSupport.decreaseIndent();
		target.write("\n</"); //$NON-NLS-1$
		target.write("XMI"); //$NON-NLS-1$
		target.write(">"); //$NON-NLS-1$
	}

	/**
	 * Appends some XML namespace declarations
	 */
	private void appendXmlnsDeclarations(final MDFObject outermostObject, final StringBuffer buffer) {
		Set<String> nsURIs = ((MDFOutermostPackageImpl) outermostObject.mdfGetOutermostPackage()).getNsURIs();
		buffer.append(" xmlns:UML=\"omg.org/UML/1.4\""); //$NON-NLS-1$
		// Distinct namespaces with generated prefixes are declared only for V_1_1_0. Other
		// versions put every element under the UML prefix; see getNamespacePrefix.
		if (exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
			namespacePrefixes = new HashMap<String, String>();
			buffer.append(" xmlns:vendor=\"http://vendor.example/\""); //$NON-NLS-1$
			namespacePrefixes.put("http://vendor.example/", "vendor"); //$NON-NLS-1$ //$NON-NLS-2$
			// Prefixes follow the iteration order of the URI set, so the prefix given to a
			// namespace may differ between exports.
			final AlphabeticalCharacterSequenceGenerator prefixGenerator = new AlphabeticalCharacterSequenceGenerator();
			for (final Iterator<String> i = nsURIs.iterator(); i.hasNext();) {
				String nsURI = i.next();
				String nextSequence = prefixGenerator.getNextSequence();
				buffer.append(" xmlns:" + nextSequence + "=\"" + nsURI + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				namespacePrefixes.put(nsURI, nextSequence);
			}
		}

	}

	/**
	 * Writes content and extension of the XMI object
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws MDFXMIInterruptException
	 */
	private void writeContentAndExtensions(final Writer target, final MDFObject outermostObject,
			final boolean indented, final IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		xmlSupport.appendOpenElement(target, "XMI.content", null, indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$
		writeObject(target, outermostObject, indented, monitor);
		xmlSupport.appendCloseElement(target, "XMI.content", indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$

        // original context uuid -> replacement uuid(s)
        // in case no replacement is available, nothing is written for this uuid
		xmlSupport.appendOpenElement(target, "XMI.extensions", //$NON-NLS-1$
				Collections.singletonMap("xmi.extender", "Example Modeling Inc."), indented); //$NON-NLS-1$ //$NON-NLS-2$
		// Branch UUIDs are written after the content, because the set of used branches is filled
		// only while the objects are written.
		writeBranchUUIDs(target, outermostObject.mdfGetOutermostPackage().getBranchesUuid2NameMap(), indented);
		writeContextUUIDReplacements(target, outermostObject.mdfGetOutermostPackage(),
				outermostObject.mdfGetOutermostPackage().getOriginalContextUUIDsHavingReplacements(), indented);
		xmlSupport.appendCloseElement(target, "XMI.extensions", indented); //$NON-NLS-1$
	}

	/**
	 * Writes out all the ContextUUIDReplacements elements
	 */
	private void writeContextUUIDReplacements(final Writer target, final MDFOutermostPackage outermostObject,
			Collection<String> originalContextUUIDsHavingReplacements, final boolean indented) throws IOException {
		for (String origCtx : originalContextUUIDsHavingReplacements) {
			for (String replCtx : outermostObject.getContextUUIDReplacements(origCtx)) {
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put("originaluuid", origCtx); //$NON-NLS-1$
				attributes.put("replacementuuid", replCtx); //$NON-NLS-1$
				xmlSupport.appendEmptyElement(target,
						this.getNamespacePrefix("http://vendor.example/") + ":" + "ContextUUIDReplacements", attributes, indented); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Writes out all the branch UUIDs and their names into Branch2UUID
	 * elements. Only branch ids used in the write object stream are mapped
	 * 
	 * @param target
	 *            the writer
	 * @param branchesUuid2NameMap
	 *            the branchUuid -> branchName mapping
	 * @param indented
	 *            if elements should be indented or not
	 * @throws IOException
	 */
	private void writeBranchUUIDs(Writer target, Map<String, String> branchesUuid2NameMap, boolean indented)
			throws IOException {
		for (Iterator<Map.Entry<String, String>> it = branchesUuid2NameMap.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, String> entry = it.next();

			// only write used branchIds
			if (!branchUuids.contains(entry.getKey())) {
				continue;
			}

			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("uuid", entry.getKey()); //$NON-NLS-1$
			attributes.put("branch", entry.getValue()); //$NON-NLS-1$

			xmlSupport.appendEmptyElement(target,
					this.getNamespacePrefix("http://vendor.example/") + ":" + "Branch2UUID", true, attributes, indented); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Writes out an object
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws MDFXMIInterruptException
	 */
	private void writeObject(final Writer target, final MDFObject object, final boolean indented,
			final IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		// This is checked once per object, so an interrupt set from outside takes effect at the
		// next object written.
		if (this.interruptExport) {
			Log.warning("Export interrupted"); //$NON-NLS-1$
			throw new MDFXMIInterruptException();
		}
		// Objects outside the selection are skipped together with their whole subtree.
		if (this.selectedElements != null && !this.selectedElements.contains(object)) {
			return;
		}
		if (object.refIsRemoved()) {
			Log.errorMessage("skipping object that has already been removed"); //$NON-NLS-1$
			return;
		}
		if (this.filter != null) {
			if (this.filter.isMetaClassFiltered(object)) {
				return;
			}
		}
		// A TreeMap keeps the attributes in name order, so the output is the same across runs.
		Map<String, CharSequence> attributes = new TreeMap<String, CharSequence>();
		IMDFModelBridge bridge = object.mdfGetOutermostPackage().getBridge();
		if (object.mdfGetOutermostPackage().supportsFeatureInfo()) {
			for (MDFAttributeInfo attrInfo : object.mdfGetClass().mdfGetAttributeInfos()) {
				handleAttribute(object, attributes, bridge, attrInfo.getName());
			}
		} else {
			for (String attrName : MDFObjectUtil.getAllAttributesNames(object)) {
				handleAttribute(object, attributes, bridge, attrName);
			}
		}
		String xmiId = object.getXMIID();
		// Ids are written with the "gsid:" prefix exactly once, and appendReferenceId uses the
		// same prefix for references.
		if (!xmiId.startsWith("gsid:")) { //$NON-NLS-1$
			xmiId = "gsid:" + object.getXMIID(); //$NON-NLS-1$
		}
		attributes.put("xmi.id", xmiId); //$NON-NLS-1$
		if (!((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).areUUIDsDisabled()) {
			final String uuid = object.getUUID();

			// branch id to be written into xmi
			String branchUUID = ComposedUUIDParser.extractBranchUUID(uuid);
			if (branchUUID != null) {
				branchUuids.add(branchUUID);
			}

			if (uuid != null) {
				attributes.put("xmi.uuid", uuid); //$NON-NLS-1$
			}
		}
		if (this.isWriteCheckoutInformation()) {
			if (this.useContainerRoot) {
				MDFObject containerRoot = getContainerRoot(object);
				// With container-root mode, checkout state comes from the root of the object's
				// container. The cast requires that root, or the object itself otherwise, to
				// implement CheckedOutInDatabaseState.
				attributes.put("gmd.checkout", String.valueOf(((CheckedOutInDatabaseState) containerRoot).isCheckedout())); //$NON-NLS-1$
				attributes.put("gmd.latest", //$NON-NLS-1$
						String.valueOf(((CheckedOutInDatabaseState) containerRoot).isNewestRevision()));
			} else {
				attributes.put("gmd.checkout", String.valueOf(((CheckedOutInDatabaseState) object).isCheckedout())); //$NON-NLS-1$
				attributes.put("gmd.latest", String.valueOf(((CheckedOutInDatabaseState) object).isNewestRevision())); //$NON-NLS-1$
			}
		}

		// In the non-all mode, a file is exported only when a file manager exists and manages it.
		if (object instanceof MDFFile) {
			// files will be exported all or only managed depending on the
			// attribute exportAllFiles
			if (this.exportAllFiles) {
				this.files.add((MDFFile) object);
			} else {
				final IMDFFileManager fileManager = object.mdfGetOutermostPackage().getFileManager();
				if (fileManager != null && fileManager.isManagedFile((MDFFile) object)) {
					this.files.add((MDFFile) object);
				}
			}
		}
		addReferences(object, attributes);
		final String localName = getQualifiedElementName(object);
		xmlSupport.appendOpenElement(target, localName, attributes, indented);
		target.write("\n"); //$NON-NLS-1$
		writeChildren(target, object, indented, monitor);
		xmlSupport.appendCloseElement(target, localName, indented);
		target.write("\n"); //$NON-NLS-1$
		
		monitor.worked(1);
	}

	/**
	 * Extracted to allow a specialized export.
	 * @param object
	 * @param attributes
	 * @param bridge
	 * @param attrInfoName
	 */
	protected void handleAttribute(final MDFObject object, final Map<String, CharSequence> attributes,
			final IModelBridge<MDFObject, Object, Object, Object> bridge, final String attrInfoName) {
		if (bridge.isVolatileAttribute(attrInfoName)) {
			// use all non volatile attributes
			return;
		}
		// apply attribute filter
		if (this.filter != null) {
			if (this.filter.isMetaAttributeFiltered(attrInfoName, object)) {
				return;
			}
		}
		try {
			Object attrValue = object.refGetAttributeValue(attrInfoName);
			if (attrValue == null) {
				attrValue = ""; //$NON-NLS-1$
			}
			Object initialValue = object.mdfGetInitialValue(attrInfoName);
			// An empty or null value is skipped only when there is no initial value. When an
			// initial value exists, "" is written so that a reader does not fall back to that
			// initial value.
			if ("".equals(attrValue) && (initialValue == null)) { //$NON-NLS-1$
				// if attr value is an empty string and initialValue is null, we
				// skip attr
				return;
			}
			// Values equal to the initial value are left out. A reader is then expected to restore
			// them from the initial value.
			if (Objects.equals(attrValue, initialValue)) {
				// if both values are equal we skip attr
				return;
			}
			String useAttrValue = null;
			if (attrValue instanceof MDFRichText) {
				useAttrValue = XMLSupport.xmlEscape(attrValue.toString());
				MDFRichText richText = (MDFRichText) attrValue;
				// Each rich text is recorded by UUID, together with every owner object and
				// attribute name, so the archive export can write it once and link all owners.
				richTextByUuid.put(richText.getUUID(), richText);
				if (richTextOwnersByUuid.get(richText.getUUID()) == null) {
					Set<Pair<String, MDFObject>> objectSet = new HashSet<Pair<String, MDFObject>>();
					richTextOwnersByUuid.put(richText.getUUID(), objectSet);
				}
				richTextOwnersByUuid.get(richText.getUUID()).add(new Pair<String, MDFObject>(attrInfoName, object));
			} else if (attrValue instanceof Date) {
				if (convertDateToISO8601) {
					useAttrValue = MDFObjectUtil.convertToISO8601String((Date) attrValue);
				} else {
					useAttrValue = MDFObjectUtil.convertToString((Date) attrValue);
				}
			} else {
				useAttrValue = XMLSupport.xmlEscape(attrValue.toString());
			}
			attributes.put(attrInfoName, useAttrValue);
		} catch (IllegalArgumentException e) {
			Log.logException("error on refGetAttributeValue", e); //$NON-NLS-1$
		}
	}

	private MDFObject getContainerRoot(MDFObject object) {
		if (object.mdfIsMDFContainerRoot()) {
			return object;
		}
		return object.mdfGetMDFContainer().mdfGetRoot();
	}

	/**
	 * Adds the reference information
	 */
	private void addReferences(final MDFObject object, final Map<String, CharSequence> attributes) {
		for (final Iterator<?> i = object.mdfCreateReferenceIterator(EnumSet.of(
				MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_PARENT)); i.hasNext();) {
			final MDFReference ref = (MDFReference) i.next();
			final String roleName = ref.getRoleName();
			final String roleNameFull = ref.getRoleNameFullyQualified();
			if (this.filter != null) {
				if (this.filter.isMetaReferenceFiltered(roleNameFull, object)) {
					continue;
				}
			}
			for (final MDFObject refObject : ref) {
				if (this.selectedElements != null && !this.selectedElements.contains(refObject)) {
					continue;
				}
				if (this.filter != null) {
					if (this.filter.isMetaClassFiltered(refObject)) {
						continue;
					}
				}
				appendReferenceId(attributes, roleName, refObject);
			}
		}
	}

	private void appendReferenceId(final Map<String, CharSequence> attributes, final String roleName,
			final RefObject refObject) {
		if (refObject.refIsRemoved()) {
			Log.errorMessage("skipping object that has already been removed"); //$NON-NLS-1$
			return;
		}
		final CharSequence rawIds = attributes.get(roleName);
		// A StringBuilder in the map marks a value built from references. Any other CharSequence
		// is an escaped attribute string, so a role that shares its name with an attribute is
		// reported and not overwritten.
		if (rawIds != null && !(rawIds instanceof StringBuilder)) {
			Log.errorMessage("{0} is an attribute and also a relation", roleName); //$NON-NLS-1$
			return;
		}
		StringBuilder ids = (StringBuilder) rawIds;
		if (ids == null) {
			ids = new StringBuilder();
			attributes.put(roleName, ids);
		} else {
			// Several referenced ids go into one attribute, separated by spaces, e.g. "gsid:1
			// gsid:2".
			ids.append(' ');
		}
		final String refXmiId = refObject.getXMIID();
		if (!refXmiId.startsWith("gsid:")) { //$NON-NLS-1$
			ids.append("gsid:"); //$NON-NLS-1$
		}
		ids.append(refXmiId);
	}

	/**
	 * Builds the qualified element name (including the namespace prefix)
	 */
	private String getQualifiedElementName(final MDFObject object) {
		final String type = object.refGetType();
		// prefixByName is shared with getChildElementName and is never cleared. Entries from one
		// export stay cached for later exports with this writer.
		String qualifiedElementName = prefixByName.get(type);
		if (qualifiedElementName == null) {
			final String prefix = getNamespacePrefix(getNsURI(object));
			qualifiedElementName = prefix + ':' + getLocalName(type);
			prefixByName.put(type, qualifiedElementName);
		}
		return qualifiedElementName;
	}

	/**
	 * The namespace URI
	 */
	private String getNsURI(final MDFObject object) {
		if (exporterVersion.equals(XMIExporterVersion.V_1_1_0)) {
			return MDFObjectUtil.getNsURI(object);
		} else {
			return "omg.org/UML/1.4"; //$NON-NLS-1$
		}
	}

	/**
	 * Returns the namespace prefix for a given namespace URI
	 */
	private String getNamespacePrefix(final String nsURI) {
		// namespacePrefixes is filled only by appendXmlnsDeclarations for V_1_1_0. A URI that was
		// never declared yields null here.
		if (exporterVersion.equals(XMIExporterVersion.V_1_1_0) && namespacePrefixes != null) {
			return namespacePrefixes.get(nsURI);
		} else {
			return "UML"; //$NON-NLS-1$
		}
	}

	private String getChildElementName(final String type) {
		String qualifiedElementName = prefixByName.get(type);
		if (qualifiedElementName == null) {


			// Everything before the last dot of the fully qualified role name is looked up as a
			// class; if that fails, only its last segment is tried. For "a.b.C.role" that is
			// "a.b.C" first, then "C".
			final String packageName = type.substring(0, type.lastIndexOf('.'));
			Class<?> pkgClass = _xmiReader.getClass4LocalName(packageName);
			if (pkgClass == null) {
				pkgClass = _xmiReader.getClass4LocalName(packageName.substring(packageName.lastIndexOf('.') + 1));
			}

			final String prefix = getNamespacePrefix(
					MDFObjectUtil.getNsURI(pkgClass.asSubclass(MDFObject.class), bridge.getGenericExtend()));
			qualifiedElementName = prefix + ':' + getLocalName(type);
			prefixByName.put(type, qualifiedElementName);
		}
		return qualifiedElementName;
	}

	/**
	 * Returns the local name of a type. I.e. strips the packages off the type.
	 */
	private String getLocalName(final String type) {
		// This drops all package segments except the last. "a.b.C" becomes "b.C", while "b.C" and
		// "C" are returned unchanged.
		String localName = type;
		if (type.indexOf('.') > -1) {
			final String packageName = type.substring(0, type.lastIndexOf('.'));
			if (packageName.indexOf('.') > -1) {
				localName = type.substring(packageName.lastIndexOf('.') + 1);
			}
		}
		return localName;
	}

	/**
	 * Writes the children of an object
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws MDFXMIInterruptException
	 */
	private void writeChildren(final Writer target, final MDFObject object, final boolean indented,
			final IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		for (final Iterator<?> i = object
				.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); i.hasNext();) {
			final MDFReference ref = (MDFReference) i.next();
			final String roleNameFull = ref.getRoleNameFullyQualified();
			if (this.filter != null) {
				if (this.filter.isMetaReferenceFiltered(roleNameFull, object)) {
					continue;
				}
			}
			final Iterator<?> i2 = ref.iterator();
			// Empty composite references are skipped, so no empty wrapper element is written.
			if (!i2.hasNext()) {
				continue;
			}
			final String localName = getChildElementName(roleNameFull);
			xmlSupport.appendOpenElement(target, localName, null, indented);
			target.write("\n"); //$NON-NLS-1$
			while (i2.hasNext()) {
				writeObject(target, (MDFObject) i2.next(), indented, monitor);
			}
			xmlSupport.appendCloseElement(target, localName, indented);
			target.write("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the XMI header section
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void writeXmiHeader(final Writer target, final boolean indented, final MDFObject object) throws IOException {
		xmlSupport.appendOpenElement(target, "XMI.header", null, indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$
		Map<String, String> metamodelAttributes = new HashMap<String, String>();
		MDFOutermostPackage op = object.mdfGetOutermostPackage();
		metamodelAttributes.put("xmi.name", Convert.toString(op.mdfGetModelName())); //$NON-NLS-1$
		metamodelAttributes.put("xmi.version", Convert.toString(op.mdfGetModelVersion())); //$NON-NLS-1$
		xmlSupport.appendEmptyElement(target, "XMI.metamodel", metamodelAttributes, indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$

		xmlSupport.appendOpenElement(target, "XMI.documentation", null, indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$
		appendModelInfoIfNecessary(target, indented);

        // add exporter name and exporter version
		if (op.getBridge() instanceof IMDFModelBridge<?, ?, ?>) {
			final IMDFModelBridge<?, ?, ?> imdfBridge = (IMDFModelBridge<?, ?, ?>) op.getBridge();

			String exporterName = imdfBridge.getExporter();
			if (exporterName == null) {
				exporterName = APPLICATIONNAME;
			}

			xmlSupport.appendValueElement(target, "XMI.exporter", null, exporterName, indented); //$NON-NLS-1$
			target.write("\n"); //$NON-NLS-1$

			xmlSupport.appendValueElement(target, "XMI.exporterVersion", null, exporterVersion.toString(), indented); //$NON-NLS-1$
			target.write("\n"); //$NON-NLS-1$
		}

		xmlSupport.appendValueElement(target, "XMI.notice", null, HeaderUtilities.createNotice(), indented); //$NON-NLS-1$

		target.write("\n"); //$NON-NLS-1$
		xmlSupport.appendCloseElement(target, "XMI.documentation", indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$
		xmlSupport.appendCloseElement(target, "XMI.header", indented); //$NON-NLS-1$
		target.write("\n"); //$NON-NLS-1$
	}

	/**
	 * If a {@link IModelInfo} is set by the client, the additional model
	 * information gets written using their format.<br>
	 * Subclasses might override that method.
	 * 
	 * @param target
	 * @param indented
	 */
	protected void appendModelInfoIfNecessary(Writer target, boolean indented) throws IOException {
		if (null != _modelInfo) {
			HashMap<String, String> attr = new HashMap<String, String>();
			attr.clear();
			if (null != _modelInfo.getModelUUID()) {
				attr.put("xmi.uuid", _modelInfo.getModelUUID()); //$NON-NLS-1$
			}
			attr.put("xmi.majorVersion", Convert.toString(_modelInfo.getMajorVersion())); //$NON-NLS-1$
			attr.put("xmi.minorVersion", Convert.toString(_modelInfo.getMinorVersion())); //$NON-NLS-1$
			xmlSupport.appendEmptyElement(target, "XMI.dbmodel", attr, indented); //$NON-NLS-1$
			target.write("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Allows only the provided elements to be written
	 * @param elements <code>Set</code>
	 */
	public void setSelectedElements(final Collection<RefObject> elements) {
		// A null argument leaves the current selection unchanged rather than clearing it.
		if (elements != null) {
			this.selectedElements = new HashSet<>();
			this.selectedElements.addAll(elements);
		}
	}

	/**
	 * Sets a Filter
	 * @param filter <code>IXMIMDFModelFilter</code>
	 */
	public void setFilter(final IXMIMDFModelFilter filter) {
		this.filter = filter;
	}

	/**
	 * @param createTempDbForRichTextExport true <=> a temporary db is created in the file manager
	 *         (IMDFFileManager.createTempDbForExport()) otherwise not. The
	 *         default for this flag is <code>true</code>.
	 */
	public void setCreateTempDbForRichTextExport(final boolean createTempDbForRichTextExport) {
		this.createTempDbForRichTextExport = createTempDbForRichTextExport;
	}

	/**
	 * Create a temporary db if necessary in the file manager
	 * (IMDFFileManager.createTempDbForExport()) for rich text export.
	 */
	public boolean isCreateTempDbForRichTextExport() {
		return createTempDbForRichTextExport;
	}

	/**
	 * Write Checkout and IsLatest information from VCS or not. Default is TRUE.
	 */
	public boolean isWriteCheckoutInformation() {
		return writeCheckoutInformation;
	}

	/**
	 * Write Checkout and IsLatest information from VCS or not. Default is TRUE.
	 */
	public void setWriteCheckoutInformation(boolean writeCheckoutInformation) {
		this.writeCheckoutInformation = writeCheckoutInformation;
	}

	/**
	 * @param interruptExport
	 *            Directly the next time when an object is exported, an
	 *            exception will be thrown instead.
	 */
	public void setInterruptExport(final boolean interruptExport) {
		this.interruptExport = interruptExport;
	}

	/**
	 * <p>
	 * This method performs the serialization of a passed MDFObject starting at
	 * the outermost package and writes a XMI 1.1 file.
	 * </p>
	 * <p>
	 * This method supports the XMI specification V1.1, so it will include a
	 * header and a content section.
	 * </p>
	 * 
	 * @param target
	 *            the output stream to write to
	 * @param object
	 *            the object to write as XMI
	 * @param plainXml
	 *            <code>true</code> <=> plain XML is written.
	 *            <code>false</code> <=> a zip archive is written.
	 * @param indented
	 *            indicates whether the output should be pretty printed
	 * @param monitor
	 *            progress monitor
	 * @param doClose
	 *            <code>true</code> <=> the stream is closed afterwards
	 * @return OK_Status if all is done and OK, but Error if the Objectstream
	 *         throws Exceptions on try to write in OutputStream
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	public IStatus writeModel(final OutputStream target, final MDFObject object, final boolean plainXml,
			final boolean indented, final IProgressMonitor monitor, final boolean doClose) throws MDFXMIWriterException {
		if (object == null) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
		}

		return object.mdfGetOutermostPackage().getMdfScopeHandler()
				.runScopeDisabled(new ICallable<IStatus, MDFXMIWriterException>() {
					@Override
					public IStatus call() throws MDFXMIWriterException {
						if (verbose) {
							Log.printStatusBar(Messages.getString("MDFXMIWriter.Writing_XMI-file.text") //$NON-NLS-1$
									, new Object[0]);
						}

						final IStatus status;

						if (plainXml) {
							status = writeToStream(target, object, indented, monitor, doClose);
						} else {
							status = writeToStreamWithFile(target, object, indented, null, null, monitor, doClose);
						}

						if (verbose) {
							Log.printInfoText(Messages.getString("MDFXMIWriter.Writing_XMI-file-DONE.text") //$NON-NLS-1$
									, new Object[0]);
						}
						if (verbose) {
							Log.printStatusBar("MDFXMIWriter.ready", new Object[0]); //$NON-NLS-1$
						}
						return status;
					}
				});
	}

	/**
	 * Writes the model.
	 * 
	 * @param target
	 *            target stream
	 * @param object
	 *            object to write
	 * @param indented
	 *            if the file should be indented
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	private IStatus writeToStream(final OutputStream target, final MDFObject object, final boolean indented,
			final IProgressMonitor monitor, final boolean closeStream) throws MDFXMIWriterException {
		try {
			// The writer is closed only with closeStream. Otherwise only flushing lets the caller
			// keep using the stream.
			final Writer writer = new OutputStreamWriter(target, "UTF-8"); //$NON-NLS-1$
			if (logInfo) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done_build_xml.text") //$NON-NLS-1$
						, new Object[0]);
			}
			writeXmiDocument(writer, object, indented, monitor);
			if (logInfo) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done.text") //$NON-NLS-1$
						, new Object[0]);
			}
			writer.flush();
			target.flush();
			if (closeStream) {
				target.close();
				writer.close();
			}

			return Status.OK_STATUS;
		} catch (MDFXMIInterruptException e) {
			// An interrupt becomes an error status instead of an exception. Output written before
			// the interrupt stays in the stream.
			clearCache();
			return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFXMIWriter.UnknownError")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the model which may have additional files
	 * 
	 * @param target
	 *            target stream
	 * @param object
	 *            object to write
	 * @param indented
	 *            if the file should be indented
	 * @throws MDFXMIWriterException
	 *             If a problem occurs during the serialization process
	 */
	private IStatus writeToStreamWithFile(final OutputStream target, final MDFObject object, final boolean indented,
			final File modelFile, final String filename, final IProgressMonitor monitor, final boolean closeStream)
			throws MDFXMIWriterException {
		return writeArchive(target, object, indented, modelFile, filename, monitor, closeStream);
	}

	/**
	 * @return is OK in case all is performed properly, error if
	 *         objectoutputstream gave some exceptions on try to write in
	 *         OutputStream
	 **/
	private IStatus writeArchive(final OutputStream target, final MDFObject object, final boolean indented,
			final File modelFile, final String filename, final IProgressMonitor monitor, final boolean closeStream)
			throws MDFXMIWriterException {
		IStatus status = null;
		ZipOutputArchive archive = null;
		Writer modelWriter = null;
		ObjectOutputStream objectWriter = null;
		try {
			archive = new ZipOutputArchive(new BufferedOutputStream(target, 64 * 1024), "UTF-8",  //$NON-NLS-1$
					1, null);

			// The binary cache is written only for a full export: no element selection, no filter,
			// a mode that includes the cache, and a package that supports serialization. A cache
			// of a partial model would disagree with model.xmi.
			if (selectedElements == null && this.filter == null
					&& (this.writeMode == MDFXMIWriterMode.onlyModelCache || this.writeMode == MDFXMIWriterMode.all)
					&& ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).supportsSerialization()) {
				try {
					archive.putNextEntry(new ZipEntry("model.cache")); //$NON-NLS-1$
					objectWriter = new ObjectOutputStream(new BufferedOutputStream(archive));
					((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).writeModel(objectWriter,
							new MDFOutermostPackageImpl.SerializationEnvironment(null, false, !isWriteCheckoutInformation()));
					objectWriter.flush();
					archive.closeEntry();
				} catch (Exception e) {
					// If writing the binary cache fails, the cache is dropped and writing continues with a new archive
					Log.logException("Cache file could not be written. So we throw cache away.", e); //$NON-NLS-1$
					archive.flush();

					// The new archive wraps the same target stream, so bytes already flushed for
					// the failed cache entry stay in front of it. The status code 9999 marks this
					// path and is checked again when closing.
					archive = new ZipOutputArchive(new BufferedOutputStream(target), "UTF-8", 1, null); //$NON-NLS-1$
					status = new Status(IStatus.ERROR, "vellavex.mdf", 9999, Messages.getString("MDFXMIWriter.writingCacheFailed"), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The model.xmi entry is always created, even in onlyModelCache mode. In that mode it
			// stays empty because the XMI document is skipped.
			archive.putNextEntry(new ZipEntry("model.xmi")); //$NON-NLS-1$
			modelWriter = new BufferedWriter(new OutputStreamWriter(archive, "UTF-8"), 64 * 1024); //$NON-NLS-1$
			if (this.writeMode == MDFXMIWriterMode.onlyXml || this.writeMode == MDFXMIWriterMode.all) {
				if (logInfo) {
					Log.printInfoText(Messages.getString("MDFXMIWriter.done_build_xml.text") //$NON-NLS-1$
							, new Object[0]);
				}
				writeXmiDocument(modelWriter, object, indented, monitor);
			}
			modelWriter.flush();
			archive.closeEntry();
			// Rich texts and files are collected while the XMI document is written, so they can
			// only be exported after model.xmi is complete. Both collections are cleared
			// afterwards.
			RichTextExportResult richTextExportResult = exportRichTextFiles(archive, object.mdfGetOutermostPackage(),
					false, monitor);
			FileExportResult exportSuccessful = exportFiles(archive, monitor);
			FileActionsInfoViewPrinterRegistry.getResultPriniter()
			.mergeAndPrintExportResults(richTextExportResult, exportSuccessful);
			// The model file is skipped when it is the target archive itself; otherwise the
			// archive would be copied into itself.
			if (modelFile != null && filename != null && !filename.equals(modelFile.getAbsolutePath())) {
				writeModelFileIntoArchive(archive, modelFile);
			}
			writeDbInfo(archive);
			if (logInfo) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done.text") //$NON-NLS-1$
						, new Object[0]);
			}
			if (status == null) {
				status = Status.OK_STATUS;
			}
		} catch (MDFXMIInterruptException e) {
			clearCache();
			status = new Status(IStatus.ERROR, "vellavex.mdf", e.getLocalizedMessage(), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		} finally {
			if (archive != null) {
				try {
					archive.flush();
					if (closeStream) {
						archive.close();
					}
				} catch (IOException e) {
					Log.logException("", e); //$NON-NLS-1$
				}
			}

			if (closeStream && modelWriter != null) {
				try {
					modelWriter.close();
				} catch (IOException e) {
					// nothing
				}
			}

			// The object stream is closed only on the failed-cache path, identified by code 9999.
			// On success, closing it would also close the archive it wraps before the later
			// entries are written.
			if (closeStream && objectWriter != null && status != null && status.getCode() == 9999) {
				try {
					objectWriter.close();
				} catch (IOException e) {
					Log.logException("", e); //$NON-NLS-1$
				}
			}
		}
		// Status is null here only if an exception escaped the try without being caught. That case
		// is reported as an unknown error.
		if (status == null) {
			status = new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFXMIWriter.UnknownError")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return status;
	}

	/**
	 * Writes DB infos into the archive if requested by client.
	 */
	private void writeDbInfo(BasicZipOutputStream archive) {
		if (dbInfos != null) {
			try {
				// This writer is only flushed and not closed, because closing it would also close
				// the archive stream. The archive is closed in writeArchive if requested.
				BufferedWriter dbInfoWriter = new BufferedWriter(new OutputStreamWriter(archive), 64 * 1024);
				archive.putNextEntry(new ZipEntry("dbInfo.txt")); //$NON-NLS-1$
				dbInfoWriter.write(dbInfos);
				dbInfoWriter.flush();
				archive.closeEntry();
			} catch (IOException e1) {
				Log.logException("Problem writing DB Infos in File", e1); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Should date objects be converted as ISO 8601 strings?
	 * @see MDFObjectUtil#convertToISO8601String(Date)
	 * @see MDFObjectUtil#convertToString(Date) */
	public void setConvertDateToISO8601String(boolean convertDateToISO8601) {
		this.convertDateToISO8601 = convertDateToISO8601;
	}

	/**
	 * Should DB-Infos be written into the archive?
	 * Is null if no DBInfos should be written. 
	 * The default is <code>null</code>.
	 * @param dbInfos {@link String} the text to write, or <code>null</code> to write no DB infos.
	 */
	public void setDBInfos(String dbInfos) {
		this.dbInfos = dbInfos;
	}

	/**
	 * @param WriteObjectStream <code>MDFXMIWriterMode</code>
	 */
	public void setWriteObjectStream(final MDFXMIWriterMode WriteObjectStream) {
		this.writeMode = WriteObjectStream;
	}
}
