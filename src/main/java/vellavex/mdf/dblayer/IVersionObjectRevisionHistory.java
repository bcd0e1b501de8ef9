package vellavex.mdf.dblayer;

import java.util.Collection;

/**
 * Revision history of one version object: the revisions and branches of its main line.
 */
public interface IVersionObjectRevisionHistory
{
	/**
	 * The main line only; the branches off it come from getMainBranches.
	 */
	Collection<IRevision> getMainRevisions();

	Collection<IBranch> getMainBranches();
}
