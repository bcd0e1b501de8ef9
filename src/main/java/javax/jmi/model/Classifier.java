package javax.jmi.model;

import java.util.List;

/**
 * The MOF 1.4 Classifier, whose supertypes the code walks as classes.
 */
public interface Classifier extends GeneralizableElement {
	/**
	 * Narrows the raw list of GeneralizableElement to MofClass elements.
	 */
	public List<MofClass> getSupertypes();
}
