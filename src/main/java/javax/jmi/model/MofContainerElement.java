package javax.jmi.model;

import java.util.List;

/**
 * Element that can be placed in MOF containers.
 */
public interface MofContainerElement extends ModelElement {
	/**
	 * An element may sit in several containers, hence a list.
	 */
	public List<MofContainer> getMofContainer();
}
