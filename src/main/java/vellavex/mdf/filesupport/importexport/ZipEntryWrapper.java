package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A local file to put into an archive beneath a root folder.
 */
public class ZipEntryWrapper {
	private String rootFolder;

	private File file;

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Adds the path of the entry's file and of the files beside it to the paths to zip beneath the
	 * entry's root folder. Entries sharing a root folder are merged into one set.
	 *
	 * @param entry
	 *            the entry to add
	 * @param ignoredEntries
	 *            names of files and folders beside the file that are not added
	 * @param zipEntriesToRootFolder
	 *            the absolute paths to zip by root folder in the archive
	 */
	public static void mergeZipEntriesAndRelatedFiles(ZipEntryWrapper entry, List<String> ignoredEntries, Map<String, Set<String>> zipEntriesToRootFolder) {
		// Entries with the same root folder share one set, so their paths are merged and each path
		// is kept once.
		Set<String> paths = zipEntriesToRootFolder.get(entry.getRootFolder());
		if (paths == null) {
			paths = new HashSet<>();
			zipEntriesToRootFolder.put(entry.getRootFolder(), paths);
		}
		paths.add(entry.getFile().getAbsolutePath());
		File directory = entry.getFile().getParentFile();
		// getParentFile is null for a bare file name, and listFiles is null if the folder cannot
		// be listed. In both cases only the entry's own path is added.
		File[] relatedFiles = directory == null ? null : directory.listFiles();
		if (relatedFiles == null) {
			return;
		}
		for (File relatedFile : relatedFiles) {
			// The listing also holds the file itself and any subfolders. The set keeps the file
			// once, even if its name is not ignored.
			if (!ignoredEntries.contains(relatedFile.getName())) {
				paths.add(relatedFile.getAbsolutePath());
			}
		}
	}
}
