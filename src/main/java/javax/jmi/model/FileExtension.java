package javax.jmi.model;

import java.util.List;

/**
 * A file extension with its mime type, shared by the MofFile classes that use it.
 */
public interface FileExtension extends ModelElement {
	public String getExtension();

	public String getMimeType();

	/**
	 * One extension serves several file classes, hence a list.
	 */
	public List<MofFile> getMofFiles();
}
