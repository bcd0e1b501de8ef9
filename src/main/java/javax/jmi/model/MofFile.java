package javax.jmi.model;

import java.util.List;

/**
 * A class whose instances are files.
 */
public interface MofFile extends MofClass {
	/**
	 * A file class may accept several extensions.
	 */
	public List<FileExtension> getFileExtensions();
}
