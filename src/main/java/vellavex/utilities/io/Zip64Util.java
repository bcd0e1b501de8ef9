package vellavex.utilities.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.util.zip.ZipEntry;

import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

/**
 * Writing and reading of zip archives with TrueZIP archives, which also hold large files.
 */
public final class Zip64Util {

	private Zip64Util() {
	}

	/**
	 * Puts the file into the archive, and a folder with all its content. The entry name of a file is
	 * its path without the first prefixLength characters, beneath the root folder if one is given.
	 * A file the archive already holds an entry for is skipped.
	 * 
	 * @param entriesToIgnore
	 *            names of files and folders to leave out, or null
	 * @param filter
	 *            accepts the files and folders to put, or null for all
	 * @param rootFolder
	 *            the folder of the archive to put the entries beneath, or null
	 * @param errors
	 *            receives a {@link Pair} of file and cause for each file that could not be read,
	 *            which does not stop the others; with null the first failure is thrown
	 * @param monitor
	 *            checked for cancellation, or null
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addFileRecursively(ZipOutputArchive archive, Set<String> entriesToIgnore, File file, int prefixLength,
			FileFilter filter, String rootFolder, List errors, IProgressMonitor monitor) throws IOException {
		// Ignored names match the file name at any depth, not paths. A folder left out also leaves
		// out all below it.
		if ((entriesToIgnore != null && entriesToIgnore.contains(file.getName())) || (filter != null && !filter.accept(file))
				|| (monitor != null && monitor.isCanceled())) {
			return;
		}
		if (file.isDirectory()) {
			// Null when the folder cannot be listed. Nothing of it is added, and no error is
			// recorded.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileRecursively(archive, entriesToIgnore, child, prefixLength, filter, rootFolder, errors, monitor);
				}
			}
			// Folders get no entries of their own, so empty folders do not appear in the archive.
			return;
		}
		// Zip names use '/'. Example: /data/x/a.txt with prefixLength 6 gives "x/a.txt", and with
		// rootFolder "r" it gives "r/x/a.txt".
		String name = file.getPath().substring(prefixLength).replace(File.separatorChar, '/');
		if (rootFolder != null) {
			name = rootFolder + "/" + name; //$NON-NLS-1$
		}
		// The first file of a name wins; later ones of that name are skipped.
		if (archive.getEntry(name) != null) {
			return;
		}
		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			if (errors == null) {
				throw e;
			}
			errors.add(new Pair<File, Throwable>(file, e));
			return;
		}
		try {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			archive.putNextEntry(entry);
			// The file stream is closed, and the archive stays open for further entries.
			IOUtils.copy(in, archive, true, false, null);
			archive.closeEntry();
		} catch (IOException e) {
			if (errors == null) {
				throw e;
			}
			errors.add(new Pair<File, Throwable>(file, e));
		}
	}

	/**
	 * Puts the files and folders of the environment into the archive, each beneath its root
	 * folder.
	 */
	public static void zipEntries(ZipOutputArchive archive, ZipEnvirnoment environment, IProgressMonitor monitor) throws IOException {
		// Errors is null, so the first failure is thrown. No filter is used.
		for (Map.Entry<String, Set<String>> rootFolder : environment.getZipEntries().entrySet()) {
			for (String path : rootFolder.getValue()) {
				File file = new File(path).getAbsoluteFile();
				// the entry names start with the name of the file
				int prefixLength = file.getPath().length() - file.getName().length();
				addFileRecursively(archive, environment.getEntriesToIgnore(), file, prefixLength, null,
						rootFolder.getKey(), null, monitor);
			}
		}
	}

	/**
	 * Unzips the entries of the environment from the archive and closes it. An entry that cannot
	 * be unzipped does not stop the others.
	 * 
	 * @return the files that could not be unzipped, with the cause; a warning if there are any
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipInputArchive archive, UnzipEnvironment environment,
			IProgressMonitor monitor) throws IOException {
		List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		try {
			// All entries are listed before any is unzipped.
			for (Object element : Collections.list((Enumeration<?>) archive.entries())) {
				// The monitor must not be null. Entries already unzipped stay.
				if (monitor.isCanceled()) {
					break;
				}
				ZipEntry entry = (ZipEntry) element;
				for (File target : environment.getTargets(entry.getName())) {
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						try {
							ZIPUtil.unzipTo(archive.getInputStream(entry), target, true);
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
		return ZIPUtil.createResult(errors);
	}
}
