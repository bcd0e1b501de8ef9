package vellavex.core.mm.container;

/**
 * Base class of model change visitors: branch, object flag and container changes are ignored
 * unless a subclass overrides their handler.
 */
public abstract class ModelChangeVisitor<T> implements IModelChangeVisitor<T>
{
	/**
	 * Subclasses override only those of these three kinds of change that they react to.
	 */
	@Override
	public void handleBranch(T source, MDFBranchChange<T> change)
	{
		// nothing
	}

	@Override
	public void handleObjectFlagChange(T source, MDFObjectFlagChange<T> change)
	{
		// nothing
	}

	@Override
	public void handleContainerChange(T source, MDFContainerChange<T> change)
	{
		// nothing
	}
}
