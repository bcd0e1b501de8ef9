package vellavex.core.mm.container;

/**
 * A branch UUID got a name, or its name changed.
 */
public class MDFBranchChange<T> extends AbstractMDFModelChange<T>
{
	/**
	 * ModelChangeVisitor subclasses ignore this change unless they override handleBranch.
	 */
	public String _branchUUID;
	public String _branchName;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleBranch(source, this);
	}
}
