package vellavex.mdf;

/**
 * Decides whether an external relation of a cloned object is cloned too.
 */
public interface IRelationCloneCallback
{
	/**
	 * Called once for each external relation. Returning false leaves that relation out of the
	 * clone.
	 */
	boolean cloneExternalRelation(String endClassifier);
}
