/*
 * Fills a rich text database in a temp directory with the files of two rich texts, runs
 * RichTextExtractor on that directory, and compares what it writes byte for byte. Each rich text's
 * files land in a directory named richtext_ plus its id plus a counter. A second test starts the
 * extractor in a child JVM with no argument, because main ends the JVM.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vellavex.mdf.util.UUIDFactory;

class RichTextExtractorTest {

	@TempDir
	Path dir;

	@Test
	void writesEveryFileOfEveryStoredRichText() throws Exception {
		Map<String, byte[]> first = new HashMap<>();
		first.put(MDFRichText.CONTENT_XML, "<office:document-content/>".getBytes(StandardCharsets.UTF_8));
		// These are a larger binary entry under a subdirectory, and a nested path two directories
		// deep in the second rich text.
		first.put("Pictures/a.png", new byte[5000]);
		Map<String, byte[]> firstPreview = new HashMap<>();
		firstPreview.put(MDFRichText.HTML_PREEVIEW_CONTENT_DOCUMENT, "<html/>".getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> second = new HashMap<>();
		second.put(MDFRichText.CONTENT_XML, "<second/>".getBytes(StandardCharsets.UTF_8));
		second.put("Object 1/Pictures/chart.png", new byte[] { 1, 2, 3 });

		String firstId = UUIDFactory.createUUID();
		String secondId = UUIDFactory.createUUID();
		// The first id is stored twice: once for the document files with html false, and once for
		// the preview with html true.
		store(firstId, first, false);
		store(firstId, firstPreview, true);
		store(secondId, second, false);
		// The files expected for the first id are the union of both of its stores.
		first.putAll(firstPreview);
		// Closes the database connection for dir before the extractor opens the database.
		MDFRichTextLocalDataBaseManager.closeConnection(dir.toFile());

		RichTextExtractor.main(new String[] { dir.toString() });

		// There are exactly two output directories, one per id, whatever the html flag of the
		// stored files.
		assertEquals(2, dir.toFile().list((d, name) -> name.startsWith("richtext_")).length);
		assertWritten(firstId, first);
		assertWritten(secondId, second);
	}

	@Test
	void noArgumentPrintsItsMessage() throws Exception {
		// main ends the JVM here, so it runs in its own
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), RichTextExtractor.class.getName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is 0 even without an argument. redirectErrorStream puts the error output
		// into the text checked below.
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.contains("No richtext database specified"), output);
	}

	/** Stores the files the way MDFRichText.storeContents does. */
	private void store(String uuid, Map<String, byte[]> files, boolean html) throws Exception {
		try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable dbm = MDFRichTextLocalDataBaseManager
				.getConnectionToRichTextDataBase(dir.toFile())) {
			Connection connection = dbm.getConnection();
			for (Map.Entry<String, byte[]> entry : files.entrySet()) {
				// Each file is inserted with the given html flag and committed on its own.
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(uuid, entry.getKey(), entry.getValue(), html, connection);
				connection.commit();
			}
		}
	}

	/**
	 * Finds the directory for uuid under either counter suffix, then checks each expected file
	 * byte for byte.
	 */
	private void assertWritten(String uuid, Map<String, byte[]> files) throws Exception {
		// the running counter behind the id follows the order in which the database lists the ids
		File root = new File(dir.toFile(), "richtext_" + uuid + "0");
		// For example, if the database lists secondId first, secondId gets counter 0 and firstId's
		// directory ends in 1.
		if (!root.isDirectory()) {
			root = new File(dir.toFile(), "richtext_" + uuid + "1");
		}
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			assertArrayEquals(file.getValue(), Files.readAllBytes(new File(root, file.getKey()).toPath()), file.getKey());
		}
	}
}
