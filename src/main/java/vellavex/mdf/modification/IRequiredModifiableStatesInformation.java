package vellavex.mdf.modification;

import java.util.Map;
import java.util.Set;

/**
 * Map for necessary states and the elements to be locked. The type signature of
 * the map is
 * {@code Map<RequiredModifiableState, Map<ModifiableObject, Set<ToBeLockedModifiableState>>>}.
 * 
 * An object with the state {@link ModifiableState#LOCKED_ONLY} is represented
 * by the {@link ModifiableObjectWrapper} with an <em>empty</em> attribute. The
 * {@link ModifiableObjectWrapper} is not allowed to have null for an attribute.
 * 
 * Note that the state look-up for the required states is contextual. An element
 * may be in a different state in the copy/paste scope than it is in the
 * modifiable scope.
 * 
 * 
 */
public interface IRequiredModifiableStatesInformation
		extends
		Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> {

}
