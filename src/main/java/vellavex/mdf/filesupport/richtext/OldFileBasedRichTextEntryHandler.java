package vellavex.mdf.filesupport.richtext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import vellavex.utilities.io.IZipEntryHandler;

/**
 * Imports rich texts from archives of former versions, which hold each rich text as an archive
 * entry of its own, named after the rich text's UUID, instead of the rich text database.
 */
public class OldFileBasedRichTextEntryHandler implements IZipEntryHandler {
	private final File richTextDatabaseDirectory;

	/**
	 * @param richTextDatabaseDirectory
	 *            the directory of the rich text database to import into
	 */
	public OldFileBasedRichTextEntryHandler(File richTextDatabaseDirectory) {
		this.richTextDatabaseDirectory = richTextDatabaseDirectory;
	}

	/**
	 * Stores the rich text read from the given entry in the rich text database, replacing the
	 * files stored for its UUID.
	 *
	 * @param entry
	 *            the archive entry holding the archive of the rich text's files
	 * @param in
	 *            the stream of the entry's content; not closed
	 */
	public void handleEntry(ZipEntry entry, InputStream in) throws IOException {
		// The whole entry is read into memory before it is stored. The stream is read to its end
		// but not closed.
		MDFRichTextLocalDataBaseManager.updateOrInsertRichText(in.readAllBytes(), getUuid(entry.getName()), richTextDatabaseDirectory);
	}

	/**
	 * @return the UUID of the rich text held by the entry: its file name up to the first dot
	 */
	private static String getUuid(String entryName) {
		// Folders are dropped and the name is cut at its first dot, so "a/1234.zip.bak" gives
		// "1234". A name without a dot is used whole.
		String name = new File(entryName).getName();
		int index = name.indexOf('.');
		return index == -1 ? name : name.substring(0, index);
	}
}
