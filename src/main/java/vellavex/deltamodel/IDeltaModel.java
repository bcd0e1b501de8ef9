package vellavex.deltamodel;

import java.util.Set;

/**
 * The changes made to a model: the UUIDs of the created and of the changed objects.
 */
public interface IDeltaModel
{
	Set<String> getUUIDsOfChangedObjects();

	Set<String> getUUIDsOfCreatedObjects();

	/**
	 * @return a copy of this delta model that shares no state with it
	 */
	IDeltaModel clone() throws CloneNotSupportedException;
}
