package javax.jmi.model;

import java.util.List;

/**
 * Container of model elements: a root class, the contained elements, the associations excluded
 * from it and the containers nested in it.
 */
public interface MofContainer extends ModelElement {
	public MofClass getMofContainerRoot();

	public List getMofContainedElement();

	/**
	 * Holds the associations excluded from this container.
	 */
	public List getMofExcludedElement();

	public List getMofContainerOwner();

	public List getContainedMofContainers();
}
