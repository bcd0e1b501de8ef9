package vellavex.utilities.io;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What {@link Zip64Util#zipEntries(de.schlichtherle.io.archive.zip.ZipOutputArchive, ZipEnvirnoment, org.eclipse.core.runtime.IProgressMonitor)}
 * puts into an archive: files and folders by the root folder in the archive to put them beneath,
 * and the names of files and folders to leave out.
 */
public class ZipEnvirnoment {

	/**
	 * Root folder in the archive to absolute paths. A null key puts the entries at the top of the
	 * archive.
	 */
	private final Map<String, Set<String>> _zipEntries = new HashMap<String, Set<String>>();
	/**
	 * Matched against file and folder names at any depth, not against paths.
	 */
	private final Set<String> _entriesToIgnore = new HashSet<String>();

	private ZipEnvirnoment() {
	}

	public static ZipEnvirnoment create() {
		return new ZipEnvirnoment();
	}

	/**
	 * @param entriesToIgnore
	 *            names of files and folders not to put into the archive
	 */
	public ZipEnvirnoment addEntriesToIgnore(Collection<String> entriesToIgnore) {
		// Accumulates over calls.
		_entriesToIgnore.addAll(entriesToIgnore);
		return this;
	}

	/**
	 * @param zipEntries
	 *            the absolute paths of files and folders by the root folder in the archive to put
	 *            them beneath
	 */
	public ZipEnvirnoment addZipEntries(Map<String, Set<String>> zipEntries) {
		for (Map.Entry<String, Set<String>> entry : zipEntries.entrySet()) {
			// Adding the same root folder again merges its paths.
			Set<String> paths = _zipEntries.get(entry.getKey());
			if (paths == null) {
				paths = new HashSet<String>();
				_zipEntries.put(entry.getKey(), paths);
			}
			paths.addAll(entry.getValue());
		}
		return this;
	}

	Map<String, Set<String>> getZipEntries() {
		// The map itself, not a copy, for use within the package.
		return _zipEntries;
	}

	Set<String> getEntriesToIgnore() {
		return _entriesToIgnore;
	}
}
