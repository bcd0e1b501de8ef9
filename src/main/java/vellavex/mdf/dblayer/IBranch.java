package vellavex.mdf.dblayer;

import java.util.Collection;

/**
 * A branch of a version object in the store, with its revisions and the branches made from it.
 */
public interface IBranch
{
	long getBranchId();

	Collection<IRevision> getBelongingRevisions();

	/**
	 * Following these recursively reaches every branch made below this one.
	 */
	Collection<IBranch> getChildrenBranches();
}
