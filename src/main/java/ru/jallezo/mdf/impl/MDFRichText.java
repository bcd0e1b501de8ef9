/*
 * Holds one rich-text document's identity (uuid, file id, checksum) and a plain-text extract,
 * built from a DOM document, from zipped ODF-style bytes, or from given plain text. Building from
 * a document or zip parses content.xml, lets every registered IMDFRichTextModfifier service
 * rewrite it, and turns the text under office:body into plain text. That text is kept as UTF-8
 * bytes, deflated when the string has 200 characters or more. The content files stay in memory
 * with an MD5 checksum until storeMDFRichText writes them to the local rich-text database and
 * drops them. Later reads go to that database and, when it is empty, may trigger a one-time load
 * through a transfer service, gated by loadedState and repositoryLoadAllowed.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;
import vellavex.utilities.io.IOUtils;

import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.xml.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Assert;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.IMDFRichTextModfifier;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class MDFRichText implements IMDFRichText {
    public static final boolean DEBUG = false;
    /**
     * Read once at class load: Boolean.getBoolean is true only when the system property
     * disableCompressMDFRichText equals "true", ignoring case.
     */
    private static final boolean compressionDisabled = Boolean.getBoolean("disableCompressMDFRichText");

    public static final String CONTENT_XML = "content.xml";
    public static final String MANIFEST = "META-INF/manifest.xml";
    public static final String HTML_PREEVIEW_CONTENT_DIRECTORY = "preeviewHTML/";
    public static final String HTML_CONTENT_DOCUMENT = "document.html";
    public static final String HTML_PREEVIEW_CONTENT_DOCUMENT = HTML_PREEVIEW_CONTENT_DIRECTORY + "/" + HTML_CONTENT_DOCUMENT;
    public static final String RICHTEXT_PROPERTIE_FILE = "richtext.properties";

    // Files from odt, which are ignored during loading
    public static final Set<String> IGNORED_ODT_CONTENTS = new HashSet<String>();
    static {
        IGNORED_ODT_CONTENTS.add("Thumbnails");
        IGNORED_ODT_CONTENTS.add("Configurations2");
        IGNORED_ODT_CONTENTS.add("styles.xml");
        IGNORED_ODT_CONTENTS.add("settings.xml");
        IGNORED_ODT_CONTENTS.add("mimetype");
    }

    /**
     * Holds the plain text as raw UTF-8 when _plainTextCompressed is false, otherwise as a deflate
     * stream; _plainTextUncompressedLength is the UTF-8 byte count used to size the inflate
     * buffer.
     */
    protected byte[] _plainTextBytes;
    protected boolean _plainTextCompressed;
    protected int _plainTextUncompressedLength;

    /**
     * Key under which all files of this rich text are stored in the local rich-text database.
     */
    protected String _uuid;
    protected String _fileId;
    protected String _checkSum;

    /**
     * Files waiting to be stored, keyed by zip entry name; null once storeMDFRichText has written
     * them, and from then on every read goes to the database.
     */
    private Map<String, byte[]> contentFiles;
    /**
     * Must be set through setOutermostPackage before any database method runs; several methods
     * cast it to MDFOutermostPackageImpl.
     */
    private MDFOutermostPackage _outermostPackage;

    /**
     * Same lifecycle as contentFiles, but stored with the html flag set to true.
     */
    private Map<String, byte[]> htmlPreviewFiles;

    // this flag is set to disable loading of job file richtext
    // from the reposiotry.
    // the flag is set to avoid  that a connection attempt to the repository is made
    // when there is already evidence (no local richtext db entry after a load attempt)
    // that the the reposiotry does not have any richtext binaries associated with
    // this richtext entry
    // this flag is not plersisted!
    private boolean repositoryLoadAllowed = true;
    
    // -1 - not yet checked
    // 0 - not yet loaded from the reposiotry
    // 1 - successfully loaded
    private volatile int loadedState = -1;
    
    /**
     * Leaves every field unset; with contentFiles null, content reads go straight to the database.
     */
    protected MDFRichText() {

    }

    /**
	 * Creates a richtext object from its plain text
	 * 
	 * @param plainText
	 * @param uuid
	 * @param fileId
	 * @param checkSum
	 */
    MDFRichText(String plainText, String uuid, String fileId, String checkSum) {
            // No content files are created here, so getRichTextContent fetches from the database
            // rather than from memory.
            Assert.isNotNull(uuid);
            _uuid = uuid;
            setPlainText(plainText);
            _checkSum = checkSum;
            _fileId = fileId;
    }

	public MDFRichText(Document document) {
		// A fresh uuid plus a file id with the non-committed prefix; such ids never trigger a
		// repository load in getAllRichTextContent, and wasContentLoadFromReposiotry treats them
		// as loaded.
		_uuid = UUIDFactory.createUUID();
		_fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX
				+ UUIDFactory.generateGUID();

		Assert.isNotNull(_uuid);
		initFromDocument(document);
	}

    public MDFRichText(Document document, String uuid, String fileId) {
        _uuid = uuid;
        _fileId = fileId;

        Assert.isNotNull(_uuid);
        initFromDocument(document);
    }

    /**
     * The bytes are read as a zip archive; the preview map is kept as given and is stored with the
     * html flag by storeMDFRichText.
     */
    public MDFRichText(byte[] bytes, Map<String, byte[]> htmlPreviewFiles) {
        this.htmlPreviewFiles = htmlPreviewFiles;
        _uuid = UUIDFactory.createUUID();
        _fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID();

        Assert.isNotNull(_uuid);
        
        init(bytes);
    }

	/**
	 * Copies only identity and plain text; content files, preview files and the outermost package
	 * are not copied, and loadedState starts again at -1, so the copy re-checks the database.
	 */
	public MDFRichText(MDFRichText source) {
		_uuid = source._uuid;
		_checkSum = source._checkSum;
		_fileId = source._fileId;
		setPlainText(source.getPlainText());
	}

	private void initFromDocument(Document document) {
		// Must exist before processContentXml runs, because that method puts content.xml into this
		// map.
		contentFiles = new HashMap<String, byte[]>();

		byte[] uncompressedXMLContent = serializeDocument(document);

		// Besides returning the bytes, this sets the plain text and stores content.xml; the
		// returned bytes include any rewrite by the modifier services.
		byte[] xmlContent = processContentXml(uncompressedXMLContent);

		// the checksum is built from the content only
		List<byte[]> checkSumSource = Collections.singletonList(xmlContent);

		_checkSum = createCheckSum(checkSumSource);
	}

	private byte[] serializeDocument(Document document) {
		// Serializes with the default identity transformer, so the output bytes use that
		// transformer's default encoding.
		DOMSource domSource = new DOMSource(document);
		byte[] contentXML = null;
		try {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				StreamResult result = new StreamResult(bos);
				TransformerFactory.newInstance().newTransformer()
						.transform(domSource, result);
				contentXML = bos.toByteArray();
			}
		} catch (TransformerConfigurationException e) {
			throw new MDFRuntimeException(e);
		} catch (TransformerException e) {
			throw new MDFRuntimeException(e);
		} catch (IOException e) {
			throw new MDFRuntimeException(e);
		}

		return contentXML;
	}

	/**
	 * Entries are read in archive order and every part of the checksum is appended in that order,
	 * so the same files zipped in a different order give a different checksum.
	 */
	private void init(byte[] xmlContent) {
		try {
			contentFiles = new HashMap<String, byte[]>();

			List<byte[]> checkSumSource = new ArrayList<byte[]>();

			try (ByteArrayInputStream bis = new ByteArrayInputStream(xmlContent)) {
				try (ZipInputStream in = new ZipInputStream(bis)) {
					for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in
							.getNextEntry()) {
						// Ignored names, such as Thumbnails/ or styles.xml, add neither content
						// nor checksum bytes.
						if (ignoreEntry(entry.getName()))
							continue;

						if (entry.getName().equals(CONTENT_XML)) {

							ByteArrayOutputStream bos = new ByteArrayOutputStream();

							// Reading from the ZipInputStream yields only the current entry's
							// bytes, so each copy stops at the entry boundary.
							IOUtils.copy(in, bos, false, true, null);

							// The checksum takes the content.xml bytes after the modifiers have
							// run, not the bytes as found in the archive.
							checkSumSource.add(processContentXml(bos
									.toByteArray()));
						} else if (!entry.isDirectory()) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();

							IOUtils.copy(in, bos, false, true, null);

							byte[] bytes = bos.toByteArray();
							contentFiles.put(entry.getName(), bytes);
							checkSumSource.add(bytes);
						}

					}

					// An archive with no usable entries leaves contentFiles empty, leaves the
					// plain text untouched and gives the MD5 of zero bytes.
					_checkSum = createCheckSum(checkSumSource);
				}
			}
		} catch (IOException e) {
			throw new MDFRuntimeException(e);
		}
	}

	private Pair<byte[], Node> parseContentXml(byte[] xmlContent) throws ParserConfigurationException,
			SAXException, IOException {
		Document doc = null;

		// the code assumes that the plain text is basically completely
		// contained within the
		// <office:body> tag

		byte[] contentXML = xmlContent;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Parsing is not namespace aware, so element names are matched literally with their
		// prefix, as in office:body and text:p.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// do not resolve external entities or DTDs of the content
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();

		doc = builder.parse(new ByteArrayInputStream(contentXML));

		// Requires the MDF bundle to be active; every modifier service registered in its context
		// gets the parsed document.
		BundleContext context = MDFActivator.getDefault().getBundle()
				.getBundleContext();

		boolean contentChanged = false;

		try {
			// An InvalidSyntaxException can only come from this lookup, before any modifier runs,
			// so in that case the original bytes are returned unchanged.
			Collection<ServiceReference<IMDFRichTextModfifier>> serviceReferences = context
					.getServiceReferences(IMDFRichTextModfifier.class, null);

			if (serviceReferences != null) {
				for (Iterator<ServiceReference<IMDFRichTextModfifier>> iter = serviceReferences
						.iterator(); iter.hasNext();) {
					ServiceReference<IMDFRichTextModfifier> ref = iter.next();

					IMDFRichTextModfifier mod = context.getService(ref);

					// The non-short-circuit |= still calls every later modifier after one reports
					// a change.
					contentChanged |= mod.modifyContentBeforeSave(doc);
				}
			}
		} catch (InvalidSyntaxException e) {
			Log.logException("", e);
		}

		if (contentChanged) {
			// Only a reported change re-serializes; otherwise the caller's bytes are returned as
			// they came in.
			contentXML = serializeDocument(doc);
		}

		// With several office:body elements, only the first in document order is used for the
		// plain text.
		NodeList bodyNodes = doc.getElementsByTagName("office:body");

		if (bodyNodes.getLength() > 0) {
			Node body = bodyNodes.item(0);

            return new Pair<byte[], Node>(contentXML, body);
		} else
			throw new MDFRuntimeException("No office:body found in content xml");
	}

	/**
	 * Parses the content, runs the modifiers and sets the plain text from the body; content.xml is
	 * stored under CONTENT_XML, replacing any earlier entry with that name.
	 */
	private byte[] processContentXml(byte[] xmlContent) {

		try {
			Pair<byte[], Node> parseResult = parseContentXml(xmlContent);
			byte[] contentXML = parseResult.getValue1();

			Node body = parseResult.getValue2();

			StringBuffer buffer = new StringBuffer();

			appendTextContent(body, buffer, true);

			setPlainText(buffer.toString());

			contentFiles.put(CONTENT_XML, contentXML);

			return contentXML;
		} catch (SAXException e) {
			throw new MDFRuntimeException(e);
		} catch (IOException e) {
			throw new MDFRuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new MDFRuntimeException(e);
		}
	}

	/**
	 * Walks the tree depth-first and appends every text node in document order. startOfBody is
	 * local to each call, so among the children of one node the first text:p adds nothing and each
	 * later one adds a newline before its text. For example, an office:text holding paragraphs A,
	 * B and C yields "A\nB\nC".
	 */
	private static void appendTextContent(Node node, StringBuffer buffer,
			boolean paragraphBreak) {
		NodeList children = node.getChildNodes();

		int length = children.getLength();

		boolean startOfBody = true;

		for (int i = 0; i < length; ++i) {
			Node child = children.item(i);

			if (child.getNodeType() == Node.TEXT_NODE) {
				buffer.append(child.getNodeValue());
			} else if (paragraphBreak
					&& child.getNodeName().equals("text:p")) {
				if (startOfBody) {
					startOfBody = false;
				} else {
					buffer.append("\n");
				}
			} else if (child.getNodeName().equals("text:s")) {
				// spaces in a row

				String spaces = XMLUtil.getValueFromAttribute(child, "text:c");

				if (spaces == null)
					buffer.append(" ");
				else {
					try {
						int spaceCount = Integer.parseInt(spaces);

						for (int j = 0; j < spaceCount; ++j) {
							buffer.append(" ");
						}
					} catch (NumberFormatException e) {
						buffer.append(" ");
					}
				}
			}

			// Recursion also runs for text nodes and text:s elements; they have no children, so it
			// adds nothing for them.
			appendTextContent(child, buffer, paragraphBreak);
		}
	}
	
	@Override
	public String getPlainTextFromContentXML() {
		// Reads through getAllRichTextContent(true) rather than the in-memory contentFiles, so the
		// call can trigger a repository load and log warnings. It returns null while nothing is in
		// the database, for example before storeMDFRichText.
		Map<String, Pair<byte[], Boolean>> richTextContents = getAllRichTextContent();
		
		Pair<byte[], Boolean> contentXML = richTextContents.get(CONTENT_XML);
		
		if(contentXML != null) {
			try {
				// The modifier services run again here, but the stored plain text is left
				// unchanged; only the freshly extracted string is returned.
				Pair<byte[], Node> parsedContent = parseContentXml(contentXML.getValue1());
				
				Node body = parsedContent.getValue2();

				StringBuffer buffer = new StringBuffer();

				appendTextContent(body, buffer, true);

				return buffer.toString();
			} catch (ParserConfigurationException | SAXException | IOException e) {				
				throw new MDFRuntimeException(e);
			}
			
		}
		
		return null;
	}

    /**
     * Hashes the byte arrays as one continuous stream in list order.
     */
    public static String createCheckSum(List<byte[]> files) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();

            for (byte[] bytes : files) {
                md5.update(bytes);
            }

            byte[] digest = md5.digest();

            StringBuffer sb = new StringBuffer();

            for (byte b : digest) {
                // Each byte is written in hex without a leading zero; for example 0x05 becomes
                // "5", not "05", so the result is between 16 and 32 characters long.
                sb.append(Integer.toHexString(0xFF & b));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new MDFRuntimeException(e);
        }
    }
    
    /**
     * Each map is set to null only after its store returns; if storeContents throws, that map
     * stays in memory.
     */
    public void storeMDFRichText() {
        if (contentFiles != null) {
            storeContents(contentFiles, false);

            contentFiles = null;
        }

        if (htmlPreviewFiles != null) {
            storeContents(htmlPreviewFiles, true);

            htmlPreviewFiles = null;
        }
    }

    /**
     * One connection serves all files, but each insert is committed on its own. A failure rolls
     * back only the failing file and stops the loop, so files written before it stay committed.
     */
    public void storeContents(Map<String, byte[]> contentFiles, boolean html) {
        try {
            Set<Map.Entry<String, byte[]>> contentEntries = contentFiles.entrySet();

            try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable dbm = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_outermostPackage)) {
                Connection connection = dbm.getConnection();

                ((MDFOutermostPackageImpl)_outermostPackage).markRichtextDBActivity();
    
                for (Map.Entry<String, byte[]> entry : contentEntries) {
                    try {                    
                        MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(_uuid,
                                entry.getKey(), entry.getValue(), html, connection);
                        connection.commit();
                    } catch (Exception e) {
                        connection.rollback();
                        throw new MDFRuntimeException(e);
                    }
                }
            }
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }

	public String getUUID() {
		return _uuid;
	}

    /**
     * Returns the pending in-memory map before storage, afterwards the non-preview files from the
     * database.
     */
    public Map<String, byte[]> getRichTextContent() {
		if (contentFiles != null) {
            return contentFiles;
        } else {
            return fetchRichTextFiles(false);
        }
    }
    
    /**
     * Called after a load attempt still left the database empty. Only when a model context exists
     * and its file manager reports a repository connection does it clear repositoryLoadAllowed,
     * which blocks further loads for this object; otherwise a later read may try again.
     */
    private void checkRepositoryConnection() {
    	IModelContext context = _outermostPackage.getDB().getContext();
    	
    	if(context != null) {
    		IMDFFileManager fileManager = getOutermostPackage().getFileManager();

    		if(fileManager.hasRepositoryConnection(context.getId()))
    			repositoryLoadAllowed = false;
    	}    	
    }

    public Map<String, byte[]> getHTMLPreviewContent() {
        if (htmlPreviewFiles != null) {
            return htmlPreviewFiles;
        } else {
            return fetchRichTextFiles(true);
        }
    }

    Map<String, byte[]> getHtmlPreviewFiles() {
        return htmlPreviewFiles;
    }

    void setHtmlPreviewFiles(Map<String, byte[]> htmlPreviewFiles) {
        this.htmlPreviewFiles = htmlPreviewFiles;
    }

    /**
     * Setting null here makes getRichTextContent read from the database, as it does after
     * storeMDFRichText.
     */
    Map<String, byte[]> getContentFiles() {
        return contentFiles;
    }

    void setContentFiles(Map<String, byte[]> contentFiles) {
        this.contentFiles = contentFiles;
    }
    
    /**
     * Sets loadedState to 1 once the service call returns, without checking what was loaded, so
     * isLoadedFromDatabase then answers true and no further load is tried.
     */
    private void loadRichTextFromDatabase() {
		IRichTextTransferService service = MDFActivator.getDefault()
				.getRichTextTransferService();

		if (service != null) {
			service.loadRichTextFromDB(this);

			loadedState = 1;
		} else {
			throw new MDFRuntimeException(
					"Can not load richtext from 2/3-Tier database - service is null");
		}
	}

    /**
     *
     * @param forImport - if true, missing rich texts are loaded from the repository when possible
     *                    and missing entries are logged.
     * @return the rich text contents from the database
     */
    public Map<String, Pair<byte[], Boolean>> getAllRichTextContent(boolean forImport) {
    	try {
            // A repository load is considered only for imports, with a database present, online,
            // and reloading of empty rich texts enabled.
            boolean attemptLoadFromiTier = forImport &&
                    _outermostPackage.getDB() != null &&
                    !_outermostPackage.getDB().isInOfflineMode()
                    && _outermostPackage.isReloadingOfEmptyRichTextsEnabled(); 
        		
			Map<String, Pair<byte[], Boolean>> texts = MDFRichTextLocalDataBaseManager
					.getAllRichTextFiles(_outermostPackage, _uuid);

			if (attemptLoadFromiTier) {
				// check the fileid.
                // - non committed job files may not have a fileId (prefix).
                // - old job files may have none either (old prefix).
				// try to avoid unnessessary interaction with the reposiotry!
                // for fileIDs without prefix load should be attempted
				boolean fileIdIndicatesJobFile = _fileId != null
						&& !(_fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX) ||
                    _fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX));

                if (texts.isEmpty() && repositoryLoadAllowed && _fileId != null
						&& fileIdIndicatesJobFile && !isLoadedFromDatabase()) {
					loadRichTextFromDatabase();

					texts = MDFRichTextLocalDataBaseManager
							.getAllRichTextFiles(_outermostPackage, _uuid);
					
					// if the content is still empty, check whether
					// the reposiotry really contains some in this context
					if(texts.isEmpty()) {
						checkRepositoryConnection();
					}
				}
			}

            // warn about missing rich text entries
                if (texts.isEmpty() && forImport) {
                    Log.warning("Failed to find rich text entry for uuid {0}",
                            _uuid);

                    Log.warning("Available rich text ids are {0}",
                            MDFRichTextLocalDataBaseManager
                                    .getAllRichTexts(_outermostPackage));
                }

			return texts;
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}

    /**
     * Unlike getAllRichTextContent, there is no forImport gate and no file id prefix check;
     * getDB() must not return null here. A load is tried only when the fetch is empty, no load has
     * been done yet, loading is allowed and the database is online.
     */
    private Map<String, byte[]> fetchRichTextFiles(boolean previewFiles) {
        try {
            boolean online = !_outermostPackage.getDB().isInOfflineMode();

            Map<String, byte[]> files = MDFRichTextLocalDataBaseManager.
                    getRichTextFiles(_outermostPackage, _uuid, previewFiles);

            if (files.isEmpty() && !isLoadedFromDatabase() && repositoryLoadAllowed && online) {
                loadRichTextFromDatabase();

                // make sure everything is committed
                // this also closes any open statements
                MDFRichTextLocalDataBaseManager.checkPoint(_outermostPackage);
                
                // Offline mode is checked again after the load, and the files are fetched again
                // only if the database is still online.
                if (!_outermostPackage.getDB().isInOfflineMode()) {
                    // refetch the files
                    files = MDFRichTextLocalDataBaseManager.getRichTextFiles(
                            _outermostPackage, _uuid, previewFiles);
                    
					// if the files are still empty, check whether the
					// reposiotry really contains some in this context
					if (files.isEmpty()) {
						checkRepositoryConnection();
					}
                }
            }

            return files;
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }

	/**
	 * Defaults to import behaviour, so a repository load and warnings are possible.
	 */
	public Map<String, Pair<byte[], Boolean>> getAllRichTextContent() {
		return getAllRichTextContent(true);
	}
	
	public String getFileId() {
		return _fileId;
	}

	public void setFileId(String fileId) {
		this._fileId = fileId;
	}

	public String getCheckSum() {
		return _checkSum;
	}

	/**
	 * equals and hashCode depend on the checksum, so changing it while the object is in a
	 * hash-based collection leaves it filed under the old hash.
	 */
	public void setCheckSum(String checkSum) {
		this._checkSum = checkSum;
	}

	/**
	 * Builds a length-prefixed string: uuid, file id and checksum each follow their base-62
	 * length, and a null value writes only the base-62 form of 0. The plain text follows its
	 * base-62 length, which is itself preceded by that string's own base-62 length. With no
	 * plain-text bytes, the fixed "00" and no text are written.
	 */
	@Override
	public String toString() {
		String uuidString;

		if (_uuid != null) {
			uuidString = Base62Utilities.toBase62(_uuid.length()) + _uuid;
		} else {
			uuidString = Base62Utilities.toBase62(0);
		}

		String fileIdString, checkSumString;
		String realFileId = "";
		String realCheckSum = "";

		if (_fileId != null) {
			fileIdString = Base62Utilities.toBase62(_fileId.length()) + _fileId;
		} else {
			fileIdString = Base62Utilities.toBase62(0);
		}

		if (_checkSum != null) {
			checkSumString = Base62Utilities.toBase62(_checkSum.length())
					+ _checkSum;
		} else {
			checkSumString = Base62Utilities.toBase62(0);
		}

		String plainText = null;

		String plainLenString = "00";

		if (_plainTextBytes != null) {
			plainText = getPlainText();
			String plainLengthString = Base62Utilities.toBase62(plainText
					.length());

			plainLenString = Base62Utilities.toBase62(plainLengthString
					.length()) + plainLengthString;
		}

		return uuidString + fileIdString + checkSumString + plainLenString
				+ (plainText != null ? plainText : "");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result;

		// Equal objects always have equal non-null checksums, so this stays consistent with
		// equals; with a null checksum the identity hash is used.
		if (_checkSum != null)
			result = prime * _checkSum.hashCode();
		else
			result = prime * super.hashCode();

		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		MDFRichText other = null;
		
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;
		
		other = (MDFRichText) obj;

		// Two instances with null checksums are never equal unless they are the same object; uuid
		// and file id are ignored.
		if (_checkSum != null && _checkSum.equals(other.getCheckSum()))
			return true;
		
		return false;
	}

	/**
	 * Reads only the database; a properties file set while contentFiles is still held in memory is
	 * not returned here.
	 */
	public byte[] getPropertiesFile() {
		try {
			return MDFRichTextLocalDataBaseManager.getSingleFile(
					_outermostPackage, _uuid, RICHTEXT_PROPERTIE_FILE);
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}

	/**
	 * Before storage, the file only joins the pending map; afterwards the old database entry is
	 * removed and the new one inserted, with a rollback of this connection on failure.
	 */
	public void setPropertiesFile(byte[] bytes) {
		if (contentFiles != null) {
			contentFiles.put(RICHTEXT_PROPERTIE_FILE, bytes);
		} else {

			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable dbm = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_outermostPackage)) {
				Connection connection = dbm.getConnection();

				((MDFOutermostPackageImpl) _outermostPackage)
						.markRichtextDBActivity();

				try {
					MDFRichTextLocalDataBaseManager.removeSingleFileFromDB(
							_outermostPackage, _uuid, RICHTEXT_PROPERTIE_FILE);

					MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(
							_uuid, RICHTEXT_PROPERTIE_FILE, bytes, false,
							connection);
					connection.commit();
				} catch (Exception e) {
					connection.rollback();
					throw new MDFRuntimeException(e);
				}
			} catch (SQLException e) {
				throw new MDFRuntimeException(e);
			}
		}

	}

	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	public void setOutermostPackage(MDFOutermostPackage _outermostPackage) {
		this._outermostPackage = _outermostPackage;
	}

	/**
	 * The cast requires the outermost package to be an MDFOutermostPackageImpl.
	 */
	public void markRichTextAsCandidateForCleanup() {
		((MDFOutermostPackageImpl) _outermostPackage)
				.markRichTextAsDeletionCandidate(_uuid, true);
	}

	public boolean isLoadedFromDatabase() {

		// Without a package or file id, no load is possible, so the answer is true and callers
		// skip loading.
		if (_outermostPackage == null || _fileId == null)
			return true;

		try {
            // do the check this way, to also impact the loadedState variable
            if (loadedState != -1) {
                return loadedState == 1;
            }
			
			// just check if there is a content.xml in the richtext db
			// this file always exists if the richtext has been imported

			byte[] contentData = MDFRichTextLocalDataBaseManager.getSingleFile(
					_outermostPackage, _uuid, CONTENT_XML);

            // A cached 0 is never rechecked, so a content.xml added to the database later is
            // noticed only after loadRichTextFromDatabase sets the state to 1.
            loadedState = contentData == null ? 0:1;

			return contentData != null;
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}
	
	/**
	 * Removes only database rows; a pending htmlPreviewFiles map in memory is kept and would still
	 * be stored.
	 */
	public void deleteHTMLPreviewFiles() {
		if (_outermostPackage != null) {
			try {
				MDFRichTextLocalDataBaseManager.deleteHTMLPreviewFiles(
						_outermostPackage, _uuid);
			} catch (SQLException e) {
				throw new MDFRuntimeException(e);
			}
		}
	}

    /**
     * Synchronized with getPlainText so that the bytes, the flag and the length are always read as
     * a matching set.
     */
    private synchronized void setPlainText(String text) {
        if (text == null) {
            clearPlainText();
        } else {
            try {
                byte[] uncompessedBytes = text.getBytes("UTF-8");
                _plainTextUncompressedLength = uncompessedBytes.length;


                // The threshold counts UTF-16 characters, while the stored length counts UTF-8
                // bytes; for example, 150 Cyrillic characters are 300 bytes and stay uncompressed.
                if (compressionDisabled || text.length() < 200) {
                    // only compress if the string is suffiently long

                    _plainTextCompressed = false;
                    _plainTextBytes = uncompessedBytes;
                } else {
                    // we use a buffer that is twice as large as the original data
                    // and then copy to an array of the right size

                    byte[] compressionBuffer = new byte[uncompessedBytes.length * 2];

                    _plainTextCompressed = true;

                    Deflater compresser = new Deflater();
                    compresser.setInput(uncompessedBytes);
                    compresser.finish();

                    int compressedSize = compresser.deflate(compressionBuffer);

                    _plainTextBytes = new byte[compressedSize];

                    System.arraycopy(compressionBuffer, 0, _plainTextBytes, 0, compressedSize);

                    compresser.end();
                }

            } catch (UnsupportedEncodingException e) {
                Log.logException("", e);
            }
        }
    }

    @Override
    synchronized public String getPlainText() {
        if (_plainTextBytes == null) {
            return null;
        }

        if (_plainTextCompressed) {
            try {
                Inflater decompresser = new Inflater();
                decompresser.setInput(_plainTextBytes);
                // The stored UTF-8 length gives the exact output size, so one inflate call
                // restores the text; any failure is logged and null is returned.
                byte[] result = new byte[_plainTextUncompressedLength];
                decompresser.inflate(result);
                decompresser.end();

                return new String(result, "UTF-8");
            } catch (DataFormatException e) {
                Log.logException("", e);
            } catch (UnsupportedEncodingException e) {
                Log.logException("", e);
            } 

            return null;
        } else {
            try {
                return new String(_plainTextBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.logException("", e);
            }

            return null;
        }
    }

    private void clearPlainText() {
        _plainTextBytes = null;
        _plainTextCompressed = false;
        _plainTextUncompressedLength = 0;
    }

    // convenience method which clients can use to ignore certain
    // files from the OO-format.
    // this method works with file names in the top level only
    // and uses a check against a simple (name-only) filter list,
    // rather than excluding certain name patterns or prefixes
    public static boolean ignoreEntry(String entryName) {
        String name = entryName;

        // if name contains a path separator, it is a subfolder
        // only return the top-level content here
        int i = name.indexOf("/");

        // For example, "Thumbnails/thumbnail.png" is checked as "Thumbnails" and ignored, while
        // "Pictures/a.png" is kept because "Pictures" is not in the set.
        if (i != -1) {
            name = name.substring(0, i);
        }

        return IGNORED_ODT_CONTENTS.contains(name);
    }

	/**
	 * True when no repository content is expected (non-committed or old non-committed prefixes) or
	 * loading has been disabled; otherwise the cached database check decides.
	 */
	public boolean wasContentLoadFromReposiotry() {
		// non committed and old file ids have no content in the repository
		if (_fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)
				|| _fileId
						.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX))
			return true;

		if (!repositoryLoadAllowed)
			return true;

		return isLoadedFromDatabase();
	}

    /**
     * An estimate covering only this object's own fields, its strings and the plain-text bytes;
     * the content maps and the outermost package are not counted.
     */
    public long calculateMemorySize() {
        // header, 7 references, the int and the booleans
        long result = 16 + 7 * MDFSizeCalculationUtil.OBJECT_POINTER_SIZE + 4 + 2;

        if (_uuid != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
        }

        if (_fileId != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfString(_fileId);
        }

        if (_checkSum != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfString(_checkSum);
        }

        if (_plainTextBytes != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfByteArray(_plainTextBytes);
        }

        return result;
    }

    /**
     * Always returns an empty, immutable map.
     */
    @Override
    public Map<String, byte[]> getImages() {
        return Collections.emptyMap();
    }
}
