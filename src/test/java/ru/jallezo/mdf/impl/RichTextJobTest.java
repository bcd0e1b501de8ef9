/*
 * Stores rich texts in the rich-text database of an example outermost package and reads them back.
 * The texts are one built from plain text, a second instance built from it, one parsed from its
 * content XML, and one whose files are replaced by a zip import. All tests share one static
 * temporary directory and one Equinox runtime started before the first test; after the last test
 * every open database connection is closed, then the runtime. The last test checks that an entry
 * handler throws IOException when its folder path is an existing file.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.example.library.impl.LibraryPackageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import almeRel.RichTextUtil;
import vellavex.mdf.filesupport.richtext.OldFileBasedRichTextEntryHandler;
import vellavex.mdf.RuntimeInEquinox;
import vellavex.mdf.util.UUIDFactory;

/**
 * Rich texts built from text and from a document, stored in the rich-text database of an outermost
 * package of the example and loaded back from it, and a zip imported into that database. Parsing the
 * content needs the runtime bundle's context, so the runtime runs in Equinox.
 */
class RichTextJobTest {

	@TempDir
	static Path dir;

	static RuntimeInEquinox runtime;

	@BeforeAll
	static void start() throws Exception {
		runtime = new RuntimeInEquinox(dir.resolve("osgi"));
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the connections of all rich-text databases first, then the runtime started once
		// for the class.
		MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
		runtime.close();
	}

	@Test
	void richTextsFromTextAndDocumentAreStoredInAndLoadedFromTheDatabase() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.forceSetRichTextWorkspaceDirectory(dir.resolve("richtexts").toFile(), false);
		// The line break and the double space survive, since getPlainText returns the text
		// unchanged.
		MDFRichText text = RichTextUtil.createRichText("first line\nsecond  line", false);
		assertEquals("first line\nsecond  line", text.getPlainText());
		// These content XML bytes are compared later with what the loaded text, the database and
		// the parsed document give.
		byte[] contentXml = text.getRichTextContent().get(MDFRichText.CONTENT_XML);

		text.setOutermostPackage(pkg);
		text.storeMDFRichText();

		// a rich text read back with the model keeps its identity and plain text, its files stay in the database
		MDFRichText loaded = new MDFRichText(text);
		loaded.setOutermostPackage(pkg);
		assertTrue(loaded.isLoadedFromDatabase());
		assertArrayEquals(contentXml, loaded.getRichTextContent().get(MDFRichText.CONTENT_XML));
		assertEquals("first line\nsecond  line", loaded.getPlainTextFromContentXML());

		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(contentXml));
		MDFRichText fromDocument = new MDFRichText(document);
		assertEquals("first line\nsecond  line", fromDocument.getPlainText());
		// Equality rests on the content checksum, so the text parsed from the document equals the
		// original.
		assertEquals(text, fromDocument, "the same content gives the same checksum");
		fromDocument.setOutermostPackage(pkg);
		fromDocument.storeMDFRichText();
		// Storing the second instance brings the package's database to two rich texts, and its
		// stored content XML matches byte for byte.
		assertEquals(2, MDFRichTextLocalDataBaseManager.countRichTexts(pkg));
		assertArrayEquals(contentXml, MDFRichTextLocalDataBaseManager.getSingleFile(pkg, fromDocument.getUUID(), MDFRichText.CONTENT_XML));
	}

	@Test
	void zipImportReplacesTheFilesOfARichTextInTheDatabase() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.forceSetRichTextWorkspaceDirectory(dir.resolve("imported").toFile(), false);
		String uuid = UUIDFactory.createUUID();
		// A rich text with a new UUID whose stored files start out as a single picture entry.
		MDFRichText richText = new MDFRichText("old", uuid, "file", null);
		richText.setOutermostPackage(pkg);
		Map<String, byte[]> old = new HashMap<>();
		old.put("Pictures/old.png", new byte[] { 9 });
		richText.storeContents(old, false);

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(MDFRichText.CONTENT_XML));
			out.write("<office:document-content/>".getBytes(StandardCharsets.UTF_8));
			ZipEntry preview = new ZipEntry(MDFRichText.HTML_CONTENT_DOCUMENT);
			// The HTML entry's extra field carries the preview-file marker; after the import the
			// content map holds only the content XML, and the preview supplies the HTML body.
			preview.setExtra(RichTextUtil.HTML_PREVIEW_FILE.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(preview);
			out.write("<HTML><BODY><P>new</P></BODY></HTML>".getBytes(StandardCharsets.UTF_8));
		}
		// After the import the old picture is gone from the database, and only the new content XML
		// remains in the content map.
		RichTextUtil.importRichTextBytes(zip.toByteArray(), richText, true);

		Map<String, byte[]> content = richText.getRichTextContent();
		assertEquals(1, content.size());
		assertArrayEquals("<office:document-content/>".getBytes(StandardCharsets.UTF_8), content.get(MDFRichText.CONTENT_XML));
		assertNull(MDFRichTextLocalDataBaseManager.getSingleFile(pkg, uuid, "Pictures/old.png"), "the import replaces the old files");
		assertEquals("<P>new</P>", RichTextUtil.getHtmlBodyPlain(richText), "the preview entry is marked as a preview file");
	}

	@Test
	void importingARichTextFailsWhenItsDatabaseCannotBeOpened() throws Exception {
		// A regular file where the handler expects a folder, so no database can be opened under
		// it.
		File notAFolder = Files.createFile(dir.resolve("occupied")).toFile();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(MDFRichText.CONTENT_XML));
			out.write("<office:document-content/>".getBytes(StandardCharsets.UTF_8));
		}
		OldFileBasedRichTextEntryHandler handler = new OldFileBasedRichTextEntryHandler(notAFolder);
		// The entry named uuid.zip carries the zip bytes, and handleEntry has to throw
		// IOException.
		assertThrows(IOException.class, () -> handler.handleEntry(new ZipEntry("uuid.zip"), new ByteArrayInputStream(zip.toByteArray())));
	}
}
