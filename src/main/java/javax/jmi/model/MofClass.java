package javax.jmi.model;

import java.util.Collection;

/**
 * The MOF 1.4 Class, extended by the attribute flag, the containers and the typed elements.
 */
public interface MofClass extends Classifier, MofContainerElement {
	public boolean isSingleton();

	public void setSingleton(boolean newValue);

	/**
	 * This flag has no setter in this interface.
	 */
	public boolean isAttribute();

	/**
	 * The container whose root this class is, or null.
	 */
	public MofContainer getMofContainerOfRoot();

	/**
	 * The typed elements whose type this class is (the other end of IsOfType).
	 */
	public Collection getTypedElements();
}
