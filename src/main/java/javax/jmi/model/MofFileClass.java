package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy of MofFile.
 */
public interface MofFileClass extends RefClass {
	/**
	 * Factory of the class proxy; it takes no initial attribute values.
	 */
	public MofFile createMofFile();
}
