package vellavex.utilities.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

/**
 * Reading of zip archives with java.util.zip.
 */
public final class ZIPUtil {

	/** the signatures a zip archive starts with: of a local file header and of an empty archive */
	private static final int LOCAL_FILE_HEADER_SIGNATURE = 0x504B0304;
	/**
	 * Compared with the first four bytes read most significant first, see
	 * isZipArchive(InputStream).
	 */
	private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x504B0506;

	private ZIPUtil() {
	}

	/**
	 * @return true if the file is a zip archive
	 */
	public static boolean isZipArchive(File file) throws IOException {
		// Folders and missing files are no archives, and they are never opened.
		if (!file.isFile()) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			return isZipArchive(in);
		}
	}

	/**
	 * @return true if the content the URL refers to is a zip archive
	 */
	public static boolean isZipArchive(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return isZipArchive(in);
		}
	}

	private static boolean isZipArchive(InputStream in) throws IOException {
		int signature = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			// Fewer than four bytes cannot be an archive.
			if (b == -1) {
				return false;
			}
			// The first byte read ends up in the top 8 bits.
			signature = (signature << 8) | b;
		}
		return signature == LOCAL_FILE_HEADER_SIGNATURE || signature == END_OF_CENTRAL_DIRECTORY_SIGNATURE;
	}

	/**
	 * Unzips the entries of the environment from the archive and closes it. An entry that cannot
	 * be unzipped does not stop the others.
	 * 
	 * @return the files that could not be unzipped, with the cause; a warning if there are any
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipFile archive, UnzipEnvironment environment,
			IProgressMonitor monitor) throws IOException {
		List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		try {
			Enumeration<? extends ZipEntry> entries = archive.entries();
			// The monitor must not be null. Cancellation stops before the next entry, and entries
			// already unzipped stay.
			while (entries.hasMoreElements() && !monitor.isCanceled()) {
				ZipEntry entry = entries.nextElement();
				// An entry can have several targets, or none, and is then skipped.
				for (File target : environment.getTargets(entry.getName())) {
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						try {
							// Each entry has its own stream, which unzipTo closes.
							unzipTo(archive.getInputStream(entry), target, true);
						} catch (IOException e) {
							errors.add(new Pair<File, Throwable>(target, e));
						}
					}
				}
			}
		} finally {
			// Closed also on failure or cancellation.
			archive.close();
		}
		return createResult(errors);
	}

	/**
	 * Reads the archive entries one after the other. Entries in a top folder of the excluded ones
	 * are skipped; of the others, those whose file name up to the first dot is one of the given
	 * UUIDs are passed to the handler or, without a handler, unzipped beneath the target folder. An
	 * entry that cannot be handled does not stop the others.
	 * 
	 * @param uuids
	 *            the UUIDs of the entries to take, null for all
	 * @param excludedFolders
	 *            the top folders of the archive to skip
	 * @param closeStream
	 *            true to close the stream when done
	 * @param overwrite
	 *            true to overwrite files existing beneath the target folder
	 * @return the files that could not be taken, with the cause; a warning if there are any
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipInputStream in, Set<String> uuids,
			Set<String> excludedFolders, File targetFolder, boolean closeStream, boolean overwrite, IZipEntryHandler handler,
			IProgressMonitor monitor) throws IOException {
		List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		try {
			// The monitor must not be null. Entries come in archive order.
			for (ZipEntry entry = in.getNextEntry(); entry != null && !monitor.isCanceled(); entry = in.getNextEntry()) {
				String name = entry.getName();
				// The top folder is the name up to the first '/'. Entries at the top level are
				// never excluded.
				int folderEnd = name.indexOf('/');
				// Folder entries are skipped; unzipTo creates the parent folders of files.
				if (entry.isDirectory() || (folderEnd >= 0 && excludedFolders.contains(name.substring(0, folderEnd)))) {
					continue;
				}
				String fileName = name.substring(name.lastIndexOf('/') + 1);
				// The UUID is the file name up to the first dot. For example "f/1234.data.xml"
				// gives "1234".
				int dot = fileName.indexOf('.');
				if (uuids != null && !uuids.contains(dot == -1 ? fileName : fileName.substring(0, dot))) {
					continue;
				}
				// Worked out also for the handler, so that a failure can name a file.
				File target = new File(targetFolder, name);
				try {
					if (handler != null) {
						// The handler reads from the shared stream. Closing it would end the whole
						// archive; getNextEntry moves past any unread rest.
						handler.handleEntry(entry, in);
					} else if (!isWithin(target, targetFolder)) {
						throw new IOException("Archive entry lies outside the target folder: " + name); //$NON-NLS-1$
					} else if (overwrite || !target.exists()) {
						// Not closed, because this is the shared stream. The copy stops at the end
						// of the entry, where read returns -1.
						unzipTo(in, target, false);
					}
				} catch (IOException e) {
					errors.add(new Pair<File, Throwable>(target, e));
				}
			}
		} finally {
			if (closeStream) {
				in.close();
			}
		}
		return createResult(errors);
	}

	/**
	 * Writes the content to the file, creating its folder.
	 * 
	 * @param closeIn
	 *            true to close the content stream
	 */
	static void unzipTo(InputStream content, File target, boolean closeIn) throws IOException {
		// Null for a relative name of one segment.
		File folder = target.getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		// The output is always closed. The input is buffered only when it is closed here too.
		IOUtils.copy(closeIn ? new BufferedInputStream(content) : content, new FileOutputStream(target), closeIn, true, null);
	}

	private static boolean isWithin(File file, File folder) throws IOException {
		// Path.startsWith compares whole segments, so /t2 is not within /t.
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	/**
	 * The result holds the list even when it is empty. The warning message gives the count.
	 */
	static IResultStatus<List<Pair<File, Throwable>>> createResult(List<Pair<File, Throwable>> errors) {
		if (errors.isEmpty()) {
			return ResultStatus.createOK(errors);
		}
		return ResultStatus.createWarning(errors, errors.size() + " archive entries could not be unzipped"); //$NON-NLS-1$
	}
}
