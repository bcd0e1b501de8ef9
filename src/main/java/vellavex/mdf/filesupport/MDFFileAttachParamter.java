package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A local file to attach to a file object.
 */
public class MDFFileAttachParamter {
	/**
	 * The path is held as given and is not checked here.
	 */
	private final String path;

	private final MDFFile file;

	public MDFFileAttachParamter(String path, MDFFile file) {
		this.path = path;
		this.file = file;
	}

	public String getPath() {
		return path;
	}

	public MDFFile getFile() {
		return file;
	}
}
