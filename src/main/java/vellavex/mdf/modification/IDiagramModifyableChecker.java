package vellavex.mdf.modification;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Help interface to expose IDiagram elements that could be modified to the eMDF
 * framework.
 * 
 */
public interface IDiagramModifyableChecker {

	/**
	 * Provide the state for an object, that can be modified.
	 * 
	 * @param obj
	 *            The object to be modified
	 * @return A set of states, to be applied to that object. if empty, the
	 *         object can be modified and will be 'checked-out'.
	 */
	public abstract Set<ModifiableState> getModifiableState(RefObject obj);

}
