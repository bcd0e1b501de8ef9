package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy of FileExtension.
 */
public interface FileExtensionClass extends RefClass {
	/**
	 * Factory of the class proxy; it takes no initial attribute values.
	 */
	public FileExtension createFileExtension();
}
