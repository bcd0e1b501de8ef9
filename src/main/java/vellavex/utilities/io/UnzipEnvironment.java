package vellavex.utilities.io;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is unzipped from an archive, and where: by archive entry, the places to unzip it to. An
 * entry that is a file is unzipped to each of its places as that file; an entry that is a folder
 * of the archive has its content unzipped into each of its places as folder.
 */
public class UnzipEnvironment {

	/**
	 * Archive entry name to absolute destination paths. The set drops duplicate destinations.
	 */
	private final Map<String, Set<String>> _zipEntries = new HashMap<String, Set<String>>();

	private UnzipEnvironment() {
	}

	public static UnzipEnvironment create() {
		return new UnzipEnvironment();
	}

	/**
	 * @param zipEntries
	 *            the absolute paths to unzip to by archive entry
	 */
	public UnzipEnvironment addZipEntries(Map<String, Set<String>> zipEntries) {
		for (Map.Entry<String, Set<String>> entry : zipEntries.entrySet()) {
			// Adding the same entry again merges its destinations.
			Set<String> destinations = _zipEntries.get(entry.getKey());
			if (destinations == null) {
				destinations = new HashSet<String>();
				_zipEntries.put(entry.getKey(), destinations);
			}
			destinations.addAll(entry.getValue());
		}
		return this;
	}

	/**
	 * @return the files to unzip the archive entry of the given name to; empty if none
	 */
	Set<File> getTargets(String entryName) {
		Set<File> targets = new HashSet<File>();
		// An exact match wins, and folder keys are then not looked at.
		Set<String> destinations = _zipEntries.get(entryName);
		if (destinations != null) {
			for (String destination : destinations) {
				targets.add(new File(destination));
			}
			return targets;
		}
		// the entry lies in a folder of the archive to unzip
		for (Map.Entry<String, Set<String>> folder : _zipEntries.entrySet()) {
			// The "/" keeps folder "a" from matching "ab/x". Nested folder keys can both match,
			// and their targets are joined.
			String prefix = folder.getKey() + "/"; //$NON-NLS-1$
			if (entryName.startsWith(prefix)) {
				String relativePath = entryName.substring(prefix.length());
				for (String destination : folder.getValue()) {
					// Example: destination /t with relativePath "../x" normalizes to /x, which is
					// not beneath /t.
					File target = new File(destination, relativePath);
					// skip entries that would be written outside of their destination folder
					if (target.toPath().normalize().startsWith(new File(destination).toPath().normalize())) {
						targets.add(target);
					}
				}
			}
		}
		return targets;
	}
}
