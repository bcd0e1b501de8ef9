/*
 * A hash map from context ID to each wrapped object's required states, so ModifiableStateUtil's
 * context-keyed merge methods can fill it directly.
 */
package vellavex.mdf.modification;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequiredModifiableStatesInformation extends HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>  implements IRequiredModifiableStatesInformation{
	private static final long serialVersionUID = -8087264817104110845L;
	
	public RequiredModifiableStatesInformation(){
		super();
	}
}
