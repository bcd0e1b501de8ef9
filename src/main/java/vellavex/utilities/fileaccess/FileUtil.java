package vellavex.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

public final class FileUtil {

	/** the characters not allowed in a segment of a path on the supported platforms */
	private static final String ILLEGAL_PATH_SEGMENT_CHARS = "\\/:*?\"<>|"; //$NON-NLS-1$

	private FileUtil() {
	}

	/**
	 * Deletes the file or the folder with all its content.
	 * 
	 * @return true if it no longer exists
	 */
	public static boolean deleteDir(File dir) {
		// Null for a plain file or a folder that cannot be listed. Then only the file itself is
		// deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because a folder can only be deleted once it is empty. Their
				// results are not checked; the final delete shows any that remain.
				deleteDir(child);
			}
		}
		// Also true if the file did not exist to begin with.
		return dir.delete() || !dir.exists();
	}

	/**
	 * Copies the content of the source folder into the target folder, creating it.
	 * 
	 * @param overwrite
	 *            true to replace files existing in the target, false to keep them
	 */
	public static void copyDir(File source, File target, boolean overwrite) throws IOException {
		target.mkdirs();
		File[] children = source.listFiles();
		// Null when the source is no folder or cannot be read.
		if (children == null) {
			throw new IOException("cannot list " + source); //$NON-NLS-1$
		}
		for (File child : children) {
			File targetChild = new File(target, child.getName());
			if (child.isDirectory()) {
				copyDir(child, targetChild, overwrite);
			} else if (overwrite) {
				// COPY_ATTRIBUTES keeps the last modified time of the source.
				Files.copy(child.toPath(), targetChild.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			} else if (!targetChild.exists()) {
				Files.copy(child.toPath(), targetChild.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * @return the segment with each character that is not allowed in a path segment, or is a
	 *         control character, replaced by '_'
	 */
	public static String correctPathSegment(String segment) {
		StringBuilder b = new StringBuilder(segment.length());
		for (int i = 0; i < segment.length(); i++) {
			char c = segment.charAt(i);
			// Chars below ' ' are the control chars 0 to 31. For example "a/b:c" becomes "a_b_c".
			b.append(c < ' ' || ILLEGAL_PATH_SEGMENT_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return b.toString();
	}

	/**
	 * @return true if the file exists and cannot be written
	 */
	public static boolean isFileLocked(File file) {
		return file.exists() && !file.canWrite();
	}

	/**
	 * @return the file the URL refers to; a URL of a bundle is resolved to its file in a running
	 *         platform
	 */
	public static File getFile(URL url) throws IOException {
		URL fileURL = url;
		// Outside a running platform a non-file URL is taken as it is.
		if (!"file".equals(url.getProtocol()) && Platform.isRunning()) { //$NON-NLS-1$
			fileURL = FileLocator.toFileURL(url);
		}
		try {
			// File(URI) throws IllegalArgumentException for a URI that is not a plain absolute
			// file URI, which sends it to the path fallback.
			return new File(fileURL.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			// file URLs are often not encoded, e.g. with blanks
			return new File(fileURL.getPath());
		}
	}
}
