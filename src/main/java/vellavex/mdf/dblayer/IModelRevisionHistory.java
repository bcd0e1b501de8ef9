package vellavex.mdf.dblayer;

import java.util.Map;

/**
 * Revision history of a model: the history of each version object by its type UUID.
 */
public interface IModelRevisionHistory
{
	/**
	 * Keys are type UUIDs; each value is the revision history of that version object.
	 */
	Map<String, IVersionObjectRevisionHistory> getTypeuuidToObjectRevisionHistory();
}
