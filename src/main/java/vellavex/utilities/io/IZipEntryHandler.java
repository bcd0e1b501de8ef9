package vellavex.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Takes over the content of archive entries instead of unzipping them to files, see
 * {@link ZIPUtil#unzipEntries(java.util.zip.ZipInputStream, java.util.Set, java.util.Set, java.io.File, boolean, boolean, IZipEntryHandler, org.eclipse.core.runtime.IProgressMonitor)}.
 */
public interface IZipEntryHandler {

	/**
	 * @param in
	 *            the stream of the content of the entry; it must not be closed
	 */
	void handleEntry(ZipEntry entry, InputStream in) throws IOException;
}
