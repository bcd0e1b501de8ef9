package vellavex.mdf.filesupport.importexport;

import vellavex.mdf.filesupport.IMDFResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Collects what happened to the files while imported files are stored.
 */
public class FilesImportInformation {
	/**
	 * A file whose content was neither in the repository nor attached locally.
	 */
	public static class MissingFileInformation {
		private final IMDFResource resource;

		public MissingFileInformation(IMDFResource resource) {
			this.resource = resource;
		}

		@Override
		public String toString() {
			// Shows the file object followed by the path of its local copy in parentheses.
			return resource.getMDFFile() + " (" + resource.getFile() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A second file for the same file object replaces the first.
	 */
	private final Map<MDFFile, File> filesImported = new HashMap<>();

	/**
	 * The missing files are kept in the order they were added.
	 */
	private final List<MissingFileInformation> missingFileInformation = new ArrayList<>();

	public void addFilesImported(MDFFile mdfFile, File file) {
		filesImported.put(mdfFile, file);
	}

	/**
	 * @return the missing files; modifiable
	 */
	public List<MissingFileInformation> getMissingFileInformation() {
		return missingFileInformation;
	}
}
