package vellavex.mdf.dblayer;

/**
 * A revision of a version object in the store.
 */
public interface IRevision
{
	/**
	 * The id by which the store knows this revision.
	 */
	long getRevisionId();
}
