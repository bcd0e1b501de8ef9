package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy of MofContainer.
 */
public interface MofContainerClass extends RefClass {
	/**
	 * Factory of the class proxy; it takes no initial attribute values.
	 */
	public MofContainer createMofContainer();
}
